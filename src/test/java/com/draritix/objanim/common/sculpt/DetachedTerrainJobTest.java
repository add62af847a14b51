/*
 * Carves a prepared fixture neck with a netherite shovel so the part above it is cut off, and
 * checks that the cut-off part becomes one volumetric debris body. cutOff builds a fresh server
 * and a dirt bed, switches the fixture on through a system property, installs the neck and runs
 * the excavation directly with a fixed hit. settle then ticks until the body rests and can be
 * picked up. The tests then pick the body up, harvest it with a shovel, wake it with a break or an
 * explosion, or restart the server on the same folder, comparing fragment mass with the fixture's
 * mass constants. The property is cleared after each test.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.draritix.objanim.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A carve that cuts a body off its support turns the body into detached debris, which is
 * picked up, harvested with a tool, woken by a nearby break or explosion, and kept by the
 * ownership journal and quota across a restart.
 */
class DetachedTerrainJobTest {
    /**
     * The carved block sits at y 64, directly on the dirt bed that cutOff fills from y 56 to 63.
     */
    private static final BlockPos SOURCE = new BlockPos(0, 64, 0);

    @TempDir
    Path world;

    private MinecraftServer server;
    private ServerLevel level;

    @AfterEach
    void quiet() {
        // Clearing the property leaves the fixture off for later tests in the same JVM.
        System.clearProperty(SurfaceSculptRuntimeFixtureApi.ENABLE_PROPERTY);
    }

    @Test
    void cuttingTheNeckDetachesTheBody() {
        SculptDebrisEntity debris = this.cutOff();
        // The body must be volumetric, weigh exactly the fixture's detached mass, render at once,
        // and no longer be held by the carrier at SOURCE.
        assertTrue(debris.isVolumetric());
        assertEquals(SurfaceSculptRuntimeFixtureApi.EXPECTED_DETACHED_MASS_UNITS,
                debris.getVolumetricPayload().exactMassUnits());
        assertTrue(debris.isVolumetricRenderActive(), "the debris stayed dormant behind its journal");
        assertTrue(!SurfaceSculptRuntimeFixtureApi.inspectDetachedNeck(this.level, SOURCE).present(),
                "the carrier still holds the detached body");
    }

    @Test
    void touchingTheSettledBodyPicksItUpAsFragments() {
        SculptDebrisEntity debris = this.settle(this.cutOff());
        // The picker spawns one block south of the settled body; ten ticks give the pickup time to
        // happen.
        ServerPlayer picker = TestHost.player(this.server, debris.getX(), debris.getY(), debris.getZ() + 1.0);
        TestHost.tick(this.server, 10);

        assertTrue(debris.isRemoved(), "the touched body was not picked up");
        // The body's mass and the carved carrier's unpaid remainder it took over: the whole neck.
        assertEquals(SurfaceSculptRuntimeFixtureApi.INITIAL_MASS_UNITS,
                fragmentMass(picker.getInventory().items), "the fragments do not carry the body's mass");
        // After the pickup the journal must hold no receipt for the body.
        assertEquals(0, SculptDetachedOwnershipJournal.receiptEntityCount(this.level), "the receipt was not released");
    }

