/*
 * Lets a server-side machine carve SurfaceNet terrain in three ways: at a given hit point, along a
 * short ray, or at a contact resolved from a copied collision snapshot. Output goes to a
 * container, or, for drill, through SurfaceExcavationService.excavate. Each mutating path checks
 * the caller, the tool tag and the numbers, then confirms that every chunk it could touch is
 * already loaded. It then takes a slot from a per-level, per-tick admission budget, delegates to
 * SurfaceExcavationService, and charges the elapsed time back in a finally block. A ready v6
 * snapshot leaves a thread-local authorization. beginMachineCollisionProxySuppression consumes
 * that authorization once to create a token, and maySuppressMachineSurfaceCollisionProxy consults
 * the token until the game tick advances. Contact mutation runs inside a thread-local scope that
 * turns away nested calls.
 */
package com.draritix.objanim.api;

import com.draritix.objanim.common.sculpt.BlockBreakInterceptor;
import com.draritix.objanim.common.sculpt.SculptVolumeOwner;
import com.draritix.objanim.common.sculpt.SculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceExcavationService;
import com.draritix.objanim.common.sculpt.SurfaceExcavationTargets;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;
import com.draritix.objanim.common.sculpt.SurfaceNetRaycaster;
import com.draritix.objanim.common.sculpt.SurfaceNetTerrainCollision;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Public server-side API for SurfaceNet drilling, collision snapshots and contact mutation.
 */
public final class SurfaceNetDrillApi {
    /**
     * Returned unchanged by apiVersion(); machineApiVersion() reports the separate machine
     * contract number, so a caller can check both before using the v6 snapshot and contact
     * methods.
     */
    public static final int API_VERSION = 2;
    public static final int MACHINE_API_VERSION = 6;
    /**
     * Tool kinds accepted by validCaller: TOOL_PICKAXE requires an item in the pickaxes tag and
     * TOOL_SHOVEL one in the shovels tag. Every other value fails validation, so later code maps
     * anything that is not TOOL_SHOVEL to the pickaxe family.
     */
    public static final int TOOL_PICKAXE = 1;
    public static final int TOOL_SHOVEL = 2;

    /**
     * Status codes carried in Result.status by the drill and clear methods. Only CHANGED is built
     * with changed set to true and non-zero counts; the other codes use shared zero-count
     * instances.
     */
    public static final int INVALID = 0;
    public static final int NOT_APPLICABLE = 1;
    public static final int DEFERRED = 2;
    public static final int NO_CHANGE = 3;
    public static final int CHANGED = 4;

    /**
     * Status codes for CollisionSnapshot. Only COLLISION_READY carries a generation and counts;
     * every other status is reported with generation 0, which
     * beginMachineCollisionProxySuppression also rejects.
     */
    public static final int COLLISION_INVALID = 0;
    public static final int COLLISION_READY = 1;
    public static final int COLLISION_DEFERRED_UNLOADED = 2;
    public static final int COLLISION_OVERFLOW = 3;
    public static final int COLLISION_STALE = 4;
    public static final int COLLISION_TRIANGLE_STRIDE = 12;
    /**
     * These two limits bound the proxy suppression envelope in validMachineProxyEnvelope: at most
     * 32 blocks per axis, and at most 4096 blocks in total, which a 16 by 16 by 16 envelope
     * reaches exactly.
     */
    public static final int MAX_COLLISION_AXIS_BLOCKS = 32;
    public static final int MAX_COLLISION_BLOCK_VOLUME = 4096;
    public static final int MAX_COLLISION_SECTIONS = 32;
    /**
     * Caps the chunk rectangle that allChunksLoaded will poll; a larger rectangle is treated as
     * not loaded, so the calling path defers or refuses.
     */
    public static final int MAX_COLLISION_CHUNKS = 64;
    public static final int MAX_COLLISION_TRIANGLES = 16384;
    public static final int MAX_COLLISION_PROBES = 128;
    public static final float COLLISION_ISO_LEVEL = 0.5F;
    public static final float COLLISION_INSIDE_EPSILON = 0.0001F;
    /**
     * Operation codes for contact mutation. BITE needs a positive radius and depth plus a
     * touched-block limit, while CLEAR_INTERIOR must pass radius 0, depth 0 and exactly one
     * touched block, as validContactMutationInput enforces.
     */
    public static final int CONTACT_OPERATION_BITE = 1;
    public static final int CONTACT_OPERATION_CLEAR_INTERIOR = 2;
    /**
     * Contact status codes. CHANGED, OWNER_OUTSIDE, NOT_APPLICABLE and AUTHORITATIVE_NO_CHANGE are
     * built by resolvedContactResult, so they carry ownerResolved true and the packed owner cell;
     * the others come from shared instances with no owner.
     */
    public static final int CONTACT_INVALID = 0;
    public static final int CONTACT_CHANGED = 1;
    public static final int CONTACT_TARGET_MISS = 2;
    public static final int CONTACT_OWNER_AMBIGUOUS = 3;
    public static final int CONTACT_OWNER_OUTSIDE = 4;
    public static final int CONTACT_NOT_APPLICABLE = 5;
    public static final int CONTACT_STALE = 6;
    public static final int CONTACT_UNLOADED = 7;
    public static final int CONTACT_BUDGET_EXHAUSTED = 8;
    public static final int CONTACT_PERMISSION_DENIED = 9;
    public static final int CONTACT_CARGO_DEFERRED = 10;
    public static final int CONTACT_AUTHORITATIVE_NO_CHANGE = 11;
    public static final int CONTACT_REFUSED = 12;
    /**
     * Upper bound on the caller's maxTouchedBlocks for a bite. mapContactMutationResult then holds
     * a changed result to the caller's own, possibly smaller, limit.
     */
    public static final int MAX_CONTACT_TOUCHED_BLOCKS = 125;

