/*
 * Tests player movement against OBJ collision meshes. A player dropping one block onto an oak
 * stump stops on its cut, a spectator passes through, and a grounded player walking into a
 * half-high OBJ slab steps up onto it. Each test asks ObjPlayerCollision.adjustMovement directly
 * for the corrected motion.
 */
package com.draritix.objanim.common.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.AnimatedObjBlockEntity;
import com.draritix.objanim.common.tree.TreeTestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stump registers its OBJ mesh, and a moving player is stopped by the mesh, not the block,
 * or steps up onto it.
 */
class ObjCollisionTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void aPlayerDroppingOntoAStumpStopsOnItsCut() {
        ServerLevel level = TreeTestWorld.level(this.world);
        // The stump rooted at y 64 with 0.75 puts its cut at 64.75, which the first assertion
        // expects.
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 65.0, 0.5, 0.0F, 0.0F, ItemStack.EMPTY);
        Vec3 drop = new Vec3(0.0, -1.0, 0.0);

        Vec3 moved = ObjPlayerCollision.adjustMovement(player, drop, drop);

        // The feet start at 65.0 and stop at 64.75, so only 0.25 of the one-block drop remains.
        assertEquals(-0.25, moved.y, 1.0e-3, "the feet stop on the cut at 64.75");
    }

    @Test
    void aSpectatorDropsThroughTheStump() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 65.0, 0.5, 0.0F, 0.0F, ItemStack.EMPTY);
        player.gameMode.changeGameModeForPlayer(GameType.SPECTATOR);
        Vec3 drop = new Vec3(0.0, -1.0, 0.0);

        // In spectator mode the motion comes back equal to the requested drop.
        assertEquals(drop, ObjPlayerCollision.adjustMovement(player, drop, drop));
    }

    @Test
    void aPlayerWalkingIntoAnObjSlabStepsUpOntoIt() {
        ServerLevel level = TreeTestWorld.level(this.world);
        BlockPos slab = new BlockPos(0, 64, 2);
        // The slab sits at z 2, in the path of the two-block walk that starts at z 0.5.
        level.setBlock(slab, ModRegistries.ANIMATED_OBJ_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        ((AnimatedObjBlockEntity) level.getBlockEntity(slab)).setModelPath("objanim:models/obj/test_slab_box.obj");
        ServerPlayer player = TestHost.player(level.getServer(), 0.5, 64.0, 0.5);
        player.setOnGround(true);
        Vec3 walk = new Vec3(0.0, 0.0, 2.0);

        Vec3 moved = ObjPlayerCollision.adjustMovement(player, walk, walk);

        assertEquals(2.0, moved.z, 1.0e-3, "the riser stopped the walk");
        // The step-up lifts the player by the slab's 0.5 height while keeping the full 2.0 of
        // horizontal motion.
        assertEquals(0.5, moved.y, 1.0e-3, "the feet end on the slab's top at 64.5");
    }
}
