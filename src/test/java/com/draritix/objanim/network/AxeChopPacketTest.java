/*
 * Each test builds a fresh server world with TreeTestWorld in its own temporary folder. The first
 * two tests chop a five-log oak through dispatched AxeChopPackets, just as the server would
 * receive them, and check what stands afterwards. The last two place an axe-chopped block and set
 * it up directly with initVrrwTree. They then either read its shape while a global collision mode
 * is changed, or call the block entity's chop methods and AxeChopPacket.detachStandingBranch
 * against the authored test oak mesh.
 */
package com.draritix.objanim.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.config.CollisionSettings;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Axe hits on a standing oak notch the trunk until it falls; a cut branch of an authored tree splits off. */
class AxeChopPacketTest {
    /**
     * With a height of 5, the oak puts dirt at y 63 and logs from y 64 to 68.
     */
    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void axeHitsNotchTheTrunkUntilTheStumpStaysAndTheTreeFalls() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.oak(level, BASE, 5);
        // The player's feet are at y 63, 1.5 blocks north of the trunk, and yaw 0 faces south
        // toward it. A standing eye height of 1.62 puts the eye at 64.62.
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 63.0, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));

        // The hit is on the trunk's north face at z 0.0, 0.62 above the base: the player's eye
        // height over the log's bottom at y 64.
        PayloadRegistrar.dispatch(new AxeChopPacket(BASE, Direction.NORTH, 0.62F, 0.5, 64.62, 0.0),
                TestHost.from(player));
        // The pattern variable binds only when the first hit has turned the log into a chopped
        // block entity, and the notch count must then be exactly one.
        assertTrue(level.getBlockEntity(BASE) instanceof AxeChoppedBlockEntity chopped
                && chopped.getNotches().size() == 1, "the first hit notches the trunk");
        // chopUntilFelled sends up to 32 more hits, four ticks apart. Its hit count is not checked
        // here.
        TreeTestWorld.chopUntilFelled(level, BASE, player);

        assertTrue(level.getBlockState(BASE).is(ModRegistries.CUT_STUMP_BLOCK.get()), "a cut stump stays");
        assertTrue(level.getBlockState(BASE.above()).isAir(), "the logs above are gone");
        // An 8-block inflation around the base covers the fallen trunk, and it must contain
        // exactly one cluster.
        assertEquals(1, level.getEntities((Entity) null, new AABB(BASE).inflate(8.0),
                e -> e instanceof FallingBlockClusterEntity).size(), "the tree falls as one cluster");
    }

    @Test
    void aHandWithoutAnAxeLeavesTheTrunk() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.oak(level, BASE, 5);
        // With a shovel no stump ever appears, so all 32 hits are sent before the loop stops.
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 63.0, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_shovel"));
        TreeTestWorld.chopUntilFelled(level, BASE, player);
        assertTrue(level.getBlockState(BASE).is(Blocks.OAK_LOG));
    }

    @Test
    void aChoppedTreeStaysTargetableWithTreeCollisionOff() {
        ServerLevel level = TreeTestWorld.level(this.world);
        // The chopped block is placed and set up directly, without any chopping, so only its shape
        // is under test.
        level.setBlock(BASE, ModRegistries.AXE_CHOPPED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        ((AxeChoppedBlockEntity) level.getBlockEntity(BASE)).initVrrwTree(Blocks.OAK_LOG.defaultBlockState(),
                Direction.SOUTH, 0.5F, "oak", 0, false, 1.0F, 0.0F);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 64.0, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        // The tree mode is global static state, so it is saved and restored in finally; otherwise
        // OFF would carry over into later tests.
        CollisionSettings.TreeMode mode = CollisionSettings.treeMode();
        CollisionSettings.setTreeMode(CollisionSettings.TreeMode.OFF);
        try {
            // getShape with the player's context is the outline used for aiming, which must not
            // become empty even when tree collision is off.
            assertFalse(level.getBlockState(BASE).getShape(level, BASE, CollisionContext.of(player)).isEmpty(),
                    "the player can still aim at the chopped trunk");
        } finally {
            CollisionSettings.setTreeMode(mode);
        }
    }

    @Test
    void aFinishedNotchOnABranchOfAnAuthoredTreeSplitsItOff() {
        ServerLevel level = TreeTestWorld.level(this.world);
        // A stone floor of radius 6 at y 63 gives the detached branch ground to land on.
        TreeTestWorld.floor(level, BASE, 6);
        level.setBlock(BASE, ModRegistries.AXE_CHOPPED_BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        AxeChoppedBlockEntity owner = (AxeChoppedBlockEntity) level.getBlockEntity(BASE);
        owner.initVrrwTree(Blocks.OAK_LOG.defaultBlockState(), Direction.SOUTH, 0.5F, "oak", 0, false, 1.0F, 0.0F);
        ObjCollisionMesh oak = TreeTestWorld.testOak();
        long signature = oak.componentGeometrySignature();
        // The block entity must accept the test oak's geometry signature and root component before
        // any component chop can match.
        assertTrue(owner.reconcileVrrwMeshIdentity(signature, oak.rootComponent()));
        // This picks whichever of components 0 and 1 is not the root: root 0 gives branch 1, and
        // root 1 gives branch 0.
        int branch = 1 - oak.rootComponent();
        ObjMeshComponents.Component limb = oak.component(branch);
        // The chop aims at the top centre of the limb's bounds, and the same spot is hit on every
        // pass.
        Vec3 hit = new Vec3(limb.centerX(), limb.maxY(), limb.centerZ());
        ServerPlayer player = TreeTestWorld.player(level, 1.5, 63.0, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        AxeChoppedBlockEntity.ChopOutcome outcome = null;
        // Eight chops in a row at the same spot must leave the last outcome completed; that
        // outcome's notch is then passed on.
        for (int i = 0; i < 8; i++) {
            outcome = owner.applyVrrwChop(Direction.UP, hit, new Vec3(0, 1, 0), limb, signature);
        }
        assertTrue(outcome.completed());

        // detachStandingBranch gets the finished notch and the chosen branch, and returns the
        // piece that falls away.
        FallingBlockClusterEntity piece = AxeChopPacket.detachStandingBranch(level, BASE, owner,
                new VrrwTreeCompat.TreeInfo(BASE, "oak", 0, false, true, 1.0F, 0.0F), oak, branch, outcome.notch(), player);

        assertTrue(piece != null && !piece.isRemoved(), "the branch falls as its own piece");
        // After the split, the intervals hold exactly three ints, and the first names the branch
        // component.
        assertEquals(3, owner.getVrrwComponentIntervals().length, "the standing tree keeps the branch only up to the cut");
        assertEquals(branch, owner.getVrrwComponentIntervals()[0]);
        assertTrue(level.getBlockState(BASE).is(ModRegistries.AXE_CHOPPED_BLOCK.get()), "the trunk still stands");
    }
}
