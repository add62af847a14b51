/*
 * Exercises stump work on the authored test oak. Each test builds a fresh server level in its own
 * temp folder, lays a floor around ROOT, places a stump with its ring at 0.75, and puts a worker
 * beside it. The axe case runs sliceStump and checks that the ring drops and one falling piece
 * appears. The shovel case raycasts from the worker's eye to find the stump, works it, and checks
 * that the stump block is gone and oak wood has dropped.
 */
package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.api.TreeWorkApi;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeTestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An authored oak's stump is sliced by axe hits and dug out whole by a shovel. */
class StumpChopPacketTest {
    /**
     * Stump column; the floor, the worker's position and both entity searches are measured from
     * here.
     */
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    /**
     * JUnit gives each test a new empty folder, so nothing carries over between the two levels.
     */
    @TempDir
    Path world;

    /** A worker south of the stump, eye at 64.4, facing it. */
    private static ServerPlayer worker(ServerLevel level, String tool) {
        // Feet at 62.78 plus the standing eye height of 1.62 put the eye at 64.40, inside the
        // stump block (64 to 65) and under its 0.75 ring. Yaw 0 and pitch 0 look level along +z,
        // from z -1.5 toward the stump at z 0 to 1.
        return TreeTestWorld.player(level, 0.5, 62.78, -1.5, 0.0F, 0.0F, TreeTestWorld.stack(tool));
    }

    @Test
    void eightAxeHitsSliceTheStumpAndLowerItsRing() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 4);
        CutStumpBlockEntity stump = TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer player = worker(level, "iron_axe");

        TreeTestWorld.sliceStump(level, ROOT, player);

        // The ring goes from 0.75 to 0.5, so the hits remove one slice of 0.25.
        assertEquals(0.5F, stump.getRingY(), 1.0e-6F, "the ring drops by one quantized slice");
        assertEquals(1, level.getEntities((Entity) null, new AABB(ROOT).inflate(4.0),
                e -> e instanceof FallingBlockClusterEntity).size(), "the slice falls as its own piece");
    }

    @Test
    void aShovelDigsTheWholeStumpOutAsWood() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 4);
        TreeTestWorld.testOakStump(level, ROOT, 0.75F);
        ServerPlayer player = worker(level, "iron_shovel");
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Reach 5.0 covers the 1.5 blocks from the eye to the stump's face.
        TreeWorkApi.TargetResult found = TreeWorkApi.raycast(level, eye.x, eye.y, eye.z, look.x, look.y, look.z, 5.0);
        assertEquals(TreeWorkApi.KIND_STUMP, found.target().kind());

        TreeWorkApi.WorkResult dug = TreeWorkApi.work(level, player, player, found.target(),
                eye.x, eye.y, eye.z, look.x, look.y, look.z, 5.0);

        assertEquals(TreeWorkApi.COLLECTED, dug.status());
        assertFalse(level.getBlockState(ROOT).is(ModRegistries.CUT_STUMP_BLOCK.get()), "the stump is gone");
        List<Entity> drops = level.getEntities((Entity) null, new AABB(ROOT).inflate(2.0), e -> e instanceof ItemEntity);
        // Any of the three oak items passes, so the test holds whichever of them the dig yields.
        assertTrue(drops.stream().anyMatch(e -> ((ItemEntity) e).getItem().is(Items.OAK_LOG)
                || ((ItemEntity) e).getItem().is(ModRegistries.BARK_ITEMS.get(com.draritix.objanim.common.tree.TreeWood.OAK).get())
                || ((ItemEntity) e).getItem().is(ModRegistries.WOOD_PIECE_ITEMS.get(com.draritix.objanim.common.tree.TreeWood.OAK).get())),
                "its wood drops: " + drops);
    }
}
