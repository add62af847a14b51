/*
 * Checks the SurfaceNet collision cache on a 25-by-25 stone floor that is rebuilt before each
 * test, with the collision lifecycle handlers registered on the bus. One shared drill bite at the
 * floor's centre is the terrain change each test relies on: it dents the raycast surface, makes a
 * machine snapshot taken before it stale, and sits beside the body that the exact sweep lands. The
 * sweep is prepared, then used, and then checked for validity again after a level tick or an
 * unload.
 */
package com.draritix.objanim.common.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.draritix.objanim.TestHost;
import com.draritix.objanim.api.SurfaceNetDrillApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SurfaceNet collision cache over a stand-in stone floor whose top is y = 64. */
class SurfaceNetCollisionCacheTest {
    /**
     * Unit vector straight down, used for the raycasts.
     */
    private static final Vec3 DOWN = new Vec3(0.0, -1.0, 0.0);
    /**
     * The top stone block under the bite at 0.5, 64, 0.5.
     */
    private static final BlockPos BITTEN = new BlockPos(0, 63, 0);

    @TempDir
    Path world;
    private MinecraftServer server;
    private ServerLevel level;

    @BeforeEach
    void floor() {
        this.server = SculptTestWorld.server(this.world);
        this.level = this.server.overworld();
        // The floor fills y 56..63, so its top is at y 64 everywhere from x -12 to 12.
        TestHost.fill(this.level, new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12),
                Blocks.STONE.defaultBlockState());
        NeoForge.EVENT_BUS.register(SurfaceNetCollisionLifecycleEvents.class);
    }

    @AfterEach
    void unregister() {
        NeoForge.EVENT_BUS.unregister(SurfaceNetCollisionLifecycleEvents.class);
    }

    /** A drill bite in the middle of the floor, as another mod's machine asks for it. */
    private void bite() {
        // The owner stands at 4.5, 64, 4.5, away from the bite point.
        ServerPlayer owner = TestHost.player(this.server, 4.5, 64.0, 4.5);
        // The bite is aimed from 0.5, 64.0, 0.5 on the floor top, with direction (0, 1, 0).
        SurfaceNetDrillApi.Result result = SurfaceNetDrillApi.drill(this.level, owner,
                new ItemStack(Items.IRON_PICKAXE), SurfaceNetDrillApi.TOOL_PICKAXE,
                0.5, 64.0, 0.5, 0.0, 1.0, 0.0, 0.4F, 0.5F);
        assertTrue(result.changed(), "the drill bit nothing");
        assertInstanceOf(SculptedBlock.class, this.level.getBlockState(BITTEN).getBlock());
    }

    @Test
    void theFloorIsHitOnTheTopOfItsBlocksAndTheBiteSinksIt() {
        SurfaceNetCollisionCache.RayHit flat = SurfaceNetCollisionCache.raycast(
                this.level, new Vec3(0.5, 70.0, 0.5), DOWN, 10.0, -1.0);
        // Over untouched floor the hit lies exactly on the block top at 64 with an upward normal,
        // and the heightfield search from y 66 over 4 blocks gives the same height.
        assertEquals(64.0, flat.position().y, 1.0E-4);
        assertTrue(flat.normal().y > 0.99);
        assertEquals(64.0, SurfaceNetCollisionCache.findHeightfieldGroundY(this.level, 0.5, 66.0, 0.5, 4.0), 1.0E-4);

        this.bite();
        // The carrier queued its edit; the next query applies it and meshes the fine volume.
        SurfaceNetCollisionCache.TierSelection tier = SurfaceNetCollisionCache.raycastNearestTier(
                this.level, new Vec3(0.5, 66.0, 0.5), DOWN, 4.0, (x, y, z) -> true);
        // With an accepting filter, the nearest tier reports a surface hit and a matching hit
        // lying below the old top.
        assertTrue(tier.surfaceHit());
        assertTrue(tier.matchingHit().position().y < 63.9, "the bite left no dent");
        // The bite reached the block below, which now shares the crater floor; the block behind
        // the hit still owns it.
        assertEquals(BITTEN, tier.matchingHit().ownerPos());
        assertTrue(tier.matchingHit().contributors().contains(BITTEN.below()));
        // A filter that refuses every owner keeps the front but gives tools nothing.
        SurfaceNetCollisionCache.TierSelection refused = SurfaceNetCollisionCache.raycastNearestTier(
                this.level, new Vec3(0.5, 66.0, 0.5), DOWN, 4.0, (x, y, z) -> false);
        // The front distance is the same whether or not the filter accepts, so filtering only
        // changes which hit is returned.
        assertEquals(tier.frontDistance(), refused.frontDistance(), 1.0E-9);
        assertNull(refused.matchingHit());
    }

    @Test
    void aMachineSnapshotResolvesItsContactUntilTheTerrainChanges() {
        // Each triangle takes 12 doubles; slots 0..8 are read as three vertices, and slot 10 is
        // read below as the upward component of the normal.
        double[] triangles = new double[SurfaceNetDrillApi.MAX_COLLISION_TRIANGLES * 12];
        long[] sources = new long[SurfaceNetDrillApi.MAX_COLLISION_TRIANGLES];
        long[] witnesses = new long[SurfaceNetDrillApi.MAX_COLLISION_TRIANGLES];
        float[] density = new float[1];
        // The box spans x 2..6, y 62..66 and z 2..6; the single density sample at 4.5, 63.5, 4.5
        // lies inside solid stone, so it reads as inside.
        SurfaceNetCollisionCache.MachineCollisionSnapshot snapshot =
                SurfaceNetCollisionCache.copyMachineCollisionSnapshotV6(this.level, 2.0, 62.0, 2.0, 6.0, 66.0, 6.0,
                        new double[] {4.5, 63.5, 4.5}, 1, density, triangles, sources, witnesses);
        assertEquals(1, snapshot.status());
        assertTrue(snapshot.triangleCount() > 0);
        assertTrue(SurfaceNetDrillApi.isCollisionDensityInside(density[0]));

        int upward = 0;
        while (triangles[upward * 12 + 10] < 0.99) upward++;
        // The contact point is the centroid of that triangle's three vertices.
        double x = (triangles[upward * 12] + triangles[upward * 12 + 3] + triangles[upward * 12 + 6]) / 3.0;
        double y = (triangles[upward * 12 + 1] + triangles[upward * 12 + 4] + triangles[upward * 12 + 7]) / 3.0;
        double z = (triangles[upward * 12 + 2] + triangles[upward * 12 + 5] + triangles[upward * 12 + 8]) / 3.0;
        SurfaceNetCollisionCache.MachineContactResolution contact =
                SurfaceNetCollisionCache.resolveMachineCollisionContact(this.level, snapshot.generation(),
                        sources[upward], witnesses[upward], x, y, z, 0.0, 1.0, 0.0,
                        SurfaceExcavationTargets.ToolFamily.PICKAXE);
        assertEquals(1, contact.status());
        // The owner cell is the block half a unit below the contact: a top face at y 64 gives y
        // 63.5, which is cell y 63.
        assertEquals(BlockPos.containing(x, y - 0.5, z), BlockPos.of(contact.ownerCell()));

        this.bite();
        // The bite changes the terrain, so the snapshot's generation is no longer current, and
        // resolving against it returns status 4.
        assertFalse(SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(this.level, snapshot.generation()));
        assertEquals(4, SurfaceNetCollisionCache.resolveMachineCollisionContact(this.level, snapshot.generation(),
                sources[upward], witnesses[upward], x, y, z, 0.0, 1.0, 0.0,
                SurfaceExcavationTargets.ToolFamily.PICKAXE).status());
    }

    @Test
    void theExactSweepLandsAFallingBodyOnTheSurfaceUntilTheLevelUnloads() {
        this.bite();
        // A body 0.6 wide and 1.8 tall with its feet at y 65, one block above the floor, centred
        // at x 1.5 beside the bite.
        AABB body = new AABB(1.2, 65.0, 0.2, 1.8, 66.8, 0.8);
        Vec3 fall = new Vec3(0.0, -2.0, 0.0);
        SurfaceNetSculptCollisionGuard.ExactSweepPlan plan = new SurfaceNetSculptCollisionGuard.ExactSweepPlan();
        assertTrue(SurfaceNetSculptCollisionGuard.planExactSweep(this.level, body, fall, 0.6, plan));
        SurfaceNetCollisionCache.ExactPlayerSweep sweep = new SurfaceNetCollisionCache.ExactPlayerSweep();
        assertTrue(SurfaceNetCollisionCache.prepareExactPlayerSweep(this.level, plan, sweep));
        // Class 0 here means the body is clear of the surface; below, 1 means it intersects and 3
        // is what an unloaded level gives.
        assertEquals(0, SurfaceNetCollisionCache.classifyExactBox(sweep, body));

        Vec3 landed = SurfaceNetCollisionCache.clipExactMovement(sweep, body, fall);
        assertNotNull(landed);
        // The 2-block fall is cut to 1.0, leaving the feet on the floor top at y 64, where the box
        // is still clear.
        assertEquals(-1.0, landed.y, 1.0E-5);
        assertEquals(0, SurfaceNetCollisionCache.classifyExactBox(sweep, body.move(landed)));
        // A body sunk into the floor intersects it and can escape upward.
        AABB sunk = body.move(0.0, -1.2, 0.0);
        // Moved down by 1.2, the feet are at 63.8, which is 0.2 below the floor top; that 0.2 is
        // the escape distance expected next.
        assertEquals(1, SurfaceNetCollisionCache.classifyExactBox(sweep, sunk));
        assertTrue(SurfaceNetCollisionCache.prepareExactDepenetration(sweep, sunk, 1.0));
        assertEquals(0.2, SurfaceNetCollisionCache.exactEscapeDistance(sweep, 1), 1.0E-3);
        // The prepared sweep suppresses the bitten block at BITTEN.
        assertTrue(SurfaceNetCollisionCache.exactSweepSuppresses(sweep, this.level, BITTEN));

        // The level tick applies queued edits: the snapshot it was taken under is then stale.
        SurfaceNetCollisionCache.invalidateAround(this.level, new BlockPos(2, 63, 0));
        // The edit queued by invalidateAround at (2, 63, 0) is applied by this tick.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(() -> true, this.level));
        assertFalse(SurfaceNetCollisionCache.exactSweepStillValid(sweep));
        // After the tick, preparing the sweep again succeeds; it is the unload that leaves it
        // invalid for good, and classification then returns 3.
        assertTrue(SurfaceNetCollisionCache.prepareExactPlayerSweep(this.level, plan, sweep));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(this.level));
        assertFalse(SurfaceNetCollisionCache.exactSweepStillValid(sweep));
        assertEquals(3, SurfaceNetCollisionCache.classifyExactBox(sweep, body));
    }
}
