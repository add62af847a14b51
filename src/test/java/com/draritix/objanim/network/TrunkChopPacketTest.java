/*
 * Builds a felled test oak by hand and bucks it through the packet path. The root block becomes an
 * axe-chopped block set up as an oak trunk. Eight chops cut its north face, and the last chop's
 * notch starts the fall, which must leave a cut stump at ROOT. Once the falling trunk settles, the
 * player stands over its middle looking down. Eight TrunkChopPackets are then dispatched, with
 * ticks between them, and the trunk must end up as two cluster entities.
 */
package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.FallingBlockClusterEntity;
import com.draritix.objanim.common.tree.TreeTestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Axe hits on a felled authored trunk buck it into two pieces. */
class TrunkChopPacketTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void eightHitsAcrossALyingTrunkBuckIt() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, ROOT, 8);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 64.0, -2.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        // The root cut of the standing test oak, as the packet path finishes it.
        level.setBlock(ROOT, ModRegistries.AXE_CHOPPED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        AxeChoppedBlockEntity owner = (AxeChoppedBlockEntity) level.getBlockEntity(ROOT);
        owner.initVrrwTree(Blocks.OAK_LOG.defaultBlockState(), Direction.NORTH, 0.5F, "oak", 0, false, 1.0F, 0.0F);
        ObjCollisionMesh oak = TreeTestWorld.testOak();
        // The chops below send this same signature and root component, so the identity stored here
        // matches what each chop carries.
        owner.reconcileVrrwMeshIdentity(oak.componentGeometrySignature(), oak.rootComponent());
        AxeChoppedBlockEntity.ChopOutcome cut = null;
        // Only the last outcome is kept in cut; its notch is what the fall receives.
        for (int i = 0; i < 8; i++) {
            // Each hit strikes half a block up the north face, heading in the -z direction.
            cut = owner.applyVrrwChop(Direction.NORTH, new Vec3(0.0, 0.5, -0.5), new Vec3(0, 0, -1),
                    oak.component(oak.rootComponent()), oak.componentGeometrySignature());
        }
        FallingBlockClusterEntity trunk = AxeChopPacket.triggerVrrwTreeFall(level, ROOT, owner,
                new VrrwTreeCompat.TreeInfo(ROOT, "oak", 0, false, true, 1.0F, 0.0F), player, oak, cut.notch());
        assertTrue(trunk != null && level.getBlockState(ROOT).is(ModRegistries.CUT_STUMP_BLOCK.get()));
        // Ticks at most 600 times and stops early once the trunk reports settled; the next assert
        // catches a trunk still moving.
        for (int i = 0; i < 600 && !trunk.isSettled(); i++) TreeTestWorld.tick(level, 1);
        assertTrue(trunk.isSettled(), "the trunk comes to rest");

        // The test oak's trunk is 4.0 high, so 2.0 is its halfway point.
        Vec3 middle = TrunkChopGeometry.worldPoint(trunk, 2.0F);
        // Subtracting the eye height sets the feet so the eye sits 1.5 above the chop point.
        player.setPos(middle.x, middle.y + 1.5 - player.getEyeHeight(), middle.z);
        // Pitch 90 looks straight down onto the trunk.
        player.setXRot(90.0F);
        for (int i = 0; i < 8; i++) {
            // The revision is read fresh on every loop, so each packet carries the trunk's current
            // collision revision. The hit point is 0.5 above the middle.
            PayloadRegistrar.dispatch(new TrunkChopPacket(trunk.getId(), trunk.getUUID(),
                    trunk.getTreeCollisionRevision(), 2.0F, middle.x, middle.y + 0.5, middle.z), TestHost.from(player));
            // Four ticks after each packet let the server handle it before the next one arrives.
            TreeTestWorld.tick(level, 4);
        }

        // The original trunk plus one cut-off piece makes two; the 10-block search covers wherever
        // the trunk came to rest.
        assertEquals(2, level.getEntities((Entity) null, new AABB(ROOT).inflate(10.0),
                e -> e instanceof FallingBlockClusterEntity).size(), "the trunk lies in two pieces");
    }
}