    @Test
    void hittingTheBodyWithAShovelHarvestsIt() {
        SculptDebrisEntity debris = this.settle(this.cutOff());
        ServerPlayer miner = TestHost.player(this.server, 0.5, 64.0, 2.5);
        miner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SHOVEL));
        // Yaw is atan2(-dx, dz) and pitch is -atan2(dy, horizontal distance): a body straight
        // north (dx 0, dz -2) gives a yaw of ±180, facing north, and a body below the eye gives a
        // positive, downward pitch.
        Vec3 to = debris.getBoundingBox().getCenter().subtract(miner.getEyePosition(1.0F));
        miner.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        miner.setXRot((float) Math.toDegrees(-Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
        // At most 40 one-damage hits, one tick apart, stopping as soon as the body is removed.
        for (int hit = 0; hit < 40 && !debris.isRemoved(); hit++) {
            debris.hurt(this.level.damageSources().playerAttack(miner), 1.0F);
            TestHost.tick(this.server, 1);
        }

        assertTrue(debris.isRemoved(), "the shovel never finished harvesting the body");
        // Ten more ticks let the drops spawn; the mass may be split between items on the ground
        // within four blocks of SOURCE and the miner's inventory, so both are summed.
        TestHost.tick(this.server, 10);
        List<ItemStack> drops = this.level.getEntitiesOfClass(ItemEntity.class, new AABB(SOURCE).inflate(4.0))
                .stream().map(ItemEntity::getItem).toList();
        assertEquals(SurfaceSculptRuntimeFixtureApi.INITIAL_MASS_UNITS,
                fragmentMass(drops) + fragmentMass(miner.getInventory().items), "the drops do not carry the body's mass");
    }

    @Test
    void aNearbyBreakOrExplosionWakesTheSleepingBody() {
        SculptDebrisEntity debris = this.settle(this.cutOff());
        ServerPlayer breaker = TestHost.player(this.server, 3.5, 64.0, 3.5);
        // Two blocks below the body's block position, i.e. inside the support under it.
        BlockPos below = BlockPos.containing(debris.position()).below().below();
        // Only the event is posted and the block stays in place, so waking here rests on the event
        // alone.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(this.level, below, this.level.getBlockState(below), breaker));
        assertFalse(debris.isVolumetricSleeping(), "a break under the body did not wake it");

        // Settling again first makes the second check show that the explosion alone wakes the
        // body.
        this.settle(debris);
        // An explosion with no source entity and power 1, with one block in its blow list beside
        // the body and an empty entity list in the Detonate event.
        Explosion explosion = new Explosion(null, 1.5, 62.5, 1.5, 1.0F);
        explosion.getToBlow().add(new BlockPos(1, 62, 1));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this.level, explosion, List.of()));
        assertFalse(debris.isVolumetricSleeping(), "an explosion beside the body did not wake it");
    }

    @Test
    void theJournalAndQuotaRecoverAfterARestart() {
        SculptDebrisEntity debris = this.cutOff();
        // Taken before the restart so the recovered journal's quad count can be compared with it.
        int surfaceQuads = debris.getVolumetricPayload().surfaceQuadCount();

        // A new server on the same world folder, without a save at shutdown: what the carve made
        // durable is what comes back.
        this.server = new AccessorServer(this.world);
        this.level = this.server.overworld();
        // The reloaded entity must exist under the same UUID and render at once, with one receipt
        // whose quad count matches.
        assertTrue(this.level.getEntity(debris.getUUID()) instanceof SculptDebrisEntity back
                && back.isVolumetricRenderActive(), "the reloaded body was not recovered from its receipt");
        assertEquals(1, SculptDetachedOwnershipJournal.receiptEntityCount(this.level));
        assertEquals(surfaceQuads, SculptDetachedOwnershipJournal.receiptSurfaceQuadCount(this.level));

        // The recovered body is then settled and picked up, showing the receipt still lets the
        // full neck mass come out as fragments.
        SculptDebrisEntity back = this.settle((SculptDebrisEntity) this.level.getEntity(debris.getUUID()));
        ServerPlayer picker = TestHost.player(this.server, back.getX(), back.getY(), back.getZ() + 1.0);
        TestHost.tick(this.server, 10);
        assertEquals(SurfaceSculptRuntimeFixtureApi.INITIAL_MASS_UNITS, fragmentMass(picker.getInventory().items),
                "the recovered receipt did not let the body be picked up");
    }

    /** Carves the fixture's neck with a netherite shovel; returns the one body that comes off. */
    private SculptDebrisEntity cutOff() {
        this.server = SculptTestWorld.server(this.world);
        this.level = this.server.overworld();
        // A 13 by 8 by 13 block of dirt under and around SOURCE gives the neck its support.
        TestHost.fill(this.level, new BlockPos(-6, 56, -6), new BlockPos(6, 63, 6), Blocks.DIRT.defaultBlockState());
        this.level.setBlock(SOURCE, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        // Set before the neck is installed and the carve runs; quiet clears it after each test.
        System.setProperty(SurfaceSculptRuntimeFixtureApi.ENABLE_PROPERTY, "true");
        SurfaceSculptRuntimeFixtureApi.installDetachedNeck(this.level, SOURCE);

        ServerPlayer digger = TestHost.player(this.server, 0.5, 64.0, 2.5);
        digger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SHOVEL));
        Vec3 hitPos = new Vec3(SOURCE.getX() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_X,
                SOURCE.getY() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Y,
                SOURCE.getZ() + SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Z);
        // The hit is built from the fixture's expected coordinates instead of a raycast, so the
        // carve lands at the same point on every run.
        SurfaceNetRaycaster.Hit hit = new SurfaceNetRaycaster.Hit(SOURCE, Direction.SOUTH,
                SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_X, SurfaceSculptRuntimeFixtureApi.EXPECTED_HIT_Y,
                hitPos, new Vec3(0, 0, 1), 2.0);
        SurfaceExcavationService.Result result = SurfaceExcavationService.excavate(this.level, digger, hit,
                digger.getMainHandItem(), SurfaceExcavationService.ToolKind.SHOVEL,
                SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_RADIUS, SurfaceSculptRuntimeFixtureApi.EXPECTED_RUNTIME_DEPTH);
        // The removed mass must match the fixture before any debris is looked for.
        assertEquals(SurfaceSculptRuntimeFixtureApi.EXPECTED_REMOVED_MASS_UNITS, result.removedMassUnits());
        // The digger is removed once the carve is done, so only the players a test spawns
        // afterwards are near the body.
        digger.discard();

        // Exactly one body must lie within four blocks of SOURCE.
        List<SculptDebrisEntity> debris = this.level.getEntitiesOfClass(SculptDebrisEntity.class, new AABB(SOURCE).inflate(4.0));
        assertEquals(1, debris.size(), "the cut-off body did not become debris");
        return debris.get(0);
    }

    /** Ticks until the body has slept settled long enough to be picked up. */
    private SculptDebrisEntity settle(SculptDebrisEntity debris) {
        // Waits up to 200 ticks for the body to come to rest, then MIN_SUPPORTED_TICKS more.
        for (int tick = 0; tick < 200 && !debris.isVolumetricPhysicallySettled(); tick++) TestHost.tick(this.server, 1);
        assertTrue(debris.isVolumetricPhysicallySettled(), "the body never came to rest");
        TestHost.tick(this.server, SculptDebrisPickupPlan.MIN_SUPPORTED_TICKS);
        return debris;
    }

    /**
     * Non-fragment stacks are skipped; each fragment stack adds its count times its mass per item,
     * so 3 fragments of 4 units each give 12.
     */
    private static int fragmentMass(List<ItemStack> stacks) {
        int mass = 0;
        for (ItemStack stack : stacks) {
            var fragment = SurfaceMaterialFragment.inspectCanonical(stack);
            if (fragment.isPresent()) mass += stack.getCount() * fragment.get().massUnitsPerItem();
        }
        return mass;
    }
}
