/*
 * Picks the block, face and point that a sculpting tool ray hits, on the client and on the server.
 * Tool rays go through SurfaceNetCollisionCache with a per-thread ToolOwnerFilter that admits only
 * in-world, loaded owners the tool can target, and the nearest tier is turned into a Hit with
 * face-uv coordinates. The server reruns that raycast and a vanilla collider clip itself. It
 * checks the client's hint only for structural snow under a shovel, or when no surface tier was
 * hit at all. Small static predicates hold the occlusion, reach and fallback rules that the
 * resolvers combine.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.snow.SnowSurfaceProbe;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SurfaceNetRaycaster {
    /**
     * Reach used by the raycastTool overload that takes no reach, and the cap that
     * manualSculptReach applies to any attributed reach.
     */
    public static final double MAX_MANUAL_SCULPT_REACH = 2.0;
    private static final double DEFAULT_CLIENT_REACH = 2.0;
    /**
     * Margin in blocks added on every side of an owner block. It widens the owner's box from 1 to
     * 2.5 blocks for the reach test and for the bounds on hint points.
     */
    private static final double SERVER_HINT_ENVELOPE = 0.75;
    /**
     * Largest distance allowed between a hint point and the ray, and between a vanilla contact and
     * the hint point; it is compared squared, as 0.0324. It is also the gap kept before a hit when
     * the ray is walked for earlier density.
     */
    private static final double SERVER_POINT_RAY_TOLERANCE = 0.18;
    /**
     * Slack added to reach for clip lengths, projected distances and the owner envelope test, so a
     * reach of 2.0 admits 2.1.
     */
    private static final double SERVER_REACH_TOLERANCE = 0.10;
    /**
     * Largest distance allowed between the snow probe's surface point and the hinted point,
     * compared squared.
     */
    private static final double SERVER_SNOW_POINT_TOLERANCE = 0.065;
    /**
     * Smallest dot product allowed between the probed snow normal and the hinted normal, both
     * taken at unit length.
     */
    private static final double SERVER_SNOW_NORMAL_DOT = 0.7;
    /**
     * Distances along the normal, on both sides of a hint point, at which
     * hasCollisionDensityCrossing samples density; three pairs give six samples.
     */
    private static final double[] DENSITY_CROSSING_OFFSETS = {0.04, 0.12, 0.25};
    /**
     * Selection returned when tool or physical raycasts reject their input; it is built from
     * false, positive infinity and null.
     */
    private static final SurfaceNetCollisionCache.TierSelection EMPTY_TOOL_TIER =
            new SurfaceNetCollisionCache.TierSelection(false, Double.POSITIVE_INFINITY, null);
    /**
     * Cached form of the empty selection. It is marked cache-ready, so rejected input never reads
     * as a cache that is still not ready.
     */
    private static final SurfaceNetCollisionCache.CachedTierSelection EMPTY_CACHED_TOOL_TIER =
            new SurfaceNetCollisionCache.CachedTierSelection(true, EMPTY_TOOL_TIER);
    /**
     * Accepts every owner position. raycastPhysicalTier uses it because it applies no tool, state
     * or area limit.
     */
    private static final SurfaceNetCollisionCache.OwnerFilter ALL_SURFACE_OWNERS = (x, y, z) -> true;
    /**
     * One filter per thread. begin configures it before each raycast and clear empties it in a
     * finally block, so threads never see each other's tool or area settings.
     */
    private static final ThreadLocal<ToolOwnerFilter> TOOL_OWNER_FILTER =
            ThreadLocal.withInitial(ToolOwnerFilter::new);
    /**
     * Per-thread scratch position that ToolOwnerFilter.accepts refills for every candidate owner
     * instead of allocating a new BlockPos each time.
     */
    private static final ThreadLocal<BlockPos.MutableBlockPos> OWNER_FILTER_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    private SurfaceNetRaycaster() {}

    /** Rejects malformed reach values and caps manual sculpting to {@link #MAX_MANUAL_SCULPT_REACH}. */
    public static double manualSculptReach(double attributedReach) {
        // NaN, infinities, zero and negative reach all map to 0.0. Otherwise the smaller value
        // wins: 4.5 becomes 2.0 and 1.25 stays 1.25.
        if (!Double.isFinite(attributedReach) || attributedReach <= 0.0) return 0.0;
        return Math.min(attributedReach, MAX_MANUAL_SCULPT_REACH);
    }

    /**
     * Client-side gate for asking the server to recover a hint while the collision cache is empty.
     * It gathers the facts in order, stopping at the first one that fails, and hands them to
     * serverAuthoritativeCarrierHintPolicy; the answer can be true only while cacheReady is false.
     */
    public static boolean mayRequestServerAuthoritativeCarrierHint(
            Level level,
            Vec3 origin,
            BlockPos hintPos,
            double reach,
            boolean cacheReady
    ) {
        // Heights outside the half-open range from min to max build height are rejected before any
        // chunk or block lookup.
        if (level == null || origin == null || hintPos == null
                || hintPos.getY() < level.getMinBuildHeight()
                || hintPos.getY() >= level.getMaxBuildHeight()) return false;
        // Only a hint in a full chunk, on an active fine carrier whose owner
        // is within reach, may ask the server while the cache is not ready.
        boolean fullChunk = LoadedChunkAccess.hasFullChunk(
                level, hintPos.getX() >> 4, hintPos.getZ() >> 4);
        // Block x and z shift right by 4 to chunk coordinates. The arithmetic shift floors, so x =
        // -1 lands in chunk -1 and x = 17 in chunk 1.
        if (!fullChunk) return false;
        var state = level.getBlockState(hintPos);
        boolean carrierState = SurfaceExcavationTargets.isSculptCarrierState(state);
        // The block entity is fetched only when the state is already a carrier, because && stops
        // at the first false operand.
        boolean activeVolume = carrierState
                && SurfaceNetDensityField.isFineCoverageCarrier(level.getBlockEntity(hintPos));
        return serverAuthoritativeCarrierHintPolicy(cacheReady, fullChunk, carrierState, activeVolume,
                ownerEnvelopeWithinReach(origin, hintPos, reach));
    }

    /** Empty-cache recovery is valid only for a loaded active carrier whose owner is within reach. */
    static boolean serverAuthoritativeCarrierHintPolicy(
            boolean cacheReady,
            boolean fullChunk,
            boolean carrierState,
            boolean activeVolume,
            boolean ownerWithinReach
    ) {
        // Each of the five facts must hold; a ready cache alone makes the answer false.
        return !cacheReady && fullChunk && carrierState && activeVolume && ownerWithinReach;
    }

    /**
     * Result of a surface-net raycast: owning block, face, face-uv in
     * {@code [0,1]}, hit position, outward normal, distance along the ray
     * and the blocks contributing to the hit surface.
     */
    public record Hit(
            BlockPos pos,
            Direction face,
            float hitU,
            float hitV,
            Vec3 hitPos,
            Vec3 normal,
            double distance,
            List<BlockPos> contributors,
            boolean uniqueSculptOwner,
            boolean uniqueBaselineOwner,
            SurfaceNetCollisionCache.BaselineWitness baselineWitness
    ) {
        /**
         * Normalizes every construction. contributors becomes an immutable copy, empty for null.
         * The baseline flag survives only with a witness, and the witness is kept only while the
         * flag is true, so the two always agree.
         */
        public Hit {
            // List.copyOf rejects null elements, so a contributor list must not contain null.
            contributors = contributors == null ? List.of() : List.copyOf(contributors);
            uniqueBaselineOwner = uniqueBaselineOwner && baselineWitness != null;
            if (!uniqueBaselineOwner) baselineWitness = null;
        }

        /** Local-mesh hit. The contributor set is the owning block itself. */
        public Hit(BlockPos pos, Direction face, float hitU, float hitV, Vec3 hitPos, Vec3 normal, double distance) {
            // A null pos gives an empty contributor list, since List.of with a null element would
            // throw.
            this(pos, face, hitU, hitV, hitPos, normal, distance, pos == null ? List.of() : List.of(pos), false, false, null);
        }

        /** Hit whose contributor set may span several blocks. */
        public Hit(BlockPos pos, Direction face, float hitU, float hitV, Vec3 hitPos, Vec3 normal,
                double distance, List<BlockPos> contributors) {
            this(pos, face, hitU, hitV, hitPos, normal, distance, contributors, false, false, null);
        }

        /**
         * Carries the sculpt-owner flag only; the baseline flag and witness stay empty.
         */
        public Hit(BlockPos pos, Direction face, float hitU, float hitV, Vec3 hitPos, Vec3 normal,
                double distance, List<BlockPos> contributors, boolean uniqueSculptOwner) {
            this(pos, face, hitU, hitV, hitPos, normal, distance, contributors, uniqueSculptOwner, false, null);
        }

        /** The baseline-owner flag is ignored; no baseline witness is kept. */
        public Hit(BlockPos pos, Direction face, float hitU, float hitV, Vec3 hitPos, Vec3 normal,
                double distance, List<BlockPos> contributors, boolean uniqueSculptOwner,
                boolean ignoredUniqueBaselineOwner) {
            this(pos, face, hitU, hitV, hitPos, normal, distance, contributors, uniqueSculptOwner, false, null);
        }
    }

    /**
     * Manual-sculpt form that uses the capped reach of 2.0 blocks.
     */
    public static Hit raycastTool(
            Level level,
            Vec3 origin,
            Vec3 direction,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        return raycastTool(level, origin, direction, MAX_MANUAL_SCULPT_REACH, tool);
    }

    public static Hit raycastTool(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        // Gives null when the selection carries no matching hit with an owner.
        return selectToolHit(raycastToolTier(level, origin, direction, reach, tool));
    }

    public static SurfaceNetCollisionCache.TierSelection raycastToolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        // A correlation of 0 turns diagnostics off for this ray.
        return raycastToolTier(level, origin, direction, reach, tool, 0L);
    }

    public static SurfaceNetCollisionCache.TierSelection raycastToolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticCorrelation
    ) {
        // A zero correlation means no tracing, so the diagnostic session id is read only when a
        // correlation is given.
        long diagnosticSession = diagnosticCorrelation == 0L
                ? 0L
                : SurfaceDiagnosticApi.currentSessionId();
        return raycastToolTier(level, origin, direction, reach, tool,
                diagnosticSession, diagnosticCorrelation);
    }

    public static SurfaceNetCollisionCache.TierSelection raycastToolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticSession,
            long diagnosticCorrelation
    ) {
        // Rejects null arguments, non-finite vectors and reach that is non-finite, zero or
        // negative before any world access.
        if (level == null || origin == null || direction == null || tool == null
                || !Double.isFinite(reach) || reach <= 0.0
                || !isFinite(origin) || !isFinite(direction)) return EMPTY_TOOL_TIER;
        // No area limit applies here: both bounds are null.
        return toolTier(level, origin, direction, reach, tool, null, null,
                diagnosticSession, diagnosticCorrelation);
    }

    /** Uses only the cached collision tier; a selection whose cache is not ready is returned as is. */
    public static SurfaceNetCollisionCache.CachedTierSelection raycastClientToolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticSession,
            long diagnosticCorrelation
    ) {
        // Same input rules as raycastToolTier, but rejected input returns the cache-ready empty
        // selection.
        if (level == null
                || origin == null
                || direction == null
                || tool == null
                || !Double.isFinite(reach)
                || reach <= 0.0
                || !isFinite(origin)
                || !isFinite(direction)) return EMPTY_CACHED_TOOL_TIER;
        ToolOwnerFilter filter = TOOL_OWNER_FILTER.get();
        // Client queries have no area limit.
        filter.begin(level, tool, null, null);
        try {
            var cached = SurfaceNetCollisionCache.raycastNearestCachedTier(
                    level,
                    origin,
                    direction,
                    reach,
                    filter,
                    diagnosticSession,
                    diagnosticCorrelation);
            // A result that is not ready is passed on unchanged, so the caller still sees that the
            // cache is empty. Only a ready result is wrapped again with its tier.
            if (!cached.cacheReady()) return cached;
            return new SurfaceNetCollisionCache.CachedTierSelection(true, trustExactMeshTier(cached.tier()));
        } finally {
            // Runs even if the cache raycast throws, so the shared per-thread filter never keeps
            // this level or tool.
            filter.clear();
        }
    }

    /**
     * Client fallback to the vanilla block collider. Accepts the outlined
     * block only when it is a fresh, tool-targetable physical source whose
     * first collider contact on the ray lies within reach, with no earlier
     * collision density on the ray.
     */
    public static Hit resolveClientVanillaPhysicalFallback(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockHitResult outlineHit,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        // Only a block hit from the outline ray can be confirmed; misses and invalid input return
        // null.
        if (level == null
                || viewer == null
                || origin == null
                || direction == null
                || outlineHit == null
                || outlineHit.getType() != HitResult.Type.BLOCK
                || tool == null
                || !isFinite(origin)
                || !isFinite(direction)
                || !Double.isFinite(reach)
                || reach <= 0.0) return null;
        double directionLengthSqr = direction.lengthSqr();
        // A direction shorter than 1e-6 has no usable heading.
        if (directionLengthSqr < 1.0e-12) return null;
        // Directions already at unit length within 1e-8 are used as given; others are scaled. For
        // example (0, 0, 2) has lengthSqr 4 and becomes (0, 0, 1), so later dot products read as
        // distances in blocks.
        Vec3 rayDirection = Math.abs(directionLengthSqr - 1.0) <= 1.0e-8
                ? direction
                : direction.scale(1.0 / Math.sqrt(directionLengthSqr));

        BlockPos hintPos = outlineHit.getBlockPos();
        // Unloaded hint blocks are rejected before the block is resolved.
        if (hintPos == null || !level.hasChunkAt(hintPos)) return null;
        SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, hintPos);
        BlockState state = resolved == null ? null : resolved.liveState();
        boolean physicalSource = SurfaceNetDensityField.isPhysicalSurfaceSource(level, hintPos, state);
        boolean targetable = SurfaceExcavationTargets.canTarget(resolved, tool);
        boolean freshBaselineOwner = isFreshVanillaPhysicalSource(level, hintPos, resolved);
        // The vanilla clip runs only when the block passes all three checks. It spans exactly the
        // reach, stops at collider shapes, ignores fluids and uses the viewer as collision
        // context.
        BlockHitResult vanilla = targetable && physicalSource && freshBaselineOwner
                ? level.clip(new ClipContext(
                        origin,
                        origin.add(rayDirection.scale(reach)),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        viewer))
                : null;
        // The first collider along the ray must be the outlined block itself; any nearer block
        // fails the match.
        boolean colliderMatchesOwner = vanilla != null
                && vanilla.getType() == HitResult.Type.BLOCK
                && hintPos.equals(vanilla.getBlockPos());
        Vec3 exactPosition = colliderMatchesOwner ? vanilla.getLocation() : null;
        // Distance is the contact's projection on the unit ray; it is NaN when there is no
        // matching contact.
        double exactDistance = exactPosition == null
                ? Double.NaN
                : exactPosition.subtract(origin).dot(rayDirection);
        boolean validDistance = Double.isFinite(exactDistance)
                && exactDistance > 0.0
                && exactDistance <= reach;
        // An invalid distance counts as earlier density, and short-circuiting skips the density
        // walk in that case.
        boolean earlierCollisionDensity = !validDistance
                || hasEarlierCollisionDensity(level, origin, rayDirection, exactDistance);
        // The client path passes true for exactSurfaceTierAbsent, so the decision rests on the
        // other five facts.
        if (!vanillaPhysicalSourceFallbackAllowed(
                true,
                targetable,
                physicalSource,
                freshBaselineOwner,
                colliderMatchesOwner && validDistance,
                earlierCollisionDensity)) return null;

        // vanilla is non-null here, because the policy passes only when colliderMatchesOwner is
        // true.
        Direction exactFace = vanilla.getDirection();
        // The normal is the axis-aligned face normal, for example (0, 1, 0) for UP.
        Vec3 exactNormal = Vec3.atLowerCornerOf(exactFace.getNormal());
        return new Hit(
                hintPos.immutable(),
                exactFace,
                computeFaceU(hintPos, exactFace, exactPosition),
                computeFaceV(hintPos, exactFace, exactPosition),
                exactPosition,
                exactNormal,
                exactDistance);
    }

    /** Tool raycast restricted to owners inside an optional inclusive block area. */
    public static SurfaceNetCollisionCache.TierSelection raycastToolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            BlockPos allowedMin,
            BlockPos allowedMax
    ) {
        // Inverted bounds, or one bound without the other, give the empty selection.
        if (level == null || origin == null || direction == null || tool == null
                || !Double.isFinite(reach) || reach <= 0.0
                || !isFinite(origin) || !isFinite(direction)
                || !validInclusiveArea(allowedMin, allowedMax)) return EMPTY_TOOL_TIER;
        // Area-limited rays run without diagnostics: the correlation is 0.
        return toolTier(level, origin, direction, reach, tool, allowedMin, allowedMax, 0L);
    }

    static boolean validInclusiveArea(BlockPos allowedMin, BlockPos allowedMax) {
        // Both null means no area limit and is valid; exactly one null is invalid.
        // ToolOwnerFilter.accepts reads allowedMax only when allowedMin is set and relies on this
        // pairing.
        if (allowedMin == null || allowedMax == null) return allowedMin == null && allowedMax == null;
        // Bounds are inclusive, and equal bounds are allowed: min = max = (3, 64, 3) admits that
        // single block.
        return allowedMin.getX() <= allowedMax.getX()
                && allowedMin.getY() <= allowedMax.getY()
                && allowedMin.getZ() <= allowedMax.getZ();
    }

    /** Nearest surface tier over all owners; no tool-family/state predicates. */
    public static SurfaceNetCollisionCache.TierSelection raycastPhysicalTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach
    ) {
        // Unlike raycastToolTier, this also rejects a direction shorter than 1e-6.
        if (level == null || origin == null || direction == null
                || !Double.isFinite(reach) || reach <= 0.0
                || !isFinite(origin) || !isFinite(direction)
                || direction.lengthSqr() < 1.0e-12) return EMPTY_TOOL_TIER;
        // ALL_SURFACE_OWNERS admits every owner, so the nearest surface wins whatever the tool or
        // block state.
        return trustExactMeshTier(SurfaceNetCollisionCache.raycastNearestTier(
                level, origin, direction, reach, ALL_SURFACE_OWNERS));
    }

    /**
     * Server-side hit resolution. Runs the server's own tool raycast and
     * vanilla collider check; the client-supplied hint is only validated as
     * a fallback when the tier has no surface hit, or for structural snow.
     *
     * <p>Returns {@code null} when the hint is invalid or unreachable, or
     * when no hit survives validation.
     */
    public static Hit resolveServerHit(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockPos hintPos,
            Direction hintFace,
            float hintU,
            float hintV,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        return resolveServerHit(level, viewer, origin, direction, hintPos, hintFace,
                hintU, hintV, hintHitPosition, hintNormal, reach, tool, 0L);
    }

    public static Hit resolveServerHit(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockPos hintPos,
            Direction hintFace,
            float hintU,
            float hintV,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticCorrelation
    ) {
        // The session is looked up only when a correlation is given; 0 keeps tracing off.
        long diagnosticSession = diagnosticCorrelation == 0L
                ? 0L
                : SurfaceDiagnosticApi.currentSessionId();
        return resolveServerHit(level, viewer, origin, direction, hintPos, hintFace,
                hintU, hintV, hintHitPosition, hintNormal, reach, tool,
                diagnosticSession, diagnosticCorrelation);
    }

    public static Hit resolveServerHit(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockPos hintPos,
            Direction hintFace,
            float hintU,
            float hintV,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticSession,
            long diagnosticCorrelation
    ) {
        // Tracing needs a positive session that equals the active diagnostic session and a
        // non-zero correlation. Otherwise every trace call below is skipped and no timestamp is
        // taken.
        boolean traceDiagnostics = diagnosticSession > 0L
                && diagnosticCorrelation != 0L
                && SurfaceDiagnosticApi.isActive()
                && SurfaceDiagnosticApi.currentSessionId() == diagnosticSession;
        // Start time for the elapsed nanoseconds that each trace event reports.
        long startedNanos = traceDiagnostics ? System.nanoTime() : 0L;
        // Reject malformed, out-of-world, unloaded or out-of-reach hints first.
        if (!hasValidServerHintInput(level, viewer, origin, direction, hintPos, hintFace,
                hintU, hintV, hintHitPosition, hintNormal, reach, tool)
                || !isServerHintAddressable(level, origin, hintPos, reach)) {
            if (traceDiagnostics) {
                traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                        "invalid_or_unloaded",
                        "owner=" + hintPos + ";tool=" + tool + ";reach=" + reach);
            }
            return null;
        }
        // Shovel on structural snow: revalidate the hint against the snow
        // itself, then prefer a surface tier that lies measurably in front
        // of it. Other tool families take the ordinary path below.
        if (tool == SurfaceExcavationTargets.ToolFamily.SHOVEL
                && SurfaceExcavationTargets.isStructuralSnowMaterial(level, hintPos)) {
            // The snow path passes structuralSnowMaterial = true and exactSurfaceTierAbsent =
            // false. validateServerHint then checks for a shovel on snow material instead of
            // calling canTarget, and takes the snow-specific checks.
            Hit snowHit = validateServerHint(level, viewer, origin, direction, hintPos, hintFace,
                    hintU, hintV, hintHitPosition, hintNormal, reach, tool, true, false);
            if (snowHit == null) {
                if (traceDiagnostics) {
                    traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                            "snow_revalidation_miss", "owner=" + hintPos);
                }
                return null;
            }
            // The server's own tool tier along the same ray, to be compared against the snow hit's
            // distance.
            SurfaceNetCollisionCache.TierSelection nearestTier = toolTier(
                    level, origin, direction, reach, tool,
                    diagnosticSession, diagnosticCorrelation);
            // Terrain wins only when its front is nearer and not on the same ray tier. For
            // example, a front at 1.1 against snow at 1.6 selects terrain unless sameRayTier
            // groups those distances.
            boolean terrainPrecedes = surfaceTierPrecedes(nearestTier, snowHit.distance());
            // When terrain precedes, the result comes from the tier's matching hit. A tier without
            // one gives null rather than the snow hit.
            Hit result = terrainPrecedes ? selectToolHit(nearestTier) : snowHit;
            if (result == null) {
                if (traceDiagnostics) {
                    traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                            "front_tool_rejected", "hintOwner=" + hintPos
                                    + ";snowDistance=" + snowHit.distance()
                                    + ";front=" + nearestTier.frontDistance());
                }
                return null;
            }
            // A collider in front of the selection rejects it; the selected
            // snow block itself never counts as an occluder.
            NonSurfaceColliderHit vanillaOccluder = findNonSurfaceCollider(
                    level, viewer, origin, direction, reach);
            // The occluder test runs after the selection, because it measures the collider against
            // the chosen result's distance.
            if (vanillaOccluder != null) {
                // Only a selected snow hit gets the owner exemption. With terrain selected this is
                // null, and every collider is tested by distance.
                BlockPos selectedSnowOwner = terrainPrecedes ? null : snowHit.pos();
                boolean selectedSnowCollider = selectedSnowOwner != null
                        && selectedSnowOwner.equals(vanillaOccluder.pos());
                // Used only to label the trace event below.
                boolean matchedSurfaceProxy = vanillaOccluder.surfaceCollisionProxy()
                        && surfaceCollisionProxyMatchesTier(nearestTier, vanillaOccluder.pos());
                // Measured against the selected result's distance, not against the tier front.
                boolean blocksSelection = colliderOccludesStructuralSelection(
                        nearestTier,
                        selectedSnowOwner,
                        vanillaOccluder.pos(),
                        vanillaOccluder.surfaceCollisionProxy(),
                        vanillaOccluder.distance(),
                        result.distance());
                if (blocksSelection) {
                    if (traceDiagnostics) {
                        traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                                "vanilla_occluder", "owner=" + hintPos
                                        + ";selected=" + result.pos()
                                        + ";occluder=" + vanillaOccluder.pos()
                                        + ";occluderDistance=" + vanillaOccluder.distance()
                                        + ";surfaceProxy=" + vanillaOccluder.surfaceCollisionProxy()
                                        + ";front=" + nearestTier.frontDistance());
                    }
                    return null;
                }
                // A proxy that does not block is traced; an ordinary collider that does not block
                // is not.
                if (vanillaOccluder.surfaceCollisionProxy() && traceDiagnostics) {
                    traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                            selectedSnowCollider
                                    ? "snow_collider_selected"
                                    : (matchedSurfaceProxy
                                    ? "surface_proxy_matched"
                                    : "surface_proxy_behind"),
                            "owner=" + hintPos + ";proxy=" + vanillaOccluder.pos()
                                    + ";proxyDistance=" + vanillaOccluder.distance()
                                    + ";front=" + nearestTier.frontDistance());
                }
            }
            if (traceDiagnostics) {
                traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                        terrainPrecedes ? "terrain_before_snow" : "snow_selected",
                        "owner=" + hintPos + ";snowDistance=" + snowHit.distance()
                                + ";front=" + nearestTier.frontDistance()
                                + ";result=" + (result == null ? "none" : result.pos()));
            }
            return result;
        }

        // Ordinary path for every tool and block other than a shovel on structural snow.
        SurfaceNetCollisionCache.TierSelection nearestTier = toolTier(
                level, origin, direction, reach, tool,
                diagnosticSession, diagnosticCorrelation);
        // A vanilla collider measurably in front of the exact tier rejects
        // the action; a surface proxy matching the tier does not.
        NonSurfaceColliderHit vanillaOccluder = findNonSurfaceCollider(
                level, viewer, origin, direction, reach);
        if (vanillaOccluder != null) {
            // Used only to label trace events.
            boolean matchedSurfaceProxy = vanillaOccluder.surfaceCollisionProxy()
                    && surfaceCollisionProxyMatchesTier(nearestTier, vanillaOccluder.pos());
            // A proxy is compared with the tier front and is excused when it sits on the tier's
            // owner or a contributor. An ordinary collider blocks unless it is measurably behind a
            // finite surface front; with no surface hit, any ordinary collider within reach
            // rejects, so the hint fallback is reached only without one.
            boolean blocksExactTier = vanillaOccluder.surfaceCollisionProxy()
                    ? surfaceCollisionProxyOccludesTarget(
                            nearestTier,
                            vanillaOccluder.pos(),
                            vanillaOccluder.distance(),
                            nearestTier == null ? Double.NaN : nearestTier.frontDistance())
                    : nonSurfaceColliderOccludesTier(nearestTier, vanillaOccluder.distance());
            if (blocksExactTier) {
                if (traceDiagnostics) {
                    traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                            "vanilla_occluder", "owner=" + hintPos
                                    + ";occluder=" + vanillaOccluder.pos()
                                    + ";occluderDistance=" + vanillaOccluder.distance()
                                    + ";surfaceProxy=" + vanillaOccluder.surfaceCollisionProxy()
                                    + ";front=" + nearestTier.frontDistance());
                }
                return null;
            }
            if (vanillaOccluder.surfaceCollisionProxy() && traceDiagnostics) {
                traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                        matchedSurfaceProxy
                                ? "surface_proxy_matched"
                                : "surface_proxy_behind",
                        "owner=" + hintPos + ";proxy=" + vanillaOccluder.pos()
                                + ";proxyDistance=" + vanillaOccluder.distance()
                                + ";front=" + nearestTier.frontDistance());
            }
        }

        // An exact tier hit wins. A surface hit the tool cannot use rejects
        // the action instead of falling through to the hint.
        Hit exact = selectToolHit(nearestTier);
        if (exact != null) {
            if (traceDiagnostics) {
                traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                        "exact_selected", "owner=" + exact.pos()
                                + ";distance=" + exact.distance()
                                + ";contributors=" + exact.contributors().size()
                                + ";uniqueBaseline=" + exact.uniqueBaselineOwner());
            }
            return exact;
        }
        // A surface hit with no usable matching hit ends here; mayUseLegacyFallback applies the
        // same rule. Past this point surfaceHit() is false, which matches the
        // exactSurfaceTierAbsent = true passed to the fallback below.
        if (nearestTier.surfaceHit()) {
            if (traceDiagnostics) {
                traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                        "front_tool_rejected", "hintOwner=" + hintPos
                                + ";front=" + nearestTier.frontDistance());
            }
            return null;
        }

        // No surface hit at all: validate the client hint.
        Hit fallback = validateServerHint(level, viewer, origin, direction,
                hintPos, hintFace, hintU, hintV, hintHitPosition, hintNormal,
                reach, tool, false, true);
        if (traceDiagnostics) {
            traceServerRay(diagnosticSession, diagnosticCorrelation, startedNanos,
                    fallback == null ? "fallback_rejected" : "fallback_selected",
                    "hintOwner=" + hintPos + ";result="
                            + (fallback == null ? "none" : String.valueOf(fallback.pos())));
        }
        return fallback;
    }

    /**
     * Every toolTier overload fills in null area bounds and a session derived from the
     * correlation, then ends in the nine-argument form.
     */
    private static SurfaceNetCollisionCache.TierSelection toolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        return toolTier(level, origin, direction, reach, tool, 0L);
    }

    private static SurfaceNetCollisionCache.TierSelection toolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticCorrelation
    ) {
        return toolTier(level, origin, direction, reach, tool, null, null,
                diagnosticCorrelation == 0L
                        ? 0L : SurfaceDiagnosticApi.currentSessionId(),
                diagnosticCorrelation);
    }

    private static SurfaceNetCollisionCache.TierSelection toolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            long diagnosticSession,
            long diagnosticCorrelation
    ) {
        return toolTier(level, origin, direction, reach, tool, null, null,
                diagnosticSession, diagnosticCorrelation);
    }

    private static SurfaceNetCollisionCache.TierSelection toolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            BlockPos allowedMin,
            BlockPos allowedMax,
            long diagnosticCorrelation
    ) {
        return toolTier(level, origin, direction, reach, tool, allowedMin, allowedMax,
                diagnosticCorrelation == 0L
                        ? 0L : SurfaceDiagnosticApi.currentSessionId(),
                diagnosticCorrelation);
    }

    /**
     * Configures the thread's filter, runs the nearest-tier raycast, and clears the filter
     * afterwards even if the raycast throws.
     */
    private static SurfaceNetCollisionCache.TierSelection toolTier(
            Level level,
            Vec3 origin,
            Vec3 direction,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            BlockPos allowedMin,
            BlockPos allowedMax,
            long diagnosticSession,
            long diagnosticCorrelation
    ) {
        ToolOwnerFilter filter = TOOL_OWNER_FILTER.get();
        filter.begin(level, tool, allowedMin, allowedMax);
        try {
            return trustExactMeshTier(SurfaceNetCollisionCache.raycastNearestTier(
                    level, origin, direction, reach, filter,
                    diagnosticSession, diagnosticCorrelation));
        } finally {
            filter.clear();
        }
    }

    /** Passes the exact mesh tier through unchanged. */
    static SurfaceNetCollisionCache.TierSelection trustExactMeshTier(
            SurfaceNetCollisionCache.TierSelection tier) {
        // Identity: every tool and physical raycast passes its result through here unchanged.
        return tier;
    }

    private static void traceServerRay(
            long session,
            long correlation,
            long startedNanos,
            String phase,
            String details
    ) {
        // Elapsed time is clamped at zero before it is reported.
        SurfaceDiagnosticApi.timedEventForSession(session, "server_ray", phase,
                correlation, Math.max(0L, System.nanoTime() - startedNanos), details);
    }

    /**
     * A null tier or a tier without a matching hit gives null.
     */
    public static Hit selectToolHit(SurfaceNetCollisionCache.TierSelection tier) {
        return tier == null ? null : selectToolHit(tier.matchingHit());
    }

    private static Hit selectToolHit(SurfaceNetCollisionCache.RayHit raw) {
        // A raw hit without an owner has no block to measure face coordinates against, so it
        // yields null.
        if (raw == null || raw.ownerPos() == null) return null;
        BlockPos owner = raw.ownerPos();
        Direction face = raw.faceDir();
        // uv comes from the hit position relative to the owner block, clamped to [0, 1].
        float u = computeFaceU(owner, face, raw.position());
        float v = computeFaceV(owner, face, raw.position());
        // The baseline flag and witness are passed on; the Hit constructor drops either one when
        // the other is missing.
        return new Hit(owner.immutable(), face, u, v, raw.position(), raw.normal(),
                raw.distance(), raw.contributors(), raw.uniqueSculptOwner(),
                raw.uniqueBaselineOwner(), raw.baselineWitness());
    }

    /**
     * Rechecks a client hint against the server's world. It repeats the input, reach and targeting
     * checks, tests the hinted normal and uv, and projects the point onto the ray. Snow then goes
     * to the probe or vanilla snow checks. Any other block needs a clear vanilla path, no earlier
     * density and a density crossing at the point, or else it must pass the vanilla
     * physical-source fallback.
     */
    private static Hit validateServerHint(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockPos hintPos,
            Direction hintFace,
            float hintU,
            float hintV,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            boolean structuralSnowMaterial,
            boolean exactSurfaceTierAbsent
    ) {
        // For snow the tool must be a shovel and the block must still be structural snow; for any
        // other block canTarget must accept the tool.
        if (!hasValidServerHintInput(level, viewer, origin, direction, hintPos, hintFace, hintU, hintV,
                hintHitPosition, hintNormal, reach, tool)
                || !isServerHintAddressable(level, origin, hintPos, reach)
                || (structuralSnowMaterial
                ? tool != SurfaceExcavationTargets.ToolFamily.SHOVEL
                || !SurfaceExcavationTargets.isStructuralSnowMaterial(level, hintPos)
                : !SurfaceExcavationTargets.canTarget(level, hintPos, tool))) {
            return null;
        }

        double directionLengthSqr = direction.lengthSqr();
        // A direction shorter than 1e-6 cannot be normalized into a ray.
        if (directionLengthSqr < 1.0e-12) return null;
        Vec3 rayDirection = Math.abs(directionLengthSqr - 1.0) <= 1.0e-8
                ? direction
                : direction.scale(1.0 / Math.sqrt(directionLengthSqr));

        double normalLengthSqr = hintNormal.lengthSqr();
        // Accepts normals of length 0.5 to 1.5 (0.25 to 2.25 squared) and rescales them to unit
        // length.
        if (normalLengthSqr < 0.25 || normalLengthSqr > 2.25) return null;
        Vec3 normal = hintNormal.scale(1.0 / Math.sqrt(normalLengthSqr));
        Vec3 faceNormal = Vec3.atLowerCornerOf(hintFace.getNormal());
        // The normal must lean toward the hinted face with a cosine of at least 0.35, which is
        // within about 70 degrees.
        if (normal.dot(faceNormal) < 0.35) return null;

        // uv is recomputed from the hint point and must match the sent values within 0.025. For
        // example, a point 0.4 along x on an UP face fails with a sent u of 0.43.
        float positionU = computeFaceU(hintPos, hintFace, hintHitPosition);
        float positionV = computeFaceV(hintPos, hintFace, hintHitPosition);
        if (Math.abs(positionU - hintU) > 0.025F || Math.abs(positionV - hintV) > 0.025F) {
            return null;
        }

        // NaN when the point lies outside the owner's expanded box, behind the origin, beyond
        // reach plus 0.10, or more than 0.18 from the ray.
        double projected = validatedExactHintProjection(
                origin, rayDirection, hintPos, hintHitPosition, normal, reach);
        if (!Double.isFinite(projected)) return null;

        if (structuralSnowMaterial) {
            // The rounded probe is tried first. Only a snow block that is still fresh may fall
            // back to the vanilla snow contact.
            Hit rounded = validateRoundedStructuralSnowHint(
                    level, origin, rayDirection, hintPos, hintFace, hintHitPosition, normal, reach);
            if (rounded != null) return rounded;
            return SurfaceExcavationTargets.isFreshStructuralSnowBlock(level, hintPos)
                    ? validateFreshStructuralSnowVanillaHint(
                            level, viewer, origin, rayDirection, hintPos, hintFace, hintHitPosition, reach)
                    : null;
        }

        // The clip ends 0.06 inside the surface so that a clear path reaches the hinted block. A
        // block hit before that, other than the hint, rejects the hint.
        Vec3 insideTarget = hintHitPosition.subtract(normal.scale(0.06));
        BlockHitResult obstruction = level.clip(new ClipContext(
                origin,
                insideTarget,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer));
        if (isOccludedByOtherBlock(obstruction.getType(), obstruction.getBlockPos(), hintPos)) {
            return null;
        }

        // Density that tests inside anywhere before the point means something dense lies in front
        // of the hint.
        boolean earlierCollisionDensity = hasEarlierCollisionDensity(
                level, origin, rayDirection, projected);
        if (earlierCollisionDensity) return null;
        // Without a density crossing at the point, only an untouched vanilla block can still be
        // accepted. earlierCollisionDensity is always false by this point.
        if (!hasCollisionDensityCrossing(level, hintHitPosition, normal)) {
            return validateVanillaPhysicalSourceHint(
                    level,
                    viewer,
                    origin,
                    rayDirection,
                    hintPos,
                    hintFace,
                    hintHitPosition,
                    reach,
                    tool,
                    exactSurfaceTierAbsent,
                    earlierCollisionDensity);
        }
        // An accepted hint keeps the client's face and uv, but takes the unit normal and the
        // server's projected distance.
        return new Hit(hintPos.immutable(), hintFace, hintU, hintV, hintHitPosition, normal, projected);
    }

    /**
     * Admits a hint on an unchanged, targetable physical-source block only
     * when no exact surface tier exists and the server's own vanilla clip
     * hits the same block, face and point. The returned hit carries the
     * server-clipped vanilla face and position.
     */
    private static Hit validateVanillaPhysicalSourceHint(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 rayDirection,
            BlockPos hintPos,
            Direction hintFace,
            Vec3 hintHitPosition,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool,
            boolean exactSurfaceTierAbsent,
            boolean earlierCollisionDensity
    ) {
        // The resolved state, physical-source test and targeting check mirror
        // resolveClientVanillaPhysicalFallback.
        SurfaceExcavationTargets.Resolved resolved =
                SurfaceExcavationTargets.resolve(level, hintPos);
        BlockState state = resolved == null ? null : resolved.liveState();
        boolean physicalSource =
                SurfaceNetDensityField.isPhysicalSurfaceSource(level, hintPos, state);
        boolean targetable = SurfaceExcavationTargets.canTarget(resolved, tool);
        boolean freshBaselineOwner = isFreshVanillaPhysicalSource(level, hintPos, resolved);
        // matchingVanillaTargetHit needs the first collider to be the hint block, on the hinted
        // face, within 0.18 of the hint point.
        BlockHitResult vanilla = exactSurfaceTierAbsent && targetable
                && physicalSource && freshBaselineOwner
                ? matchingVanillaTargetHit(level, viewer, origin, rayDirection, reach,
                        hintPos, hintFace, hintHitPosition)
                : null;
        if (!vanillaPhysicalSourceFallbackAllowed(
                exactSurfaceTierAbsent, targetable, physicalSource,
                freshBaselineOwner, vanilla != null, earlierCollisionDensity)) return null;

        // vanilla is non-null here, because the policy requires vanilla != null.
        Vec3 exactPosition = vanilla.getLocation();
        Direction exactFace = vanilla.getDirection();
        Vec3 exactNormal = Vec3.atLowerCornerOf(exactFace.getNormal());
        double exactDistance = exactPosition.subtract(origin).dot(rayDirection);
        // The clip reaches reach plus 0.10, so the contact may lie that far out: reach 2.0 allows
        // 2.1.
        if (exactDistance <= 0.0 || exactDistance > reach + SERVER_REACH_TOLERANCE) {
            return null;
        }
        // Reject when collision density lies earlier on the ray than the vanilla contact.
        if (hasEarlierCollisionDensity(level, origin, rayDirection, exactDistance)) {
            return null;
        }
        return new Hit(hintPos.immutable(),
                exactFace,
                computeFaceU(hintPos, exactFace, exactPosition),
                computeFaceV(hintPos, exactFace, exactPosition),
                exactPosition,
                exactNormal,
                exactDistance);
    }

    /**
     * True only for a block with no volume owner and no block entity in the resolved data, the
     * live state or the world. It must not be either sculpted block class, its live and effective
     * states must be equal, and it must have no snow overlay and not be structural snow.
     */
    private static boolean isFreshVanillaPhysicalSource(
            Level level, BlockPos hintPos, SurfaceExcavationTargets.Resolved resolved) {
        return level != null && hintPos != null && resolved != null
                && resolved.volumeOwner() == null
                && resolved.blockEntity() == null
                && !resolved.liveState().hasBlockEntity()
                && level.getBlockEntity(hintPos) == null
                && !(resolved.liveState().getBlock() instanceof SculptedBlock)
                && !(resolved.liveState().getBlock() instanceof ShovelSculptedBlock)
                && resolved.liveState().equals(resolved.effectiveState())
                && !resolved.snowOverlay()
                && !SurfaceExcavationTargets.isStructuralSnowMaterial(level, hintPos);
    }

    /**
     * All six facts must hold; earlier collision density alone is enough to refuse.
     */
    static boolean vanillaPhysicalSourceFallbackAllowed(
            boolean exactSurfaceTierAbsent,
            boolean targetable,
            boolean positionAwarePhysicalSource,
            boolean freshBaselineOwner,
            boolean firstVanillaColliderMatchesHint,
            boolean earlierCollisionDensity) {
        return exactSurfaceTierAbsent && targetable && positionAwarePhysicalSource
                && freshBaselineOwner && firstVanillaColliderMatchesHint
                && !earlierCollisionDensity;
    }

    /**
     * Revalidates an upward snow hint against the probed snow surface. The
     * contact must belong to the hinted owner and lie close to the hinted
     * point and normal.
     */
    private static Hit validateRoundedStructuralSnowHint(
            Level level,
            Vec3 origin,
            Vec3 rayDirection,
            BlockPos hintPos,
            Direction hintFace,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach) {
        // Only UP faces are probed, and only when every chunk within two blocks of the owner is
        // fully loaded.
        if (hintFace != Direction.UP || !hasLoadedSnowProbeEnvelope(level, hintPos)) return null;
        // The probe starts half a block above the hinted point and is given 1.5 as its last
        // argument.
        SnowSurfaceProbe.Contact contact = SnowSurfaceProbe.findBelow(
                level, hintHitPosition.x, hintHitPosition.y + 0.5,
                hintHitPosition.z, 1.5);
        // A contact owned by any block other than the hinted one rejects the hint.
        if (contact == null || !hintPos.equals(contact.topOwner())) return null;
        Vec3 exactPosition = contact.surfacePosition();
        Vec3 exactNormal = contact.normal();
        double exactNormalLengthSqr = exactNormal.lengthSqr();
        // Same length bounds as the hinted normal, then scaled to unit length.
        if (exactNormalLengthSqr < 0.25 || exactNormalLengthSqr > 2.25) return null;
        exactNormal = exactNormal.scale(1.0 / Math.sqrt(exactNormalLengthSqr));
        // The point must lie within 0.065 of the hint and the normals must have a dot of at least
        // 0.7. A contact 0.05 away passes; one 0.07 away fails.
        if (exactPosition.distanceToSqr(hintHitPosition)
                > SERVER_SNOW_POINT_TOLERANCE * SERVER_SNOW_POINT_TOLERANCE
                || exactNormal.dot(hintNormal) < SERVER_SNOW_NORMAL_DOT) return null;
        // The probe point is projected, not the hint point, so the distance follows the server's
        // snow surface.
        double exactDistance = validatedExactHintProjection(
                origin, rayDirection, hintPos, exactPosition, exactNormal, reach);
        if (!Double.isFinite(exactDistance)) return null;
        // uv comes from the probe contact, not from computeFaceU and computeFaceV.
        return new Hit(hintPos.immutable(), Direction.UP, contact.hitU(), contact.hitV(),
                exactPosition, exactNormal, exactDistance);
    }

    /**
     * Fresh structural snow: accepted when the server's own vanilla clip
     * hits the hinted block, face and point; the returned hit uses that
     * vanilla contact.
     */
    private static Hit validateFreshStructuralSnowVanillaHint(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 rayDirection,
            BlockPos hintPos,
            Direction hintFace,
            Vec3 hintHitPosition,
            double reach) {
        BlockHitResult vanilla = matchingVanillaTargetHit(level, viewer, origin, rayDirection,
                reach, hintPos, hintFace, hintHitPosition);
        // No matching vanilla contact means the hint cannot be confirmed.
        if (vanilla == null) return null;
        Vec3 exactPosition = vanilla.getLocation();
        Direction exactFace = vanilla.getDirection();
        Vec3 exactNormal = Vec3.atLowerCornerOf(exactFace.getNormal());
        double exactDistance = exactPosition.subtract(origin).dot(rayDirection);
        // Uses the same reach tolerance as the physical-source path.
        if (exactDistance <= 0.0 || exactDistance > reach + SERVER_REACH_TOLERANCE) return null;
        return new Hit(hintPos.immutable(), exactFace,
                computeFaceU(hintPos, exactFace, exactPosition),
                computeFaceV(hintPos, exactFace, exactPosition),
                exactPosition, exactNormal, exactDistance);
    }

    private static boolean hasValidServerHintInput(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            BlockPos hintPos,
            Direction hintFace,
            float hintU,
            float hintV,
            Vec3 hintHitPosition,
            Vec3 hintNormal,
            double reach,
            SurfaceExcavationTargets.ToolFamily tool
    ) {
        // Every reference must be non-null, every vector and the reach finite, the reach positive,
        // and u and v each inside [0, 1].
        return level != null && viewer != null && origin != null && direction != null
                && hintPos != null && hintFace != null && hintHitPosition != null
                && hintNormal != null && tool != null && isFinite(origin)
                && isFinite(direction) && isFinite(hintHitPosition) && isFinite(hintNormal)
                && Double.isFinite(reach) && reach > 0.0
                && Float.isFinite(hintU) && Float.isFinite(hintV)
                && hintU >= 0.0F && hintU <= 1.0F && hintV >= 0.0F && hintV <= 1.0F;
    }

    private static boolean isServerHintAddressable(Level level, Vec3 origin, BlockPos hintPos,
            double reach) {
        int y = hintPos.getY();
        // Build height and reach are checked before the loaded-chunk lookup.
        return y >= level.getMinBuildHeight()
                && y < level.getMaxBuildHeight()
                && ownerEnvelopeWithinReach(origin, hintPos, reach)
                && level.hasChunkAt(hintPos);
    }

    /** Requires a full chunk for every chunk within two blocks of the owner. */
    private static boolean hasLoadedSnowProbeEnvelope(Level level, BlockPos owner) {
        // Owner x = 15 spans x 13 to 17, which covers chunks 0 and 1; x = 5 stays in chunk 0. One
        // to four chunks are checked in all.
        int minChunkX = (owner.getX() - 2) >> 4;
        int maxChunkX = (owner.getX() + 2) >> 4;
        int minChunkZ = (owner.getZ() - 2) >> 4;
        int maxChunkZ = (owner.getZ() + 2) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!LoadedChunkAccess.hasFullChunk(level, chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    /**
     * Checks the distance from the origin to the complete owner volume,
     * expanded by the hint envelope, not just to its center.
     */
    static boolean ownerEnvelopeWithinReach(
            Vec3 origin,
            BlockPos owner,
            double reach
    ) {
        if (origin == null || owner == null || !isFinite(origin)
                || !Double.isFinite(reach) || reach <= 0.0) return false;
        // The box runs from owner - 0.75 to owner + 1.75 on each axis.
        double minX = owner.getX() - SERVER_HINT_ENVELOPE;
        double minY = owner.getY() - SERVER_HINT_ENVELOPE;
        double minZ = owner.getZ() - SERVER_HINT_ENVELOPE;
        double maxX = owner.getX() + 1.0 + SERVER_HINT_ENVELOPE;
        double maxY = owner.getY() + 1.0 + SERVER_HINT_ENVELOPE;
        double maxZ = owner.getZ() + 1.0 + SERVER_HINT_ENVELOPE;
        // Per-axis gap from the origin to the box, zero when the origin lies within that axis
        // range.
        double dx = distanceOutside(origin.x, minX, maxX);
        double dy = distanceOutside(origin.y, minY, maxY);
        double dz = distanceOutside(origin.z, minZ, maxZ);
        // Example: owner (0, 64, 0) and origin (3, 65, 0.5) give dx = 3 - 1.75 = 1.25 and dy = dz
        // = 0. Since 1.5625 <= 2.1 * 2.1 = 4.41, the owner is within reach.
        double maxDistance = reach + SERVER_REACH_TOLERANCE;
        return dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance;
    }

    /**
     * Distance from value to the closed range [min, max], or 0 inside it.
     */
    private static double distanceOutside(double value, double min, double max) {
        if (value < min) return min - value;
        return value > max ? value - max : 0.0;
    }

    /** True when the tier's surface front lies measurably nearer than the other distance. */
    public static boolean surfaceTierPrecedes(
            SurfaceNetCollisionCache.TierSelection tier,
            double otherDistance
    ) {
        // The front must be strictly nearer and not on the same ray tier; equal or non-finite
        // distances never precede.
        return tier != null && tier.surfaceHit()
                && Double.isFinite(tier.frontDistance())
                && Double.isFinite(otherDistance)
                && tier.frontDistance() < otherDistance
                && !SurfaceNetCollisionCache.sameRayTier(
                        tier.frontDistance(), otherDistance);
    }

    /** The legacy fallback is allowed only when the tier has no surface hit at all. */
    public static boolean mayUseLegacyFallback(SurfaceNetCollisionCache.TierSelection tier) {
        // A null tier is never eligible.
        return tier != null && !tier.surfaceHit();
    }

    private static NonSurfaceColliderHit findNonSurfaceCollider(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 direction,
            double reach
    ) {
        // Also rejects directions shorter than 1e-6, which normalize could not turn into a
        // heading.
        if (level == null || viewer == null || origin == null || direction == null
                || !isFinite(origin) || !isFinite(direction)
                || !Double.isFinite(reach) || reach <= 0.0
                || direction.lengthSqr() < 1.0e-12) return null;
        Vec3 rayDirection = direction.normalize();
        // Clip up to reach plus the reach tolerance.
        BlockHitResult vanilla = level.clip(new ClipContext(
                origin,
                origin.add(rayDirection.scale(reach + SERVER_REACH_TOLERANCE)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer));
        // A clip that misses gives null.
        if (vanilla.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = vanilla.getBlockPos();
        // An unloaded contact block gives null.
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        boolean physicalSurfaceSource = SurfaceNetDensityField.isPhysicalSurfaceSource(
                level, pos, state);
        boolean surfaceCollisionBlock = SurfaceNetTerrainCollision.isSurfaceCollisionBlock(
                level, pos, state);
        // A physical surface source is neither an occluder nor a proxy and gives null. A surface
        // collision block that is not a physical source is a proxy. A block that is neither is an
        // ordinary occluder.
        boolean surfaceCollisionProxy = !physicalSurfaceSource && surfaceCollisionBlock;
        boolean ordinaryCollider = isOrdinaryVanillaOccluder(
                physicalSurfaceSource, surfaceCollisionBlock);
        if (!ordinaryCollider && !surfaceCollisionProxy) return null;
        // Distance of the contact along the unit ray.
        double distance = vanilla.getLocation().subtract(origin).dot(rayDirection);
        return new NonSurfaceColliderHit(pos.immutable(), distance, surfaceCollisionProxy);
    }

    /** Without a finite surface front the collider always occludes. */
    static boolean nonSurfaceColliderOccludesTier(
            SurfaceNetCollisionCache.TierSelection tier, double colliderDistance) {
        return tier == null || !tier.surfaceHit()
                || !Double.isFinite(tier.frontDistance())
                || nonSurfaceColliderOccludesTarget(tier.frontDistance(), colliderDistance);
    }

    /** Invalid distances occlude; distances on the same ray tier do not. */
    static boolean nonSurfaceColliderOccludesTarget(
            double targetDistance, double colliderDistance) {
        // Negative or non-finite distances count as occluding. A collider at 1.2 occludes a target
        // at 1.5 unless sameRayTier groups them; a collider at 1.6 never occludes a target at 1.5.
        if (!Double.isFinite(colliderDistance) || colliderDistance < 0.0
                || !Double.isFinite(targetDistance) || targetDistance < 0.0) return true;
        return colliderDistance < targetDistance
                && !SurfaceNetCollisionCache.sameRayTier(colliderDistance, targetDistance);
    }

    /**
     * A collider at the selected snow owner never occludes the selection;
     * any other collider is checked against the selected distance.
     */
    static boolean colliderOccludesStructuralSelection(
            SurfaceNetCollisionCache.TierSelection exactTier,
            BlockPos selectedSnowOwner,
            BlockPos colliderPos,
            boolean surfaceCollisionProxy,
            double colliderDistance,
            double selectedDistance) {
        // The exemption compares positions exactly; a collider at any other block goes through the
        // distance tests.
        if (selectedSnowOwner != null && selectedSnowOwner.equals(colliderPos)) return false;
        return surfaceCollisionProxy
                ? surfaceCollisionProxyOccludesTarget(
                        exactTier, colliderPos, colliderDistance, selectedDistance)
                : nonSurfaceColliderOccludesTarget(selectedDistance, colliderDistance);
    }

    /**
     * A surface proxy measurably behind the target does not occlude it;
     * otherwise it occludes unless it matches the exact tier. Invalid
     * input counts as occluding.
     */
    static boolean surfaceCollisionProxyOccludesTarget(
            SurfaceNetCollisionCache.TierSelection exactTier,
            BlockPos proxyPos,
            double proxyDistance,
            double targetDistance) {
        if (proxyPos == null || !Double.isFinite(proxyDistance) || proxyDistance < 0.0
                || !Double.isFinite(targetDistance) || targetDistance < 0.0) return true;
        // Example: a proxy at 1.8 behind a target at 1.2 is ignored unless sameRayTier groups
        // them. A proxy at 1.0 occludes unless it sits on the tier's owner or a contributor.
        boolean measurablyBehind = proxyDistance > targetDistance
                && !SurfaceNetCollisionCache.sameRayTier(proxyDistance, targetDistance);
        if (measurablyBehind) return false;
        return !surfaceCollisionProxyMatchesTier(exactTier, proxyPos);
    }

    /** A collider that is neither a physical surface source nor a surface collision block. */
    static boolean isOrdinaryVanillaOccluder(boolean physicalSurfaceSource,
            boolean surfaceCollisionBlock) {
        return !physicalSurfaceSource && !surfaceCollisionBlock;
    }

    /** True when the block below the proxy is the tier's owner or one of its contributors. */
    static boolean surfaceCollisionProxyMatchesTier(
            SurfaceNetCollisionCache.TierSelection tier, BlockPos proxyPos) {
        if (tier == null || !tier.surfaceHit() || proxyPos == null
                || tier.matchingHit() == null) return false;
        // A proxy at (5, 65, 5) is matched through its support block (5, 64, 5).
        BlockPos support = proxyPos.below();
        BlockPos canonicalOwner = tier.matchingHit().ownerPos();
        if (support.equals(canonicalOwner)) return true;
        for (BlockPos other : tier.matchingHit().contributors()) {
            if (support.equals(other)) return true;
        }
        return false;
    }

    /**
     * Position, distance along the unit ray, and whether the collider is a surface collision proxy
     * rather than an ordinary block.
     */
    private record NonSurfaceColliderHit(BlockPos pos, double distance,
            boolean surfaceCollisionProxy) {}

    private static BlockHitResult matchingVanillaTargetHit(
            Level level,
            Entity viewer,
            Vec3 origin,
            Vec3 rayDirection,
            double reach,
            BlockPos hintPos,
            Direction hintFace,
            Vec3 hintHitPosition
    ) {
        // First vanilla collider up to reach plus 0.10, with fluids ignored.
        BlockHitResult vanilla = level.clip(new ClipContext(
                origin,
                origin.add(rayDirection.scale(reach + SERVER_REACH_TOLERANCE)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer));
        // The contact must be the hinted block and face and lie within 0.18 of the hinted point;
        // otherwise the result is null.
        return vanilla.getType() == HitResult.Type.BLOCK
                && hintPos.equals(vanilla.getBlockPos())
                && hintFace == vanilla.getDirection()
                && vanilla.getLocation().distanceToSqr(hintHitPosition)
                <= SERVER_POINT_RAY_TOLERANCE * SERVER_POINT_RAY_TOLERANCE
                ? vanilla
                : null;
    }

    // Projects the hit point onto the ray. The point must lie inside the
    // owner's expanded envelope, in front of the origin within reach and
    // close to the ray; otherwise NaN.
    static double validatedExactHintProjection(
            Vec3 origin,
            Vec3 rayDirection,
            BlockPos hintPos,
            Vec3 hitPosition,
            Vec3 outwardNormal,
            double reach
    ) {
        // Both vectors must already be unit length within 1e-6. The ray must head into the
        // surface: a dot with the normal of -0.02 or more rejects rays that graze or leave it.
        if (origin == null || rayDirection == null || hintPos == null
                || hitPosition == null || outwardNormal == null
                || !isFinite(origin) || !isFinite(rayDirection)
                || !isFinite(hitPosition) || !isFinite(outwardNormal)
                || !Double.isFinite(reach) || reach <= 0.0
                || Math.abs(rayDirection.lengthSqr() - 1.0) > 1.0e-6
                || Math.abs(outwardNormal.lengthSqr() - 1.0) > 1.0e-6
                || rayDirection.dot(outwardNormal) >= -0.02
                || hitPosition.x < hintPos.getX() - SERVER_HINT_ENVELOPE
                || hitPosition.x > hintPos.getX() + 1.0 + SERVER_HINT_ENVELOPE
                || hitPosition.y < hintPos.getY() - SERVER_HINT_ENVELOPE
                || hitPosition.y > hintPos.getY() + 1.0 + SERVER_HINT_ENVELOPE
                || hitPosition.z < hintPos.getZ() - SERVER_HINT_ENVELOPE
                || hitPosition.z > hintPos.getZ() + 1.0 + SERVER_HINT_ENVELOPE) return Double.NaN;
        Vec3 toPoint = hitPosition.subtract(origin);
        double projected = toPoint.dot(rayDirection);
        if (projected <= 0.0 || projected > reach + SERVER_REACH_TOLERANCE) return Double.NaN;
        // Squared distance from the point to the ray, by Pythagoras, clamped at zero against
        // rounding. With origin (0, 0, 0), ray (1, 0, 0) and point (1.5, 0.1, 0), projected is 1.5
        // and the lateral square is 0.01, under 0.0324.
        double lateralSqr = Math.max(0.0, toPoint.lengthSqr() - projected * projected);
        return lateralSqr <= SERVER_POINT_RAY_TOLERANCE * SERVER_POINT_RAY_TOLERANCE
                ? projected
                : Double.NaN;
    }

    /** True when collision density is inside behind the hit and outside in front of it. */
    private static boolean hasCollisionDensityCrossing(Level level, Vec3 hitPosition, Vec3 normal) {
        // Starts from opposite infinities so the first samples set both extremes.
        float strongestInside = Float.NEGATIVE_INFINITY;
        float weakestOutside = Float.POSITIVE_INFINITY;
        // Each offset adds one sample behind the point and one in front of it.
        for (double offset : DENSITY_CROSSING_OFFSETS) {
            Vec3 inside = hitPosition.subtract(normal.scale(offset));
            Vec3 outside = hitPosition.add(normal.scale(offset));
            strongestInside = Math.max(strongestInside,
                    SurfaceNetDensityField.sampleContinuousCollisionDensity(
                            level, inside.x, inside.y, inside.z));
            weakestOutside = Math.min(weakestOutside,
                    SurfaceNetDensityField.sampleContinuousCollisionDensity(
                            level, outside.x, outside.y, outside.z));
        }
        // The largest of the three inside samples must test inside, the smallest of the three
        // outside samples must not, and the first must exceed the second by at least 0.02.
        return SurfaceNetDensityField.isInside(strongestInside)
                && !SurfaceNetDensityField.isInside(weakestOutside)
                && strongestInside - weakestOutside >= 0.02F;
    }

    /**
     * Samples collision density along the ray up to shortly before the hit
     * distance and reports whether any sample is inside.
     */
    private static boolean hasEarlierCollisionDensity(
            Level level,
            Vec3 origin,
            Vec3 rayDirection,
            double hitDistance
    ) {
        // The walk stops 0.18 short of the hit, so density at the hit surface itself is not
        // counted.
        double end = hitDistance - SERVER_POINT_RAY_TOLERANCE;
        // Fine step so that thin crossings are not skipped.
        double step = 0.0625;
        // Sampling starts one step from the origin. For a hit at 1.0 the end is 0.82 and 13
        // samples run from 0.0625 to 0.8125; a hit at 0.24 or nearer takes no samples and returns
        // false.
        for (double distance = step; distance < end; distance += step) {
            double x = origin.x + rayDirection.x * distance;
            double y = origin.y + rayDirection.y * distance;
            double z = origin.z + rayDirection.z * distance;
            if (SurfaceNetDensityField.isInside(
                    SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y, z))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds hint data and returns the projection of a reconstructed face
     * point onto the ray, or NaN when the ray misses the expanded block or
     * the point lies too far from the ray.
     */
    static double validatedHintProjection(
            Vec3 origin,
            Vec3 rayDirection,
            BlockPos hintPos,
            Vec3 reconstructedFacePoint,
            Vec3 outwardNormal,
            double reach
    ) {
        if (origin == null || rayDirection == null || hintPos == null
                || reconstructedFacePoint == null || outwardNormal == null
                || !isFinite(origin) || !isFinite(rayDirection)
                || !isFinite(reconstructedFacePoint) || !isFinite(outwardNormal)
                || !Double.isFinite(reach) || reach <= 0.0) return Double.NaN;

        double directionLengthSqr = rayDirection.lengthSqr();
        // Unlike the point checks above, only the ray direction must be unit length here.
        if (Math.abs(directionLengthSqr - 1.0) > 1.0e-6) return Double.NaN;
        if (rayDirection.dot(outwardNormal) >= -0.02) return Double.NaN;
        // Looser than validatedExactHintProjection: both distance and lateral limits use the 0.75
        // envelope, so reach 2.0 allows 2.75 and a lateral offset up to 0.75.
        double reachWithEnvelope = reach + SERVER_HINT_ENVELOPE;
        // The ray must enter the owner's expanded box within that distance.
        if (!rayIntersectsExpandedBlock(
                origin,
                rayDirection,
                hintPos,
                SERVER_HINT_ENVELOPE,
                reachWithEnvelope)) return Double.NaN;

        Vec3 toFacePoint = reconstructedFacePoint.subtract(origin);
        double projected = toFacePoint.dot(rayDirection);
        if (projected <= 0.0 || projected > reachWithEnvelope) return Double.NaN;
        double lateralSqr = Math.max(0.0, toFacePoint.lengthSqr() - projected * projected);
        if (lateralSqr > SERVER_HINT_ENVELOPE * SERVER_HINT_ENVELOPE) return Double.NaN;
        return projected;
    }

    /**
     * Slab test: the ray parameter range starts as [0, maxDistance] and is narrowed by each axis's
     * entry and exit; an empty range is a miss. Example: origin (0, 0.5, 0.5), direction (1, 0,
     * 0), block (2, 0, 0) and expansion 0 give 2 to 3 on x, y and z are parallel and inside, so
     * the ray hits with maxDistance 3.
     */
    static boolean rayIntersectsExpandedBlock(
            Vec3 origin,
            Vec3 direction,
            BlockPos pos,
            double expansion,
            double maxDistance
    ) {
        double tMin = 0.0;
        double tMax = maxDistance;
        double[] origins = {origin.x, origin.y, origin.z};
        double[] directions = {direction.x, direction.y, direction.z};
        double[] mins = {pos.getX() - expansion, pos.getY() - expansion, pos.getZ() - expansion};
        double[] maxs = {
                pos.getX() + 1.0 + expansion,
                pos.getY() + 1.0 + expansion,
                pos.getZ() + 1.0 + expansion};
        for (int axis = 0; axis < 3; axis++) {
            double d = directions[axis];
            // A ray parallel to an axis never crosses that slab, so it hits only if the origin
            // already lies between the slab's faces.
            if (Math.abs(d) < 1.0e-12) {
                if (origins[axis] < mins[axis] || origins[axis] > maxs[axis]) return false;
                continue;
            }
            double inv = 1.0 / d;
            double near = (mins[axis] - origins[axis]) * inv;
            double far = (maxs[axis] - origins[axis]) * inv;
            // A negative direction component swaps entry and exit.
            if (near > far) {
                double swap = near;
                near = far;
                far = swap;
            }
            tMin = Math.max(tMin, near);
            tMax = Math.min(tMax, far);
            if (tMax < tMin) return false;
        }
        return tMax >= 0.0 && tMin <= maxDistance;
    }

    static boolean isOccludedByOtherBlock(
            HitResult.Type type,
            BlockPos obstruction,
            BlockPos hintPos
    ) {
        // A block hit counts as occluding unless it is the hint itself; a null position counts as
        // another block, and a miss never occludes.
        return type == HitResult.Type.BLOCK && (obstruction == null || !obstruction.equals(hintPos));
    }

    /** Rebuilds the world point on a block face from its face-uv coordinates. */
    static Vec3 reconstructFacePoint(BlockPos pos, Direction face, float u, float v) {
        double x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Inverse of computeFaceU and computeFaceV for uv in [0, 1]. NORTH with u 0.7 and v 0.25
        // on block (0, 64, 0) gives (0.3, 64.75, 0).
        return switch (face) {
            case UP -> new Vec3(x + u, y + 1, z + v);
            case DOWN -> new Vec3(x + u, y, z + 1 - v);
            case NORTH -> new Vec3(x + 1 - u, y + 1 - v, z);
            case SOUTH -> new Vec3(x + u, y + 1 - v, z + 1);
            case EAST -> new Vec3(x + 1, y + 1 - v, z + 1 - u);
            case WEST -> new Vec3(x, y + 1 - v, z + u);
        };
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Compute (u, v) coordinates of the hit point on its face, in the
     * standard Minecraft face-uv convention.
     */
    static float[] computeFaceUv(BlockPos pos, Direction face, Vec3 hitPos) {
        return new float[] {computeFaceU(pos, face, hitPos), computeFaceV(pos, face, hitPos)};
    }

    private static float computeFaceU(BlockPos pos, Direction face, Vec3 hitPos) {
        // Offsets are clamped, so points a little outside the block land on its edge.
        float localX = clamp01((float) (hitPos.x - pos.getX()));
        float localZ = clamp01((float) (hitPos.z - pos.getZ()));
        // Example: an EAST face point with local z 0.2 gives u 0.8, and a WEST face point gives
        // 0.2.
        return switch (face) {
            case UP, DOWN, SOUTH -> localX;
            case NORTH -> 1f - localX;
            case EAST -> 1f - localZ;
            case WEST -> localZ;
        };
    }

    private static float computeFaceV(BlockPos pos, Direction face, Vec3 hitPos) {
        float localY = clamp01((float) (hitPos.y - pos.getY()));
        float localZ = clamp01((float) (hitPos.z - pos.getZ()));
        // Side faces measure v downward from the top, so a point 0.75 up gives v 0.25; DOWN
        // mirrors z, so z 0.3 gives v 0.7.
        return switch (face) {
            case UP -> localZ;
            case DOWN -> 1f - localZ;
            case NORTH, SOUTH, EAST, WEST -> 1f - localY;
        };
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Reusable owner filter: accepts loaded, in-world owners that the tool
     * family can target, optionally limited to an inclusive block area.
     */
    private static final class ToolOwnerFilter implements SurfaceNetCollisionCache.OwnerFilter {
        /**
         * Fields are set by begin and nulled by clear; accepts rejects every owner while level or
         * tool is null.
         */
        private Level level;
        private SurfaceExcavationTargets.ToolFamily tool;
        private BlockPos allowedMin;
        private BlockPos allowedMax;

        private void begin(Level level, SurfaceExcavationTargets.ToolFamily tool,
                BlockPos allowedMin, BlockPos allowedMax) {
            this.level = level;
            this.tool = tool;
            this.allowedMin = allowedMin;
            this.allowedMax = allowedMax;
        }

        private void clear() {
            level = null;
            tool = null;
            allowedMin = null;
            allowedMax = null;
        }

        @Override
        public boolean accepts(int x, int y, int z) {
            // Read once into a local so the checks below all use the same level.
            Level activeLevel = level;
            if (activeLevel == null || tool == null) return false;
            // Owners outside the build height are rejected before any lookup.
            if (y < activeLevel.getMinBuildHeight() || y >= activeLevel.getMaxBuildHeight()) {
                return false;
            }
            // allowedMax is non-null whenever allowedMin is, by validInclusiveArea, and both
            // bounds are inclusive.
            if (allowedMin != null
                    && (x < allowedMin.getX() || x > allowedMax.getX()
                    || y < allowedMin.getY() || y > allowedMax.getY()
                    || z < allowedMin.getZ() || z > allowedMax.getZ())) return false;
            // The same mutable position is reused for every call on this thread, so its value
            // changes with the next call.
            BlockPos.MutableBlockPos owner = OWNER_FILTER_POS.get();
            owner.set(x, y, z);
            // Unloaded chunks are refused before canTarget reads the block.
            return activeLevel.hasChunkAt(owner)
                    && SurfaceExcavationTargets.canTarget(activeLevel, owner, tool);
        }
    }
}
