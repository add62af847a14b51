package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: a carve that cuts a body off its support turns the body into detached debris. */
class DetachedTerrainJobTest {
    @TempDir
    Path world;

    @AfterEach
    void quiet() {
        System.clearProperty(SurfaceSculptRuntimeFixtureApi.ENABLE_PROPERTY);
    }

    @Test
    void cuttingTheNeckDetachesTheBody() {
        MinecraftServer server = SculptTestWorld.server(this.world);
        ServerLevel level = server.overworld();
        SculptTestWorld.fill(level, new BlockPos(-6, 56, -6), new BlockPos(6, 63, 6), Blocks.DIRT.defaultBlockState());
        BlockPos source = new BlockPos(0, 64, 0);
        level.setBlock(source, Blocks.DIRT.defaultBlockState(), 3);
        System.setProperty(SurfaceSculptRuntimeFixtureApi.ENABLE_PROPERTY, "true");
        SurfaceSculptRuntimeFixtureApi.installDetachedNeck(level, source);

        ServerPlayer digger = SculptTestWorld.player(server, 0.5, 64.0, 2.5);
        digger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SHOVEL));
        Vec3 hitPos = new Vec3(source.getX() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_X,
                source.getY() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Y,
                source.getZ() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Z);
        SurfaceNetRaycaster.Hit hit = new SurfaceNetRaycaster.Hit(source, Direction.SOUTH,
                SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_X, SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Y,
                hitPos, new Vec3(0, 0, 1), 2.0);
        SurfaceExcavationService.Result result = SurfaceExcavationService.excavate(level, digger, hit,
                digger.getMainHandItem(), SurfaceExcavationService.ToolKind.SHOVEL,
                SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_RADIUS, SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_DEPTH);
        assertEquals(SurfaceSculptRuntimeFixtureApi.EXPECTED_REMOVED_MASS_UNITS, result.removedMassUnits());

        List<SculptDebrisEntity> debris = level.getEntitiesOfClass(SculptDebrisEntity.class, new AABB(source).inflate(4.0));
        assertEquals(1, debris.size(), "the cut-off body did not become debris");
        assertTrue(debris.get(0).isVolumetric());
        assertEquals(SurfaceSculptRuntimeFixtureApi.EXPECTED_DETACHED_MASS_UNITS,
                debris.get(0).getVolumetricPayload().exactMassUnits());
        assertTrue(!SurfaceSculptRuntimeFixtureApi.inspectDetachedNeck(level, source).present(),
                "the carrier still holds the detached body");
    }
}