    // Per-level budget for the current tick, shared by every call that raycasts or excavates.
    private static final int MAX_CALLS_PER_LEVEL_TICK = 32;
    /**
     * Time half of the per-tick budget: once 8 ms of measured work has been charged to a level in
     * one tick, tryAcquire fails even if call slots remain. The call that crosses the limit still
     * finishes, because time is charged afterwards.
     */
    private static final long MAX_EXCAVATION_NANOS_PER_LEVEL_TICK = 8_000_000L;
    /**
     * Upper limits for brush radius and depth in validSpatialInput and in bite validation; both
     * values must also be strictly positive.
     */
    private static final float MAX_RADIUS = 2.5f;
    private static final float MAX_DEPTH = 2.0f;
    /**
     * validMachineRayInput rejects any reach above 4 blocks, which keeps the padded chunk
     * rectangle from machineRayChunkRange small.
     */
    private static final double MAX_MACHINE_RAY_REACH = 4.0D;
    /**
     * ownerPosition steps this far, 1/16 block, against the unit normal to pick the block behind
     * the surface. For example, a hit at x 10.0 with normal +X samples x 9.9375, which is block 9.
     */
    private static final double OWNER_INSET = 0.0625D;
    /**
     * The collider scan gives up and reports blocked after this many vanilla hits without reaching
     * a decision.
     */
    static final int MAX_VANILLA_COLLIDER_STEPS = 16;
    /**
     * Pushes the exit point just past the block face, so the next clip starts outside the block it
     * has just left.
     */
    private static final double COLLIDER_PROGRESS_EPSILON = 1.0E-5D;
    /**
     * Limit for horizontal coordinates and, in ray validation, for the origin's Y as well;
     * positions are otherwise checked against the level's build height.
     */
    private static final double MAX_ABS_WORLD_COORDINATE = 30_000_001.0D;
    /**
     * The map is keyed weakly, so an unloaded level's entry can be collected. It is not
     * synchronized; every access follows a check that the caller is on the level's server thread.
     */
    private static final Map<ServerLevel, Admission> ADMISSIONS = new WeakHashMap<>();
    /**
     * At most one live suppression token per thread. An entry may linger here after being closed
     * from another thread; the next begin call discards it.
     */
    private static final ThreadLocal<MachineCollisionProxySuppression> MACHINE_PROXY_SUPPRESSION =
        new ThreadLocal<>();
    /**
     * Written by a ready copyCollisionSnapshotV6 and removed by the next
     * beginMachineCollisionProxySuppression call whether or not that call succeeds, so one
     * snapshot backs at most one token.
     */
    private static final ThreadLocal<MachineSnapshotAuthorization> MACHINE_SNAPSHOT_AUTHORIZATION =
        new ThreadLocal<>();
    /**
     * Marks that a contact mutation is already running on this thread, so a re-entrant call can be
     * recognised and turned away.
     */
    private static final ThreadLocal<MachineContactMutationScope> MACHINE_CONTACT_MUTATION =
        new ThreadLocal<>();
    /**
     * Shared results with no counts; records are immutable, so one instance can be returned by
     * every call.
     */
    private static final Result INVALID_RESULT = new Result(INVALID, false, 0, 0);
    private static final Result NOT_APPLICABLE_RESULT = new Result(NOT_APPLICABLE, false, 0, 0);
    private static final Result DEFERRED_RESULT = new Result(DEFERRED, false, 0, 0);
    private static final Result NO_CHANGE_RESULT = new Result(NO_CHANGE, false, 0, 0);
    /**
     * Shared contact results with ownerResolved false and zero counts, for outcomes that report no
     * owner cell.
     */
    private static final ContactMutationResult CONTACT_INVALID_RESULT =
        new ContactMutationResult(CONTACT_INVALID, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_TARGET_MISS_RESULT =
        new ContactMutationResult(CONTACT_TARGET_MISS, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_OWNER_AMBIGUOUS_RESULT =
        new ContactMutationResult(CONTACT_OWNER_AMBIGUOUS, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_STALE_RESULT =
        new ContactMutationResult(CONTACT_STALE, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_UNLOADED_RESULT =
        new ContactMutationResult(CONTACT_UNLOADED, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_BUDGET_RESULT =
        new ContactMutationResult(CONTACT_BUDGET_EXHAUSTED, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_PERMISSION_RESULT =
        new ContactMutationResult(CONTACT_PERMISSION_DENIED, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_CARGO_RESULT =
        new ContactMutationResult(CONTACT_CARGO_DEFERRED, false, 0, 0, 0);
    private static final ContactMutationResult CONTACT_REFUSED_RESULT =
        new ContactMutationResult(CONTACT_REFUSED, false, 0, 0, 0);

    /**
     * Static-only entry point; it is never instantiated.
     */
    private SurfaceNetDrillApi() { }

    public static int apiVersion() {
        return API_VERSION;
    }

    public static int machineApiVersion() {
        return MACHINE_API_VERSION;
    }

    /**
     * Fills the caller's probe, triangle and source-cell arrays through SurfaceNetCollisionCache.
     * Unlike the v6 variant, it records no authorization, so its snapshot cannot back a proxy
     * suppression.
     */
    public static CollisionSnapshot copyCollisionSnapshot(ServerLevel level,
                                                          double minX,
                                                          double minY,
                                                          double minZ,
                                                          double maxX,
                                                          double maxY,
                                                          double maxZ,
                                                          double[] probeXYZ,
                                                          int probeCount,
                                                          float[] probeDensity,
                                                          double[] triangleData,
                                                          long[] sourceCells) {
        SurfaceNetCollisionCache.MachineCollisionSnapshot snapshot =
            SurfaceNetCollisionCache.copyMachineCollisionSnapshot(level, minX, minY, minZ,
                maxX, maxY, maxZ, probeXYZ, probeCount, probeDensity, triangleData, sourceCells);
        // Only a ready snapshot exposes its generation and counts; any other status is reported
        // with zeros, and a null snapshot becomes COLLISION_INVALID.
        if (snapshot != null && snapshot.status() == COLLISION_READY) {
            return new CollisionSnapshot(COLLISION_READY, snapshot.generation(),
                snapshot.triangleCount(), snapshot.probeCount());
        }
        return new CollisionSnapshot(snapshot == null ? COLLISION_INVALID : snapshot.status(), 0L, 0, 0);
    }

    /**
     * Copies a generation-current v6 snapshot. A ready snapshot authorizes one proxy suppression
     * on this thread for the same level, tick, generation and envelope.
     */
    public static CollisionSnapshot copyCollisionSnapshotV6(ServerLevel level,
                                                            double minX,
                                                            double minY,
                                                            double minZ,
                                                            double maxX,
                                                            double maxY,
                                                            double maxZ,
                                                            double[] probeXYZ,
                                                            int probeCount,
                                                            float[] probeDensity,
                                                            double[] triangleData,
                                                            long[] sourceCells,
                                                            long[] triangleWitnesses) {
        // A copy requested while this thread holds an active suppression token is reported as
        // stale, and any pending authorization is dropped, so no new token can be started from
        // inside a suppressed move.
        MachineCollisionProxySuppression activeSuppression = MACHINE_PROXY_SUPPRESSION.get();
        if (activeSuppression != null && activeSuppression.active) {
            MACHINE_SNAPSHOT_AUTHORIZATION.remove();
            return new CollisionSnapshot(COLLISION_STALE, 0L, 0, 0);
        }
        SurfaceNetCollisionCache.MachineCollisionSnapshot snapshot =
            SurfaceNetCollisionCache.copyMachineCollisionSnapshotV6(level, minX, minY, minZ,
                maxX, maxY, maxZ, probeXYZ, probeCount, probeDensity, triangleData, sourceCells, triangleWitnesses);
        if (snapshot != null && snapshot.status() == COLLISION_READY) {
            // Records the level, the current game time, the generation and the exact envelope
            // doubles; beginMachineCollisionProxySuppression must present identical values in the
            // same tick.
            MACHINE_SNAPSHOT_AUTHORIZATION.set(new MachineSnapshotAuthorization(level, level.getGameTime(),
                snapshot.generation(), minX, minY, minZ, maxX, maxY, maxZ));
            return new CollisionSnapshot(COLLISION_READY, snapshot.generation(),
                snapshot.triangleCount(), snapshot.probeCount());
        }
        // A failed copy also clears any earlier authorization, so an older ready snapshot cannot
        // be used after a newer copy failed.
        MACHINE_SNAPSHOT_AUTHORIZATION.remove();
        return new CollisionSnapshot(snapshot == null ? COLLISION_INVALID : snapshot.status(), 0L, 0, 0);
    }

    public static boolean isCollisionSnapshotCurrent(ServerLevel level, long generation) {
        return SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(level, generation);
    }

    /**
     * True when the density is finite and lies inside the surface.
     */
    public static boolean isCollisionDensityInside(float density) {
        return Float.isFinite(density) && SurfaceNetDensityField.isInside(density);
    }

    /**
     * Identifies only an active, server-loaded machine collision representation.
     * The query loads no chunks and does not mutate the world.
     */
    public static boolean isMachineSurfaceCollisionProxy(ServerLevel level,
                                                         BlockPos pos,
                                                         BlockState state) {
        // Returns false off the server thread or outside the build height, before any chunk
        // lookup.
        if (level == null || pos == null || state == null || level.getServer() == null
            || !level.getServer().isSameThread()
            || pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            return false;
        }
        // getChunkNow returns only an already loaded chunk. Comparing the live state by identity
        // with the caller's state rejects a position whose block has changed since the caller read
        // it.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || chunk.getBlockState(pos) != state) {
            return false;
        }
        // A block the terrain collision code treats as a surface collider is a proxy on its own;
        // no block entity is needed.
        if (SurfaceNetTerrainCollision.isSurfaceCollisionBlock(level, pos, state)) {
            return true;
        }
        // Otherwise only sculpted pickaxe or shovel blocks qualify, minus visual snow overlays,
        // and only while their block entity owns an active sculpt volume.
        if (SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)
            || !(state.getBlock() instanceof SculptedBlock || state.getBlock() instanceof ShovelSculptedBlock)) {
            return false;
        }
        BlockEntity blockEntity = chunk.getBlockEntity(pos);
        return blockEntity instanceof SculptVolumeOwner owner
            && owner.getSculptVolume() != null && owner.getSculptVolume().isActive();
    }

    /**
     * Binds one mover to an exact level, snapshot generation, and envelope. The token can
     * suppress only server-loaded machine SurfaceNet collision representations; every
     * selector is checked again on each probe.
     */
    @Nullable
    public static MachineCollisionProxySuppression beginMachineCollisionProxySuppression(
        ServerLevel level,
        Entity mover,
        long generation,
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ) {
        // A token closed from another thread stays in this thread-local with active false; it is
        // discarded here so it does not count as an existing token.
        MachineCollisionProxySuppression existing = MACHINE_PROXY_SUPPRESSION.get();
        if (existing != null && !existing.active) {
            MACHINE_PROXY_SUPPRESSION.remove();
            existing = null;
        }
        MachineSnapshotAuthorization authorization = MACHINE_SNAPSHOT_AUTHORIZATION.get();
        // Removed before validation, so a failed begin also uses up the authorization and the
        // caller must copy a fresh snapshot.
        MACHINE_SNAPSHOT_AUTHORIZATION.remove();
        // The mover must be in this level, the generation non-zero and still current, the envelope
        // valid, and the authorization must match exactly. An existing active token on this thread
        // also refuses, so suppressions cannot nest.
        if (level == null || mover == null || generation == 0L
            || level.getServer() == null || !level.getServer().isSameThread()
            || mover.level() != level || existing != null || authorization == null
            || !authorization.matches(level, generation, minX, minY, minZ, maxX, maxY, maxZ)
            || !validMachineProxyEnvelope(level, minX, minY, minZ, maxX, maxY, maxZ)
            || !SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(level, generation)) {
            return null;
        }
        // The token captures the creating thread and game time; maySuppress checks both on every
        // probe. Closing it clears the thread-local when done on this thread.
        MachineCollisionProxySuppression token = new MachineCollisionProxySuppression(
            level, mover, Thread.currentThread(), level.getGameTime(), generation,
            minX, minY, minZ, maxX, maxY, maxZ);
        MACHINE_PROXY_SUPPRESSION.set(token);
        return token;
    }

    public static boolean maySuppressMachineSurfaceCollisionProxy(BlockGetter level,
                                                                  BlockPos pos,
                                                                  BlockState state,
                                                                  @Nullable Entity mover) {
        // Without a token on the calling thread nothing is suppressed.
        MachineCollisionProxySuppression token = MACHINE_PROXY_SUPPRESSION.get();
        return token != null && token.maySuppress(level, pos, state, mover);
    }

    /**
     * Resolves a v6 contact generation and triangle witness immediately before mutation.
     * Nested calls on the same thread are refused.
     */
    public static ContactMutationResult mutateCollisionContactToContainer(ServerLevel level,
                                                                          ServerPlayer owner,
                                                                          ItemStack tool,
                                                                          Container output,
                                                                          int toolKind,
                                                                          int operation,
                                                                          long expectedGeneration,
                                                                          long sourceCell,
                                                                          long triangleWitness,
                                                                          double hitX,
                                                                          double hitY,
                                                                          double hitZ,
                                                                          double outwardNormalX,
                                                                          double outwardNormalY,
                                                                          double outwardNormalZ,
                                                                          float radius,
                                                                          float depth,
                                                                          int maxTouchedBlocks,
                                                                          @Nullable BlockPos allowedMin,
                                                                          @Nullable BlockPos allowedMax) {
        // A scope already closed but still stored is cleared before the nesting check.
        MachineContactMutationScope existing = MACHINE_CONTACT_MUTATION.get();
        if (existing != null && !existing.active) {
            MACHINE_CONTACT_MUTATION.remove();
            existing = null;
        }
        // The stored scope was set by this thread, so the thread always matches: a nested call for
        // the same level gets CONTACT_REFUSED, and one for a different level gets CONTACT_STALE.
        if (existing != null) {
            return nestedContactMutationStatusForTest(existing.matches(level, Thread.currentThread()))
                == CONTACT_REFUSED ? CONTACT_REFUSED_RESULT : CONTACT_STALE_RESULT;
        }
        // A null level is rejected before a scope is installed, since the scope needs a level to
        // compare against.
        if (level == null) {
            return CONTACT_INVALID_RESULT;
        }
        // The scope is installed before any work and closed in finally, so an exception from the
        // guarded path still clears it.
        MachineContactMutationScope scope = new MachineContactMutationScope(level, Thread.currentThread());
        MACHINE_CONTACT_MUTATION.set(scope);
        try {
            return mutateCollisionContactToContainerGuarded(level, owner, tool, output, toolKind,
                operation, expectedGeneration, sourceCell, triangleWitness, hitX, hitY, hitZ,
                outwardNormalX, outwardNormalY, outwardNormalZ, radius, depth, maxTouchedBlocks,
                allowedMin, allowedMax);
        } finally {
            scope.close();
        }
    }

    /**
     * Validates the request, normalises the normal, lets SurfaceNetCollisionCache re-resolve the
     * owner from generation, source cell and triangle witness, then mutates only when the
     * resolution reports the owner found.
     */
    private static ContactMutationResult mutateCollisionContactToContainerGuarded(ServerLevel level,
                                                                                   ServerPlayer owner,
                                                                                   ItemStack tool,
                                                                                   Container output,
                                                                                   int toolKind,
                                                                                   int operation,
                                                                                   long expectedGeneration,
                                                                                   long sourceCell,
                                                                                   long triangleWitness,
                                                                                   double hitX,
                                                                                   double hitY,
                                                                                   double hitZ,
                                                                                   double outwardNormalX,
                                                                                   double outwardNormalY,
                                                                                   double outwardNormalZ,
                                                                                   float radius,
                                                                                   float depth,
                                                                                   int maxTouchedBlocks,
                                                                                   @Nullable BlockPos allowedMin,
                                                                                   @Nullable BlockPos allowedMax) {
        // validOptionalArea accepts both bounds null or both present; validContactMutationInput
        // has already rejected a zero or non-finite normal before it is divided here.
        if (!validOutput(output) || !validCaller(level, owner, tool, toolKind)
            || !validOptionalArea(allowedMin, allowedMax)
            || !validContactMutationInput(level, operation, expectedGeneration, sourceCell,
                triangleWitness, hitX, hitY, hitZ, outwardNormalX, outwardNormalY, outwardNormalZ,
                radius, depth, maxTouchedBlocks)) {
            return CONTACT_INVALID_RESULT;
        }
        // For example, a normal of (0, 3, 4) has length 5 and becomes (0, 0.6, 0.8) before contact
        // resolution and brush placement.
        double normalLength = Math.sqrt(outwardNormalX * outwardNormalX + outwardNormalY * outwardNormalY
            + outwardNormalZ * outwardNormalZ);
        Vec3 normal = new Vec3(outwardNormalX / normalLength, outwardNormalY / normalLength,
            outwardNormalZ / normalLength);
        Vec3 hitPosition = new Vec3(hitX, hitY, hitZ);
        // Immutable copies keep later checks stable even if the caller passed mutable positions
        // and changes them.
        BlockPos stableMin = allowedMin == null ? null : allowedMin.immutable();
        BlockPos stableMax = allowedMax == null ? null : allowedMax.immutable();
        // validCaller has limited toolKind to the two tool constants, so anything that is not a
        // shovel here is a pickaxe.
        SurfaceExcavationTargets.ToolFamily family = toolKind == TOOL_SHOVEL
            ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
        SurfaceNetCollisionCache.MachineContactResolution contact =
            SurfaceNetCollisionCache.resolveMachineCollisionContact(level, expectedGeneration, sourceCell,
                triangleWitness, hitX, hitY, hitZ, normal.x, normal.y, normal.z, family);
        if (contact == null) return CONTACT_STALE_RESULT;
        // Resolution status codes reported by SurfaceNetCollisionCache.
        return switch (contact.status()) {
            // The only branch that mutates. In order, it checks the area, that the owner chunk is
            // loaded, that the tool can target the owner, the brush or interior gate, that the
            // generation is still current, and the budget; the first failure decides the result.
            case 1 -> {
                // BlockPos.of unpacks the owner cell from its long form; the copy is reported back
                // through resolvedContactResult.
                BlockPos resolvedOwner = BlockPos.of(contact.ownerCell()).immutable();
                // A non-null minimum implies a non-null maximum, because validOptionalArea refused
                // a half-open area.
                if (stableMin != null && !blockWithinArea(resolvedOwner, stableMin, stableMax)) {
                    yield resolvedContactResult(CONTACT_OWNER_OUTSIDE, resolvedOwner, 0, 0);
                }
                LevelChunk ownerChunk = level.getChunkSource().getChunkNow(resolvedOwner.getX() >> 4,
                    resolvedOwner.getZ() >> 4);
                if (ownerChunk == null) {
                    yield CONTACT_UNLOADED_RESULT;
                }
                if (!SurfaceExcavationTargets.canTarget(ownerChunk, resolvedOwner, family)) {
                    yield resolvedContactResult(CONTACT_NOT_APPLICABLE, resolvedOwner, 0, 0);
                }
                // Bite gates the whole brush; clear-interior gates only the owner cell.
                if (operation == CONTACT_OPERATION_BITE) {
                    // brushBounds may return null for a placement it cannot bound; that is
                    // reported as invalid input.
                    SurfaceExcavationService.BrushBounds brush =
                        SurfaceExcavationService.brushBounds(hitPosition, normal, radius, depth);
                    if (brush == null) {
                        yield CONTACT_INVALID_RESULT;
                    }
                    // The area is checked for the brush here and for the owner above, so
                    // machineBrushGate gets no area of its own.
                    if (stableMin != null && !brushWithinArea(brush, stableMin, stableMax)) {
                        yield CONTACT_REFUSED_RESULT;
                    }
                    MachineBrushGate gate = machineBrushGate(level, brush, resolvedOwner, null, null);
                    if (gate == MachineBrushGate.DEFERRED) {
                        yield CONTACT_UNLOADED_RESULT;
                    }
                    if (gate != MachineBrushGate.READY) {
                        yield CONTACT_REFUSED_RESULT;
                    }
                } else {
                    // Clearing an interior touches only the owner cell, so only that cell and its
                    // neighbouring columns are gated.
                    MachineBrushGate gate = machineInteriorGate(level, resolvedOwner);
                    if (gate == MachineBrushGate.DEFERRED) {
                        yield CONTACT_UNLOADED_RESULT;
                    }
                    if (gate != MachineBrushGate.READY) {
                        yield CONTACT_REFUSED_RESULT;
                    }
                }
                // Re-checked after gating and just before the budget and the mutation: a snapshot
                // superseded since resolution makes the result stale rather than mutating under
                // old geometry.
                if (!SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(level, expectedGeneration)) {
                    yield CONTACT_STALE_RESULT;
                }
                long tick = level.getGameTime();
                // The budget is taken only after every refusal check, so refused or deferred
                // requests do not use call slots.
                Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
                if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK, MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
                    yield CONTACT_BUDGET_RESULT;
                }
                SurfaceExcavationService.ToolKind excavationKind = toolKind == TOOL_SHOVEL
                    ? SurfaceExcavationService.ToolKind.SHOVEL : SurfaceExcavationService.ToolKind.PICKAXE;
                // The clock starts after acquisition; the finally block charges the time even if
                // the service throws.
                long started = System.nanoTime();
                try {
                    SurfaceExcavationService.MachineContainerResult mutation;
                    // The expected generation is passed on, so the service can report staleness
                    // itself.
                    if (operation == CONTACT_OPERATION_CLEAR_INTERIOR) {
                        mutation = SurfaceExcavationService.clearInteriorCarrierToContainerDetailed(level, owner,
                            resolvedOwner, tool, output, excavationKind, expectedGeneration);
                    } else {
                        // A bite builds a synthetic hit on the owner's face nearest the normal,
                        // with zero distance and the owner as its only block. For example, normal
                        // (0, 1, 0) selects UP.
                        Direction face = Direction.getNearest((float) normal.x, (float) normal.y, (float) normal.z);
                        float[] faceUv = faceUv(resolvedOwner, face, hitPosition);
                        SurfaceNetRaycaster.Hit hit = new SurfaceNetRaycaster.Hit(resolvedOwner, face,
                            faceUv[0], faceUv[1], hitPosition, normal, 0.0D, List.of(resolvedOwner), true);
                        mutation = SurfaceExcavationService.excavateToContainerDetailed(level, owner, hit,
                            tool, output, excavationKind, radius, depth, maxTouchedBlocks, expectedGeneration);
                    }
                    // The service result is translated and checked against the caller's
                    // touched-block limit; violations throw.
                    yield mapContactMutationResult(mutation, resolvedOwner, maxTouchedBlocks);
                } finally {
                    admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
                }
            }
            // Non-success resolution codes map straight to fixed results; codes this switch does
            // not know fall to CONTACT_REFUSED.
            case 2 -> CONTACT_TARGET_MISS_RESULT;
            case 3 -> CONTACT_OWNER_AMBIGUOUS_RESULT;
            case 4 -> CONTACT_STALE_RESULT;
            case 5 -> CONTACT_UNLOADED_RESULT;
            case 6 -> CONTACT_REFUSED_RESULT;
            case 7 -> {
                // The owner resolved, but the selected tool may not target it.
                BlockPos physicalOwner = BlockPos.of(contact.ownerCell()).immutable();
                yield resolvedContactResult(CONTACT_NOT_APPLICABLE, physicalOwner, 0, 0);
            }
            // A zero resolution status is reported as invalid input.
            case 0 -> CONTACT_INVALID_RESULT;
            default -> CONTACT_REFUSED_RESULT;
        };
    }

    /**
     * Passes no container, so drillInternal uses SurfaceExcavationService.excavate instead of the
     * container path.
     */
    public static Result drill(ServerLevel level,
                               ServerPlayer owner,
                               ItemStack tool,
                               int toolKind,
                               double hitX,
                               double hitY,
                               double hitZ,
                               double normalX,
                               double normalY,
                               double normalZ,
                               float radius,
                               float depth) {
        return drillInternal(level, owner, tool, null, toolKind, hitX, hitY, hitZ,
            normalX, normalY, normalZ, radius, depth);
    }

    /**
     * Drills once and delivers the results into the supplied {@link Container}.
     */
    public static Result drillToContainer(ServerLevel level,
                                          ServerPlayer owner,
                                          ItemStack tool,
                                          Container output,
                                          int toolKind,
                                          double hitX,
                                          double hitY,
                                          double hitZ,
                                          double normalX,
                                          double normalY,
                                          double normalZ,
                                          float radius,
                                          float depth) {
        // drillInternal does not check the container itself, so it is validated here before any
        // world access.
        if (!validOutput(output)) {
            return INVALID_RESULT;
        }
        return drillInternal(level, owner, tool, output, toolKind, hitX, hitY, hitZ,
            normalX, normalY, normalZ, radius, depth);
    }

    /**
     * Raycasts from a machine and drills the first SurfaceNet surface hit into the supplied
     * container. The optional area restricts both the brush and its owner block.
     */
    public static Result drillRayToContainer(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                             Container output, int toolKind,
                                             double originX, double originY, double originZ,
                                             double directionX, double directionY, double directionZ,
                                             double reach, float radius, float depth,
                                             @Nullable BlockPos allowedMin, @Nullable BlockPos allowedMax) {
        // validMachineSpatialInput also runs the hit and normal checks on origin and direction,
        // which bounds radius and depth; reach must be in (0, 4].
        if (!validOutput(output) || !validCaller(level, owner, tool, toolKind)
            || !validMachineSpatialInput(originX, originY, originZ, directionX, directionY, directionZ,
                reach, radius, depth) || !validOptionalArea(allowedMin, allowedMax)) {
            return INVALID_RESULT;
        }
        Vec3 origin = new Vec3(originX, originY, originZ);
        // Normalising is defined here because validation rejected an all-zero direction.
        Vec3 direction = new Vec3(directionX, directionY, directionZ).normalize();
        BlockPos stableMin = allowedMin == null ? null : allowedMin.immutable();
        BlockPos stableMax = allowedMax == null ? null : allowedMax.immutable();
        // Loaded state is checked before the budget, so a ray into unloaded chunks defers without
        // using a call slot.
        MachineRayChunkRange rayChunks = machineRayChunkRange(origin, direction, reach);
        if (rayChunks == null || !allChunksLoaded(level, rayChunks)) {
            // Every chunk the ray and its sampling padding can touch must already be loaded.
            return DEFERRED_RESULT;
        }
        long tick = level.getGameTime();
        Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
        // An exhausted budget defers the call rather than refusing it, so the machine can retry in
        // a later tick.
        if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK,
            MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
            return DEFERRED_RESULT;
        }
        long started = System.nanoTime();
        try {
            SurfaceExcavationTargets.ToolFamily family = toolKind == TOOL_SHOVEL
                ? SurfaceExcavationTargets.ToolFamily.SHOVEL
                : SurfaceExcavationTargets.ToolFamily.PICKAXE;
            // The raycast receives the optional area, so only tool-targetable surface within it is
            // selected.
            SurfaceNetCollisionCache.TierSelection tier = SurfaceNetRaycaster.raycastToolTier(
                level, origin, direction, reach, family, stableMin, stableMax);
            // The scan runs even if the raycast found no surface. Any blocked result, including
            // one from a scan that could not complete, ends the call as not applicable before
            // mutation.
            ColliderScan scan = scanPrecedingNonSurfaceCollider(level, owner, origin, direction,
                reach, tier);
            if (scan.blocked()) {
                return NOT_APPLICABLE_RESULT;
            }
            if (tier == null || !tier.surfaceHit()) {
                return NOT_APPLICABLE_RESULT;
            }
            // The selected hit must have an owner, a finite position and a finite normal;
            // otherwise the call is not applicable.
            SurfaceNetRaycaster.Hit hit = SurfaceNetRaycaster.selectToolHit(tier);
            if (hit == null || hit.pos() == null || hit.hitPos() == null || hit.normal() == null
                || !isFinite(hit.hitPos()) || !isFinite(hit.normal())) {
                return NOT_APPLICABLE_RESULT;
            }
            BlockPos hitOwner = hit.pos();
            // An owner outside the build height is reported as no change here, whereas
            // drillInternal reports INVALID for the same case.
            if (hitOwner.getY() < level.getMinBuildHeight()
                || hitOwner.getY() >= level.getMaxBuildHeight()) {
                return NO_CHANGE_RESULT;
            }
            LevelChunk ownerChunk = level.getChunkSource().getChunkNow(hitOwner.getX() >> 4,
                hitOwner.getZ() >> 4);
            if (ownerChunk == null) {
                return DEFERRED_RESULT;
            }
            if (!SurfaceExcavationTargets.canTarget(ownerChunk, hitOwner, family)) {
                return NOT_APPLICABLE_RESULT;
            }
            // A null brush reaches machineBrushGate, which refuses it, so it ends as NO_CHANGE.
            SurfaceExcavationService.BrushBounds brush = SurfaceExcavationService
                .brushBounds(hit.hitPos(), hit.normal(), radius, depth);
            // The gate receives the area so both brush and owner must lie within it, inside the
            // world border, with padded columns loaded.
            MachineBrushGate brushGate = machineBrushGate(level, brush, hitOwner, stableMin, stableMax);
            if (brushGate == MachineBrushGate.DEFERRED) {
                return DEFERRED_RESULT;
            }
            if (brushGate != MachineBrushGate.READY) {
                return NO_CHANGE_RESULT;
            }
            SurfaceExcavationService.ToolKind excavationKind = toolKind == TOOL_SHOVEL
                ? SurfaceExcavationService.ToolKind.SHOVEL
                : SurfaceExcavationService.ToolKind.PICKAXE;
            // Null or unchanged service results become NO_CHANGE; a deferred disposition is passed
            // through as DEFERRED.
            SurfaceExcavationService.ContainerResult excavated = SurfaceExcavationService.excavateToContainer(
                level, owner, hit, tool, output, excavationKind, radius, depth);
            if (excavated == null) {
                return NO_CHANGE_RESULT;
            }
            if (excavated.disposition() == SurfaceExcavationService.ContainerDisposition.DEFERRED) {
                return DEFERRED_RESULT;
            }
            if (!excavated.changed()) {
                return NO_CHANGE_RESULT;
            }
            // Counts are clamped at zero so a negative count from the service is never reported.
            return new Result(CHANGED, true, Math.max(0, excavated.removedMassUnits()),
                Math.max(0, excavated.touchedBlocks()));
        } finally {
            admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
        }
    }

    /**
     * Empties one interior carrier at the given position into the supplied container.
     */
    public static Result clearInteriorCarrierToContainer(ServerLevel level,
                                                         ServerPlayer owner,
                                                         ItemStack tool,
                                                         Container output,
                                                         int toolKind,
                                                         BlockPos interiorPos) {
        // validInteriorPos checks only the horizontal limits; Y is checked against the build
        // height just below.
        if (!validOutput(output) || !validCaller(level, owner, tool, toolKind)
            || !validInteriorPos(interiorPos)) {
            return INVALID_RESULT;
        }
        BlockPos stablePos = interiorPos.immutable();
        if (stablePos.getY() < level.getMinBuildHeight() || stablePos.getY() >= level.getMaxBuildHeight()) {
            return INVALID_RESULT;
        }
        // An unloaded owner chunk defers instead of loading it.
        LevelChunk chunk = level.getChunkSource().getChunkNow(stablePos.getX() >> 4, stablePos.getZ() >> 4);
        if (chunk == null) {
            return DEFERRED_RESULT;
        }
        SurfaceExcavationTargets.ToolFamily family = toolKind == TOOL_SHOVEL
            ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
        if (!SurfaceExcavationTargets.canTarget(chunk, stablePos, family)) {
            return NOT_APPLICABLE_RESULT;
        }
        // The gate requires the cell inside the world border and its neighbouring columns loaded;
        // a missing chunk defers, other failures report no change.
        MachineBrushGate gate = machineInteriorGate(level, stablePos);
        if (gate == MachineBrushGate.DEFERRED) {
            return DEFERRED_RESULT;
        }
        if (gate != MachineBrushGate.READY) {
            return NO_CHANGE_RESULT;
        }
        // The budget is taken only after all gating, so refusals cost nothing.
        long tick = level.getGameTime();
        Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
        if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK, MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
            return DEFERRED_RESULT;
        }
        long started = System.nanoTime();
        try {
            return clearInteriorMutation(level, owner, tool, output, toolKind, stablePos);
        } finally {
            admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
        }
    }

    /** Performs the canonical machine SurfaceNet raycast before one exact owner-only interior clear. */
    public static Result clearInteriorRayToContainer(ServerLevel level, ServerPlayer owner,
                                                     ItemStack tool, Container output, int toolKind,
                                                     double originX, double originY, double originZ,
                                                     double directionX, double directionY, double directionZ,
                                                     double reach, BlockPos interiorMin, BlockPos interiorMax) {
        // Unlike drillRayToContainer, an interior area is required here, and no radius or depth is
        // validated because clearing has none.
        if (!validOutput(output) || !validCaller(level, owner, tool, toolKind)
            || !validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)
            || interiorMin == null || interiorMax == null || !validOptionalArea(interiorMin, interiorMax)) {
            return INVALID_RESULT;
        }
        Vec3 origin = new Vec3(originX, originY, originZ);
        Vec3 direction = new Vec3(directionX, directionY, directionZ).normalize();
        BlockPos stableMin = interiorMin.immutable();
        BlockPos stableMax = interiorMax.immutable();
        // Same order as the drill ray: chunks must be loaded, then the budget, then the raycast.
        MachineRayChunkRange rayChunks = machineRayChunkRange(origin, direction, reach);
        if (rayChunks == null || !allChunksLoaded(level, rayChunks)) {
            return DEFERRED_RESULT;
        }
        long tick = level.getGameTime();
        Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
        if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK, MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
            return DEFERRED_RESULT;
        }
        long started = System.nanoTime();
        try {
            SurfaceExcavationTargets.ToolFamily family = toolKind == TOOL_SHOVEL
                ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
            // The raycast is bounded by the interior area, so only an owner within it can be
            // selected.
            SurfaceNetCollisionCache.TierSelection tier = SurfaceNetRaycaster.raycastToolTier(
                level, origin, direction, reach, family, stableMin, stableMax);
            if (scanPrecedingNonSurfaceCollider(level, owner, origin, direction, reach, tier).blocked()) {
                return NOT_APPLICABLE_RESULT;
            }
            if (tier == null || !tier.surfaceHit()) {
                return NOT_APPLICABLE_RESULT;
            }
            SurfaceNetRaycaster.Hit hit = SurfaceNetRaycaster.selectToolHit(tier);
            if (hit == null || hit.pos() == null || hit.hitPos() == null
                || hit.normal() == null || !isFinite(hit.hitPos()) || !isFinite(hit.normal())) {
                return NOT_APPLICABLE_RESULT;
            }
            // Checked again against the area after selection; an owner outside it reports no
            // change without mutating.
            BlockPos hitOwner = hit.pos().immutable();
            if (!blockWithinArea(hitOwner, stableMin, stableMax)) {
                return NO_CHANGE_RESULT;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(hitOwner.getX() >> 4, hitOwner.getZ() >> 4);
            if (chunk == null) {
                return DEFERRED_RESULT;
            }
            if (!SurfaceExcavationTargets.canTarget(chunk, hitOwner, family)) {
                return NOT_APPLICABLE_RESULT;
            }
            // The interior gate is evaluated on the hit owner, not on a caller-supplied position.
            MachineBrushGate gate = machineInteriorGate(level, hitOwner);
            if (gate == MachineBrushGate.DEFERRED) {
                return DEFERRED_RESULT;
            }
            if (gate != MachineBrushGate.READY) {
                return NO_CHANGE_RESULT;
            }
            return clearInteriorMutation(level, owner, tool, output, toolKind, hitOwner);
        } finally {
            admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
        }
    }

    /**
     * Returns the first non-SurfaceNet collider that the ray reaches before the physical
     * SurfaceNet surface, or null when there is none or the scan cannot be completed.
     */
    @Nullable
    public static BlockPos resolveMachineVanillaFallbackTarget(ServerLevel level, ServerPlayer owner,
                                                               double originX, double originY, double originZ,
                                                               double directionX, double directionY,
                                                               double directionZ, double reach) {
        // Read-only: no tool or container is required, but a budget slot is still taken and its
        // time charged.
        if (!validReadOnlyCaller(level, owner)
            || !validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)) {
            return null;
        }
        Vec3 origin = new Vec3(originX, originY, originZ);
        Vec3 direction = new Vec3(directionX, directionY, directionZ).normalize();
        MachineRayChunkRange rayChunks = machineRayChunkRange(origin, direction, reach);
        if (rayChunks == null || !allChunksLoaded(level, rayChunks)) {
            return null;
        }
        long tick = level.getGameTime();
        Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
        if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK, MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
            return null;
        }
        long started = System.nanoTime();
        try {
            // Uses the physical tier rather than the tool tier, so the comparison is made against
            // the actual surface whichever tool is in use.
            SurfaceNetCollisionCache.TierSelection physicalTier = SurfaceNetRaycaster
                .raycastPhysicalTier(level, origin, direction, reach);
            ColliderScan scan = scanPrecedingNonSurfaceCollider(level, owner, origin, direction,
                reach, physicalTier);
            // Only a collider that lies before the surface carries a target. A clear scan and one
            // that could not complete both return null here.
            BlockPos target = scan.vanillaTarget();
            return target == null ? null : target.immutable();
        } finally {
            admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
        }
    }

    /**
     * Posts a vanilla break event for permission only; the block is never broken.
     * Returns false when the event is canceled.
     */
    public static boolean postMachineVanillaBreakPermissionEvent(ServerLevel level,
                                                                 ServerPlayer owner,
                                                                 BlockPos pos) {
        // Refuses without a loaded chunk or on air, so the event is only ever posted for an
        // existing, loaded, non-air block.
        if (!validReadOnlyCaller(level, owner) || pos == null || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos stablePos = pos.immutable();
        LevelChunk loadedChunk = level.getChunkSource().getChunkNow(stablePos.getX() >> 4,
            stablePos.getZ() >> 4);
        if (loadedChunk == null) {
            return false;
        }
        BlockState currentState = loadedChunk.getBlockState(stablePos);
        if (currentState.isAir()) {
            return false;
        }
        // The event carries the live state and the owner; it is posted through
        // BlockBreakInterceptor.withAuthoritativeAxePermissionProbe, and cancellation is read once
        // posting returns.
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, stablePos, currentState, owner);
        BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(event,
            () -> NeoForge.EVENT_BUS.post(event));
        return machineVanillaBreakPermissionAllowed(event.isCanceled());
    }

    /**
     * Permission is granted exactly when no listener cancelled the event.
     */
    static boolean machineVanillaBreakPermissionAllowed(boolean eventCanceled) {
        return !eventCanceled;
    }

    /**
     * Drills at a caller-supplied hit point. The owner block is derived by stepping inside along
     * the normal, a synthetic hit is built on its nearest face, and the result goes to the
     * container when one is given.
     */
    private static Result drillInternal(ServerLevel level,
                                        ServerPlayer owner,
                                        ItemStack tool,
                                        @Nullable Container directOutput,
                                        int toolKind,
                                        double hitX,
                                        double hitY,
                                        double hitZ,
                                        double normalX,
                                        double normalY,
                                        double normalZ,
                                        float radius,
                                        float depth) {
        if (!validCaller(level, owner, tool, toolKind)
            || !validSpatialInput(hitX, hitY, hitZ, normalX, normalY, normalZ, radius, depth)) {
            return INVALID_RESULT;
        }

        // Nested hypot avoids overflow in intermediate squares. Lengths under 1e-8 are rejected,
        // so the division below cannot blow a tiny normal up to huge components.
        double normalLength = Math.hypot(Math.hypot(normalX, normalY), normalZ);
        if (!Double.isFinite(normalLength) || normalLength < 1.0E-8D) {
            return INVALID_RESULT;
        }
        Vec3 normal = new Vec3(normalX / normalLength, normalY / normalLength, normalZ / normalLength);
        Vec3 hitPosition = new Vec3(hitX, hitY, hitZ);
        // The owner is the block 1/16 behind the hit along the normal; an owner outside the build
        // height is invalid input here.
        BlockPos ownerPos = ownerPosition(hitX, hitY, hitZ, normal.x, normal.y, normal.z);
        if (ownerPos.getY() < level.getMinBuildHeight() || ownerPos.getY() >= level.getMaxBuildHeight()) {
            return INVALID_RESULT;
        }
        LevelChunk ownerChunk = level.getChunkSource().getChunkNow(ownerPos.getX() >> 4,
                ownerPos.getZ() >> 4);
        if (ownerChunk == null) {
            return DEFERRED_RESULT;
        }
        // The selected tool must be able to target the block behind the hit point.
        SurfaceExcavationTargets.ToolFamily family = toolKind == TOOL_SHOVEL
                ? SurfaceExcavationTargets.ToolFamily.SHOVEL : SurfaceExcavationTargets.ToolFamily.PICKAXE;
        if (!SurfaceExcavationTargets.canTarget(ownerChunk, ownerPos, family)) {
            return NOT_APPLICABLE_RESULT;
        }

        // The budget is taken after the targetability checks, so refused or deferred requests do
        // not use a slot.
        long tick = level.getGameTime();
        Admission admission = ADMISSIONS.computeIfAbsent(level, ignored -> new Admission());
        if (!admission.tryAcquire(tick, MAX_CALLS_PER_LEVEL_TICK, MAX_EXCAVATION_NANOS_PER_LEVEL_TICK)) {
            return DEFERRED_RESULT;
        }

        // For example, an owner at (10, 64, 3) with normal (0, 0, -1) faces NORTH; a hit at
        // (10.25, 64.75, 3.0) gives u 0.75 and v 0.25.
        Direction face = Direction.getNearest((float) normal.x, (float) normal.y, (float) normal.z);
        float[] faceUv = faceUv(ownerPos, face, hitPosition);
        SurfaceNetRaycaster.Hit hit = new SurfaceNetRaycaster.Hit(
                ownerPos, face, faceUv[0], faceUv[1], hitPosition, normal, 0.0D);
        SurfaceExcavationService.ToolKind excavationKind = toolKind == TOOL_SHOVEL
                ? SurfaceExcavationService.ToolKind.SHOVEL : SurfaceExcavationService.ToolKind.PICKAXE;
        long started = System.nanoTime();
        try {
            // Without a container, a null or unchanged excavation is NO_CHANGE; the container path
            // can also report DEFERRED.
            if (directOutput == null) {
                SurfaceExcavationService.Result excavated = SurfaceExcavationService.excavate(
                        level, owner, hit, tool, excavationKind, radius, depth);
                return excavated == null || !excavated.changed() ? NO_CHANGE_RESULT
                    : new Result(CHANGED, true, Math.max(0, excavated.removedMassUnits()),
                    Math.max(0, excavated.touchedBlocks()));
            }
            SurfaceExcavationService.ContainerResult excavated = SurfaceExcavationService
                    .excavateToContainer(level, owner, hit, tool, directOutput, excavationKind,
                            radius, depth);
            if (excavated == null) {
                return NO_CHANGE_RESULT;
            }
            if (excavated.disposition() == SurfaceExcavationService.ContainerDisposition.DEFERRED) {
                return DEFERRED_RESULT;
            }
            if (!excavated.changed()) {
                return NO_CHANGE_RESULT;
            }
            return new Result(CHANGED, true, Math.max(0, excavated.removedMassUnits()),
                    Math.max(0, excavated.touchedBlocks()));
        } finally {
            admission.chargeElapsed(tick, nonNegativeElapsed(started, System.nanoTime()));
        }
    }

    /**
     * Combines the ray limits with the hit and normal limits applied to origin and direction,
     * which adds the radius and depth ranges; an origin passing the first check also passes the
     * coordinate part of the second.
     */
    static boolean validMachineSpatialInput(double originX, double originY, double originZ,
                                            double directionX, double directionY,
                                            double directionZ, double reach,
                                            float radius, float depth) {
        return validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)
            && validSpatialInput(originX, originY, originZ, directionX, directionY, directionZ,
                radius, depth);
    }

    /**
     * Unlike validSpatialInput, the origin's Y is also held to the coordinate limit, the direction
     * must be finite and non-zero, and reach must be in (0, 4].
     */
    static boolean validMachineRayInput(double originX, double originY, double originZ,
                                        double directionX, double directionY,
                                        double directionZ, double reach) {
        return Double.isFinite(originX) && Double.isFinite(originY) && Double.isFinite(originZ)
            && Math.abs(originX) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs(originY) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs(originZ) <= MAX_ABS_WORLD_COORDINATE
            && Double.isFinite(directionX) && Double.isFinite(directionY)
            && Double.isFinite(directionZ) && (directionX != 0.0D || directionY != 0.0D
            || directionZ != 0.0D) && Double.isFinite(reach) && reach > 0.0D
            && reach <= MAX_MACHINE_RAY_REACH;
    }

    /**
     * Both bounds null means no area; exactly one null is invalid. When both are present each axis
     * needs min at or below max. For example, min (0, 60, 0) and max (3, 59, 3) fails on Y. Y is
     * not held to the coordinate limit here.
     */
    static boolean validOptionalArea(@Nullable BlockPos min, @Nullable BlockPos max) {
        if (min == null || max == null) {
            return min == null && max == null;
        }
        return min.getX() <= max.getX() && min.getY() <= max.getY() && min.getZ() <= max.getZ()
            && Math.abs((double) min.getX()) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs((double) min.getZ()) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs((double) max.getX()) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs((double) max.getZ()) <= MAX_ABS_WORLD_COORDINATE;
    }

    /**
     * Accepts only a finite envelope with strictly positive extent on every axis, within the
     * horizontal limit and the level's build height, and no more than 32 blocks per axis or 4096
     * blocks in total.
     */
    private static boolean validMachineProxyEnvelope(ServerLevel level,
                                                     double minX,
                                                     double minY,
                                                     double minZ,
                                                     double maxX,
                                                     double maxY,
                                                     double maxZ) {
        if (level == null || !Double.isFinite(minX) || !Double.isFinite(minY)
            || !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxY)
            || !Double.isFinite(maxZ) || minX >= maxX || minY >= maxY || minZ >= maxZ
            || minX < -MAX_ABS_WORLD_COORDINATE || maxX > MAX_ABS_WORLD_COORDINATE
            || minZ < -MAX_ABS_WORLD_COORDINATE || maxZ > MAX_ABS_WORLD_COORDINATE
            || minY < level.getMinBuildHeight() || maxY > level.getMaxBuildHeight()) {
            return false;
        }
        // nextDown keeps a maximum lying exactly on a block boundary from counting the next block.
        // For example, 0.0 to 16.0 spans 16 blocks, while 0.5 to 16.5 spans 17.
        long sizeX = (long) Math.floor(Math.nextDown(maxX)) - (long) Math.floor(minX) + 1L;
        long sizeY = (long) Math.floor(Math.nextDown(maxY)) - (long) Math.floor(minY) + 1L;
        long sizeZ = (long) Math.floor(Math.nextDown(maxZ)) - (long) Math.floor(minZ) + 1L;
        return sizeX > 0L && sizeY > 0L && sizeZ > 0L
            && sizeX <= MAX_COLLISION_AXIS_BLOCKS
            && sizeY <= MAX_COLLISION_AXIS_BLOCKS
            && sizeZ <= MAX_COLLISION_AXIS_BLOCKS
            && sizeX * sizeY * sizeZ <= MAX_COLLISION_BLOCK_VOLUME;
    }

    /**
     * Only the horizontal coordinates are checked; callers compare Y with the build height
     * themselves.
     */
    static boolean validInteriorPos(@Nullable BlockPos pos) {
        return pos != null && Math.abs((double) pos.getX()) <= MAX_ABS_WORLD_COORDINATE
            && Math.abs((double) pos.getZ()) <= MAX_ABS_WORLD_COORDINATE;
    }

    static boolean validContactMutationInput(ServerLevel level, int operation, long expectedGeneration,
                                             long sourceCell, long triangleWitness,
                                             double hitX, double hitY, double hitZ,
                                             double normalX, double normalY, double normalZ,
                                             float radius, float depth, int maxTouchedBlocks) {
        // The triangle witness must lie in 1 to Integer.MAX_VALUE. The hit's Y may sit up to 2
        // blocks beyond the build limits, and the normal must be finite and non-zero.
        if (level == null || expectedGeneration == 0L || triangleWitness <= 0L
            || triangleWitness > Integer.MAX_VALUE || !Double.isFinite(hitX)
            || !Double.isFinite(hitY) || !Double.isFinite(hitZ)
            || Math.abs(hitX) > MAX_ABS_WORLD_COORDINATE
            || Math.abs(hitZ) > MAX_ABS_WORLD_COORDINATE
            || hitY < level.getMinBuildHeight() - 2.0D
            || hitY > level.getMaxBuildHeight() + 2.0D
            || !Double.isFinite(normalX) || !Double.isFinite(normalY) || !Double.isFinite(normalZ)
            || normalX == 0.0D && normalY == 0.0D && normalZ == 0.0D || !Float.isFinite(radius)
            || !Float.isFinite(depth)) {
            return false;
        }
        // The source cell is unpacked from its long form and must lie within the build height and
        // the horizontal limit.
        int sourceX = BlockPos.getX(sourceCell);
        int sourceY = BlockPos.getY(sourceCell);
        int sourceZ = BlockPos.getZ(sourceCell);
        if (sourceY < level.getMinBuildHeight() || sourceY >= level.getMaxBuildHeight()
            || Math.abs((double) sourceX) > MAX_ABS_WORLD_COORDINATE
            || Math.abs((double) sourceZ) > MAX_ABS_WORLD_COORDINATE) {
            return false;
        }
        // Any operation other than the two known codes fails here, so it never reaches contact
        // resolution.
        return operation == CONTACT_OPERATION_BITE
            ? radius > 0.0F && radius <= MAX_RADIUS && depth > 0.0F
                && depth <= MAX_DEPTH && maxTouchedBlocks >= 1
                && maxTouchedBlocks <= MAX_CONTACT_TOUCHED_BLOCKS
            : operation == CONTACT_OPERATION_CLEAR_INTERIOR
                && radius == 0.0F && depth == 0.0F && maxTouchedBlocks == 1;
    }

    /**
     * Inclusive on every axis; any null argument makes the position count as outside.
     */
    static boolean blockWithinArea(BlockPos pos, BlockPos min, BlockPos max) {
        return pos != null && min != null && max != null
            && pos.getX() >= min.getX() && pos.getX() <= max.getX()
            && pos.getY() >= min.getY() && pos.getY() <= max.getY()
            && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * A contiguous chunk rectangle covering every column the declared reach can touch,
     * padded by one block and then one chunk on every side.
     */
    static MachineRayChunkRange machineRayChunkRange(Vec3 origin, Vec3 unitDirection, double reach) {
        if (origin == null || unitDirection == null || !isFinite(origin) || !isFinite(unitDirection)
            || !Double.isFinite(reach) || reach <= 0.0D || unitDirection.lengthSqr() < 1.0E-12D) {
            return null;
        }
        // Example: origin x 5.5 and z 5.5 with direction +X and reach 4 ends at x 9.5. The padded
        // blocks run x 4 to 10 and z 4 to 6, all in chunk 0, and the extra chunk of padding gives
        // chunks -1 to 1 on both axes.
        Vec3 direction = unitDirection.normalize();
        Vec3 end = origin.add(direction.scale(reach));
        // The shift rounds toward negative infinity, so block -1 falls in chunk -1 rather than
        // chunk 0.
        int minSectionX = SurfaceNetDensityField.fastFloor(Math.min(origin.x, end.x) - 1.0D) >> 4;
        int minSectionZ = SurfaceNetDensityField.fastFloor(Math.min(origin.z, end.z) - 1.0D) >> 4;
        int maxSectionX = SurfaceNetDensityField.fastFloor(Math.max(origin.x, end.x) + 1.0D) >> 4;
        int maxSectionZ = SurfaceNetDensityField.fastFloor(Math.max(origin.z, end.z) + 1.0D) >> 4;
        return new MachineRayChunkRange(minSectionX - 1, minSectionZ - 1,
            maxSectionX + 1, maxSectionZ + 1);
    }

    /**
     * Rejects an inverted range or one over 64 chunks before polling. The sizes are computed in
     * long so extreme coordinates cannot overflow.
     */
    private static boolean allChunksLoaded(ServerLevel level, MachineRayChunkRange range) {
        if (level == null || range == null || range.minChunkX() > range.maxChunkX()
            || range.minChunkZ() > range.maxChunkZ()) {
            return false;
        }
        long width = (long) range.maxChunkX() - range.minChunkX() + 1L;
        long depth = (long) range.maxChunkZ() - range.minChunkZ() + 1L;
        if (width <= 0L || depth <= 0L || width * depth > MAX_COLLISION_CHUNKS) {
            return false;
        }
        // getChunkNow only reports chunks that are already loaded; the first missing one ends the
        // scan with false.
        for (int chunkX = range.minChunkX(); chunkX <= range.maxChunkX(); chunkX++) {
            for (int chunkZ = range.minChunkZ(); chunkZ <= range.maxChunkZ(); chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * READY lets a mutation proceed, DEFERRED means a needed chunk is not loaded yet, and REFUSED
     * means a bounds, border or area check failed.
     */
    enum MachineBrushGate { READY, DEFERRED, REFUSED }

    /**
     * Inclusive chunk coordinates on both axes.
     */
    record MachineRayChunkRange(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {}

    /** Refuses or defers unless the brush and its neighbouring columns are in bounds and loaded. */
    private static MachineBrushGate machineBrushGate(ServerLevel level,
                                                     SurfaceExcavationService.BrushBounds brush,
                                                     BlockPos hitOwner,
                                                     @Nullable BlockPos allowedMin,
                                                     @Nullable BlockPos allowedMax) {
        // A null brush or owner is refused, as is a brush reaching outside the build height or an
        // owner outside it.
        if (level == null || brush == null || hitOwner == null) {
            return MachineBrushGate.REFUSED;
        }
        if (brush.minY() < level.getMinBuildHeight() || brush.maxY() >= level.getMaxBuildHeight()
            || level.isOutsideBuildHeight(hitOwner)) {
            return MachineBrushGate.REFUSED;
        }
        if (allowedMin != null && !brushAndOwnerWithinArea(brush, hitOwner, allowedMin, allowedMax)) {
            return MachineBrushGate.REFUSED;
        }
        // The mutation box is the union of the brush and the owner block. For example, a brush
        // spanning x 8 to 10 with owner x 7 covers x 7 to 10, and the whole box must lie inside
        // the world border.
        int mutationMinX = Math.min(brush.minX(), hitOwner.getX());
        int mutationMinY = Math.min(brush.minY(), hitOwner.getY());
        int mutationMinZ = Math.min(brush.minZ(), hitOwner.getZ());
        int mutationMaxX = Math.max(brush.maxX(), hitOwner.getX());
        int mutationMaxY = Math.max(brush.maxY(), hitOwner.getY());
        int mutationMaxZ = Math.max(brush.maxZ(), hitOwner.getZ());
        AABB mutationBounds = new AABB(mutationMinX, mutationMinY, mutationMinZ,
            mutationMaxX + 1.0D, mutationMaxY + 1.0D, mutationMaxZ + 1.0D);
        if (!level.getWorldBorder().isWithinBounds(mutationBounds)) {
            return MachineBrushGate.REFUSED;
        }
        // Subtraction binds before the shift, so this is (x - 1) >> 4. For example, x 16 gives
        // chunk 0, so a block on a chunk's west edge also needs its western neighbour loaded.
        MachineRayChunkRange updateChunks = new MachineRayChunkRange(
            mutationMinX - 1 >> 4, mutationMinZ - 1 >> 4,
            mutationMaxX + 1 >> 4, mutationMaxZ + 1 >> 4);
        return allChunksLoaded(level, updateChunks)
            ? MachineBrushGate.READY : MachineBrushGate.DEFERRED;
    }

    /**
     * A single-cell version of the brush gate: build height, world border, then the chunks of the
     * cell's 3 by 3 neighbouring columns.
     */
    private static MachineBrushGate machineInteriorGate(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || level.isOutsideBuildHeight(pos)) {
            return MachineBrushGate.REFUSED;
        }
        // The AABB constructor taking a position spans the whole unit cube of that block.
        AABB cell = new AABB(pos);
        if (!level.getWorldBorder().isWithinBounds(cell)) {
            return MachineBrushGate.REFUSED;
        }
        MachineRayChunkRange updateChunks = new MachineRayChunkRange(
            pos.getX() - 1 >> 4, pos.getZ() - 1 >> 4,
            pos.getX() + 1 >> 4, pos.getZ() + 1 >> 4);
        return allChunksLoaded(level, updateChunks)
            ? MachineBrushGate.READY : MachineBrushGate.DEFERRED;
    }

    /**
     * Shared tail for both interior clears; it takes no budget itself, so callers must acquire one
     * and charge the time around it.
     */
    private static Result clearInteriorMutation(ServerLevel level, ServerPlayer owner,
                                                ItemStack tool, Container output, int toolKind,
                                                BlockPos pos) {
        SurfaceExcavationService.ToolKind excavationKind = toolKind == TOOL_SHOVEL
            ? SurfaceExcavationService.ToolKind.SHOVEL : SurfaceExcavationService.ToolKind.PICKAXE;
        SurfaceExcavationService.ContainerResult cleared =
            SurfaceExcavationService.clearInteriorCarrierToContainer(level, owner, pos,
                tool, output, excavationKind);
        // Null and unchanged results both become NO_CHANGE, a deferred disposition becomes
        // DEFERRED, and counts are clamped at zero.
        if (cleared == null) {
            return NO_CHANGE_RESULT;
        }
        if (cleared.disposition() == SurfaceExcavationService.ContainerDisposition.DEFERRED) {
            return DEFERRED_RESULT;
        }
        if (!cleared.changed()) {
            return NO_CHANGE_RESULT;
        }
        return new Result(CHANGED, true, Math.max(0, cleared.removedMassUnits()),
            Math.max(0, cleared.touchedBlocks()));
    }

    /**
     * Inclusive box test on block coordinates; any null argument counts as outside.
     */
    static boolean brushWithinArea(SurfaceExcavationService.BrushBounds brush,
                                   BlockPos min, BlockPos max) {
        return brush != null && min != null && max != null
            && brush.minX() >= min.getX() && brush.maxX() <= max.getX()
            && brush.minY() >= min.getY() && brush.maxY() <= max.getY()
            && brush.minZ() >= min.getZ() && brush.maxZ() <= max.getZ();
    }

    /**
     * Both the brush box and the owner block must lie in the area; the owner can sit outside the
     * brush box.
     */
    static boolean brushAndOwnerWithinArea(SurfaceExcavationService.BrushBounds brush,
                                           BlockPos owner, BlockPos min, BlockPos max) {
        return owner != null && brushWithinArea(brush, min, max)
            && blockWithinArea(owner, min, max);
    }

    /**
     * Walks vanilla collider hits along the ray until one is shown to lie before or after the
     * SurfaceNet surface tier. Missing chunks, lack of progress, or too many steps fail closed.
     */
    private static ColliderScan scanPrecedingNonSurfaceCollider(ServerLevel level, ServerPlayer owner,
                                                                Vec3 origin, Vec3 direction, double reach,
                                                                SurfaceNetCollisionCache.TierSelection surfaceTier) {
        if (!isFinite(origin) || !isFinite(direction) || !Double.isFinite(reach) || reach <= 0.0D
            || direction.lengthSqr() < 1.0E-12D) {
            return ColliderScan.FAIL_CLOSED;
        }
        // Each pass clips from the current cursor to the same fixed ray end against collision
        // shapes, ignoring fluids, and classifies the first block hit.
        Vec3 rayDirection = direction.normalize();
        Vec3 rayEnd = origin.add(rayDirection.scale(reach));
        Vec3 cursor = origin;
        double cursorDistance = 0.0D;
        for (int inspected = 0; inspected < MAX_VANILLA_COLLIDER_STEPS; inspected++) {
            BlockHitResult vanilla = level.clip(new ClipContext(cursor, rayEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
            if (vanilla.getType() != HitResult.Type.BLOCK) {
                return ColliderScan.CLEAR;
            }
            BlockPos pos = vanilla.getBlockPos();
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                return ColliderScan.FAIL_CLOSED;
            }
            BlockState state = chunk.getBlockState(pos);
            // A snow overlay ramp counts as SurfaceNet only when it is not fresh structural snow,
            // and air ramps are checked only for air.
            boolean physicalSource = SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state);
            boolean freshStructuralSnow = !physicalSource && !state.isAir()
                && SurfaceExcavationTargets.isFreshStructuralSnowBlock(level, pos);
            boolean airRamp = !physicalSource && state.isAir()
                && SurfaceNetTerrainCollision.isAirRampBlock(level, pos, state);
            boolean snowRamp = !physicalSource && !freshStructuralSnow && !state.isAir()
                && SurfaceNetTerrainCollision.isSnowOverlayRampBlock(level, pos, state);
            boolean surfaceNetRepresentation = isSurfaceNetColliderRepresentation(physicalSource, airRamp,
                snowRamp, freshStructuralSnow);
            // Distance is measured from the original origin, not from the cursor, so it is
            // comparable with the surface tier's distance along the same ray.
            double distance = vanilla.getLocation().subtract(origin).dot(rayDirection);
            ColliderStep step = classifyColliderStep(surfaceTier, distance, surfaceNetRepresentation);
            if (step == ColliderStep.BLOCK) {
                return new ColliderScan(true, pos.immutable());
            }
            if (step == ColliderStep.CLEAR) {
                return ColliderScan.CLEAR;
            }
            // A SurfaceNet collider before the surface is stepped over by moving just past the
            // face the ray leaves through, then clipping again.
            Vec3 next = advancePastColliderBlock(vanilla.getLocation(), pos, rayDirection);
            if (next == null) {
                return ColliderScan.FAIL_CLOSED;
            }
            double nextDistance = next.subtract(origin).dot(rayDirection);
            // Each step must move at least 5e-6 further along the ray; a stalled advance reports
            // blocked rather than looping on the same block.
            if (!Double.isFinite(nextDistance) || nextDistance <= cursorDistance + 5.0E-6D) {
                return ColliderScan.FAIL_CLOSED;
            }
            // Once the cursor passes the reach, no further collider can come before the surface
            // within range.
            if (nextDistance >= reach) {
                return ColliderScan.CLEAR;
            }
            cursor = next;
            cursorDistance = nextDistance;
        }
        // Reaching the step limit without a decision reports blocked with no target.
        return ColliderScan.FAIL_CLOSED;
    }

    /**
     * blocked with a target means a vanilla collider precedes the surface; blocked without one
     * means the scan could not finish; CLEAR means nothing precedes the surface.
     */
    private record ColliderScan(boolean blocked, @Nullable BlockPos vanillaTarget) {
        private static final ColliderScan CLEAR = new ColliderScan(false, null);
        private static final ColliderScan FAIL_CLOSED = new ColliderScan(true, null);
    }

    /**
     * BLOCK stops with the collider as occluder, ADVANCE steps past a SurfaceNet collider, and
     * CLEAR ends the scan with nothing in front of the surface.
     */
    enum ColliderStep {
        BLOCK, ADVANCE, CLEAR
    }

    static ColliderStep classifyColliderStep(SurfaceNetCollisionCache.TierSelection surfaceTier,
                                             double colliderDistance,
                                             boolean surfaceNetRepresentation) {
        // Unknown, negative, or non-finite ray geometry cannot be proven to lie behind the surface.
        if (!Double.isFinite(colliderDistance) || colliderDistance < 0.0D) {
            return ColliderStep.BLOCK;
        }
        // A non-SurfaceNet collider blocks unless the surface comes first. Since the clip returns
        // the nearest collider, a surface ahead of it also lies ahead of everything beyond.
        if (!surfaceNetRepresentation) {
            return nonSurfaceOccluderPrecedes(surfaceTier, colliderDistance)
                ? ColliderStep.BLOCK : ColliderStep.CLEAR;
        }
        // A SurfaceNet collider behind the surface ends the scan as clear; one in front is stepped
        // over so the scan can look for an ordinary collider further along.
        return SurfaceNetRaycaster.surfaceTierPrecedes(surfaceTier, colliderDistance)
            ? ColliderStep.CLEAR : ColliderStep.ADVANCE;
    }

    @Nullable
    static Vec3 advancePastColliderBlock(Vec3 hitPosition, BlockPos block, Vec3 unitDirection) {
        // The direction must be unit length to within 1e-6, because exit distances are used
        // directly as ray distances.
        if (!isFinite(hitPosition) || block == null || !isFinite(unitDirection)
            || Math.abs(unitDirection.lengthSqr() - 1.0D) > 1.0E-6D) {
            return null;
        }
        // Example: a hit at (3.0, 64.5, 0.5) on block (3, 64, 0) moving +X exits after 1.00001, at
        // x 4.00001; the other axes have zero direction and contribute infinity.
        double exit = Double.POSITIVE_INFINITY;
        exit = Math.min(exit, axisExitDistance(hitPosition.x, block.getX(), unitDirection.x));
        exit = Math.min(exit, axisExitDistance(hitPosition.y, block.getY(), unitDirection.y));
        exit = Math.min(exit, axisExitDistance(hitPosition.z, block.getZ(), unitDirection.z));
        if (!Double.isFinite(exit) || exit <= 0.0D) {
            return null;
        }
        Vec3 next = hitPosition.add(unitDirection.scale(exit));
        return isFinite(next) ? next : null;
    }

    /**
     * For positive direction the exit plane is the block's far face plus epsilon, for negative its
     * near face minus epsilon. A non-positive distance, or a direction within 1e-12 of zero,
     * yields infinity so that axis is ignored.
     */
    private static double axisExitDistance(double coordinate, int blockMin, double direction) {
        if (direction > 1.0E-12D) {
            double distance = blockMin + 1.0D + COLLIDER_PROGRESS_EPSILON - coordinate;
            distance /= direction;
            return distance > 0.0D ? distance : Double.POSITIVE_INFINITY;
        }
        if (direction < -1.0E-12D) {
            double distance = blockMin - COLLIDER_PROGRESS_EPSILON - coordinate;
            distance /= direction;
            return distance > 0.0D ? distance : Double.POSITIVE_INFINITY;
        }
        return Double.POSITIVE_INFINITY;
    }

    static boolean isSurfaceNetColliderRepresentation(boolean physicalSource,
                                                      boolean airRamp,
                                                      boolean snowRamp,
                                                      boolean freshStructuralSnow) {
        // && binds before ||, so fresh structural snow excludes only the snow ramp case; a
        // physical source or an air ramp counts regardless.
        return physicalSource || airRamp || snowRamp && !freshStructuralSnow;
    }

    static boolean colliderOccludesSurfaceTier(SurfaceNetCollisionCache.TierSelection surfaceTier,
                                               double colliderDistance,
                                               boolean surfaceNetRepresentation) {
        // True only when the scan would stop on this collider as an occluder.
        return classifyColliderStep(surfaceTier, colliderDistance, surfaceNetRepresentation)
            == ColliderStep.BLOCK;
    }

    static boolean nonSurfaceOccluderPrecedes(SurfaceNetCollisionCache.TierSelection surfaceTier,
                                              double colliderDistance) {
        // A non-finite or negative distance counts as preceding the surface, so doubtful geometry
        // blocks.
        return !Double.isFinite(colliderDistance) || colliderDistance < 0.0D
            || !SurfaceNetRaycaster.surfaceTierPrecedes(surfaceTier, colliderDistance);
    }

    private static boolean isFinite(Vec3 value) {
        // A null vector counts as not finite.
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    /** Rejects null containers, containers that throw, and implausible container sizes. */
    static boolean validOutput(Container output) {
        if (output == null) {
            return false;
        }
        // Size and stack limit are read inside the try, so a container that throws on either is
        // rejected instead of failing later.
        try {
            int size = output.getContainerSize();
            return validOutputBounds(size, output.getMaxStackSize());
        } catch (RuntimeException invalidContainer) {
            return false;
        }
    }

    static boolean validOutputBounds(int size, int maxStackSize) {
        // Accepts 1 to 4096 slots and a positive stack limit.
        return size > 0 && size <= 4096 && maxStackSize > 0;
    }

    private static boolean validCaller(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                       int toolKind) {
        if (!validReadOnlyCaller(level, owner) || tool == null || tool.isEmpty()) {
            return false;
        }
        // The tool's tag must match the declared kind; an empty tool or any other kind value
        // fails.
        if (toolKind == TOOL_PICKAXE) {
            return tool.is(ItemTags.PICKAXES);
        }
        return toolKind == TOOL_SHOVEL && tool.is(ItemTags.SHOVELS);
    }

    private static boolean validReadOnlyCaller(ServerLevel level, ServerPlayer owner) {
        // The player must be alive, not a spectator, in this very level, and the call must be on
        // that level's server thread.
        return level != null && owner != null && level.getServer() != null
            && level.getServer().isSameThread() && owner.serverLevel() == level
            && owner.isAlive() && !owner.isSpectator();
    }

    static boolean validSpatialInput(double hitX, double hitY, double hitZ, double normalX,
                                     double normalY, double normalZ, float radius, float depth) {
        // Y is not bounded here; callers compare the derived owner block with the build height
        // afterwards.
        return Double.isFinite(hitX) && Double.isFinite(hitY) && Double.isFinite(hitZ)
            && Math.abs(hitX) <= MAX_ABS_WORLD_COORDINATE && Math.abs(hitZ) <= MAX_ABS_WORLD_COORDINATE
            && Double.isFinite(normalX) && Double.isFinite(normalY)
            && Double.isFinite(normalZ) && (normalX != 0.0D || normalY != 0.0D || normalZ != 0.0D)
            && Float.isFinite(radius) && Float.isFinite(depth)
            && radius > 0.0F && radius <= MAX_RADIUS && depth > 0.0F && depth <= MAX_DEPTH;
    }

    static BlockPos ownerPosition(double hitX, double hitY, double hitZ,
                                  double unitNormalX, double unitNormalY, double unitNormalZ) {
        // For example, a hit at (10.0, 64.2, 5.5) with normal (1, 0, 0) samples (9.9375, 64.2,
        // 5.5), which is block (9, 64, 5).
        return BlockPos.containing(hitX - unitNormalX * OWNER_INSET,
            hitY - unitNormalY * OWNER_INSET, hitZ - unitNormalZ * OWNER_INSET);
    }

    private static float[] faceUv(BlockPos pos, Direction face, Vec3 hit) {
        // Local coordinates are clamped to 0 to 1, so a hit slightly outside the owner block still
        // maps onto its face.
        float localX = clamp01((float) (hit.x - pos.getX()));
        float localY = clamp01((float) (hit.y - pos.getY()));
        float localZ = clamp01((float) (hit.z - pos.getZ()));
        // Each face maps its two in-plane axes so u runs left to right and v top to bottom as seen
        // from outside; side faces flip Y, and NORTH and EAST flip their horizontal axis.
        float u = switch (face) {
            case UP, DOWN, SOUTH -> localX;
            case NORTH -> 1.0F - localX;
            case EAST -> 1.0F - localZ;
            case WEST -> localZ;
        };
        float v = switch (face) {
            case UP -> localZ;
            case DOWN -> 1.0F - localZ;
            case SOUTH, NORTH, EAST, WEST -> 1.0F - localY;
        };
        return new float[] {u, v};
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    static ContactMutationResult mapContactMutationResult(
        SurfaceExcavationService.MachineContainerResult mutation, BlockPos resolvedOwner,
        int maxTouchedBlocks) {
        // Null inputs are refused instead of throwing.
        if (mutation == null || resolvedOwner == null) {
            return CONTACT_REFUSED_RESULT;
        }
        // A non-changed disposition reporting any count or a changed flag throws
        // IllegalStateException; the exception passes through the callers' finally blocks, which
        // still charge time and close the scope.
        if (mutation.disposition() != SurfaceExcavationService.MachineDisposition.CHANGED
            && (mutation.changed() || mutation.removedMassUnits() != 0
            || mutation.touchedBlocks() != 0)) {
            throw new IllegalStateException("Non-changed SurfaceNet machine result exposed mutation counts");
        }
        return switch (mutation.disposition()) {
            case CHANGED -> {
                // A changed result must report changed, non-negative mass and between 1 and the
                // caller's maxTouchedBlocks touched blocks, or it throws.
                if (!mutation.changed() || mutation.removedMassUnits() < 0
                    || mutation.touchedBlocks() < 1 || mutation.touchedBlocks() > maxTouchedBlocks) {
                    throw new IllegalStateException("Changed SurfaceNet machine result violated v6 invariants");
                }
                yield resolvedContactResult(CONTACT_CHANGED, resolvedOwner,
                    mutation.removedMassUnits(), mutation.touchedBlocks());
            }
            case STALE -> CONTACT_STALE_RESULT;
            case UNLOADED -> CONTACT_UNLOADED_RESULT;
            case BUDGET_EXHAUSTED -> CONTACT_BUDGET_RESULT;
            case PERMISSION_DENIED -> CONTACT_PERMISSION_RESULT;
            case CARGO_DEFERRED -> CONTACT_CARGO_RESULT;
            case AUTHORITATIVE_NO_CHANGE -> resolvedContactResult(
                CONTACT_AUTHORITATIVE_NO_CHANGE, resolvedOwner, 0, 0);
            case REFUSED -> CONTACT_REFUSED_RESULT;
        };
    }

    /**
     * Also used by the live nesting check in mutateCollisionContactToContainer, so changing it
     * changes which status a nested call returns.
     */
    static int nestedContactMutationStatusForTest(boolean sameThreadAndLevelScope) {
        return sameThreadAndLevelScope ? CONTACT_REFUSED : CONTACT_STALE;
    }

    /**
     * maySuppress uses this to expire a token whenever the level's game time differs from the tick
     * it was created in.
     */
    static boolean machineProxyTickCurrentForTest(long beginGameTime, long currentGameTime) {
        return beginGameTime == currentGameTime;
    }

    private static ContactMutationResult resolvedContactResult(int status, BlockPos owner,
                                                               int removedMassUnits, int touchedBlocks) {
        // The owner is packed with asLong, the same form BlockPos.of unpacks during contact
        // resolution.
        return new ContactMutationResult(status, true, owner.asLong(), removedMassUnits, touchedBlocks);
    }

    /** Never trust an observed {@code System.nanoTime()} regression as negative admission credit. */
    static long nonNegativeElapsed(long started, long finished) {
        // A backwards clock reading is charged as Long.MAX_VALUE, which saturates the tick's time
        // budget instead of lowering it; for example, started 100 and finished 90 charges the
        // maximum.
        long elapsed = finished - started;
        return elapsed < 0L ? Long.MAX_VALUE : elapsed;
    }

    /**
     * Per-level counters for a single game tick; they reset lazily on the first acquisition in a
     * new tick, and access is confined to the server thread.
     */
    static final class Admission {
        private long tick = Long.MIN_VALUE;
        private int calls;
        private long elapsedNanos;

        /**
         * Example: with limits of 32 calls and 8 ms, the 33rd call in one tick fails, as does any
         * call made after 8 ms have been charged; non-positive limits always fail.
         */
        boolean tryAcquire(long now, int maxCalls, long maxElapsedNanos) {
            if (tick != now) {
                tick = now;
                calls = 0;
                elapsedNanos = 0L;
            }
            if (maxCalls <= 0 || maxElapsedNanos <= 0L
                || calls >= maxCalls || elapsedNanos >= maxElapsedNanos) {
                return false;
            }
            calls++;
            return true;
        }

        /**
         * Time measured in a tick that has since ended is dropped rather than charged to the new
         * tick, and the sum saturates at Long.MAX_VALUE instead of overflowing.
         */
        void chargeElapsed(long chargedTick, long elapsed) {
            if (tick == chargedTick && elapsed > 0L) {
                if (Long.MAX_VALUE - elapsedNanos < elapsed) {
                    elapsedNanos = Long.MAX_VALUE;
                } else {
                    elapsedNanos += elapsed;
                }
            }
        }
    }

    /** Outcome of a drill or clear call; status is one of the result codes above. */
    public record Result(int status, boolean changed, int removedMassUnits, int touchedBlocks) { }

    /** Status and sizes of a copied collision snapshot. */
    public record CollisionSnapshot(int status, long generation, int triangleCount, int probeCount) { }

    /** Outcome of a v6 contact mutation. */
    public record ContactMutationResult(int status, boolean ownerResolved,
                                        long resolvedOwnerCell,
                                        int removedMassUnits, int touchedBlocks) {
    }

    /**
     * One pending permission, left by a ready v6 snapshot, to start a single suppression token;
     * the level is held weakly so it does not keep a level alive.
     */
    private static final class MachineSnapshotAuthorization {
        private final WeakReference<ServerLevel> level;
        private final long gameTime;
        private final long generation;
        private final double minX;
        private final double minY;
        private final double minZ;
        private final double maxX;
        private final double maxY;
        private final double maxZ;

        private MachineSnapshotAuthorization(ServerLevel level, long gameTime, long generation,
                                             double minX, double minY, double minZ,
                                             double maxX, double maxY, double maxZ) {
            this.level = new WeakReference<>(level);
            this.gameTime = gameTime;
            this.generation = generation;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        private boolean matches(ServerLevel candidateLevel, long candidateGeneration,
                                double candidateMinX, double candidateMinY, double candidateMinZ,
                                double candidateMaxX, double candidateMaxY, double candidateMaxZ) {
            // A collected level makes the weak reference return null, which no real level matches;
            // the game time must still equal the tick in which the snapshot was copied.
            return level.get() == candidateLevel && gameTime == candidateLevel.getGameTime()
                && generation == candidateGeneration
                && sameDouble(minX, candidateMinX) && sameDouble(minY, candidateMinY)
                && sameDouble(minZ, candidateMinZ) && sameDouble(maxX, candidateMaxX)
                && sameDouble(maxY, candidateMaxY) && sameDouble(maxZ, candidateMaxZ);
        }

        private static boolean sameDouble(double left, double right) {
            // Bitwise comparison requires the envelope to be passed back exactly; for example, 0.0
            // and -0.0 do not match.
            return Double.doubleToLongBits(left) == Double.doubleToLongBits(right);
        }
    }

    /**
     * Thread-bound token that lets one mover ignore SurfaceNet collision representations
     * inside a snapshot envelope during the tick it was created in.
     */
    public static final class MachineCollisionProxySuppression implements AutoCloseable {
        /**
         * The level and mover are held weakly; once either is collected, maySuppress returns
         * false.
         */
        private final WeakReference<ServerLevel> level;
        private final WeakReference<Entity> mover;
        private final Thread thread;
        private final long beginGameTime;
        private final long generation;
        private final double minX;
        private final double minY;
        private final double minZ;
        private final double maxX;
        private final double maxY;
        private final double maxZ;
        /**
         * Volatile so a close made on another thread is seen by the owning thread's next probe.
         */
        private volatile boolean active = true;

        private MachineCollisionProxySuppression(ServerLevel level, Entity mover, Thread thread,
                                                 long beginGameTime, long generation,
                                                 double minX, double minY, double minZ,
                                                 double maxX, double maxY, double maxZ) {
            this.level = new WeakReference<>(level);
            this.mover = new WeakReference<>(mover);
            this.thread = thread;
            this.beginGameTime = beginGameTime;
            this.generation = generation;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        private boolean maySuppress(BlockGetter queriedLevel, BlockPos pos, BlockState state,
                                    Entity queriedMover) {
            // If the level is still reachable and its game time has moved on, the token closes
            // itself here, so suppression lasts at most one tick.
            ServerLevel activeLevel = level.get();
            Entity activeMover = mover.get();
            if (activeLevel != null
                && !machineProxyTickCurrentForTest(beginGameTime, activeLevel.getGameTime())) {
                // Suppression expires once the server tick advances.
                close();
                return false;
            }
            // Every selector is re-checked: active, same thread and thread-local entry, same level
            // and mover, server thread, mover still in that level, and a still-current generation.
            // The block must overlap the envelope: for example, minX 10.5 accepts block x 10
            // because 11 exceeds 10.5.
            if (!active || thread != Thread.currentThread()
                || MACHINE_PROXY_SUPPRESSION.get() != this || activeLevel == null
                || activeMover == null || queriedLevel != activeLevel || queriedMover != activeMover
                || activeLevel.getServer() == null || !activeLevel.getServer().isSameThread()
                || activeMover.level() != activeLevel || pos == null || state == null
                || pos.getX() + 1.0D <= minX || pos.getX() >= maxX
                || pos.getY() + 1.0D <= minY || pos.getY() >= maxY
                || pos.getZ() + 1.0D <= minZ || pos.getZ() >= maxZ
                || !SurfaceNetCollisionCache.isMachineCollisionSnapshotCurrent(activeLevel, generation)) {
                return false;
            }
            // Even within the envelope, only blocks that are actual machine collision proxies can
            // be ignored.
            return isMachineSurfaceCollisionProxy(activeLevel, pos, state);
        }

        @Override
        public void close() {
            // Idempotent; repeated closes do nothing.
            if (!active) {
                return;
            }
            active = false;
            // The thread-local entry can only be removed by its own thread; a close from elsewhere
            // leaves an inactive entry, which the next begin call on that thread discards.
            if (thread == Thread.currentThread() && MACHINE_PROXY_SUPPRESSION.get() == this) {
                MACHINE_PROXY_SUPPRESSION.remove();
            }
        }
    }

    /**
     * Marker for one running contact mutation; the level is held weakly and the flag is not
     * volatile because the scope is used only on its creating thread.
     */
    private static final class MachineContactMutationScope implements AutoCloseable {
        private final WeakReference<ServerLevel> level;
        private final Thread thread;
        private boolean active = true;

        private MachineContactMutationScope(ServerLevel level, Thread thread) {
            this.level = new WeakReference<>(level);
            this.thread = thread;
        }

        private boolean matches(ServerLevel candidateLevel, Thread candidateThread) {
            // A closed scope or a collected level never matches.
            return active && level.get() == candidateLevel && thread == candidateThread;
        }

        @Override
        public void close() {
            // Idempotent, and removes the thread-local entry only if this scope is still the one
            // stored there.
            if (!active) {
                return;
            }
            active = false;
            if (thread == Thread.currentThread()
                && MACHINE_CONTACT_MUTATION.get() == this) {
                MACHINE_CONTACT_MUTATION.remove();
            }
        }
    }
}
