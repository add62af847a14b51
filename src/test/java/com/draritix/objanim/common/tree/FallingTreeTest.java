package com.draritix.objanim.common.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.draritix.objanim.client.render.FallingBlockClusterRenderer;
import com.draritix.objanim.common.ModRegistries;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A felled tree swings down about its hinge, settles and rots, then its stump; a small piece turns portable and rots. */
class FallingTreeTest {
    private static final BlockPos BASE = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    @Test
    void theFelledOakSwingsDownAndSettlesLying() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, BASE, 10);
        TreeTestWorld.oak(level, BASE, 5);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 63.0, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        TreeTestWorld.chopUntilFelled(level, BASE, player);
        List<Entity> found = level.getEntities((Entity) null, new AABB(BASE).inflate(8.0),
                e -> e instanceof FallingBlockClusterEntity);
        assertEquals(1, found.size());
        FallingBlockClusterEntity tree = (FallingBlockClusterEntity) found.get(0);
        assertFalse(tree.isSettled());

        for (int i = 0; i < 600 && !tree.isSettled(); i++) TreeTestWorld.tick(level, 1);

        assertTrue(tree.isSettled(), "the tree comes to rest");
        float angle = FallingBlockClusterEntity.fallAnimationAngle(tree.getDataTag(), tree.getAgeTicks(), 0.0F);
        assertTrue(Math.abs(angle) > 1.0F, "it lies on the ground, not upright: " + angle);
        // By the renderer's transform every log lies on the floor (its top at y 64), neither sunk
        // into it nor floating, whichever way the trunk fell: the same fall turned to each side.
        CompoundTag data = tree.getDataTag();
        float yaw = data.getFloat("Yaw");
        for (int turn = 0; turn < 4; turn++) {
            data.putFloat("Yaw", yaw + turn * (float) Math.PI / 2.0F);
            for (Vector3f log : renderedLogCentres(tree)) {
                assertTrue(log.y >= 64.5F - 1.0E-3F && log.y < 65.0F, "turn " + turn + ": a log's centre at y " + log.y);
            }
        }
        data.putFloat("Yaw", yaw);

        TreeTestWorld.tick(level, 120_000);
        assertTrue(tree.isRemoved(), "the felled trunk rots away after five days");
        assertTrue(level.getBlockState(BASE).is(ModRegistries.CUT_STUMP_BLOCK.get()), "the stump lasts longer");
        TreeTestWorld.tick(level, 72_000);
        assertTrue(level.getBlockState(BASE).isAir(), "the stump rots away after eight days");
    }

    @Test
    void aStumpSliceIsAPortablePieceThatRotsAway() {
        ServerLevel level = TreeTestWorld.level(this.world);
        TreeTestWorld.floor(level, BASE, 4);
        TreeTestWorld.testOakStump(level, BASE, 0.75F);
        ServerPlayer player = TreeTestWorld.player(level, 0.5, 62.78, -1.5, 0.0F, 0.0F, TreeTestWorld.stack("iron_axe"));
        FallingBlockClusterEntity slice = TreeTestWorld.sliceStump(level, BASE, player);
        assertTrue(slice.isPortableTreePiece(), "a quarter-block slice is small enough to carry");

        TreeTestWorld.tick(level, 120_000);
        assertTrue(slice.isRemoved(), "a portable piece rots away after five days");
    }

    /** Renders the piece and gives the world centre of each log, from the pose each one is drawn in. */
    private static List<Vector3f> renderedLogCentres(FallingBlockClusterEntity piece) {
        List<Vector3f> centres = new ArrayList<>();
        PoseStack pose = new PoseStack() {
            @Override
            public void popPose() {
                centres.add(this.last().pose().transformPosition(new Vector3f(0.5F, 0.5F, 0.5F))
                        .add((float) piece.getX(), (float) piece.getY(), (float) piece.getZ()));
                super.popPose();
            }
        };
        new FallingBlockClusterRenderer(new EntityRendererProvider.Context())
                .render(piece, 0.0F, 0.0F, pose, new MultiBufferSource.BufferSource(), 0);
        // Each log is drawn between its own push and pop; the last pop closes the renderer's frame.
        return centres.subList(0, centres.size() - 1);
    }
}
