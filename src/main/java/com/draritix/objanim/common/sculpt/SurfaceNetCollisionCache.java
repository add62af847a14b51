/*
 * Every query first runs beginQuery, which flushes the level's queued invalidations and the
 * thread's density memo, then fetches sections through getOrBuild: a cache hit under LOCK,
 * otherwise a build outside LOCK that is published only if the level state and region generation
 * are unchanged. Sections of all levels share one access-ordered map, evicted least recently used
 * past the configured maximum. Invalidation, chunk changes and level clearing advance generations
 * under LOCK and drop the affected keys. Per-thread scratch objects hold ray, SAT, macro and
 * machine buffers, so calls on one thread reuse and overwrite them.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.world.LoadedChunkAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Triangle cache of the SurfaceNet collision surface, one immutable {@link SectionCollision} per
 * 16x16x16 section and level. A section is meshed from the same density field the renderer uses:
 * the macro collision lattice through Surface Nets, and the fine sculpt volumes through
 * {@link SculptVolumeMesher} inside their {@link SculptFineCoverage} ring. Every triangle keeps
 * its physical source cell and the provenance of its solid endpoint, so tools and machines can
 * resolve the block that really owns a contact.
 *
 * <p>Ray queries return the nearest tier (all triangles within {@link #RAY_TIER_EPSILON} of the
 * nearest hit) and the first tier member whose live owner a filter accepts. Player movement near
 * active sculpt volumes uses an exact snapshot of the sections around the route: a continuous
 * 13-axis box/triangle SAT with a per-movement work cap. Machines copy bounded snapshots of the
 * triangles and resolve contacts against a generation fence.</p>
 *
 * <p>Edits are queued with {@link #invalidateAround} and applied on the next query or at the end
 * of the level tick. Every applied invalidation advances the level's region and machine
 * generations, so an exact sweep or machine snapshot taken before it is no longer current.</p>
 */
public final class SurfaceNetCollisionCache {
    /**
     * Section edge in blocks; block coordinates become section coordinates by floor division by 16
     * (sectionOf) or by a right shift of 4.
     */
    private static final int SECTION_SIZE = 16;
    /** Fixed node stack of every BVH traversal; a deeper tree is reported as indeterminate. */
    private static final int EXACT_NODE_STACK = 128;
    /** Hard cap of one section build; a larger section is never materialized. */
    static final int MAX_EXACT_TRIANGLES = 65_536;
    /** SAT tests allowed over one complete player movement. */
    private static final int MAX_EXACT_SAT_TESTS = 131_072;
    /**
     * A machine snapshot copies at most 16384 triangles, so callers must supply triangleData of
     * 16384 * 12 doubles and sourceCells of 16384 entries, as machineSnapshotBufferStatus checks.
     */
    private static final int MAX_MACHINE_COLLISION_TRIANGLES = 16_384;
    /**
     * Probes per snapshot; each probe takes three doubles of probeXYZ and one float of
     * probeDensity.
     */
    private static final int MAX_MACHINE_COLLISION_PROBES = 128;
    /**
     * Doubles per copied triangle: nine vertex coordinates, then the three normal components, in
     * the order writeMachineData writes them.
     */
    private static final int MACHINE_TRIANGLE_STRIDE = 12;
    /**
     * Envelope limits in whole blocks: at most 32 per axis and 4096 in all, so a 16x16x16 envelope
     * (4096 blocks) passes while 17x16x16 overflows.
     */
    private static final int MAX_MACHINE_AXIS_BLOCKS = 32;
    private static final int MAX_MACHINE_BLOCK_VOLUME = 4096;
    /**
     * Section and source-chunk limits of machineSnapshotGridStatus; the chunk count includes a
     * one-chunk ring on X and Z around the planned sections.
     */
    private static final int MAX_MACHINE_SECTIONS = 32;
    private static final int MAX_MACHINE_SOURCE_CHUNKS = 64;
    /** Triangles of a section reach at most this far outside its block range. */
    private static final int SECTION_TRIANGLE_HALO = 2;
    /**
     * Cap on sections per cached envelope, both per axis and in total;
     * boundedCachedRaySectionCount returns -1 above it, and the callers then treat the query as
     * cold or skip it.
     */
    private static final int MAX_CACHED_RAY_SECTIONS = 64;
    /**
     * Machine envelopes whose X or Z magnitude exceeds this are invalid; Y is held to the level's
     * build height instead.
     */
    private static final double MAX_WORLD_COORDINATE = 30_000_001.0D;
    /** Distances within this absolute width of the nearest hit form one ray tier. */
    private static final double RAY_TIER_EPSILON = 1.0e-4;
    /**
     * Ray walk step, one section edge long, so each segment's section box stays a few sections
     * wide.
     */
    private static final double RAY_SEGMENT_LENGTH = 16.0D;
    /**
     * Slack for comparing movement fractions in the SAT interval logic and in escape interval
     * chaining.
     */
    private static final double EXACT_TIME_EPSILON = 1.0e-9;
    /** Projected gaps within this skin count as touching, never as overlap. */
    private static final double EXACT_CONTACT_SKIN = 1.0e-7;
    /**
     * Distance kept back from a contact when movement is clipped, so the clipped box stops a hair
     * short of the surface instead of exactly on it.
     */
    private static final double EXACT_CLIP_SKIN = 1.0e-7;
    /**
     * Added to each escape distance so the depenetrated box ends just past the last crossing
     * rather than exactly on it.
     */
    private static final double EXACT_ESCAPE_SKIN = 1.0e-4;
    /**
     * Tolerances of machineContactMatches: largest distance from the triangle plane, the
     * barycentric slack at edges, and the smallest cosine between query and triangle normals
     * (0.999 is about 2.6 degrees).
     */
    private static final double MACHINE_CONTACT_PLANE_EPSILON = 1.0e-4;
    private static final double MACHINE_CONTACT_EDGE_EPSILON = 1.0e-6;
    private static final double MACHINE_CONTACT_NORMAL_DOT = 0.999D;
    /**
     * Ground probes keep only triangles whose normal Y is at least this, so walls and overhangs
     * are not taken for ground.
     */
    private static final double MIN_GROUND_NORMAL_Y = 1.0e-4;
    /**
     * Half-width of the central differences in estimateSurfaceNormal, one eighth of a block, so
     * each gradient component spans a quarter block.
     */
    private static final double NORMAL_SAMPLE_STEP = 0.125D;
    /**
     * Squared cross-product length below which a triangle is dropped; the cross product is twice
     * the area, so this drops triangles with an area under 5e-7.
     */
    private static final float MIN_TRIANGLE_AREA_SQ = 1.0e-12F;
    /**
     * Batches of 512 positions or more invalidate one bounding section box instead of marking each
     * position's ring separately.
     */
    private static final int REGION_BATCH_THRESHOLD = 512;
    /**
     * A BVH node with at most four triangles becomes a leaf.
     */
    private static final int BVH_LEAF_SIZE = 4;
    /**
     * Detail grid of addSculptDetailQuad: 8x8 sub-quads over 9x9 vertices.
     */
    private static final int SCULPT_DETAIL_SUBDIVISIONS = 8;
    /**
     * quadHasSculptDetail samples a 5x5 grid of points over the quad.
     */
    private static final int SCULPT_DETAIL_PROBE_STEPS = 4;
    /**
     * Displacement magnitudes at or below this count as no visible sculpt detail.
     */
    private static final float SCULPT_DISPLACEMENT_EPSILON = 0.004F;

    /**
     * Results of classifyExactBox; the same numbers reach callers of the public sweep API.
     */
    static final int EXACT_CLEAR = 0;
    static final int EXACT_INTERSECTS = 1;
    static final int EXACT_CONTAINED = 2;
    static final int EXACT_INDETERMINATE = 3;

    /** Snapshot status codes, the same numbers as SurfaceNetDrillApi.COLLISION_*. */
    private static final int MACHINE_INVALID = 0;
    private static final int MACHINE_READY = 1;
    private static final int MACHINE_DEFERRED_UNLOADED = 2;
    private static final int MACHINE_OVERFLOW = 3;
    /**
     * DEFERRED_UNLOADED means a source chunk was not loaded, OVERFLOW that an envelope, grid or
     * triangle count passed its limit, STALE that a generation moved during the copy.
     */
    private static final int MACHINE_STALE = 4;

    /** Contact resolution codes read by SurfaceNetDrillApi.mutateCollisionContactToContainer. */
    private static final int MACHINE_CONTACT_INVALID = 0;
    private static final int MACHINE_CONTACT_RESOLVED = 1;
    private static final int MACHINE_CONTACT_TARGET_MISS = 2;
    private static final int MACHINE_CONTACT_AMBIGUOUS = 3;
    private static final int MACHINE_CONTACT_STALE = 4;
    private static final int MACHINE_CONTACT_UNLOADED = 5;
    /**
     * NOT_APPLICABLE names a present owner that the tool family cannot target; see
     * selectMachinePhysicalOwner.
     */
    private static final int MACHINE_CONTACT_NOT_APPLICABLE = 7;

    /**
     * Escape directions index Direction.values(), so escape index i is the i-th Direction
     * constant.
     */
    private static final Direction[] ESCAPE_DIRECTIONS = Direction.values();

    /**
     * Guards CACHE, EXACT_BUILD_OVERFLOW_GENERATIONS and every generation change. Builds run
     * outside it.
     */
    private static final Object LOCK = new Object();
    /** One state per level object; a cleared level gets a fresh state, so old fences fail. */
    private static final Map<BlockGetter, LevelState> LEVEL_STATES = new ConcurrentHashMap<>();
    /** Access-ordered, so the eldest entry is the least recently used section. */
    private static final LinkedHashMap<SectionKey, SectionCollision> CACHE =
            new LinkedHashMap<>(256, 0.75F, true);
    /** Sections whose build hit the hard cap, with the region generation of that build. */
    private static final HashMap<SectionKey, Long> EXACT_BUILD_OVERFLOW_GENERATIONS = new HashMap<>();
    /**
     * Scratch buffers are per thread, so queries on different threads never share them; a query on
     * one thread overwrites what the previous one left.
     */
    private static final ThreadLocal<MacroScratch> MACRO_SCRATCH = ThreadLocal.withInitial(MacroScratch::new);
    private static final ThreadLocal<QueryScratch> QUERY_SCRATCH = ThreadLocal.withInitial(QueryScratch::new);
    private static final ThreadLocal<GroundBatch> GROUND_BATCH = ThreadLocal.withInitial(GroundBatch::new);
    private static final ThreadLocal<MachineCollisionScratch> MACHINE_SCRATCH =
            ThreadLocal.withInitial(MachineCollisionScratch::new);
    private static final ThreadLocal<BlockPos.MutableBlockPos> PRESENCE_POS =
            ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /**
     * Counters read only by debugStats.
     */
    private static final AtomicLong SECTION_BUILDS = new AtomicLong();
    private static final AtomicLong SECTION_HITS = new AtomicLong();
    private static final AtomicLong SECTION_OVERFLOWS = new AtomicLong();
    private static final AtomicLong INVALIDATIONS = new AtomicLong();

    private SurfaceNetCollisionCache() {
    }

    /**
     * A ray hit. Contributors become an immutable copy. The baseline flag survives only with a
     * witness and the witness only with the flag.
     */
    public record RayHit(
            Vec3 position,
            Vec3 normal,
            Direction faceDir,
            double distance,
            BlockPos ownerPos,
            List<BlockPos> contributors,
            boolean uniqueSculptOwner,
            boolean uniqueBaselineOwner,
            BaselineWitness baselineWitness
    ) {
        public RayHit {
            // List.copyOf throws on a null element, so a contributors list holding null fails here
            // rather than later.
            contributors = contributors == null ? List.of() : List.copyOf(contributors);
            uniqueBaselineOwner = uniqueBaselineOwner && baselineWitness != null;
            if (!uniqueBaselineOwner) baselineWitness = null;
        }

        /** Hit whose only contributor is the owner. */
        public RayHit(Vec3 position, Vec3 normal, Direction faceDir, double distance, BlockPos ownerPos) {
            // A null owner gives an empty contributor list.
            this(position, normal, faceDir, distance, ownerPos,
                    ownerPos == null ? List.of() : List.of(ownerPos), false, false, null);
        }

        public RayHit(Vec3 position, Vec3 normal, Direction faceDir, double distance, BlockPos ownerPos,
                List<BlockPos> contributors, boolean uniqueSculptOwner) {
            this(position, normal, faceDir, distance, ownerPos, contributors, uniqueSculptOwner, false, null);
        }

        /** The baseline-owner flag is ignored; without a witness there is no baseline authority. */
        public RayHit(Vec3 position, Vec3 normal, Direction faceDir, double distance, BlockPos ownerPos,
                List<BlockPos> contributors, boolean uniqueSculptOwner, boolean ignoredUniqueBaselineOwner) {
            // Forces false and no witness, so callers of this overload can never claim baseline
            // ownership whatever they pass.
            this(position, normal, faceDir, distance, ownerPos, contributors, uniqueSculptOwner, false, null);
        }
    }

    /**
     * Proof that a baseline hit named one physical owner. It holds while the same solid fine node
     * still resolves to the same anchor and physical mask, and the owner is still present there.
     */
    public static final class BaselineWitness {
        private final BlockPos owner;
        private final long targetAnchor;
        private final int physicalMask;
        private final int solidFineX;
        private final int solidFineY;
        private final int solidFineZ;

        private BaselineWitness(BlockPos owner, long targetAnchor, int physicalMask,
                int solidFineX, int solidFineY, int solidFineZ) {
            // immutable() keeps a mutable position passed in from changing the witness afterwards.
            this.owner = owner.immutable();
            this.targetAnchor = targetAnchor;
            this.physicalMask = physicalMask;
            this.solidFineX = solidFineX;
            this.solidFineY = solidFineY;
            this.solidFineZ = solidFineZ;
        }

        public boolean namesOwner(BlockPos pos) {
            // Exact position equality only; no neighbouring or tied owner counts.
            return pos != null && owner.equals(pos);
        }

        /** Re-resolves the complete live physical support of the witnessed node. */
        public boolean remainsPhysicalOwner(Level level) {
            if (level == null) return false;
            SurfaceExcavationTargets.BaselineSelection live = new SurfaceExcavationTargets.BaselineSelection();
            // Passes true for the live flag, as the build does for a concrete Level.
            SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(
                    level, solidFineX, solidFineY, solidFineZ, true, live);
            // The node must still be targetable with the recorded anchor; any other kind or anchor
            // fails.
            if (live.kind() != SurfaceExcavationTargets.BaselineKind.TARGETABLE
                    || live.targetAnchor() != targetAnchor) return false;
            int mask = live.physicalMask();
            // Any change to the physical mask, even one that only adds support, invalidates the
            // witness.
            if (mask != physicalMask) return false;
            // Finally the owner must still be inside the mask and present as a loaded physical
            // surface source.
            return SurfaceExcavationTargets.physicalMaskContains(targetAnchor, mask, owner)
                    && physicallyPresent(level, owner);
        }
    }

    /**
     * The nearest physical front of a ray and the first member of its tier a filter accepted.
     * surfaceHit with a null matchingHit is a front that gives tools nothing to act on.
     */
    public record TierSelection(boolean surfaceHit, double frontDistance, RayHit matchingHit) {
    }

    /**
     * Shared no-surface result: no front, infinite distance, no matching hit.
     */
    private static final TierSelection NO_SURFACE_TIER =
            new TierSelection(false, Double.POSITIVE_INFINITY, null);

    /** A cache-only tier; a cold cache still exposes a tier, one without a surface hit. */
    public record CachedTierSelection(boolean cacheReady, TierSelection tier) {
        public CachedTierSelection {
            // A null tier is replaced, so callers can always read tier() without a null check.
            if (tier == null) tier = NO_SURFACE_TIER;
        }
    }

    /**
     * Shared cold result: cacheReady false with the no-surface tier.
     */
    private static final CachedTierSelection CACHE_COLD_RAY_TIER = new CachedTierSelection(false, null);

    /** Decides whether a block may own a hit. */
    @FunctionalInterface
    public interface OwnerFilter {
        boolean accepts(int x, int y, int z);

        default boolean accepts(BlockPos pos) {
            // A null position is never accepted, whatever the int overload would say.
            return pos != null && accepts(pos.getX(), pos.getY(), pos.getZ());
        }
    }

    /** Ground height and outward surface normal under a probe. */
    public record GroundProbe(double y, Vec3 normal) {
    }

    /** Result of a machine snapshot copy; counts and generation are meaningful only when ready. */
    public record MachineCollisionSnapshot(int status, long generation, int triangleCount, int probeCount) {
    }

    /** Result of a v6 contact resolution: a status code and the packed owner cell. */
    public record MachineContactResolution(int status, long ownerCell) {
    }

    public record TriangleBuildCapProbe(int retained, boolean overflowed) {
    }

    public record MachineSectionEnvelopeProbe(int sectionTriangles, int copiedTriangles, boolean copyOverflowed) {
    }

    public record MachineTriangleCopyProbe(double[] data, long sourceCell) {
    }

    /**
     * Reusable snapshot of the sections around one player movement. Its section references and
     * node stack have fixed capacity; clear() drops every reference.
     */
    public static final class ExactPlayerSweep {
        private final SectionCollision[] sections =
                new SectionCollision[SurfaceNetSculptCollisionGuard.MAX_EXACT_SECTIONS];
        /**
         * Each sweep owns its node stack, so exact traversals never share the per-thread query
         * stack.
         */
        private final int[] nodeStack = new int[EXACT_NODE_STACK];
        private final SatScratch scratch = new SatScratch();
        /**
         * Escape distance per Direction index; positive infinity means no escape was found within
         * the requested distance.
         */
        private final double[] escapeDistances = new double[6];
        private int sectionCount;
        private Level level;
        private LevelState levelState;
        private long generation;
        /**
         * SAT tests left for the current movement; each ExactVisitor.visit spends one, and at zero
         * the traversal stops and the caller reports indeterminate.
         */
        private int remainingSatTests;
        /**
         * Set only after a complete, generation-checked snapshot; every query and
         * exactSweepSuppresses check it first.
         */
        private boolean ready;
        /**
         * Block bounds of the suppressed route, inclusive; withinSweep adds one to the max bounds
         * to turn them into the covered box.
         */
        private int suppressMinX;
        private int suppressMinY;
        private int suppressMinZ;
        private int suppressMaxX;
        private int suppressMaxY;
        private int suppressMaxZ;
        /**
         * Chunk range re-checked for loading by exactSweepStillValid.
         */
        private int minSectionX;
        private int maxSectionX;
        private int minSectionZ;
        private int maxSectionZ;

        public ExactPlayerSweep() {
            // Escape distances start at infinity, the same state clear() restores.
            Arrays.fill(escapeDistances, Double.POSITIVE_INFINITY);
        }

        public void clear() {
            // Suppression and section bounds are left as they were; ready false keeps them from
            // being used.
            Arrays.fill(sections, null);
            Arrays.fill(escapeDistances, Double.POSITIVE_INFINITY);
            sectionCount = 0;
            level = null;
            levelState = null;
            generation = 0L;
            remainingSatTests = 0;
            ready = false;
        }
    }

    /**
     * Per-level generation pair. regionGeneration fences cached sections, cached rays, ground
     * batches and exact sweeps; machineGeneration fences machine snapshots and contacts and can
     * also move alone when a material fence fires.
     */
    private static final class LevelState {
        /** Written under LOCK, read anywhere. */
        private volatile long regionGeneration = 1L;
        private volatile long machineGeneration = 1L;
        /**
         * Set when the level is cleared; cached rays and machine currency checks read it on states
         * they still hold.
         */
        private volatile boolean retired;
    }

    /**
     * LevelState does not override equals, so keys compare the state by identity: a replaced state
     * makes every older key unreachable.
     */
    private record SectionKey(LevelState state, int x, int y, int z) {
    }

    // ------------------------------------------------------------------------------------------
    // Physics rays, tool tiers and ground probes
    // ------------------------------------------------------------------------------------------

    /**
     * Nearest hit on any SurfaceNet triangle whose outward normal has at least minNormalY as Y
     * component (-1 accepts every triangle). The direction is normalized here, and the hit
     * distance is measured along the unit ray.
     */
    public static RayHit raycast(BlockGetter level, Vec3 origin, Vec3 direction, double maxDistance,
            double minNormalY) {
        // Null level, non-finite vectors and a non-positive or non-finite distance all return null
        // before any flush or build.
        if (level == null || !isFinite(origin) || !isFinite(direction)
                || !Double.isFinite(maxDistance) || maxDistance <= 0.0D) return null;
        double lengthSqr = direction.lengthSqr();
        // A near-zero direction cannot be normalized and is treated as a miss.
        if (lengthSqr < 1.0e-12) return null;
        // Unit direction, so hit distances below are in blocks.
        double inverse = 1.0D / Math.sqrt(lengthSqr);
        double dx = direction.x * inverse;
        double dy = direction.y * inverse;
        double dz = direction.z * inverse;
        // beginQuery flushes pending edits before any section is read.
        QueryScratch query = beginQuery(level);
        RayCollector hits = query.hits;
        hits.begin(origin.x, origin.y, origin.z, dx, dy, dz, maxDistance, minNormalY);
        collectRayHits(level, hits, query);
        // nearest takes the first minimum, so equal distances keep the earliest collected
        // triangle.
        int nearest = hits.nearest();
        if (nearest < 0) return null;
        Triangle triangle = hits.triangles[nearest];
        double distance = hits.distances[nearest];
        // Release clears the collector's triangle references; the triangle and distance were
        // already read into locals.
        hits.release();
        // This hit names the triangle's display owner with no live revalidation, and its only
        // contributor is that owner.
        return new RayHit(pointAlong(origin, dx, dy, dz, distance), triangle.normal(), triangle.face,
                distance, triangle.primaryOwner());
    }

    /** Blocking nearest-tier ray; builds every section the ray needs. */
    public static TierSelection raycastNearestTier(BlockGetter level, Vec3 origin, Vec3 direction,
            double reach, OwnerFilter filter) {
        // Zero session and correlation turn tracing off in traceTier.
        return raycastNearestTier(level, origin, direction, reach, filter, 0L, 0L);
    }

    public static TierSelection raycastNearestTier(BlockGetter level, Vec3 origin, Vec3 direction,
            double reach, OwnerFilter filter, long diagnosticSession, long diagnosticCorrelation) {
        if (level == null || filter == null || !isFinite(origin) || !isFinite(direction)
                || !Double.isFinite(reach) || reach <= 0.0D) return NO_SURFACE_TIER;
        double lengthSqr = direction.lengthSqr();
        if (lengthSqr < 1.0e-12) return NO_SURFACE_TIER;
        long started = System.nanoTime();
        double inverse = 1.0D / Math.sqrt(lengthSqr);
        double dx = direction.x * inverse;
        double dy = direction.y * inverse;
        double dz = direction.z * inverse;
        QueryScratch query = beginQuery(level);
        RayCollector hits = query.hits;
        // Negative infinity accepts every triangle whatever its normal.
        hits.begin(origin.x, origin.y, origin.z, dx, dy, dz, reach, Double.NEGATIVE_INFINITY);
        collectRayHits(level, hits, query);
        // selectTier revalidates owners against the live level for each tier member.
        TierSelection tier = selectTier(level, hits, filter);
        // Traced before release so hits.count still holds the candidate count.
        traceTier(diagnosticSession, diagnosticCorrelation, started, "exact_ray_tier", tier, hits.count);
        hits.release();
        return tier;
    }

    /**
     * Walks the ray in 16-block segments and builds each section whose triangles can reach the
     * segment. Sections that cannot be built (unloaded source chunks) contribute nothing.
     */
    private static void collectRayHits(BlockGetter level, RayCollector hits, QueryScratch query) {
        // The visited set keeps a section shared by consecutive segments from being visited twice.
        LongOpenHashSet visited = query.visitedSections;
        visited.clear();
        // Rays are cut to 512 blocks whatever the requested distance.
        double reach = Math.min(hits.maxDistance, 512.0D);
        // Example: distance 40 gives segments [0,16], [16,32] and [32,40].
        for (double start = 0.0D; start < reach; start += RAY_SEGMENT_LENGTH) {
            double end = Math.min(reach, start + RAY_SEGMENT_LENGTH);
            double x0 = hits.ox + hits.dx * start;
            double y0 = hits.oy + hits.dy * start;
            double z0 = hits.oz + hits.dz * start;
            double x1 = hits.ox + hits.dx * end;
            double y1 = hits.oy + hits.dy * end;
            double z1 = hits.oz + hits.dz * end;
            // Each segment's bounds are widened by the two-block halo, since a section's triangles
            // can lie up to two blocks outside its blocks.
            int minX = sectionOf(Math.min(x0, x1) - SECTION_TRIANGLE_HALO);
            int minY = sectionOf(Math.min(y0, y1) - SECTION_TRIANGLE_HALO);
            int minZ = sectionOf(Math.min(z0, z1) - SECTION_TRIANGLE_HALO);
            int maxX = sectionOf(Math.max(x0, x1) + SECTION_TRIANGLE_HALO);
            int maxY = sectionOf(Math.max(y0, y1) + SECTION_TRIANGLE_HALO);
            int maxZ = sectionOf(Math.max(z0, z1) + SECTION_TRIANGLE_HALO);
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        if (!visited.add(packSection(x, y, z))) continue;
                        // Null (unloaded) sections are skipped, so a ray through unloaded terrain
                        // finds nothing there; BUILD_OVERFLOW has no nodes and adds nothing
                        // either.
                        SectionCollision section = getOrBuild(level, x, y, z, MAX_EXACT_TRIANGLES);
                        if (section != null) section.visitRay(hits, query.nodeStack);
                    }
                }
            }
        }
    }

    /**
     * Cache-only tier for the client tool: it never builds. Every section of the bounded envelope
     * must already be cached, and the generation must not move while the ray runs; otherwise the
     * result is cold, which is not a proven miss.
     */
    public static CachedTierSelection raycastNearestCachedTier(Level level, Vec3 origin, Vec3 direction,
            double reach, OwnerFilter filter, long diagnosticSession, long diagnosticCorrelation) {
        // Bad input returns cacheReady true with no surface, a definite no-hit rather than a cold
        // answer.
        if (level == null || filter == null || !isFinite(origin) || !isFinite(direction)
                || !Double.isFinite(reach) || reach <= 0.0D || direction.lengthSqr() < 1.0e-12) {
            return new CachedTierSelection(true, NO_SURFACE_TIER);
        }
        // Applies queued edits first, so the generation read below already includes them.
        SurfaceNetCollisionInvalidation.flush(level);
        long started = System.nanoTime();
        double inverse = 1.0D / Math.sqrt(direction.lengthSqr());
        double dx = direction.x * inverse;
        double dy = direction.y * inverse;
        double dz = direction.z * inverse;
        double endX = origin.x + dx * reach;
        double endY = origin.y + dy * reach;
        double endZ = origin.z + dz * reach;
        // One box over the whole path from origin to the far end plus the halo, unlike the
        // segmented walk of collectRayHits.
        int minX = sectionOf(Math.min(origin.x, endX) - SECTION_TRIANGLE_HALO);
        int minY = sectionOf(Math.min(origin.y, endY) - SECTION_TRIANGLE_HALO);
        int minZ = sectionOf(Math.min(origin.z, endZ) - SECTION_TRIANGLE_HALO);
        int maxX = sectionOf(Math.max(origin.x, endX) + SECTION_TRIANGLE_HALO);
        int maxY = sectionOf(Math.max(origin.y, endY) + SECTION_TRIANGLE_HALO);
        int maxZ = sectionOf(Math.max(origin.z, endZ) + SECTION_TRIANGLE_HALO);
        // Example: a long diagonal ray spanning 5 sections on each axis needs 125 sections, above
        // 64, and is reported cold without building anything.
        int count = boundedCachedRaySectionCount(minX, minY, minZ, maxX, maxY, maxZ);
        if (count < 0) return CACHE_COLD_RAY_TIER;
        LevelState state = LEVEL_STATES.get(level);
        if (state == null) return CACHE_COLD_RAY_TIER;
        // Generation read before the sections are fetched and compared again after the ray.
        long generation = state.regionGeneration;
        SectionCollision[] sections = new SectionCollision[count];
        // All cache lookups happen under one LOCK hold, so the fetched set reflects one cache
        // state; the early return inside releases the lock with the block.
        synchronized (LOCK) {
            int index = 0;
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    for (int x = minX; x <= maxX; x++) {
                        SectionCollision cached = CACHE.get(new SectionKey(state, x, y, z));
                        // A single missing section makes the whole answer cold.
                        if (cached == null) return CACHE_COLD_RAY_TIER;
                        sections[index++] = cached;
                    }
                }
            }
        }
        // Same memo step as beginQuery; its flush half already ran above.
        SurfaceNetDensityField.maybeClearThreadMemo();
        QueryScratch query = QUERY_SCRATCH.get();
        RayCollector hits = query.hits;
        hits.begin(origin.x, origin.y, origin.z, dx, dy, dz, reach, Double.NEGATIVE_INFINITY);
        // Sections are never modified after construction, so reading them outside LOCK sees the
        // same triangles that were fetched.
        for (SectionCollision section : sections) {
            section.visitRay(hits, query.nodeStack);
        }
        TierSelection tier = selectTier(level, hits, filter);
        int candidates = hits.count;
        hits.release();
        // Every section was read under one generation; an edit racing the ray makes it cold.
        if (!cachedRayGenerationCurrent(level, state, generation)) return CACHE_COLD_RAY_TIER;
        traceTier(diagnosticSession, diagnosticCorrelation, started, "cached_ray_tier", tier, candidates);
        return new CachedTierSelection(true, tier);
    }

    private static boolean cachedRayGenerationCurrent(Level level, LevelState state, long generation) {
        // The state must still be the level's current one, not retired, and its region generation
        // unchanged since the fetch.
        return cachedRayGenerationFence(!state.retired, LEVEL_STATES.get(level) == state,
                generation, state.regionGeneration);
    }

    private static boolean cachedRayGenerationFence(boolean stateLive, boolean stateCurrent,
            long generationBefore, long generationAfter) {
        // Example: generation 7 before and 8 after fails even with a live, current state.
        return stateLive && stateCurrent && generationBefore == generationAfter;
    }

    /** Section count of an inclusive envelope, or -1 when it is inverted or holds more than 64. */
    private static int boundedCachedRaySectionCount(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Long arithmetic keeps extreme section coordinates from overflowing the sizes.
        long sizeX = (long) maxX - minX + 1L;
        long sizeY = (long) maxY - minY + 1L;
        long sizeZ = (long) maxZ - minZ + 1L;
        // An inverted envelope gives a size of zero or less on some axis.
        if (sizeX <= 0L || sizeY <= 0L || sizeZ <= 0L
                || sizeX > MAX_CACHED_RAY_SECTIONS || sizeY > MAX_CACHED_RAY_SECTIONS
                || sizeZ > MAX_CACHED_RAY_SECTIONS) return -1;
        // Example: 4x4x4 is 64 and passes; 5x4x4 is 80 and returns -1.
        long count = sizeX * sizeY * sizeZ;
        return count > MAX_CACHED_RAY_SECTIONS ? -1 : (int) count;
    }

    static int boundedCachedRaySectionCountForTest(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return boundedCachedRaySectionCount(minX, minY, minZ, maxX, maxY, maxZ);
    }

    static boolean cachedRayGenerationFenceForTest(boolean stateLive, boolean stateCurrent,
            long generationBefore, long generationAfter) {
        return cachedRayGenerationFence(stateLive, stateCurrent, generationBefore, generationAfter);
    }

    /**
     * The nearest distance is the front. Tier members are tried in distance order, and the first
     * whose live owners the filter accepts becomes the matching hit.
     */
    private static TierSelection selectTier(BlockGetter level, RayCollector hits, OwnerFilter filter) {
        int nearest = hits.nearest();
        if (nearest < 0) return NO_SURFACE_TIER;
        double best = hits.distances[nearest];
        // collectTier orders the tier members by distance; each lies within 1e-4 of best.
        int tierCount = hits.collectTier(best);
        Triangle matchingTriangle = null;
        double matchingDistance = Double.NaN;
        List<BlockPos> matchingOwners = List.of();
        for (int i = 0; i < tierCount; i++) {
            int index = hits.tier[i];
            Triangle candidate = hits.triangles[index];
            double distance = hits.distances[index];
            // Owners are revalidated at each member's own hit point, so a member's owners reflect
            // the live blocks there.
            List<BlockPos> owners = candidate.materializeRevalidatedOwners(level,
                    hits.ox + hits.dx * distance, hits.oy + hits.dy * distance,
                    hits.oz + hits.dz * distance, filter);
            // An empty owner list means nothing was accepted; the loop moves on to the next member
            // of the tier.
            if (!owners.isEmpty()) {
                matchingTriangle = candidate;
                matchingDistance = distance;
                matchingOwners = owners;
                break;
            }
        }
        Vec3 matchingPosition = matchingTriangle == null ? null
                : new Vec3(hits.ox + hits.dx * matchingDistance, hits.oy + hits.dy * matchingDistance,
                        hits.oz + hits.dz * matchingDistance);
        RayHit matchingHit = matchingTriangle == null ? null
                : matchingTriangle.toRayHit(matchingPosition, matchingDistance, matchingOwners);
        // surfaceHit stays true even when no member matched, so callers still learn the front
        // distance.
        return new TierSelection(true, best, matchingHit);
    }

    /** Distances share a tier when both are finite and lie within 1e-4 of each other. */
    public static boolean sameRayTier(double distance, double best) {
        // Example: 2.00005 and 2.0 share a tier, 2.0002 and 2.0 do not; NaN or infinity never
        // does.
        return Double.isFinite(distance) && Double.isFinite(best)
                && Math.abs(distance - best) <= RAY_TIER_EPSILON;
    }

    private static void traceTier(long session, long correlation, long startedNanos, String phase,
            TierSelection tier, int candidates) {
        // Returns before building the detail string when there is no correlation or diagnostics
        // are off.
        if (correlation == 0L || !SurfaceDiagnosticApi.isActive()) return;
        RayHit hit = tier.matchingHit();
        // Elapsed time clamped at zero.
        SurfaceDiagnosticApi.timedEventForSession(session, "surface_collision", phase, correlation,
                Math.max(0L, System.nanoTime() - startedNanos),
                "surfaceHit=" + tier.surfaceHit() + ";front=" + tier.frontDistance()
                        + ";candidates=" + candidates
                        + ";owner=" + (hit == null ? "none" : String.valueOf(hit.ownerPos())));
    }

    /** First upward-facing surface below (x, y, z) within reach; builds what it needs. */
    public static Double findHeightfieldGroundY(BlockGetter level, double x, double y, double z, double reach) {
        // Builds sections as needed and flushes pending edits first.
        GroundProbe probe = groundProbe(level, x, y, z, reach, true, true);
        return probe == null ? null : probe.y();
    }

    /** Like findHeightfieldGroundY, but only from sections already cached; cold gives null. */
    public static Double findHeightfieldGroundYCached(BlockGetter level, double x, double y, double z, double reach) {
        // Reads only cached sections; a missing one yields null, the same as no ground.
        GroundProbe probe = groundProbe(level, x, y, z, reach, false, true);
        return probe == null ? null : probe.y();
    }

    /** Ground sample inside a batch opened by {@link #prepareGroundSampleBatch}. */
    public static Double findHeightfieldGroundYPrepared(BlockGetter level, double x, double y, double z, double reach) {
        // When no valid batch exists for this level one is prepared now; the probe then skips
        // beginQuery.
        if (!groundBatchPrepared(level)) prepareGroundSampleBatch(level);
        // begin false skips the flush and memo step that the batch already performed.
        GroundProbe probe = groundProbe(level, x, y, z, reach, true, false);
        return probe == null ? null : probe.y();
    }

    public static GroundProbe findGroundProbe(BlockGetter level, double x, double y, double z, double reach) {
        return groundProbe(level, x, y, z, reach, true, true);
    }

    public static GroundProbe findGroundProbeCached(BlockGetter level, double x, double y, double z, double reach) {
        return groundProbe(level, x, y, z, reach, false, true);
    }

    /**
     * Applies pending invalidation and the memo epoch once, so a burst of ground samples on this
     * thread can skip both.
     */
    public static void prepareGroundSampleBatch(BlockGetter level) {
        if (level == null) return;
        // The flush and memo step of beginQuery, done once for the whole batch.
        beginQuery(level);
        GroundBatch batch = GROUND_BATCH.get();
        // A weak reference so a thread's batch does not keep a discarded level reachable.
        if (batch.level.get() != level) batch.level = new WeakReference<>(level);
        batch.state = LEVEL_STATES.get(level);
        // Without a level state the generation is 0, and groundBatchPrepared also fails on the
        // missing state, so the next sample prepares again.
        batch.generation = batch.state == null ? 0L : batch.state.regionGeneration;
        batch.memoEpoch = SurfaceNetDensityField.memoEpoch();
    }

    private static boolean groundBatchPrepared(BlockGetter level) {
        GroundBatch batch = GROUND_BATCH.get();
        LevelState state = LEVEL_STATES.get(level);
        // Same level object, same state, unchanged region generation and memo epoch; any edit
        // since preparation forces a fresh batch.
        return level != null && batch.level.get() == level && state != null && batch.state == state
                && batch.generation == state.regionGeneration
                && batch.memoEpoch == SurfaceNetDensityField.memoEpoch();
    }

    /** Writes each column's ground height into out, NaN where no ground was found. */
    public static void sampleHeightfieldGroundBatch(BlockGetter level, double[] xs, double y, double[] zs,
            double down, double[] out, int count) {
        // Null arrays write nothing at all.
        if (xs == null || zs == null || out == null) return;
        // count is clamped to every array's length and to zero; count 10 with an out array of 4
        // fills 4 entries.
        int limit = Math.max(0, Math.min(count, Math.min(out.length, Math.min(xs.length, zs.length))));
        if (level == null) {
            // Without a level every entry in range becomes NaN.
            Arrays.fill(out, 0, limit, Double.NaN);
            return;
        }
        // Prepared once, so each sample below finds the batch valid unless an edit lands in
        // between.
        prepareGroundSampleBatch(level);
        for (int i = 0; i < limit; i++) {
            Double ground = findHeightfieldGroundYPrepared(level, xs[i], y, zs[i], down);
            // A null ground becomes NaN.
            out[i] = ground == null ? Double.NaN : ground;
        }
    }

    private static GroundProbe groundProbe(BlockGetter level, double x, double y, double z, double reach,
            boolean build, boolean begin) {
        if (level == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(reach) || reach <= 0.0D) return null;
        // begin false assumes the caller already flushed, as a prepared batch does.
        QueryScratch query = begin ? beginQuery(level) : QUERY_SCRATCH.get();
        RayCollector hits = query.hits;
        // A straight-down ray, so a hit at distance d puts the ground at y - d.
        hits.begin(x, y, z, 0.0D, -1.0D, 0.0D, reach, MIN_GROUND_NORMAL_Y);
        if (build) {
            collectRayHits(level, hits, query);
        } else if (!collectCachedColumnHits(level, hits, query)) {
            hits.release();
            return null;
        }
        int nearest = hits.nearest();
        // Example: probe at y 70 with the nearest upward hit 3.5 below gives ground 66.5.
        GroundProbe probe = nearest < 0 ? null
                : new GroundProbe(y - hits.distances[nearest], hits.triangles[nearest].normal());
        hits.release();
        return probe;
    }

    private static boolean collectCachedColumnHits(BlockGetter level, RayCollector hits, QueryScratch query) {
        LevelState state = LEVEL_STATES.get(level);
        // No state means nothing has been cached for this level yet.
        if (state == null) return false;
        // Only sections the vertical column can reach: X and Z within the halo, Y from reach below
        // the origin up to the halo above it.
        int minX = sectionOf(hits.ox - SECTION_TRIANGLE_HALO);
        int maxX = sectionOf(hits.ox + SECTION_TRIANGLE_HALO);
        int minZ = sectionOf(hits.oz - SECTION_TRIANGLE_HALO);
        int maxZ = sectionOf(hits.oz + SECTION_TRIANGLE_HALO);
        // Example: origin y 70 and reach 20 cover y 48..72, sections 3 and 4.
        int minY = sectionOf(hits.oy - hits.maxDistance - SECTION_TRIANGLE_HALO);
        int maxY = sectionOf(hits.oy + SECTION_TRIANGLE_HALO);
        // A column spanning too many sections counts as cold.
        if (boundedCachedRaySectionCount(minX, minY, minZ, maxX, maxY, maxZ) < 0) return false;
        for (int sy = minY; sy <= maxY; sy++) {
            for (int sz = minZ; sz <= maxZ; sz++) {
                for (int sx = minX; sx <= maxX; sx++) {
                    SectionCollision cached;
                    // LOCK is taken per section here rather than once for the whole column, and no
                    // generation is compared afterwards.
                    synchronized (LOCK) {
                        cached = CACHE.get(new SectionKey(state, sx, sy, sz));
                    }
                    if (cached == null) return false;
                    cached.visitRay(hits, query.nodeStack);
                }
            }
        }
        return true;
    }

    /**
     * Outward normal from the gradient of the collision density, or null where the field is flat
     * or the chunk is not loaded.
     */
    public static Vec3 estimateSurfaceNormal(BlockGetter level, double x, double y, double z) {
        if (level == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
        // On a Level an unloaded column gives null instead of sampling; other BlockGetters are
        // sampled directly.
        if (level instanceof Level concrete
                && !LoadedChunkAccess.hasFullChunk(concrete, floor(x) >> 4, floor(z) >> 4)) return null;
        // Flush and memo step before sampling the density field.
        beginQuery(level);
        double h = NORMAL_SAMPLE_STEP;
        // Central differences over a quarter block; the gradient is not divided by the step
        // because only its direction is used.
        double gradientX = SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x + h, y, z)
                - SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x - h, y, z);
        double gradientY = SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y + h, z)
                - SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y - h, z);
        double gradientZ = SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y, z + h)
                - SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y, z - h);
        double lengthSqr = gradientX * gradientX + gradientY * gradientY + gradientZ * gradientZ;
        // A flat or non-finite gradient gives no normal.
        if (!Double.isFinite(lengthSqr) || lengthSqr < 1.0e-12) return null;
        // Density falls toward the outside, so the outward normal is the negated gradient.
        double scale = -1.0D / Math.sqrt(lengthSqr);
        return new Vec3(gradientX * scale, gradientY * scale, gradientZ * scale);
    }

    /**
     * Push that moves the box out of the triangles it overlaps: each iteration moves it along the
     * outward normal of the deepest overlapping triangle, by that depth plus epsilon. The total
     * push never exceeds maxPush; no overlap gives Vec3.ZERO.
     */
    public static Vec3 resolveAabbPenetration(BlockGetter level, AABB box, int iterations, double epsilon,
            double maxPush) {
        if (level == null || !validBox(box) || iterations <= 0 || !Double.isFinite(maxPush) || maxPush <= 0.0D) {
            return Vec3.ZERO;
        }
        // A negative or non-finite epsilon becomes zero.
        double skin = Double.isFinite(epsilon) ? Math.max(0.0D, epsilon) : 0.0D;
        QueryScratch query = beginQuery(level);
        PenetrationVisitor deepest = query.penetration;
        double pushX = 0.0D;
        double pushY = 0.0D;
        double pushZ = 0.0D;
        for (int iteration = 0; iteration < iterations; iteration++) {
            // Each iteration tests the box shifted by the push gathered so far.
            deepest.begin(box.minX + pushX, box.minY + pushY, box.minZ + pushZ,
                    box.maxX + pushX, box.maxY + pushY, box.maxZ + pushZ);
            // Sections are built as needed; a box reaching more than 64 sections visits nothing
            // and so gets no push.
            visitBoxSections(level, deepest.scratch, query, deepest);
            // Depth zero means no overlapping triangle has its plane inside the box, so the loop
            // ends.
            if (deepest.depth <= 0.0D) break;
            double step = deepest.depth + skin;
            pushX += deepest.normalX * step;
            pushY += deepest.normalY * step;
            pushZ += deepest.normalZ * step;
            // Example: maxPush 0.5 and a gathered push of length 0.8 is scaled by 0.625 to length
            // 0.5, and the loop stops.
            double length = Math.sqrt(pushX * pushX + pushY * pushY + pushZ * pushZ);
            if (length > maxPush) {
                double scale = maxPush / length;
                pushX *= scale;
                pushY *= scale;
                pushZ *= scale;
                break;
            }
        }
        // The shared Vec3.ZERO when nothing moved.
        return pushX == 0.0D && pushY == 0.0D && pushZ == 0.0D ? Vec3.ZERO : new Vec3(pushX, pushY, pushZ);
    }

    /** Visits the triangles of every section whose triangles can reach the scratch box. */
    private static void visitBoxSections(BlockGetter level, SatScratch box, QueryScratch query,
            TriangleVisitor visitor) {
        // Sections whose triangles can reach the box, widened by the two-block halo.
        int minX = sectionOf(box.minX - SECTION_TRIANGLE_HALO);
        int minY = sectionOf(box.minY - SECTION_TRIANGLE_HALO);
        int minZ = sectionOf(box.minZ - SECTION_TRIANGLE_HALO);
        int maxX = sectionOf(box.maxX + SECTION_TRIANGLE_HALO);
        int maxY = sectionOf(box.maxY + SECTION_TRIANGLE_HALO);
        int maxZ = sectionOf(box.maxZ + SECTION_TRIANGLE_HALO);
        // An envelope of more than 64 sections visits nothing.
        if (boundedCachedRaySectionCount(minX, minY, minZ, maxX, maxY, maxZ) < 0) return;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    SectionCollision section = getOrBuild(level, x, y, z, MAX_EXACT_TRIANGLES);
                    if (section != null) {
                        section.visitBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                                query.nodeStack, visitor);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Exact player sweep
    // ------------------------------------------------------------------------------------------

    /**
     * Snapshots every planned section under one region generation. Fails when a source chunk is
     * not loaded, a section exceeds the triangle cap, or an edit lands during the snapshot.
     */
    public static boolean prepareExactPlayerSweep(Level level, SurfaceNetSculptCollisionGuard.ExactSweepPlan plan,
            ExactPlayerSweep sweep) {
        // A null sweep can neither be cleared nor reported.
        if (sweep == null) return false;
        // Cleared first, so every failing return below leaves a sweep that is not ready.
        sweep.clear();
        // Plan checks run before any flush or build; every source chunk must already be loaded.
        if (level == null || plan == null || !plan.active || plan.sectionCount <= 0
                || plan.sectionCount > SurfaceNetSculptCollisionGuard.MAX_EXACT_SECTIONS
                || !SurfaceNetSculptCollisionGuard.exactSourceChunksLoaded(level,
                        plan.minSectionX, plan.maxSectionX, plan.minSectionZ, plan.maxSectionZ)) {
            return false;
        }
        // Flushing first means the generation read below already includes every queued edit.
        SurfaceNetCollisionInvalidation.flush(level);
        SurfaceNetDensityField.maybeClearThreadMemo();
        LevelState state;
        long generation;
        // levelState creates the state if absent, so the first sweep in a level registers it.
        synchronized (LOCK) {
            state = levelState(level);
            generation = state.regionGeneration;
        }
        // Builds run outside LOCK; afterwards the state and generation must be unchanged,
        // otherwise the snapshot could mix sections from two generations.
        if (!fillExactSections(level, plan, sweep)
                || LEVEL_STATES.get(level) != state || state.regionGeneration != generation) {
            sweep.clear();
            return false;
        }
        sweep.level = level;
        sweep.levelState = state;
        sweep.generation = generation;
        sweep.suppressMinX = plan.suppressMinX;
        sweep.suppressMinY = plan.suppressMinY;
        sweep.suppressMinZ = plan.suppressMinZ;
        sweep.suppressMaxX = plan.suppressMaxX;
        sweep.suppressMaxY = plan.suppressMaxY;
        sweep.suppressMaxZ = plan.suppressMaxZ;
        sweep.minSectionX = plan.minSectionX;
        sweep.maxSectionX = plan.maxSectionX;
        sweep.minSectionZ = plan.minSectionZ;
        sweep.maxSectionZ = plan.maxSectionZ;
        sweep.ready = true;
        // Budget set last; each successful prepare gives the movement a fresh 131072 SAT tests.
        beginMovementBudget(sweep);
        return true;
    }

    private static boolean fillExactSections(Level level, SurfaceNetSculptCollisionGuard.ExactSweepPlan plan,
            ExactPlayerSweep output) {
        int count = 0;
        for (int sy = plan.minSectionY; sy <= plan.maxSectionY; sy++) {
            for (int sz = plan.minSectionZ; sz <= plan.maxSectionZ; sz++) {
                for (int sx = plan.minSectionX; sx <= plan.maxSectionX; sx++) {
                    // More planned sections than the array holds fails instead of truncating the
                    // snapshot.
                    if (count >= output.sections.length) return false;
                    SectionCollision section = getOrBuild(level, sx, sy, sz, MAX_EXACT_TRIANGLES);
                    // Null means an unloaded source chunk.
                    if (section == null) return false;
                    // An overflowed section cannot be represented, so the sweep fails rather than
                    // treat it as empty.
                    if (section == SectionCollision.BUILD_OVERFLOW) return false;
                    output.sections[count++] = section;
                }
            }
        }
        output.sectionCount = count;
        return true;
    }

    /** The SAT budget covers the complete movement, every clip and classification in it. */
    private static void beginMovementBudget(ExactPlayerSweep sweep) {
        sweep.remainingSatTests = MAX_EXACT_SAT_TESTS;
    }

    /** Same level state, same region generation and still loaded source chunks. */
    public static boolean exactSweepStillValid(ExactPlayerSweep sweep) {
        if (sweep == null || !sweep.ready || sweep.level == null || sweep.levelState == null) return false;
        // Flushing first means an edit queued after preparation is applied now and moves the
        // generation, which fails the comparison below.
        SurfaceNetCollisionInvalidation.flush(sweep.level);
        LevelState state = sweep.levelState;
        long generation = sweep.generation;
        return LEVEL_STATES.get(sweep.level) == sweep.levelState
                && state.regionGeneration == generation
                && SurfaceNetSculptCollisionGuard.exactSourceChunksLoaded(sweep.level,
                        sweep.minSectionX, sweep.maxSectionX, sweep.minSectionZ, sweep.maxSectionZ);
    }

    /**
     * 0 clear, 1 intersects a triangle, 2 contained in solid, 3 indeterminate (stale snapshot, box
     * outside the snapshot, exhausted budget).
     */
    public static int classifyExactBox(ExactPlayerSweep sweep, AABB box) {
        // A box reaching outside the suppressed route cannot be judged from the snapshot.
        if (!validBox(box) || !exactSweepStillValid(sweep)
                || !withinSweep(sweep, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)) {
            return EXACT_INDETERMINATE;
        }
        return classifyExact(sweep, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    private static int classifyExact(ExactPlayerSweep sweep, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        SatScratch scratch = sweep.scratch;
        scratch.setBox(minX, minY, minZ, maxX, maxY, maxZ);
        scratch.setMove(0.0D, 0.0D, 0.0D);
        // OVERLAP mode stops at the first triangle that touches or overlaps at time zero.
        ExactVisitor visitor = scratch.visitor.begin(sweep, ExactVisitor.OVERLAP);
        for (int i = 0; i < sweep.sectionCount; i++) {
            // visitBox returns false when the visitor stops on a find, when the budget runs out,
            // or when the node stack is too small; only the first is an intersection.
            if (!sweep.sections[i].visitBox(minX, minY, minZ, maxX, maxY, maxZ, sweep.nodeStack, visitor)) {
                return visitor.found ? EXACT_INTERSECTS : EXACT_INDETERMINATE;
            }
        }
        // No triangle crosses the box, so it lies wholly outside or wholly inside the solid.
        float density = SurfaceNetDensityField.sampleContinuousCollisionDensity(sweep.level,
                (minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
        // The centre density decides between inside and outside.
        return SurfaceNetDensityField.isInside(density) ? EXACT_CONTAINED : EXACT_CLEAR;
    }

    /**
     * Clips the movement axis by axis in vanilla order (Y, then the smaller horizontal axis
     * first), each axis by continuous SAT against the snapshot. Null is indeterminate.
     */
    public static Vec3 clipExactMovement(ExactPlayerSweep sweep, AABB box, Vec3 movement) {
        if (!validBox(box) || !isFinite(movement) || !exactSweepStillValid(sweep)) return null;
        // clipBounds is reused per sweep; clipAxis moves it after each axis, so later axes start
        // from the clipped position.
        double[] bounds = sweep.scratch.clipBounds;
        bounds[0] = box.minX;
        bounds[1] = box.minY;
        bounds[2] = box.minZ;
        bounds[3] = box.maxX;
        bounds[4] = box.maxY;
        bounds[5] = box.maxZ;
        // Y is clipped first.
        double y = clipAxis(sweep, bounds, 1, movement.y);
        if (Double.isNaN(y)) return null;
        double x;
        double z;
        // Example: movement (0.3, 0, -0.5) has |x| < |z|, so Z is clipped before X.
        if (Math.abs(movement.x) < Math.abs(movement.z)) {
            z = clipAxis(sweep, bounds, 2, movement.z);
            if (Double.isNaN(z)) return null;
            // The second axis's NaN is checked after the branch.
            x = clipAxis(sweep, bounds, 0, movement.x);
        } else {
            x = clipAxis(sweep, bounds, 0, movement.x);
            if (Double.isNaN(x)) return null;
            z = clipAxis(sweep, bounds, 2, movement.z);
        }
        if (Double.isNaN(x) || Double.isNaN(z)) return null;
        return new Vec3(x, y, z);
    }

    /** Allowed travel along one axis, which also moves the bounds; NaN when indeterminate. */
    private static double clipAxis(ExactPlayerSweep sweep, double[] bounds, int axis, double distance) {
        // Zero distance needs no test and spends no budget.
        if (distance == 0.0D) return 0.0D;
        // Swept box: the box stretched along the axis by the movement, so minY 64 and distance
        // -0.4 give sweptMinY 63.6.
        double sweptMinX = bounds[0] + (axis == 0 ? Math.min(0.0D, distance) : 0.0D);
        double sweptMinY = bounds[1] + (axis == 1 ? Math.min(0.0D, distance) : 0.0D);
        double sweptMinZ = bounds[2] + (axis == 2 ? Math.min(0.0D, distance) : 0.0D);
        double sweptMaxX = bounds[3] + (axis == 0 ? Math.max(0.0D, distance) : 0.0D);
        double sweptMaxY = bounds[4] + (axis == 1 ? Math.max(0.0D, distance) : 0.0D);
        double sweptMaxZ = bounds[5] + (axis == 2 ? Math.max(0.0D, distance) : 0.0D);
        // A swept box that leaves the route makes the axis indeterminate.
        if (!withinSweep(sweep, sweptMinX, sweptMinY, sweptMinZ, sweptMaxX, sweptMaxY, sweptMaxZ)) return Double.NaN;
        SatScratch scratch = sweep.scratch;
        scratch.setBox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
        scratch.setMove(axis == 0 ? distance : 0.0D, axis == 1 ? distance : 0.0D, axis == 2 ? distance : 0.0D);
        // SWEEP mode keeps the earliest time of impact over every visited triangle.
        ExactVisitor visitor = scratch.visitor.begin(sweep, ExactVisitor.SWEEP);
        for (int i = 0; i < sweep.sectionCount; i++) {
            // Any stopped traversal, by budget or stack, makes the axis indeterminate.
            if (!sweep.sections[i].visitBox(sweptMinX, sweptMinY, sweptMinZ, sweptMaxX, sweptMaxY, sweptMaxZ,
                    sweep.nodeStack, visitor)) return Double.NaN;
        }
        // A toi above 1 (infinity, no contact) allows the full distance; otherwise travel stops
        // the clip skin short of contact, never below zero: distance 0.5 and toi 0.4 give 0.2 -
        // 1e-7.
        double travelled = visitor.toi > 1.0D
                ? distance
                : Math.copySign(Math.max(0.0D, Math.abs(distance) * visitor.toi - EXACT_CLIP_SKIN), distance);
        // Both bounds move, so the next axis is clipped from the new position.
        bounds[axis] += travelled;
        bounds[axis + 3] += travelled;
        return travelled;
    }

    /** True for a block inside the route the ready snapshot represents, in the same level. */
    public static boolean exactSweepSuppresses(ExactPlayerSweep sweep, BlockGetter level, BlockPos pos) {
        // Inclusive route block bounds; the level must be the same object the snapshot was taken
        // in.
        return sweep != null && sweep.ready && pos != null && level != null && level == sweep.level
                && pos.getX() >= sweep.suppressMinX && pos.getX() <= sweep.suppressMaxX
                && pos.getY() >= sweep.suppressMinY && pos.getY() <= sweep.suppressMaxY
                && pos.getZ() >= sweep.suppressMinZ && pos.getZ() <= sweep.suppressMaxZ;
    }

    /**
     * Computes, for each of the six directions, the shortest travel up to maxDistance after which
     * the box no longer intersects a triangle (a contained box first crosses the surface). False
     * when the snapshot cannot answer.
     */
    public static boolean prepareExactDepenetration(ExactPlayerSweep sweep, AABB box, double maxDistance) {
        if (sweep == null) return false;
        // Reset to infinity first, so a failed call leaves no stale distances.
        Arrays.fill(sweep.escapeDistances, Double.POSITIVE_INFINITY);
        if (!validBox(box) || !Double.isFinite(maxDistance) || maxDistance <= 0.0D) return false;
        // The start class picks the mode: a clear box needs no escape, a contained box must first
        // cross a surface.
        int startClass = classifyExactBox(sweep, box);
        if (startClass == EXACT_INDETERMINATE) return false;
        if (startClass == EXACT_CLEAR) {
            // Already clear: every direction escapes with zero travel.
            Arrays.fill(sweep.escapeDistances, 0.0D);
            return true;
        }
        for (int direction = 0; direction < ESCAPE_DIRECTIONS.length; direction++) {
            double fraction = escapeFraction(sweep, box, direction, maxDistance, startClass == EXACT_CONTAINED);
            // One indeterminate direction fails the whole preparation.
            if (Double.isNaN(fraction)) return false;
            // Example: maxDistance 1.0 and fraction 0.3 give 0.3001.
            double distance = fraction * maxDistance + EXACT_ESCAPE_SKIN;
            // Infinity leaves the entry at infinity, and a distance the skin pushes over
            // maxDistance is dropped too.
            if (fraction <= 1.0D && distance <= maxDistance) sweep.escapeDistances[direction] = distance;
        }
        return true;
    }

    private static double escapeFraction(ExactPlayerSweep sweep, AABB box, int direction, double maxDistance,
            boolean contained) {
        // Movement of maxDistance along the direction's unit step; fractions below are relative to
        // it.
        double moveX = exactEscapeX(direction) * maxDistance;
        double moveY = exactEscapeY(direction) * maxDistance;
        double moveZ = exactEscapeZ(direction) * maxDistance;
        double sweptMinX = box.minX + Math.min(0.0D, moveX);
        double sweptMinY = box.minY + Math.min(0.0D, moveY);
        double sweptMinZ = box.minZ + Math.min(0.0D, moveZ);
        double sweptMaxX = box.maxX + Math.max(0.0D, moveX);
        double sweptMaxY = box.maxY + Math.max(0.0D, moveY);
        double sweptMaxZ = box.maxZ + Math.max(0.0D, moveZ);
        // A direction that leaves the snapshot is simply not offered.
        if (!withinSweep(sweep, sweptMinX, sweptMinY, sweptMinZ, sweptMaxX, sweptMaxY, sweptMaxZ)) {
            return Double.POSITIVE_INFINITY;
        }
        SatScratch scratch = sweep.scratch;
        scratch.setBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        scratch.setMove(moveX, moveY, moveZ);
        // INTERVALS mode records every triangle's overlap interval instead of stopping.
        ExactVisitor visitor = scratch.visitor.begin(sweep, ExactVisitor.INTERVALS);
        for (int i = 0; i < sweep.sectionCount; i++) {
            if (!sweep.sections[i].visitBox(sweptMinX, sweptMinY, sweptMinZ, sweptMaxX, sweptMaxY, sweptMaxZ,
                    sweep.nodeStack, visitor)) return Double.NaN;
        }
        double[] intervals = visitor.intervals;
        int count = visitor.intervalCount;
        // An intersecting start begins at time 0 and is pushed past each overlap interval that
        // covers it.
        double time = 0.0D;
        if (contained) {
            // Leaving the solid means crossing the first surface met on the way.
            time = Double.POSITIVE_INFINITY;
            // The earliest interval start is the first surface met; none within the movement means
            // no escape this way.
            for (int i = 0; i < count; i++) time = Math.min(time, intervals[i * 2]);
            if (time > 1.0D) return Double.POSITIVE_INFINITY;
        }
        // Repeats until no interval covers the current time; intervals [0, 0.2] and [0.2, 0.5]
        // push time to 0.5.
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int i = 0; i < count; i++) {
                double low = intervals[i * 2];
                double high = intervals[i * 2 + 1];
                // An interval starting up to the epsilon after the current time still counts, so
                // nearly touching intervals chain.
                if (low <= time + EXACT_TIME_EPSILON && high > time) {
                    time = high;
                    moved = true;
                }
            }
        }
        // The time may exceed 1 here; prepareExactDepenetration then drops it.
        return time;
    }

    public static double exactEscapeDistance(ExactPlayerSweep sweep, int direction) {
        // An out-of-range index gives infinity, meaning no escape.
        if (sweep == null || direction < 0 || direction >= ESCAPE_DIRECTIONS.length) return Double.POSITIVE_INFINITY;
        return sweep.escapeDistances[direction];
    }

    /** Unit X step of escape direction 0..5 (the Direction order DOWN, UP, NORTH, SOUTH, WEST, EAST). */
    public static double exactEscapeX(int direction) {
        // An out-of-range index gives zero on every axis.
        return direction < 0 || direction >= ESCAPE_DIRECTIONS.length ? 0.0D : ESCAPE_DIRECTIONS[direction].getStepX();
    }

    public static double exactEscapeY(int direction) {
        return direction < 0 || direction >= ESCAPE_DIRECTIONS.length ? 0.0D : ESCAPE_DIRECTIONS[direction].getStepY();
    }

    public static double exactEscapeZ(int direction) {
        return direction < 0 || direction >= ESCAPE_DIRECTIONS.length ? 0.0D : ESCAPE_DIRECTIONS[direction].getStepZ();
    }

    /** The region the snapshot represents: the suppressed route box. */
    private static boolean withinSweep(ExactPlayerSweep sweep, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // Block bounds become a box: min at the low block's corner, max one past the high block,
        // so suppressMaxX 10 admits maxX up to 11.0.
        return minX >= sweep.suppressMinX && minY >= sweep.suppressMinY && minZ >= sweep.suppressMinZ
                && maxX <= sweep.suppressMaxX + 1.0D && maxY <= sweep.suppressMaxY + 1.0D
                && maxZ <= sweep.suppressMaxZ + 1.0D;
    }

    // ------------------------------------------------------------------------------------------
    // Invalidation
    // ------------------------------------------------------------------------------------------

    /** Queues one changed block; it is applied by the next query or at the end of the tick. */
    public static void invalidateAround(Level level, BlockPos pos) {
        if (level == null || pos == null) return;
        // Only queued here; nothing is dropped until a flush applies it.
        SurfaceNetCollisionInvalidation.enqueue(level, pos);
    }

    /** Applies the queued changes of the level together with these positions at once. */
    public static void invalidateBatch(Level level, List<BlockPos> positions) {
        if (level == null) return;
        // Applied now, not at the next query or the end of the tick.
        invalidateBatchNow(level, SurfaceNetCollisionInvalidation.drain(level, positions));
    }

    /**
     * Drops every cached section whose FineCoverage ring reaches a changed block, together with
     * the terrain shapes around it, and advances both generations.
     */
    static void invalidateBatchNow(BlockGetter level, List<BlockPos> positions) {
        // Empty batches skip everything, including the generation advance.
        if (level == null || positions == null || positions.isEmpty()) return;
        // Terrain shapes and the memo epoch are invalidated before the cache, outside LOCK.
        SurfaceNetTerrainCollision.invalidateDynamicShapes(level, positions);
        SurfaceNetDensityField.advanceMemoEpoch();
        INVALIDATIONS.incrementAndGet();
        // Example: 600 positions form one region box; 100 positions mark each position's ring
        // separately.
        SectionRegion region = positions.size() >= REGION_BATCH_THRESHOLD ? sectionRegion(positions) : null;
        LongOpenHashSet affected = new LongOpenHashSet();
        // Affected sections are computed before LOCK is taken.
        if (region == null) {
            for (BlockPos pos : positions) {
                if (pos != null) addAffectedSections(affected, pos);
            }
        }
        synchronized (LOCK) {
            LevelState state = LEVEL_STATES.get(level);
            // A level never queried has no state and nothing cached; no state is created here.
            if (state == null) return;
            // Generations advance before the removal, under the same LOCK as getOrBuild's publish
            // check, so a build that started earlier cannot publish afterwards.
            advanceGenerationsLocked(state);
            // Only keys of this level's state are removed; other levels keep their sections.
            CACHE.keySet().removeIf(key -> key.state() == state && (region != null
                    ? region.contains(key.x(), key.y(), key.z())
                    : affected.contains(packSection(key.x(), key.y(), key.z()))));
        }
    }

    /**
     * A loaded or unloaded chunk changes the sources of every section in its 3x3 chunk halo;
     * queued positions are applied with it.
     */
    public static void invalidateChunk(Level level, int chunkX, int chunkZ) {
        if (level == null) return;
        // Pending positions are drained and applied together with the chunk.
        List<BlockPos> pending = SurfaceNetCollisionInvalidation.drain(level, null);
        SurfaceNetTerrainCollision.invalidateDynamicShapesAndChunk(level, pending, chunkX, chunkZ);
        SurfaceNetDensityField.advanceMemoEpoch();
        INVALIDATIONS.incrementAndGet();
        LongOpenHashSet affected = new LongOpenHashSet();
        // Pending positions are marked by their rings, as in invalidateBatchNow.
        for (BlockPos pos : pending) addAffectedSections(affected, pos);
        synchronized (LOCK) {
            LevelState state = LEVEL_STATES.get(level);
            if (state == null) return;
            advanceGenerationsLocked(state);
            // The chunk removes every cached section, at any height, within one chunk of it on X
            // and Z.
            CACHE.keySet().removeIf(key -> key.state() == state
                    && (isSectionInChunkHalo(key, chunkX, chunkZ)
                    || affected.contains(packSection(key.x(), key.y(), key.z()))));
        }
    }

    private static void advanceGenerationsLocked(LevelState state) {
        // Both generations move together on every region change.
        state.regionGeneration++;
        state.machineGeneration++;
        // Overflow tombstones only hold for the generation that produced them.
        EXACT_BUILD_OVERFLOW_GENERATIONS.keySet().removeIf(key -> key.state() == state);
    }

    /** Every section whose FineCoverage ring, three blocks on each axis, reaches the block. */
    private static void addAffectedSections(LongOpenHashSet affected, BlockPos pos) {
        // With the three-block ring, block 17 reaches 14..20 and so sections 0 and 1.
        int minX = fineCoverageMinSectionForBlock(pos.getX());
        int maxX = fineCoverageMaxSectionForBlock(pos.getX());
        int minY = fineCoverageMinSectionForBlock(pos.getY());
        int maxY = fineCoverageMaxSectionForBlock(pos.getY());
        int minZ = fineCoverageMinSectionForBlock(pos.getZ());
        int maxZ = fineCoverageMaxSectionForBlock(pos.getZ());
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    affected.add(packSection(x, y, z));
                }
            }
        }
    }

    private static boolean isSectionInChunkHalo(SectionKey key, int chunkX, int chunkZ) {
        // Long arithmetic avoids overflow at extreme coordinates; Y is not checked, so every
        // height in the halo goes.
        return Math.abs((long) key.x() - chunkX) <= 1L && Math.abs((long) key.z() - chunkZ) <= 1L;
    }

    private record SectionRegion(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /** Large batches drop the section box of their block bounds, widened by the same ring. */
    private static SectionRegion sectionRegion(List<BlockPos> positions) {
        // Sentinel extremes; if every entry is null they survive and null is returned.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : positions) {
            if (pos == null) continue;
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        if (minX == Integer.MAX_VALUE) return null;
        // The ring is applied to the extreme blocks, giving one section box that covers every
        // position's ring.
        return new SectionRegion(
                fineCoverageMinSectionForBlock(minX), fineCoverageMinSectionForBlock(minY),
                fineCoverageMinSectionForBlock(minZ), fineCoverageMaxSectionForBlock(maxX),
                fineCoverageMaxSectionForBlock(maxY), fineCoverageMaxSectionForBlock(maxZ));
    }

    /** Forgets everything about the level; builds still running for it publish nothing. */
    public static void clearForLevel(Level level) {
        if (level == null) return;
        // Queued edits are discarded, not applied.
        SurfaceNetCollisionInvalidation.discard(level);
        SurfaceNetTerrainCollision.clearForLevel(level);
        synchronized (LOCK) {
            // Removing the state means later lookups create a fresh one, so old keys, sweeps,
            // batches and machine generations no longer match.
            LevelState state = LEVEL_STATES.remove(level);
            if (state == null) return;
            // retired marks the old state dead for checks that still hold it directly.
            state.retired = true;
            // Advancing also keeps any build still running for the old state from publishing.
            advanceGenerationsLocked(state);
            CACHE.keySet().removeIf(key -> key.state() == state);
        }
    }

    /** Lowest section a block's FineCoverage ring reaches on one axis. */
    public static int fineCoverageMinSectionForBlock(int block) {
        // floorDiv keeps negative blocks right: block -1 with a ring of 3 gives floorDiv(-4, 16) =
        // -1.
        return Math.floorDiv(block - SculptFineCoverage.COVERAGE_RING, SECTION_SIZE);
    }

    /** Highest section a block's FineCoverage ring reaches on one axis. */
    public static int fineCoverageMaxSectionForBlock(int block) {
        return Math.floorDiv(block + SculptFineCoverage.COVERAGE_RING, SECTION_SIZE);
    }

    public static String debugStats() {
        int sections;
        synchronized (LOCK) {
            // Only the size is read under LOCK; the counters are atomic.
            sections = CACHE.size();
        }
        return "collisionCache sections=" + sections + " builds=" + SECTION_BUILDS.get()
                + " hits=" + SECTION_HITS.get() + " overflows=" + SECTION_OVERFLOWS.get()
                + " invalidations=" + INVALIDATIONS.get();
    }

    // ------------------------------------------------------------------------------------------
    // Machine snapshots and contacts
    // ------------------------------------------------------------------------------------------

    /**
     * Copies the triangles touching a bounded envelope (12 doubles each: three vertices, then the
     * outward normal) with their physical source cells, and the collision density at each probe.
     */
    public static MachineCollisionSnapshot copyMachineCollisionSnapshot(ServerLevel level,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double[] probeXYZ, int probeCount, float[] probeDensity, double[] triangleData, long[] sourceCells) {
        // No witness array, so the copy writes no witnesses.
        return copyMachineSnapshot(level, minX, minY, minZ, maxX, maxY, maxZ,
                probeXYZ, probeCount, probeDensity, triangleData, sourceCells, null);
    }

    /** v6 adds a witness per triangle: its index in the section plus one. */
    public static MachineCollisionSnapshot copyMachineCollisionSnapshotV6(ServerLevel level,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double[] probeXYZ, int probeCount, float[] probeDensity, double[] triangleData, long[] sourceCells,
            long[] triangleWitnesses) {
        // The witness array must differ from sourceCells and be at least as long.
        if (machineSnapshotV6WitnessStatus(sourceCells, triangleWitnesses) != MACHINE_READY) {
            return machineSnapshot(MACHINE_INVALID);
        }
        return copyMachineSnapshot(level, minX, minY, minZ, maxX, maxY, maxZ,
                probeXYZ, probeCount, probeDensity, triangleData, sourceCells, triangleWitnesses);
    }

    private static MachineCollisionSnapshot copyMachineSnapshot(ServerLevel level,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
            double[] probeXYZ, int probeCount, float[] probeDensity, double[] triangleData, long[] sourceCells,
            long[] triangleWitnesses) {
        if (level == null || triangleData == null || sourceCells == null
                || machineSnapshotBufferStatus(probeCount, probeXYZ == null ? 0 : probeXYZ.length,
                        probeDensity == null ? 0 : probeDensity.length, triangleData.length,
                        sourceCells.length) != MACHINE_READY
                // Probe input must never alias the triangle output it would be overwritten by.
                || probeXYZ == triangleData) {
            // Bad buffers, or probe input aliasing the triangle output, are invalid.
            return machineSnapshot(MACHINE_INVALID);
        }
        // Envelope size and world bounds are checked before any build.
        int envelope = machineSnapshotEnvelopeStatus(minX, minY, minZ, maxX, maxY, maxZ,
                level.getMinBuildHeight(), level.getMaxBuildHeight());
        if (envelope != MACHINE_READY) return machineSnapshot(envelope);
        // Each probe must lie inside the envelope, bounds included; a NaN coordinate fails the
        // test and the snapshot is invalid.
        for (int i = 0; i < probeCount; i++) {
            double px = probeXYZ[i * 3];
            double py = probeXYZ[i * 3 + 1];
            double pz = probeXYZ[i * 3 + 2];
            if (!(px >= minX && px <= maxX && py >= minY && py <= maxY && pz >= minZ && pz <= maxZ)) {
                return machineSnapshot(MACHINE_INVALID);
            }
        }
        SurfaceNetSculptCollisionGuard.ScanBounds plan = machinePlan(minX, minY, minZ, maxX, maxY, maxZ);
        // Example: a one-block envelope at x 8 spans blocks 6..9 with the halo, one section; at x
        // 15 it spans 13..18, two sections.
        int grid = machineSnapshotGridStatus(plan.sizeX(), plan.sizeY(), plan.sizeZ());
        if (grid != MACHINE_READY) return machineSnapshot(grid);
        // Checked before the flush, so an unloaded area returns without building anything.
        if (!machineSourceChunksLoaded(level, plan)) return machineSnapshot(MACHINE_DEFERRED_UNLOADED);
        SurfaceNetCollisionInvalidation.flush(level);
        SurfaceNetDensityField.maybeClearThreadMemo();
        LevelState state;
        long regionGeneration;
        long generation;
        // Both generations read together under LOCK.
        synchronized (LOCK) {
            state = levelState(level);
            regionGeneration = state.regionGeneration;
            generation = state.machineGeneration;
        }
        MachineCollisionScratch scratch = MACHINE_SCRATCH.get();
        // The scratch holds the caller's arrays only during the copy; endCopy in finally drops
        // them on every return.
        scratch.beginCopy(minX, minY, minZ, maxX, maxY, maxZ, triangleData, sourceCells, triangleWitnesses);
        try {
            for (int sectionY = plan.minY(); sectionY <= plan.maxY(); sectionY++) {
                for (int sectionZ = plan.minZ(); sectionZ <= plan.maxZ(); sectionZ++) {
                    for (int sectionX = plan.minX(); sectionX <= plan.maxX(); sectionX++) {
                        SectionCollision section =
                                getOrBuild(level, sectionX, sectionY, sectionZ, MAX_EXACT_TRIANGLES);
                        // A section that cannot be built defers the whole snapshot rather than
                        // returning part of it.
                        if (section == null) return machineSnapshot(MACHINE_DEFERRED_UNLOADED);
                        if (section == SectionCollision.BUILD_OVERFLOW) return machineSnapshot(MACHINE_OVERFLOW);
                        section.copyMachineTriangles(scratch);
                        // Past 16384 touching triangles the snapshot overflows; the returned
                        // counts are zero.
                        if (scratch.copyOverflowed) return machineSnapshot(MACHINE_OVERFLOW);
                    }
                }
            }
            // Probe densities are sampled after the triangles, from the live field.
            for (int i = 0; i < probeCount; i++) {
                probeDensity[i] = SurfaceNetDensityField.sampleContinuousCollisionDensity(level,
                        probeXYZ[i * 3], probeXYZ[i * 3 + 1], probeXYZ[i * 3 + 2]);
            }
            // Chunks re-checked after the builds and sampling; an unload during the copy defers.
            if (!machineSourceChunksLoaded(level, plan)) return machineSnapshot(MACHINE_DEFERRED_UNLOADED);
            // A replaced state or any moved generation during the copy makes it stale.
            if (LEVEL_STATES.get(level) != state
                    || state.regionGeneration != regionGeneration
                    || state.machineGeneration != generation) {
                return machineSnapshot(MACHINE_STALE);
            }
            // The returned generation is the machine generation, which contacts must later present
            // back.
            return new MachineCollisionSnapshot(MACHINE_READY, generation, scratch.triangleCount, probeCount);
        } finally {
            scratch.endCopy();
        }
    }

    private static MachineCollisionSnapshot machineSnapshot(int status) {
        return new MachineCollisionSnapshot(status, 0L, 0, 0);
    }

    /** The machine generation still names the current level state; queued edits are applied first. */
    public static boolean isMachineCollisionSnapshotCurrent(Level level, long generation) {
        // Generation 0 is never issued: states start at 1 and only increase.
        if (level == null || generation == 0L) return false;
        SurfaceNetCollisionInvalidation.flush(level);
        LevelState state = LEVEL_STATES.get(level);
        // A retired state never counts as current.
        return state != null && !state.retired && state.machineGeneration == generation;
    }

    /**
     * Resolves a v6 contact: the witnessed triangle must still exist under the expected
     * generation, carry the same source cell and contain the contact; the owner is the live
     * physical block behind it, never the source cell itself.
     */
    public static MachineContactResolution resolveMachineCollisionContact(ServerLevel level, long expectedGeneration,
            long sourceCell, long triangleWitness, double hitX, double hitY, double hitZ,
            double normalX, double normalY, double normalZ, SurfaceExcavationTargets.ToolFamily family) {
        double normalLength = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        // Witnesses are one-based section indices, so 0 and values above the build cap are
        // invalid.
        if (level == null || family == null || expectedGeneration == 0L
                || triangleWitness <= 0L || triangleWitness > MAX_EXACT_TRIANGLES
                || !Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)
                || !Double.isFinite(normalLength) || normalLength < 1.0e-9) {
            return new MachineContactResolution(MACHINE_CONTACT_INVALID, 0L);
        }
        SurfaceNetCollisionInvalidation.flush(level);
        LevelState state = LEVEL_STATES.get(level);
        // Compared before any build; a moved machine generation is stale.
        if (state == null || state.machineGeneration != expectedGeneration) {
            return new MachineContactResolution(MACHINE_CONTACT_STALE, 0L);
        }
        // The section comes from the source cell; every triangle's source cell lies in the section
        // that emitted it.
        int sectionX = BlockPos.getX(sourceCell) >> 4;
        int sectionY = BlockPos.getY(sourceCell) >> 4;
        int sectionZ = BlockPos.getZ(sourceCell) >> 4;
        if (!machineContactSourceChunksLoaded(level, sectionX, sectionZ)) {
            return new MachineContactResolution(MACHINE_CONTACT_UNLOADED, 0L);
        }
        SurfaceNetDensityField.maybeClearThreadMemo();
        // The section may be rebuilt here; the source-cell and geometry checks below confirm the
        // witness still names the same triangle.
        SectionCollision section = contactSection(level, sectionX, sectionY, sectionZ);
        if (section == null) return new MachineContactResolution(MACHINE_CONTACT_UNLOADED, 0L);
        // A witness past the section's triangle count misses.
        if (triangleWitness > section.triangles.length) {
            return new MachineContactResolution(MACHINE_CONTACT_TARGET_MISS, 0L);
        }
        // Witness 1 names triangles[0].
        Triangle triangle = section.triangles[(int)triangleWitness - 1];
        MachineCollisionScratch scratch = MACHINE_SCRATCH.get();
        // The normal is passed unit length.
        scratch.beginContact(state, sourceCell, hitX, hitY, hitZ,
                normalX / normalLength, normalY / normalLength, normalZ / normalLength, family);
        try {
            // Both the source cell and the contact geometry must match the witnessed triangle.
            if (triangle.sourceCell != scratch.sourceCell || !triangle.matchesMachineContact(scratch)) {
                return new MachineContactResolution(MACHINE_CONTACT_TARGET_MISS, 0L);
            }
            // Writes scratch.resolution, and can fence the machine generation when the owner's
            // material changed.
            triangle.contributeMachineOwner(level, scratch);
            MachineContactResolution resolution = scratch.resolution;
            // Loading and generation are re-checked after owner resolution, which reads live
            // blocks.
            if (!machineContactSourceChunksLoaded(level, sectionX, sectionZ)) {
                return new MachineContactResolution(MACHINE_CONTACT_UNLOADED, 0L);
            }
            // A fence raised during contributeMachineOwner also lands here as stale.
            if (LEVEL_STATES.get(level) != state || state.machineGeneration != expectedGeneration) {
                return new MachineContactResolution(MACHINE_CONTACT_STALE, 0L);
            }
            // No resolution written is reported as ambiguous.
            return resolution == null ? new MachineContactResolution(MACHINE_CONTACT_AMBIGUOUS, 0L) : resolution;
        } finally {
            scratch.endContact();
        }
    }

    private static SectionCollision contactSection(ServerLevel level, int x, int y, int z) {
        return getOrBuild(level, x, y, z, MAX_EXACT_TRIANGLES);
    }

    /**
     * A solid-to-solid change of the owning macro material keeps the geometry, so it must fence
     * the machine generation by itself.
     */
    private static boolean isMachineMaterialRelevantChange(boolean previousSolid, boolean currentSolid,
            Object previousMaterial, Object currentMaterial) {
        // Material is compared by identity; a change to or from no material is not counted here.
        return previousSolid && currentSolid && previousMaterial != currentMaterial;
    }

    /** Advances the machine generation and queues the stale owner for invalidation. */
    private static void fenceMachineMaterial(Level level, LevelState state, BlockPos pos) {
        // Only machineGeneration moves here; cached sections and sweeps stay current until the
        // queued invalidation runs.
        synchronized (LOCK) {
            state.machineGeneration++;
        }
        SurfaceNetCollisionInvalidation.enqueue(level, pos);
    }

    private static MachineContactResolution selectMachinePhysicalOwner(BlockPos physical,
            boolean provenanceComplete, OwnerFilter ownerCheck, OwnerFilter toolCheck) {
        // A missing, incomplete or no longer present owner is ambiguous.
        if (physical == null || !provenanceComplete || ownerCheck == null || !ownerCheck.accepts(physical)) {
            return new MachineContactResolution(MACHINE_CONTACT_AMBIGUOUS, 0L);
        }
        // A present owner the tool cannot target is still named, with NOT_APPLICABLE and its
        // packed position.
        return new MachineContactResolution(toolCheck != null && toolCheck.accepts(physical)
                ? MACHINE_CONTACT_RESOLVED : MACHINE_CONTACT_NOT_APPLICABLE, physical.asLong());
    }

    /** Sections whose triangles can reach the envelope. */
    private static SurfaceNetSculptCollisionGuard.ScanBounds machinePlan(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        // Example: minX 3.2 and maxX 5.0 use blocks 3..4, widened by the halo to 1..6, section 0.
        return new SurfaceNetSculptCollisionGuard.ScanBounds(
                sectionOf(floor(minX) - SECTION_TRIANGLE_HALO), sectionOf(floor(minY) - SECTION_TRIANGLE_HALO),
                sectionOf(floor(minZ) - SECTION_TRIANGLE_HALO),
                sectionOf(inclusiveMax(minX, maxX) + SECTION_TRIANGLE_HALO),
                sectionOf(inclusiveMax(minY, maxY) + SECTION_TRIANGLE_HALO),
                sectionOf(inclusiveMax(minZ, maxZ) + SECTION_TRIANGLE_HALO));
    }

    /** The planned sections and a one-chunk ring, loaded without loading anything. */
    private static boolean machineSourceChunksLoaded(Level level, SurfaceNetSculptCollisionGuard.ScanBounds plan) {
        // The guard checks the X and Z section range; Y does not change which chunks are needed.
        return SurfaceNetSculptCollisionGuard.exactSourceChunksLoaded(level, plan.minX(), plan.maxX(), plan.minZ(),
                plan.maxZ());
    }

    private static boolean machineContactSourceChunksLoaded(Level level, int sectionX, int sectionZ) {
        return SurfaceNetSculptCollisionGuard.exactSourceChunksLoaded(level, sectionX, sectionX, sectionZ, sectionZ);
    }

    private static int machineSnapshotBufferStatus(int probeCount, int probeXYZLength, int probeDensityLength,
            int triangleDataLength, int sourceCellsLength) {
        // probeCount * 3 cannot overflow, because a count above 128 has already failed.
        if (probeCount < 0 || probeCount > MAX_MACHINE_COLLISION_PROBES
                || probeXYZLength < probeCount * 3 || probeDensityLength < probeCount
                || triangleDataLength < MAX_MACHINE_COLLISION_TRIANGLES * MACHINE_TRIANGLE_STRIDE
                || sourceCellsLength < MAX_MACHINE_COLLISION_TRIANGLES) return MACHINE_INVALID;
        return MACHINE_READY;
    }

    /** Envelope within the world and build height; at most 32 blocks per axis and 4096 blocks. */
    private static int machineSnapshotEnvelopeStatus(double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, int minBuildHeight, int maxBuildHeight) {
        // NaN fails isFinite, inverted bounds are invalid, and Y is held to build height instead
        // of the world limit.
        if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                || maxX < minX || maxY < minY || maxZ < minZ
                || Math.abs(minX) > MAX_WORLD_COORDINATE || Math.abs(maxX) > MAX_WORLD_COORDINATE
                || Math.abs(minZ) > MAX_WORLD_COORDINATE || Math.abs(maxZ) > MAX_WORLD_COORDINATE
                || minY < minBuildHeight || maxY > maxBuildHeight) return MACHINE_INVALID;
        // Example: minX 0.0 and maxX 32.0 give blocks 0..31, size 32, allowed; maxX 32.5 gives 33
        // and overflows.
        long sizeX = (long) inclusiveMax(minX, maxX) - floor(minX) + 1L;
        long sizeY = (long) inclusiveMax(minY, maxY) - floor(minY) + 1L;
        long sizeZ = (long) inclusiveMax(minZ, maxZ) - floor(minZ) + 1L;
        if (sizeX > MAX_MACHINE_AXIS_BLOCKS || sizeY > MAX_MACHINE_AXIS_BLOCKS || sizeZ > MAX_MACHINE_AXIS_BLOCKS
                || sizeX * sizeY * sizeZ > MAX_MACHINE_BLOCK_VOLUME) return MACHINE_OVERFLOW;
        return MACHINE_READY;
    }

    /** At most 32 sections, and at most 64 source chunks with their one-chunk ring. */
    private static int machineSnapshotGridStatus(int sectionsX, int sectionsY, int sectionsZ) {
        if (sectionsX <= 0 || sectionsY <= 0 || sectionsZ <= 0) return MACHINE_INVALID;
        long sections = (long) sectionsX * sectionsY * sectionsZ;
        // Example: 2x4x2 sections are 16, with (2+2) * (2+2) = 16 chunks, so ready; 7x1x1 is 7
        // sections and 9 * 3 = 27 chunks, also ready.
        long chunks = ((long) sectionsX + 2L) * ((long) sectionsZ + 2L);
        return sections > MAX_MACHINE_SECTIONS || chunks > MAX_MACHINE_SOURCE_CHUNKS ? MACHINE_OVERFLOW : MACHINE_READY;
    }

    private static int machineSnapshotV6WitnessStatus(long[] sourceCells, long[] triangleWitnesses) {
        // The witness array must be a different array from sourceCells and at least as long.
        return sourceCells != null && triangleWitnesses != null && triangleWitnesses != sourceCells
                && triangleWitnesses.length >= sourceCells.length ? MACHINE_READY : MACHINE_INVALID;
    }

    /**
     * The contact lies on the triangle within the exact-contact tolerance and faces the same way
     * as its outward normal; the given normal is normalized first.
     */
    private static boolean machineContactMatches(double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double triangleNormalX, double triangleNormalY, double triangleNormalZ,
            double hitX, double hitY, double hitZ, double normalX, double normalY, double normalZ) {
        double queryLength = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        double triangleLength = Math.sqrt(triangleNormalX * triangleNormalX + triangleNormalY * triangleNormalY
                + triangleNormalZ * triangleNormalZ);
        if (!Double.isFinite(queryLength) || queryLength < 1.0e-9 || triangleLength < 1.0e-9) return false;
        // Cosine between the two normals, whatever their lengths.
        double alignment = (normalX * triangleNormalX + normalY * triangleNormalY + normalZ * triangleNormalZ)
                / (queryLength * triangleLength);
        // Written as !(a >= b) so a NaN alignment fails.
        if (!(alignment >= MACHINE_CONTACT_NORMAL_DOT)) return false;
        double px = hitX - ax;
        double py = hitY - ay;
        double pz = hitZ - az;
        // Signed distance of the contact from the triangle's plane.
        double plane = (px * triangleNormalX + py * triangleNormalY + pz * triangleNormalZ) / triangleLength;
        if (!(Math.abs(plane) <= MACHINE_CONTACT_PLANE_EPSILON)) return false;
        double e0x = bx - ax;
        double e0y = by - ay;
        double e0z = bz - az;
        double e1x = cx - ax;
        double e1y = cy - ay;
        double e1z = cz - az;
        // Barycentric coordinates of the contact in the triangle's plane, from dot products of the
        // two edges.
        double d00 = e0x * e0x + e0y * e0y + e0z * e0z;
        double d01 = e0x * e1x + e0y * e1y + e0z * e1z;
        double d11 = e1x * e1x + e1y * e1y + e1z * e1z;
        double d20 = px * e0x + py * e0y + pz * e0z;
        double d21 = px * e1x + py * e1y + pz * e1z;
        double denominator = d00 * d11 - d01 * d01;
        // A degenerate triangle gives a near-zero determinant and never matches.
        if (!(Math.abs(denominator) > 1.0e-18)) return false;
        double v = (d11 * d20 - d01 * d21) / denominator;
        double w = (d00 * d21 - d01 * d20) / denominator;
        double u = 1.0D - v - w;
        // Each coordinate may be slightly negative, so contacts exactly on edges or vertices still
        // match.
        return u >= -MACHINE_CONTACT_EDGE_EPSILON && v >= -MACHINE_CONTACT_EDGE_EPSILON
                && w >= -MACHINE_CONTACT_EDGE_EPSILON;
    }

    // ------------------------------------------------------------------------------------------
    // Section cache and build
    // ------------------------------------------------------------------------------------------

    /** Call with LOCK held. */
    private static LevelState levelState(BlockGetter level) {
        // Creation happens under LOCK, so a new state is ordered with invalidation and clearing.
        return LEVEL_STATES.computeIfAbsent(level, ignored -> new LevelState());
    }

    /**
     * Cached section, or a fresh build published only into the generation it was built from.
     * Null when the section's source chunks are not loaded.
     */
    private static SectionCollision getOrBuild(BlockGetter level, int sectionX, int sectionY, int sectionZ,
            int triangleLimit) {
        LevelState state;
        SectionKey key;
        long regionGeneration;
        synchronized (LOCK) {
            state = levelState(level);
            key = new SectionKey(state, sectionX, sectionY, sectionZ);
            SectionCollision cached = CACHE.get(key);
            // A hit also refreshes the key's place in the access order.
            if (cached != null) {
                SECTION_HITS.incrementAndGet();
                return cached;
            }
            // A recorded overflow for this generation is returned without rebuilding.
            if (exactBuildOverflowCachedLocked(state, key, triangleLimit)) return SectionCollision.BUILD_OVERFLOW;
            // The generation seen with the miss; the publish check compares against it.
            regionGeneration = state.regionGeneration;
        }
        // Unloaded source chunks return null before building; non-Level getters skip the check.
        if (level instanceof Level concrete && !SurfaceNetSculptCollisionGuard.exactSourceChunksLoaded(concrete,
                sectionX, sectionX, sectionZ, sectionZ)) return null;
        // The build runs outside LOCK; two threads may build the same section, and the later
        // publish replaces the earlier.
        SectionCollision built = buildSection(level, sectionX, sectionY, sectionZ, triangleLimit);
        SECTION_BUILDS.incrementAndGet();
        synchronized (LOCK) {
            // A build raced by an edit, or for a cleared level, still answers this query but is
            // never cached.
            if (LEVEL_STATES.get(level) != state || state.regionGeneration != regionGeneration) return built;
            // Only builds at the hard cap are recorded as overflowed; every caller here passes
            // that cap.
            if (built == SectionCollision.BUILD_OVERFLOW && triangleLimit >= MAX_EXACT_TRIANGLES) {
                EXACT_BUILD_OVERFLOW_GENERATIONS.put(key, regionGeneration);
                SECTION_OVERFLOWS.incrementAndGet();
            }
            // An overflow is never cached as a section.
            if (built == SectionCollision.BUILD_OVERFLOW) return built;
            CACHE.put(key, built);
            // Eviction starts at the least recently used key and repeats until the size fits the
            // configured maximum.
            int maxSections = SmoothTerrainConfigManager.getCollisionCacheMaxSections();
            Iterator<SectionKey> eldest = CACHE.keySet().iterator();
            while (CACHE.size() > maxSections && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
        return built;
    }

    /** A section that overflowed the hard cap overflows again until its generation moves. */
    private static boolean exactBuildOverflowCachedLocked(LevelState state, SectionKey key, int triangleLimit) {
        Long regionGeneration = EXACT_BUILD_OVERFLOW_GENERATIONS.get(key);
        // Limits above MAX_EXACT_TRIANGLES bypass the record and rebuild.
        return regionGeneration != null && triangleLimit <= MAX_EXACT_TRIANGLES
                && state.regionGeneration == regionGeneration;
    }

    /**
     * Meshes one section: the macro lattice outside the fine coverage and the fine sculpt mesh of
     * every covered core block. A section over the triangle limit is never materialized.
     */
    private static SectionCollision buildSection(BlockGetter level, int sectionX, int sectionY, int sectionZ,
            int triangleLimit) {
        int baseX = sectionX << 4;
        int baseY = sectionY << 4;
        int baseZ = sectionZ << 4;
        // Example: with min build height -64, section Y -6 has baseY -96, and -96 + 16 + 4 = -76
        // is below -64, so it is empty without scanning.
        if (level instanceof Level concrete && (baseY + SECTION_SIZE + 4 < concrete.getMinBuildHeight()
                || baseY - 4 > concrete.getMaxBuildHeight())) return SectionCollision.EMPTY;
        SurfaceNetDensityField.maybeClearThreadMemo();
        MacroScratch scratch = MACRO_SCRATCH.get();
        // Both scans fill MACRO_SCRATCH: the first sets sculptedNearby, the second activeCarriers,
        // which emitFineSurface reads later.
        boolean sources = scanSectionSources(level, baseX, baseY, baseZ, scratch);
        SculptFineCoverage fineCoverage = scanFineCoverage(level, baseX, baseY, baseZ);
        if (!sources && fineCoverage == null) return SectionCollision.EMPTY;
        // TriangleList throws on passing the limit; the catch below turns that into
        // BUILD_OVERFLOW.
        TriangleList triangles = new TriangleList(triangleLimit);
        try {
            if (sources) {
                emitMacroSurface(level, scratch, baseX, baseY, baseZ, fineCoverage, scratch.sculptedNearby, triangles);
            }
            // Fine triangles are added after the macro ones, into the same list and limit.
            if (fineCoverage != null) emitFineSurface(level, baseX, baseY, baseZ, fineCoverage, triangles);
        } catch (TriangleBuildOverflow ignored) {
            return SectionCollision.BUILD_OVERFLOW;
        }
        // Every empty build returns the shared EMPTY instance.
        return triangles.size() == 0 ? SectionCollision.EMPTY : new SectionCollision(triangles);
    }

    /**
     * Whether any physical surface source can feed the section's macro lattice; also records
     * whether a sculpted block is nearby.
     */
    private static boolean scanSectionSources(BlockGetter level, int baseX, int baseY, int baseZ, MacroScratch scratch) {
        BlockPos.MutableBlockPos pos = scratch.pos;
        boolean sources = false;
        scratch.sculptedNearby = false;
        // Scans a two-block halo around the section, -2..17 on each axis, 20x20x20 blocks.
        for (int y = -2; y <= SECTION_SIZE + 1; y++) {
            for (int z = -2; z <= SECTION_SIZE + 1; z++) {
                for (int x = -2; x <= SECTION_SIZE + 1; x++) {
                    pos.set(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.getBlockState(pos);
                    if (state == null || state.isAir()) continue;
                    // A carrier that is not a snow overlay ends the scan at once and sets
                    // sculptedNearby; overlay carriers are skipped.
                    if (SurfaceExcavationTargets.isSculptCarrierState(state)) {
                        if (!SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)) {
                            scratch.sculptedNearby = true;
                            return true;
                        }
                    } else if (!sources && SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state)) {
                        sources = true;
                    }
                }
            }
        }
        return sources;
    }

    /**
     * Active fine carriers in the complete FineCoverage halo of the section, as a coverage, or
     * null when none covers a core block.
     */
    private static SculptFineCoverage scanFineCoverage(BlockGetter level, int baseX, int baseY, int baseZ) {
        MacroScratch scratch = MACRO_SCRATCH.get();
        BlockPos.MutableBlockPos pos = scratch.pos;
        LongOpenHashSet active = scratch.activeCarriers;
        active.clear();
        // Range from SculptFineCoverage's scan constants, relative to the section base.
        for (int y = SculptFineCoverage.ACTIVE_SCAN_MIN; y <= SculptFineCoverage.ACTIVE_SCAN_MAX; y++) {
            for (int z = SculptFineCoverage.ACTIVE_SCAN_MIN; z <= SculptFineCoverage.ACTIVE_SCAN_MAX; z++) {
                for (int x = SculptFineCoverage.ACTIVE_SCAN_MIN; x <= SculptFineCoverage.ACTIVE_SCAN_MAX; x++) {
                    pos.set(baseX + x, baseY + y, baseZ + z);
                    BlockState state = level.getBlockState(pos);
                    if (!SurfaceExcavationTargets.isSculptCarrierState(state)) continue;
                    // Only carriers whose block entity is a fine-coverage carrier count as active.
                    if (!SurfaceNetDensityField.isFineCoverageCarrier(level.getBlockEntity(pos))) continue;
                    active.add(pos.asLong());
                }
            }
        }
        if (active.isEmpty()) return null;
        // The predicate reads the active set, so only scanned carriers can cover anything.
        SculptFineCoverage coverage = SculptFineCoverage.build(baseX, baseY, baseZ,
                (x, y, z) -> active.contains(BlockPos.asLong(x, y, z)));
        // A coverage with no core block counts as none.
        return coverage.isEmpty() ? null : coverage;
    }

    /** Surface Nets over the macro collision lattice of lattice points -1..16 around the section. */
    private static void emitMacroSurface(BlockGetter level, MacroScratch scratch, int baseX, int baseY, int baseZ,
            SculptFineCoverage fineCoverage, boolean sculptedNearby, TriangleList triangles) {
        boolean anyInside = false;
        boolean anyOutside = false;
        // Lattice points -1..16, so cells at both section borders have all eight corners.
        for (int z = -1; z <= SECTION_SIZE; z++) {
            for (int y = -1; y <= SECTION_SIZE; y++) {
                for (int x = -1; x <= SECTION_SIZE; x++) {
                    float density = SurfaceNetDensityField.sampleCollisionLatticeDensity(
                            level, baseX + x, baseY + y, baseZ + z);
                    int index = latticeIndex(x, y, z);
                    boolean inside = SurfaceNetDensityField.isInside(density);
                    scratch.lattice[index] = density;
                    scratch.inside[index] = inside;
                    if (inside) anyInside = true;
                    else anyOutside = true;
                }
            }
        }
        // All inside or all outside means no crossing and no triangles.
        if (!anyInside || !anyOutside) return;
        float[] vertices = scratch.vertices;
        float[] corners = scratch.corners;
        float[] vertex = scratch.vertex;
        for (int lz = -1; lz < SECTION_SIZE; lz++) {
            for (int ly = -1; ly < SECTION_SIZE; ly++) {
                for (int lx = -1; lx < SECTION_SIZE; lx++) {
                    int cell = cellIndex(lx, ly, lz);
                    // present is reset per cell because the scratch is reused across builds.
                    scratch.present[cell] = false;
                    // Cells whose eight corners agree have no surface vertex.
                    if (uniformCell(scratch, lx, ly, lz)) continue;
                    // Corners: bottom face 0..3 around x and z, top face 4..7 in the same order.
                    corners[0] = scratch.lattice[latticeIndex(lx, ly, lz)];
                    corners[1] = scratch.lattice[latticeIndex(lx + 1, ly, lz)];
                    corners[2] = scratch.lattice[latticeIndex(lx + 1, ly, lz + 1)];
                    corners[3] = scratch.lattice[latticeIndex(lx, ly, lz + 1)];
                    corners[4] = scratch.lattice[latticeIndex(lx, ly + 1, lz)];
                    corners[5] = scratch.lattice[latticeIndex(lx + 1, ly + 1, lz)];
                    corners[6] = scratch.lattice[latticeIndex(lx + 1, ly + 1, lz + 1)];
                    corners[7] = scratch.lattice[latticeIndex(lx, ly + 1, lz + 1)];
                    // No vertex leaves present false; entries 0..2 are offsets within the cell,
                    // added to lx, ly and lz below.
                    if (!SurfaceNetDensityField.computeSurfaceVertexInto(corners, vertex)) continue;
                    // Section-local position; the one translation to world happens per quad.
                    int offset = cell * 6;
                    vertices[offset] = lx + vertex[0];
                    vertices[offset + 1] = ly + vertex[1];
                    vertices[offset + 2] = lz + vertex[2];
                    vertices[offset + 3] = vertex[3];
                    vertices[offset + 4] = vertex[4];
                    vertices[offset + 5] = vertex[5];
                    scratch.present[cell] = true;
                }
            }
        }
        // Each section owns the lattice edges that start at its own lattice points 0..15.
        for (int lz = 0; lz < SECTION_SIZE; lz++) {
            for (int ly = 0; ly < SECTION_SIZE; ly++) {
                for (int lx = 0; lx < SECTION_SIZE; lx++) {
                    boolean solid = scratch.inside[latticeIndex(lx, ly, lz)];
                    // X edge from point lx to lx + 1; the face points from the solid end toward
                    // the empty one, EAST when the first point is solid.
                    if (scratch.inside[latticeIndex(lx + 1, ly, lz)] != solid) {
                        Direction face = solid ? Direction.EAST : Direction.WEST;
                        emitMacroEdge(level, scratch, fineCoverage, baseX, baseY, baseZ, lx, ly, lz,
                                face, Direction.Axis.X, solid, solid, sculptedNearby, triangles);
                    }
                    if (scratch.inside[latticeIndex(lx, ly + 1, lz)] != solid) {
                        Direction face = solid ? Direction.UP : Direction.DOWN;
                        emitMacroEdge(level, scratch, fineCoverage, baseX, baseY, baseZ, lx, ly, lz,
                                face, Direction.Axis.Y, solid, !solid, sculptedNearby, triangles);
                    }
                    if (scratch.inside[latticeIndex(lx, ly, lz + 1)] != solid) {
                        Direction face = solid ? Direction.SOUTH : Direction.NORTH;
                        emitMacroEdge(level, scratch, fineCoverage, baseX, baseY, baseZ, lx, ly, lz,
                                face, Direction.Axis.Z, solid, solid, sculptedNearby, triangles);
                    }
                }
            }
        }
    }

    private static boolean uniformCell(MacroScratch scratch, int lx, int ly, int lz) {
        // True when all eight corners share the first corner's inside flag.
        boolean first = scratch.inside[latticeIndex(lx, ly, lz)];
        return scratch.inside[latticeIndex(lx + 1, ly, lz)] == first
                && scratch.inside[latticeIndex(lx + 1, ly, lz + 1)] == first
                && scratch.inside[latticeIndex(lx, ly, lz + 1)] == first
                && scratch.inside[latticeIndex(lx, ly + 1, lz)] == first
                && scratch.inside[latticeIndex(lx + 1, ly + 1, lz)] == first
                && scratch.inside[latticeIndex(lx + 1, ly + 1, lz + 1)] == first
                && scratch.inside[latticeIndex(lx, ly + 1, lz + 1)] == first;
    }

    /**
     * One lattice edge crossing: the quad joins the vertices of the four cells around the edge.
     * Where all four cells are covered by the fine mesh, that mesh owns the surface.
     */
    private static void emitMacroEdge(BlockGetter level, MacroScratch scratch, SculptFineCoverage fineCoverage,
            int baseX, int baseY, int baseZ, int lx, int ly, int lz, Direction face, Direction.Axis axis,
            boolean solid, boolean forward, boolean sculptedNearby, TriangleList triangles) {
        // q00 is the cell at the edge start; q01, q10 and q11 step back on the perpendicular axes.
        int x01 = axis == Direction.Axis.X ? lx : lx - 1;
        int y01 = axis == Direction.Axis.X ? ly - 1 : ly;
        int x11 = axis == Direction.Axis.X ? lx : lx - 1;
        int y11 = axis == Direction.Axis.Y ? ly : ly - 1;
        int z11 = axis == Direction.Axis.Z ? lz : lz - 1;
        int y10 = axis == Direction.Axis.Z ? ly - 1 : ly;
        int z10 = axis == Direction.Axis.Z ? lz : lz - 1;
        // coversLocal takes section-local cell coordinates, which can be -1 at the lower border.
        if (fineCoverage != null && fineCoverage.coversLocal(lx, ly, lz)
                && fineCoverage.coversLocal(x01, y01, lz)
                && fineCoverage.coversLocal(x11, y11, z11)
                && fineCoverage.coversLocal(lx, y10, z10)) return;
        float[] q00 = scratch.quad[0];
        float[] q01 = scratch.quad[1];
        float[] q11 = scratch.quad[2];
        float[] q10 = scratch.quad[3];
        int presentMask = 0;
        // Each present cell sets its own bit; cells without a vertex leave theirs clear.
        if (copyCellVertex(scratch, lx, ly, lz, q00)) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q00_PRESENT;
        if (copyCellVertex(scratch, x01, y01, lz, q01)) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q01_PRESENT;
        if (copyCellVertex(scratch, x11, y11, z11, q11)) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q11_PRESENT;
        if (copyCellVertex(scratch, lx, y10, z10, q10)) presentMask |= SurfaceNetBoundaryQuadSynthesis.Q10_PRESENT;
        // Example: three present cells give missing 1, and the fourth corner is synthesized.
        int missing = 4 - Integer.bitCount(presentMask);
        // No vertex around the edge at all emits nothing.
        if (missing == 4) return;
        int sourceX = baseX + lx;
        int sourceY = baseY + ly;
        int sourceZ = baseZ + lz;
        if (missing > 0) {
            // One real vertex is filled only where sculpt detail is visible next to the cell.
            boolean sculptPatchFill = missing == 3 && sculptedNearby
                    && sculptInfluenceNearSurfaceCell(level, sourceX, sourceY, sourceZ);
            float cellX = lx;
            float cellY = ly;
            float cellZ = lz;
            // Synthesis may decline, and then the edge emits nothing.
            if (!SurfaceNetBoundaryQuadSynthesis.synthesizeQuadInto(axis,
                    cellX, cellY, cellZ,
                    face.getStepX(), face.getStepY(), face.getStepZ(), presentMask, sculptPatchFill,
                    q00, q01, q11, q10)) return;
        }
        // The source cell is the edge's start block in world coordinates.
        long sourceCell = BlockPos.asLong(baseX + lx, baseY + ly, baseZ + lz);
        // Along the edge axis the solid endpoint is the start point when it is solid, else the
        // next one; an X edge at x 20 with a solid end gives solidX 21.
        int solidX = axis == Direction.Axis.X ? macroSolidEndpointLatticeCoordinate(sourceX, solid) : sourceX;
        int solidY = axis == Direction.Axis.Y ? macroSolidEndpointLatticeCoordinate(sourceY, solid) : sourceY;
        int solidZ = axis == Direction.Axis.Z ? macroSolidEndpointLatticeCoordinate(sourceZ, solid) : sourceZ;
        // The lattice point is the shared corner of the blocks solid - 1 .. solid on each axis.
        BlockPos displayOwner = SurfaceExcavationTargets.dominantMaterialOwner(level, solidX - 1, solidY - 1, solidZ - 1);
        float[] v0 = q00;
        // forward picks the winding: q00, q01, q11, q10, or the reverse through q10.
        float[] v1 = forward ? q01 : q10;
        float[] v2 = q11;
        float[] v3 = forward ? q10 : q01;
        // Moved to world space only now, because synthesis above works in section-local
        // coordinates.
        translateMacroVertexToWorld(v0, baseX, baseY, baseZ);
        translateMacroVertexToWorld(v1, baseX, baseY, baseZ);
        translateMacroVertexToWorld(v2, baseX, baseY, baseZ);
        translateMacroVertexToWorld(v3, baseX, baseY, baseZ);
        addMacroQuadWithEndpointProvenance(level, scratch, triangles, v0, v1, v2, v3, face,
                solidX, solidY, solidZ, sculptedNearby, displayOwner, sourceCell);
    }

    private static boolean copyCellVertex(MacroScratch scratch, int lx, int ly, int lz, float[] out) {
        int cell = cellIndex(lx, ly, lz);
        if (!scratch.present[cell]) return false;
        System.arraycopy(scratch.vertices, cell * 6, out, 0, 6);
        return true;
    }

    private static void translateMacroVertexToWorld(float[] vertex, int baseX, int baseY, int baseZ) {
        vertex[0] = (float) (baseX + (double) vertex[0]);
        vertex[1] = (float) (baseY + (double) vertex[1]);
        vertex[2] = (float) (baseZ + (double) vertex[2]);
    }

    /**
     * Macro provenance comes from the loaded solid lattice endpoint: a targetable baseline there
     * names the physical support, incomplete evidence stays uncertain, and only an empty but
     * complete baseline falls back to the display owner.
     */
    private static void addMacroQuadWithEndpointProvenance(BlockGetter level, MacroScratch scratch,
            TriangleList triangles, float[] v0, float[] v1, float[] v2, float[] v3, Direction face,
            int solidX, int solidY, int solidZ,
            boolean sculptedNearby, BlockPos displayOwner, long sourceCell) {
        // Lattice coordinates scaled to the fine grid, so the solid endpoint is a fine node.
        int solidFineX = solidX * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS;
        int solidFineY = solidY * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS;
        int solidFineZ = solidZ * SurfaceNetDensityField.UNIFIED_SUBDIVISIONS;
        TriangleProvenance provenance = scratch.provenance;
        // Baseline provenance first, then the source fields on the same reused object.
        setBaselineProvenance(level, solidFineX, solidFineY, solidFineZ, scratch.baseline, provenance);
        // Without a dominant material owner the source cell becomes the display owner.
        BlockPos owner = displayOwner != null ? displayOwner
                : new BlockPos(BlockPos.getX(sourceCell), BlockPos.getY(sourceCell), BlockPos.getZ(sourceCell));
        // macro true marks these triangles for the dominance re-check in
        // macroMaterialStillCurrent.
        provenance.source(sourceCell, owner, solidFineX, solidFineY, solidFineZ, ownerMaterial(level, owner),
                true);
        // The detail path runs only with a sculpted block nearby and visible displacement at one
        // of the 25 probe points.
        if (sculptedNearby && quadHasSculptDetail(level, v0, v1, v2, v3)) {
            addSculptDetailQuad(level, scratch, triangles, v0, v1, v2, v3, face, provenance);
        } else {
            addQuad(triangles, v0, v1, v2, v3, face, provenance);
        }
    }

    /** The baseline at a solid fine node: its physical support, uncertain, or the display owner. */
    private static void setBaselineProvenance(BlockGetter level, int solidFineX, int solidFineY, int solidFineZ,
            SurfaceExcavationTargets.BaselineSelection baseline, TriangleProvenance provenance) {
        // The live flag is true only for a real Level.
        SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(level, solidFineX, solidFineY, solidFineZ,
                level instanceof Level, baseline);
        // Every kind other than TARGETABLE and UNCERTAIN falls back to DISPLAY.
        switch (baseline.kind()) {
            case TARGETABLE -> provenance.set(Triangle.PROVENANCE_BASELINE, baseline.targetAnchor(),
                    baseline.targetMask(), baseline.physicalMask());
            case UNCERTAIN -> provenance.set(Triangle.PROVENANCE_UNCERTAIN, 0L, 0, 0);
            default -> provenance.set(Triangle.PROVENANCE_DISPLAY, 0L, 0, 0);
        }
    }

    /** Splits along the fixed v0-v2 diagonal. */
    private static void addQuad(TriangleList triangles, float[] v0, float[] v1, float[] v2, float[] v3,
            Direction face, TriangleProvenance provenance) {
        // Both triangles share the v0-v2 diagonal: (v0, v1, v2) and (v0, v2, v3).
        addTriangleWithProvenance(triangles, v0, v1, v2, face, provenance);
        addTriangleWithProvenance(triangles, v0, v2, v3, face, provenance);
    }

    /** Drops degenerate triangles; the normal is turned into the hemisphere of the quad's face. */
    private static void addTriangleWithProvenance(TriangleList triangles, float[] a, float[] b, float[] c,
            Direction face, TriangleProvenance provenance) {
        // Edges in double, so small triangles keep their precision.
        double e1x = (double) b[0] - a[0];
        double e1y = (double) b[1] - a[1];
        double e1z = (double) b[2] - a[2];
        double e2x = (double) c[0] - a[0];
        double e2y = (double) c[1] - a[1];
        double e2z = (double) c[2] - a[2];
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double lengthSq = nx * nx + ny * ny + nz * nz;
        // Written as !(x > y) so a NaN length is dropped too.
        if (!(lengthSq > MIN_TRIANGLE_AREA_SQ) || !Double.isFinite(lengthSq)) return;
        double scale = 1.0D / Math.sqrt(lengthSq);
        // Flips the normal when it points away from face, so every normal lies in the face's
        // hemisphere whatever the winding.
        if (nx * face.getStepX() + ny * face.getStepY() + nz * face.getStepZ() < 0.0D) scale = -scale;
        triangles.add(new Triangle(a, b, c, (float) (nx * scale), (float) (ny * scale), (float) (nz * scale),
                face, provenance));
    }

    /**
     * Legacy face displacement near sculpted blocks: an 8x8 grid over the quad, displaced, then
     * relaxed once by the shared stabilizer with its border pinned.
     */
    private static void addSculptDetailQuad(BlockGetter level, MacroScratch scratch, TriangleList triangles,
            float[] v0, float[] v1, float[] v2, float[] v3, Direction face, TriangleProvenance provenance) {
        int steps = SCULPT_DETAIL_SUBDIVISIONS;
        int stride = steps + 1;
        float[][] grid = scratch.detailGrid;
        float[][] snapshot = scratch.detailSnapshot;
        // 9x9 grid points placed bilinearly over the quad, then displaced in world space.
        for (int sy = 0; sy <= steps; sy++) {
            for (int sx = 0; sx <= steps; sx++) {
                float[] out = grid[sy * stride + sx];
                bilerpVertexInto(v0, v1, v2, v3, (float) sx / steps, (float) sy / steps, out);
                SurfaceNetDensityField.applySculptDisplacementToWorldVertex(level, out);
            }
        }
        // Positions copied before relaxing, so each interior point is stabilized from unrelaxed
        // neighbours, not from ones already moved.
        for (int i = 0; i < stride * stride; i++) {
            System.arraycopy(grid[i], 0, snapshot[i], 0, 3);
        }
        // Interior indices 1..7 only; the border rows and columns keep their displaced positions.
        for (int y = 1; y < steps; y++) {
            for (int x = 1; x < steps; x++) {
                int index = y * stride + x;
                SurfaceNetSculptGridStabilizer.stabilizePoint(snapshot[index], 0, snapshot[index - 1], 0,
                        snapshot[index + 1], 0, snapshot[index - stride], 0, snapshot[index + stride], 0,
                        grid[index], 0);
            }
        }
        // 64 sub-quads, 128 triangles, all with the quad's provenance.
        for (int sy = 0; sy < steps; sy++) {
            for (int sx = 0; sx < steps; sx++) {
                addQuad(triangles, grid[sy * stride + sx], grid[(sy + 1) * stride + sx],
                        grid[(sy + 1) * stride + sx + 1], grid[sy * stride + sx + 1], face, provenance);
            }
        }
    }

    /** Weights place v0 at (0,0), v1 at (0,1), v2 at (1,1) and v3 at (1,0). */
    private static void bilerpVertexInto(float[] v0, float[] v1, float[] v2, float[] v3, float u, float v,
            float[] out) {
        // Example: u 0.5 and v 0.25 give weights 0.375, 0.125, 0.125 and 0.375.
        float w00 = (1.0F - u) * (1.0F - v);
        float w01 = (1.0F - u) * v;
        float w11 = u * v;
        float w10 = u * (1.0F - v);
        // All six entries are blended, position and normal alike.
        for (int i = 0; i < 6; i++) {
            out[i] = v0[i] * w00 + v1[i] * w01 + v2[i] * w11 + v3[i] * w10;
        }
        // The blended normal is renormalized; a near-zero one is left as it is.
        float length = (float) Math.sqrt(out[3] * out[3] + out[4] * out[4] + out[5] * out[5]);
        if (length > 1.0e-6F) {
            out[3] /= length;
            out[4] /= length;
            out[5] /= length;
        }
    }

    private static boolean quadHasSculptDetail(BlockGetter level, float[] v0, float[] v1, float[] v2, float[] v3) {
        // 25 points, stopping at the first with displacement.
        int steps = SCULPT_DETAIL_PROBE_STEPS;
        for (int sy = 0; sy <= steps; sy++) {
            float v = (float) sy / steps;
            for (int sx = 0; sx <= steps; sx++) {
                float u = (float) sx / steps;
                float w00 = (1.0F - u) * (1.0F - v);
                float w01 = (1.0F - u) * v;
                float w11 = u * v;
                float w10 = u * (1.0F - v);
                float x = v0[0] * w00 + v1[0] * w01 + v2[0] * w11 + v3[0] * w10;
                float y = v0[1] * w00 + v1[1] * w01 + v2[1] * w11 + v3[1] * w10;
                float z = v0[2] * w00 + v1[2] * w01 + v2[2] * w11 + v3[2] * w10;
                if (sculptDisplacementAt(level, x, y, z)) return true;
            }
        }
        return false;
    }

    /** Tests the cell centre and six points 0.35 away on each axis. */
    private static boolean sculptInfluenceNearSurfaceCell(BlockGetter level, int cellX, int cellY, int cellZ) {
        // Cell centre, then six points 0.35 away along each axis.
        float x = cellX + 0.5F;
        float y = cellY + 0.5F;
        float z = cellZ + 0.5F;
        return sculptDisplacementAt(level, x, y, z) || sculptDisplacementAt(level, x - 0.35F, y, z)
                || sculptDisplacementAt(level, x + 0.35F, y, z) || sculptDisplacementAt(level, x, y - 0.35F, z)
                || sculptDisplacementAt(level, x, y + 0.35F, z) || sculptDisplacementAt(level, x, y, z - 0.35F)
                || sculptDisplacementAt(level, x, y, z + 0.35F);
    }

    private static boolean sculptDisplacementAt(BlockGetter level, float x, float y, float z) {
        return SurfaceNetDensityField.sampleSculptDisplacementMagnitudeAt(level, x, y, z) > SCULPT_DISPLACEMENT_EPSILON;
    }

    /** The fine sculpt mesh of every covered core block, blended onto the macro dual vertices. */
    private static void emitFineSurface(BlockGetter level, int baseX, int baseY, int baseZ,
            SculptFineCoverage fineCoverage, TriangleList triangles) {
        SculptVolumeMesher.CellVertexTransform transition = fineCoverage.transition(
                (x, y, z) -> SurfaceNetDensityField.sampleCollisionLatticeDensity(level, x, y, z));
        SculptVolumeMesher.ProvenanceDensitySampler sampler =
                (x, y, z, owners) -> SurfaceNetDensityField.sampleContinuousCollisionDensity(level, x, y, z, owners);
        FineTriangleEmitter emitter = new FineTriangleEmitter(level, triangles);
        LongOpenHashSet activeCarriers = MACRO_SCRATCH.get().activeCarriers;
        // try-with-resources closes the batch even when TriangleList overflows mid-emit; the
        // overflow still reaches buildSection.
        try (SculptVolumeMesher.OrderedBatch batch = SculptVolumeMesher.beginOrderedBatch(baseX, baseY, baseZ, sampler)) {
            for (int i = 0; i < fineCoverage.coreCount(); i++) {
                // Packed core anchor: x in bits 0..3, z in bits 4..7, y in bits 8..11, relative to
                // the section base.
                int packed = fineCoverage.coreAnchor(i);
                int worldX = baseX + (packed & 0xF);
                int worldZ = baseZ + ((packed >>> 4) & 0xF);
                int worldY = baseY + ((packed >>> 8) & 0xF);
                // Cores that cannot have a surface are skipped.
                if (!fineCoreMayCross(level, activeCarriers, worldX, worldY, worldZ)) continue;
                // beginCore sets the source cell and material for every quad of this core.
                emitter.beginCore(worldX, worldY, worldZ);
                batch.emitBlock(worldX, worldY, worldZ, transition, emitter);
            }
        }
    }

    /**
     * Without an active carrier next to it, a core block's fine density is the interpolated macro
     * lattice, which cannot cross the isolevel when every lattice point its fine cells read lies
     * on one side; such a block has no quad to emit.
     */
    private static boolean fineCoreMayCross(BlockGetter level, LongOpenHashSet activeCarriers,
            int worldX, int worldY, int worldZ) {
        // Any active carrier in the 3x3x3 neighbourhood can produce a crossing, so the core is
        // meshed.
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    if (activeCarriers.contains(BlockPos.asLong(worldX + x, worldY + y, worldZ + z))) return true;
                }
            }
        }
        // Otherwise the 4x4x4 lattice points -1..+2 are compared with the first; any one that
        // differs means a crossing is possible.
        boolean first = SurfaceNetDensityField.isInside(
                SurfaceNetDensityField.sampleCollisionLatticeDensity(level, worldX - 1, worldY - 1, worldZ - 1));
        for (int y = -1; y <= 2; y++) {
            for (int z = -1; z <= 2; z++) {
                for (int x = -1; x <= 2; x++) {
                    boolean inside = SurfaceNetDensityField.isInside(
                            SurfaceNetDensityField.sampleCollisionLatticeDensity(level, worldX + x, worldY + y, worldZ + z));
                    if (inside != first) return true;
                }
            }
        }
        return false;
    }

    /**
     * Fine quads take the provenance of their solid endpoint: its sculpt owners when the owner set
     * is complete, the baseline at that node when no sculpt owner lowered it, uncertain when the
     * owner set overflowed upstream.
     */
    private static final class FineTriangleEmitter implements SculptVolumeMesher.EndpointProvenanceQuadConsumer {
        private final BlockGetter level;
        private final TriangleList triangles;
        private final SurfaceExcavationTargets.BaselineSelection baseline =
                new SurfaceExcavationTargets.BaselineSelection();
        private final TriangleProvenance triangleProvenance = new TriangleProvenance();
        /**
         * Per-core state set by beginCore and read by every accepted quad.
         */
        private BlockPos core;
        private long sourceCell;
        private Block coreMaterial;

        private FineTriangleEmitter(BlockGetter level, TriangleList triangles) {
            this.level = level;
            this.triangles = triangles;
        }

        void beginCore(int worldX, int worldY, int worldZ) {
            core = new BlockPos(worldX, worldY, worldZ);
            sourceCell = BlockPos.asLong(worldX, worldY, worldZ);
            coreMaterial = ownerMaterial(level, core);
        }

        @Override
        public void accept(float[] v0, float[] v1, float[] v2, float[] v3, Direction side,
                SculptVolumeMesher.OwnerTies provenance, int solidFineX, int solidFineY, int solidFineZ) {
            boolean upstreamUncertain = provenance.overflowed();
            if (upstreamUncertain) {
                triangleProvenance.set(Triangle.PROVENANCE_UNCERTAIN, 0L, 0, 0);
            } else if (provenance.count() > 0) {
                triangleProvenance.set(Triangle.PROVENANCE_ACTIVE, provenance.anchor(), provenance.mask(), 0);
            } else {
                // No sculpt owner: the baseline at the same solid fine node.
                setBaselineProvenance(level, solidFineX, solidFineY, solidFineZ, baseline, triangleProvenance);
            }
            // macro false, so macroMaterialStillCurrent skips the dominance check for these
            // triangles.
            triangleProvenance.source(sourceCell, core, solidFineX, solidFineY, solidFineZ, coreMaterial, false);
            addQuad(triangles, v0, v1, v2, v3, side, triangleProvenance);
        }
    }

    /** Material of the owner's effective (original) state, or null when it has none. */
    private static Block ownerMaterial(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) return null;
        SurfaceExcavationTargets.Resolved resolved = SurfaceExcavationTargets.resolve(level, pos);
        // The block of the resolved effective state, not necessarily the block standing at pos.
        return resolved == null || resolved.effectiveState() == null ? null : resolved.effectiveState().getBlock();
    }

    // ------------------------------------------------------------------------------------------
    // Sections, triangles and their bounding volume hierarchy
    // ------------------------------------------------------------------------------------------

    private interface TriangleVisitor {
        /** False stops the traversal. */
        boolean visit(Triangle triangle);
    }

    /**
     * Immutable triangles of one section and a median-split BVH over them. Node n's left child is
     * n + 1; an inner node stores its right child, a leaf its first index into order.
     */
    private static final class SectionCollision {
        /**
         * Two distinct empty instances; callers compare by reference to tell an overflow from a
         * real empty section.
         */
        static final SectionCollision EMPTY = new SectionCollision(new TriangleList(0));
        static final SectionCollision BUILD_OVERFLOW = new SectionCollision(new TriangleList(0));

        final Triangle[] triangles;
        /**
         * Indices into triangles, reordered by the build; each leaf covers a contiguous range of
         * it.
         */
        private final int[] order;
        /**
         * Six floats per node: min xyz, then max xyz.
         */
        private final float[] nodeBounds;
        private final int[] nodeData;
        /**
         * Zero marks an inner node, a positive count a leaf.
         */
        private final int[] nodeCount;
        private int nodeTotal;

        SectionCollision(TriangleList list) {
            triangles = list.toArray();
            int count = triangles.length;
            order = new int[count];
            for (int i = 0; i < count; i++) order[i] = i;
            // At most 2n - 1 nodes are made, since each leaf holds at least one triangle; 2n + 1
            // is the allocated bound.
            int capacity = count == 0 ? 0 : 2 * count + 1;
            nodeBounds = new float[capacity * 6];
            nodeData = new int[capacity];
            nodeCount = new int[capacity];
            if (count > 0) {
                float[] centroids = new float[count * 3];
                for (int i = 0; i < count; i++) {
                    Triangle triangle = triangles[i];
                    centroids[i * 3] = (triangle.ax + triangle.bx + triangle.cx) / 3.0F;
                    centroids[i * 3 + 1] = (triangle.ay + triangle.by + triangle.cy) / 3.0F;
                    centroids[i * 3 + 2] = (triangle.az + triangle.bz + triangle.cz) / 3.0F;
                }
                build(0, count, centroids);
            }
        }

        private int build(int start, int end, float[] centroids) {
            // Preorder numbering: the left child is built straight after its parent, so its index
            // is node + 1.
            int node = nodeTotal++;
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            float maxZ = Float.NEGATIVE_INFINITY;
            float lowX = Float.POSITIVE_INFINITY;
            float lowY = Float.POSITIVE_INFINITY;
            float lowZ = Float.POSITIVE_INFINITY;
            float highX = Float.NEGATIVE_INFINITY;
            float highY = Float.NEGATIVE_INFINITY;
            float highZ = Float.NEGATIVE_INFINITY;
            // Two bounds: the triangles' box for traversal, and the centroids' box for choosing
            // the split axis.
            for (int i = start; i < end; i++) {
                Triangle triangle = triangles[order[i]];
                minX = Math.min(minX, triangle.minX());
                minY = Math.min(minY, triangle.minY());
                minZ = Math.min(minZ, triangle.minZ());
                maxX = Math.max(maxX, triangle.maxX());
                maxY = Math.max(maxY, triangle.maxY());
                maxZ = Math.max(maxZ, triangle.maxZ());
                int c = order[i] * 3;
                lowX = Math.min(lowX, centroids[c]);
                lowY = Math.min(lowY, centroids[c + 1]);
                lowZ = Math.min(lowZ, centroids[c + 2]);
                highX = Math.max(highX, centroids[c]);
                highY = Math.max(highY, centroids[c + 1]);
                highZ = Math.max(highZ, centroids[c + 2]);
            }
            int b = node * 6;
            nodeBounds[b] = minX;
            nodeBounds[b + 1] = minY;
            nodeBounds[b + 2] = minZ;
            nodeBounds[b + 3] = maxX;
            nodeBounds[b + 4] = maxY;
            nodeBounds[b + 5] = maxZ;
            float extentX = highX - lowX;
            float extentY = highY - lowY;
            float extentZ = highZ - lowZ;
            // Splits on the axis of largest centroid spread; ties prefer X, then Y.
            int axis = extentX >= extentY && extentX >= extentZ ? 0 : extentY >= extentZ ? 1 : 2;
            float extent = axis == 0 ? extentX : axis == 1 ? extentY : extentZ;
            // A leaf when at most four triangles remain or the centroids have no spread on the
            // axis; the negated test also stops on NaN.
            if (end - start <= BVH_LEAF_SIZE || !(extent > 0.0F)) {
                nodeData[node] = start;
                nodeCount[node] = end - start;
                return node;
            }
            // Median split: start 0 and end 10 split at 5.
            int middle = (start + end) >>> 1;
            selectByCentroid(start, end, middle, centroids, axis);
            build(start, middle, centroids);
            // Right child index stored in nodeData.
            nodeData[node] = build(middle, end, centroids);
            nodeCount[node] = 0;
            return node;
        }

        /** Orders order[start, end) so that the entry at k holds the k-th smallest centroid. */
        private void selectByCentroid(int start, int end, int k, float[] centroids, int axis) {
            // Quickselect over order[start, end) with a middle pivot.
            int low = start;
            int high = end - 1;
            while (high > low) {
                float pivot = centroids[order[(low + high) >>> 1] * 3 + axis];
                int i = low;
                int j = high;
                while (i <= j) {
                    while (centroids[order[i] * 3 + axis] < pivot) i++;
                    while (centroids[order[j] * 3 + axis] > pivot) j--;
                    if (i <= j) {
                        int swap = order[i];
                        order[i] = order[j];
                        order[j] = swap;
                        i++;
                        j--;
                    }
                }
                // Narrows to the side holding k; when k lies between j and i it is already in
                // place.
                if (k <= j) high = j;
                else if (k >= i) low = i;
                else return;
            }
        }

        /** Visits triangles whose bounds touch the box; false when stopped or the stack is too small. */
        boolean visitBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                int[] nodeStack, TriangleVisitor visitor) {
            // An empty section reports completion without visiting.
            if (nodeTotal == 0) return true;
            int top = 0;
            nodeStack[top++] = 0;
            while (top > 0) {
                int node = nodeStack[--top];
                int b = node * 6;
                // Node box cull against the query box.
                if (nodeBounds[b] > maxX || nodeBounds[b + 3] < minX
                        || nodeBounds[b + 1] > maxY || nodeBounds[b + 4] < minY
                        || nodeBounds[b + 2] > maxZ || nodeBounds[b + 5] < minZ) continue;
                int count = nodeCount[node];
                if (count > 0) {
                    int first = nodeData[node];
                    for (int i = first; i < first + count; i++) {
                        Triangle triangle = triangles[order[i]];
                        // Per-triangle bounds cull before the visitor.
                        if (triangle.maxX() < minX || triangle.minX() > maxX
                                || triangle.maxY() < minY || triangle.minY() > maxY
                                || triangle.maxZ() < minZ || triangle.minZ() > maxZ) continue;
                        if (!visitor.visit(triangle)) return false;
                    }
                } else {
                    // A stack too small for the children fails the traversal instead of skipping
                    // the subtree.
                    if (top + 2 > nodeStack.length) return false;
                    // Right child pushed first, so the left one is popped first.
                    nodeStack[top++] = nodeData[node];
                    nodeStack[top++] = node + 1;
                }
            }
            return true;
        }

        /** Offers every triangle the ray segment of the collector can reach. */
        void visitRay(RayCollector hits, int[] nodeStack) {
            if (nodeTotal == 0) return;
            int top = 0;
            nodeStack[top++] = 0;
            while (top > 0) {
                int node = nodeStack[--top];
                // Nodes the ray segment cannot reach are skipped.
                if (!hits.reachesNode(nodeBounds, node * 6)) continue;
                int count = nodeCount[node];
                if (count > 0) {
                    int first = nodeData[node];
                    for (int i = first; i < first + count; i++) hits.consider(triangles[order[i]]);
                } else if (top + 2 <= nodeStack.length) {
                    nodeStack[top++] = nodeData[node];
                    nodeStack[top++] = node + 1;
                }
            }
        }

        /** Appends every triangle touching the scratch envelope, stopping at the output cap. */
        private void copyMachineTriangles(MachineCollisionScratch scratch) {
            double[] triangleData = scratch.triangleData;
            long[] sourceCells = scratch.sourceCells;
            long[] triangleWitnesses = scratch.triangleWitnesses;
            // A linear scan in triangle index order, not the BVH; the index is what the v6 witness
            // records.
            for (int sectionTriangleIndex = 0; sectionTriangleIndex < triangles.length; sectionTriangleIndex++) {
                Triangle triangle = triangles[sectionTriangleIndex];
                if (triangle.maxX() < scratch.minX || triangle.minX() > scratch.maxX
                        || triangle.maxY() < scratch.minY || triangle.minY() > scratch.maxY
                        || triangle.maxZ() < scratch.minZ || triangle.minZ() > scratch.maxZ) continue;
                int triangleCount = scratch.triangleCount;
                // The 16385th touching triangle sets the overflow flag and stops; earlier ones
                // stay in the buffers.
                if (triangleCount >= MAX_MACHINE_COLLISION_TRIANGLES) {
                    scratch.copyOverflowed = true;
                    return;
                }
                triangle.writeMachineData(triangleData, triangleCount * MACHINE_TRIANGLE_STRIDE);
                sourceCells[triangleCount] = triangle.sourceCell;
                if (triangleWitnesses != null) {
                    // Stored plus one, so 0 never names a triangle.
                    triangleWitnesses[triangleCount] = (long)sectionTriangleIndex + 1L;
                }
                scratch.triangleCount = triangleCount + 1;
            }
        }
    }

    /**
     * One collision triangle: float world vertices, the outward unit normal, the face of its quad,
     * the physical source cell and the provenance of the quad's solid endpoint.
     */
    private static final class Triangle {
        /** Complete provenance without owners: the display owner may act. */
        static final byte PROVENANCE_DISPLAY = 0;
        /** Sculpt owners of the solid fine node, as an anchor and 3x3x3 mask. */
        static final byte PROVENANCE_ACTIVE = 1;
        /** Baseline support at the solid node, as target anchor, target and physical masks. */
        static final byte PROVENANCE_BASELINE = 2;
        /** Incomplete evidence: a front without tool authority. */
        static final byte PROVENANCE_UNCERTAIN = 3;

        final float ax;
        final float ay;
        final float az;
        final float bx;
        final float by;
        final float bz;
        final float cx;
        final float cy;
        final float cz;
        final float nx;
        final float ny;
        final float nz;
        final Direction face;
        /**
         * Packed block position of the emitting edge start or fine core.
         */
        final long sourceCell;
        /**
         * Owner named by plain rays and by the display fallback.
         */
        final BlockPos displayOwner;
        final Block displayMaterial;
        final byte provenanceKind;
        final long provenanceAnchor;
        final int provenanceMask;
        /**
         * Set only by baseline provenance; other kinds store 0.
         */
        final int physicalMask;
        final int solidFineX;
        final int solidFineY;
        final int solidFineZ;
        /** Emitted by the macro lattice rather than the fine sculpt mesh. */
        final boolean macro;

        Triangle(float[] a, float[] b, float[] c, float nx, float ny, float nz, Direction face,
                TriangleProvenance provenance) {
            this.ax = a[0];
            this.ay = a[1];
            this.az = a[2];
            this.bx = b[0];
            this.by = b[1];
            this.bz = b[2];
            this.cx = c[0];
            this.cy = c[1];
            this.cz = c[2];
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.face = face;
            // Every provenance field is copied, since the TriangleProvenance object is reused for
            // the next quad.
            this.sourceCell = provenance.sourceCell;
            this.displayOwner = provenance.displayOwner;
            this.displayMaterial = provenance.material;
            this.provenanceKind = provenance.kind;
            this.provenanceAnchor = provenance.anchor;
            this.provenanceMask = provenance.mask;
            this.physicalMask = provenance.physicalMask;
            this.solidFineX = provenance.solidFineX;
            this.solidFineY = provenance.solidFineY;
            this.solidFineZ = provenance.solidFineZ;
            this.macro = provenance.macro;
        }

        float minX() {
            return Math.min(ax, Math.min(bx, cx));
        }

        float minY() {
            return Math.min(ay, Math.min(by, cy));
        }

        float minZ() {
            return Math.min(az, Math.min(bz, cz));
        }

        float maxX() {
            return Math.max(ax, Math.max(bx, cx));
        }

        float maxY() {
            return Math.max(ay, Math.max(by, cy));
        }

        float maxZ() {
            return Math.max(az, Math.max(bz, cz));
        }

        Vec3 normal() {
            return new Vec3(nx, ny, nz);
        }

        /** Widens the float vertices and normal exactly: three vertices, then the normal. */
        void writeMachineData(double[] data, int offset) {
            // float to double widening is exact, so the machine data equals the stored vertices.
            data[offset] = ax;
            data[offset + 1] = ay;
            data[offset + 2] = az;
            data[offset + 3] = bx;
            data[offset + 4] = by;
            data[offset + 5] = bz;
            data[offset + 6] = cx;
            data[offset + 7] = cy;
            data[offset + 8] = cz;
            data[offset + 9] = nx;
            data[offset + 10] = ny;
            data[offset + 11] = nz;
        }

        /**
         * The owners this hit may name right now: the live physical support of a baseline hit,
         * the sculpt owners that still carry an active volume, or the display owner of complete
         * owner-free provenance; each only when the filter accepts it.
         */
        List<BlockPos> materializeRevalidatedOwners(BlockGetter level, double hitX, double hitY, double hitZ,
                OwnerFilter filter) {
            if (filter == null) return List.of();
            // Baseline hits name the live physical support behind the hit, at most one owner.
            if (provenanceKind == PROVENANCE_BASELINE) {
                BlockPos physicalOwner = selectLiveBaselineOwnerAt(level, hitX, hitY, hitZ);
                return physicalOwner != null && filter.accepts(physicalOwner) ? List.of(physicalOwner) : List.of();
            }
            if (provenanceKind == PROVENANCE_ACTIVE) {
                // Capacity from the mask's bit count.
                List<BlockPos> accepted = new ArrayList<>(Integer.bitCount(provenanceMask));
                int anchorX = BlockPos.getX(provenanceAnchor);
                int anchorY = BlockPos.getY(provenanceAnchor);
                int anchorZ = BlockPos.getZ(provenanceAnchor);
                // Owner bit layout from the anchor: x = bit / 9, y = bit % 3, z = (bit / 3) % 3;
                // bit 14 is offset (1, 2, 1).
                for (int bit = 0; bit < SculptVolumeMesher.MAX_PROVENANCE_OWNERS; bit++) {
                    if ((provenanceMask & (1 << bit)) == 0) continue;
                    BlockPos owner = new BlockPos(anchorX + bit / 9, anchorY + bit % 3, anchorZ + (bit / 3) % 3);
                    // Owners must still be live fine carriers, not just accepted by the filter.
                    if (liveFineCarrier(level, owner) && filter.accepts(owner)) accepted.add(owner);
                }
                // Of tied owners, the block physically behind the hit comes first.
                BlockPos behind = SurfaceExcavationTargets.physicalSolidSideOwner(
                        hitX, hitY, hitZ, face, provenanceAnchor, provenanceMask);
                // The block behind moves to the front only when more than one owner was accepted
                // and it is among them; remove returns false for null or absent.
                if (accepted.size() > 1 && accepted.remove(behind)) accepted.add(0, behind);
                return List.copyOf(accepted);
            }
            // Display provenance names the display owner alone, if the filter accepts it.
            if (provenanceKind == PROVENANCE_DISPLAY && provenanceMayUseDisplayOwner(false, 0)) {
                BlockPos owner = selectAcceptedOwner(displayOwner, List.of(displayOwner), filter::accepts);
                return owner == null ? List.of() : List.of(owner);
            }
            // Uncertain provenance names nobody.
            return List.of();
        }

        private boolean matchesMachineContact(MachineCollisionScratch scratch) {
            return machineContactMatches(ax, ay, az, bx, by, bz, cx, cy, cz, nx, ny, nz,
                    scratch.hitX, scratch.hitY, scratch.hitZ, scratch.normalX, scratch.normalY, scratch.normalZ);
        }

        /** Records the contact's owner resolution in the scratch. */
        void contributeMachineOwner(Level level, MachineCollisionScratch scratch) {
            switch (provenanceKind) {
                case PROVENANCE_ACTIVE -> contributeMachineMask(level, scratch, provenanceAnchor, provenanceMask);
                case PROVENANCE_BASELINE -> {
                    // Material check first: a change fences the generation and ends with stale.
                    if (!macroMaterialStillCurrent(level, scratch)) return;
                    SurfaceExcavationTargets.BaselineSelection live = scratch.baseline;
                    SurfaceExcavationTargets.resolveBaselineAtSolidFineNode(
                            level, solidFineX, solidFineY, solidFineZ, true, live);
                    // A live baseline that is no longer targetable is ambiguous.
                    if (live.kind() != SurfaceExcavationTargets.BaselineKind.TARGETABLE) {
                        scratch.resolution = new MachineContactResolution(MACHINE_CONTACT_AMBIGUOUS, 0L);
                        return;
                    }
                    // The owner comes from the live physical mask, not the recorded one.
                    BlockPos physicalOwner = SurfaceExcavationTargets.physicalSolidSideOwner(
                            scratch.hitX, scratch.hitY, scratch.hitZ, face, live.targetAnchor(), live.physicalMask());
                    contributeMachineCandidate(level, scratch, physicalOwner);
                }
                case PROVENANCE_DISPLAY -> {
                    if (macroMaterialStillCurrent(level, scratch)) {
                        contributeMachineCandidate(level, scratch, displayOwner);
                    }
                }
                // Uncertain and unknown kinds are ambiguous.
                default -> scratch.resolution = new MachineContactResolution(MACHINE_CONTACT_AMBIGUOUS, 0L);
            }
        }

        /** The sculpt owner directly behind the contact, if it is one of the node's owners. */
        private void contributeMachineMask(Level level, MachineCollisionScratch scratch, long anchor, int mask) {
            BlockPos physicalOwner = SurfaceExcavationTargets.physicalSolidSideOwner(
                    scratch.hitX, scratch.hitY, scratch.hitZ, face, anchor, mask);
            contributeMachineCandidate(level, scratch, physicalOwner);
        }

        private void contributeMachineCandidate(Level level, MachineCollisionScratch scratch, BlockPos physicalOwner) {
            SurfaceExcavationTargets.ToolFamily family = scratch.toolFamily;
            BlockPos.MutableBlockPos probe = scratch.probe;
            // Both filters share the scratch's mutable probe; each sets it before reading the
            // block.
            scratch.resolution = selectMachinePhysicalOwner(physicalOwner, physicalOwner != null,
                    (x, y, z) -> physicallyPresent(level, probe.set(x, y, z)),
                    (x, y, z) -> SurfaceExcavationTargets.canTarget(level, probe.set(x, y, z), family));
        }

        /**
         * The macro owner and its material must be what the snapshot saw; otherwise the machine
         * generation is fenced and the contact is stale.
         */
        private boolean macroMaterialStillCurrent(Level level, MachineCollisionScratch scratch) {
            BlockPos ownerPos = displayOwner;
            // A null display owner passes unchecked.
            if (ownerPos == null) return true;
            // Only a macro owner is chosen by dominance; a fine owner is its core block.
            BlockPos liveDominant = !macro ? null : SurfaceExcavationTargets.dominantMaterialOwnerLoaded(level,
                    Math.floorDiv(solidFineX, SurfaceNetDensityField.UNIFIED_SUBDIVISIONS) - 1,
                    Math.floorDiv(solidFineY, SurfaceNetDensityField.UNIFIED_SUBDIVISIONS) - 1,
                    Math.floorDiv(solidFineZ, SurfaceNetDensityField.UNIFIED_SUBDIVISIONS) - 1);
            Block liveMaterial = ownerMaterial(level, ownerPos);
            // moved: the live dominant owner is now some other block.
            boolean moved = liveDominant != null && !ownerPos.equals(liveDominant);
            // A material change counts only solid to solid with a different block.
            if (moved || isMachineMaterialRelevantChange(displayMaterial != null, liveMaterial != null,
                    displayMaterial, liveMaterial)) {
                BlockPos pos = ownerPos;
                // Fences the machine generation and queues the position for invalidation.
                fenceMachineMaterial(level, scratch.state, pos);
                scratch.resolution = new MachineContactResolution(MACHINE_CONTACT_STALE, 0L);
                return false;
            }
            return true;
        }

        /** The live physical support behind the hit, within the recorded physical mask. */
        private BlockPos selectLiveBaselineOwnerAt(BlockGetter level, double hitX, double hitY, double hitZ) {
            return SurfaceExcavationTargets.physicalSupportOwner(hitX, hitY, hitZ, face, provenanceAnchor,
                    physicalMask, pos -> physicallyPresent(level, pos));
        }

        BlockPos primaryOwner() {
            return displayOwner;
        }

        RayHit toRayHit(Vec3 position, double distance, List<BlockPos> owners) {
            // owners is never empty here: selectTier calls this only with a non-empty list.
            BlockPos owner = owners.get(0);
            // A unique sculpt owner means exactly one mask bit.
            boolean uniqueSculptOwner = provenanceKind == PROVENANCE_ACTIVE && Integer.bitCount(provenanceMask) == 1;
            // Baseline provenance always counts as one owner and carries a witness.
            boolean uniqueBaselineOwner = provenanceKind == PROVENANCE_BASELINE;
            BaselineWitness witness = uniqueBaselineOwner
                    ? new BaselineWitness(owner, provenanceAnchor, physicalMask, solidFineX, solidFineY, solidFineZ)
                    : null;
            return new RayHit(position, normal(), face, distance, owner, owners, uniqueSculptOwner,
                    uniqueBaselineOwner, witness);
        }
    }

    /** Provenance shared by the triangles of one quad while it is emitted. */
    private static final class TriangleProvenance {
        private byte kind;
        private long anchor;
        private int mask;
        private int physicalMask;
        private long sourceCell;
        private BlockPos displayOwner;
        private Block material;
        private int solidFineX;
        private int solidFineY;
        private int solidFineZ;
        private boolean macro;

        void set(byte kind, long anchor, int mask, int physicalMask) {
            this.kind = kind;
            this.anchor = anchor;
            this.mask = mask;
            this.physicalMask = physicalMask;
        }

        void source(long sourceCell, BlockPos displayOwner, int solidFineX, int solidFineY, int solidFineZ,
                Block material, boolean macro) {
            this.macro = macro;
            this.sourceCell = sourceCell;
            this.displayOwner = displayOwner;
            this.solidFineX = solidFineX;
            this.solidFineY = solidFineY;
            this.solidFineZ = solidFineZ;
            this.material = material;
        }
    }

    /** Growable triangle list that refuses to grow past its limit. */
    private static final class TriangleList {
        private final int limit;
        private Triangle[] items;
        private int size;

        TriangleList(int limit) {
            // A negative limit becomes 0.
            this.limit = Math.max(0, limit);
            // Initial capacity at most 64, and zero for a zero limit.
            this.items = new Triangle[Math.min(this.limit, 64)];
        }

        void add(Triangle triangle) {
            // Throws on the add past limit; the list keeps exactly limit items.
            if (size >= limit) throw new TriangleBuildOverflow();
            // Doubles when full, starting at 64, never beyond the limit.
            if (size == items.length) items = Arrays.copyOf(items, Math.min(limit, Math.max(64, size * 2)));
            items[size++] = triangle;
        }

        int size() {
            return size;
        }

        Triangle[] toArray() {
            return Arrays.copyOf(items, size);
        }
    }

    /** Stackless signal that a section build passed its triangle limit. */
    private static final class TriangleBuildOverflow extends RuntimeException {
        TriangleBuildOverflow() {
            // No message, no cause, suppression off and no stack trace, so throwing it costs
            // little.
            super(null, null, false, false);
        }
    }

    private static final class MacroScratch {
        /** Lattice points -1..16 and cells -1..15 on each axis. */
        private static final int LATTICE_DIM = SECTION_SIZE + 2;
        private static final int CELL_DIM = SECTION_SIZE + 1;

        final float[] lattice = new float[LATTICE_DIM * LATTICE_DIM * LATTICE_DIM];
        final boolean[] inside = new boolean[LATTICE_DIM * LATTICE_DIM * LATTICE_DIM];
        /**
         * Six floats per cell: cell-local position, then the three extra entries from
         * computeSurfaceVertexInto.
         */
        final float[] vertices = new float[CELL_DIM * CELL_DIM * CELL_DIM * 6];
        final boolean[] present = new boolean[CELL_DIM * CELL_DIM * CELL_DIM];
        final float[] corners = new float[8];
        final float[] vertex = new float[6];
        /**
         * Four quad corners, six floats each.
         */
        final float[][] quad = new float[4][6];
        final float[][] detailGrid = new float[(SCULPT_DETAIL_SUBDIVISIONS + 1) * (SCULPT_DETAIL_SUBDIVISIONS + 1)][6];
        final float[][] detailSnapshot =
                new float[(SCULPT_DETAIL_SUBDIVISIONS + 1) * (SCULPT_DETAIL_SUBDIVISIONS + 1)][3];
        final SurfaceExcavationTargets.BaselineSelection baseline = new SurfaceExcavationTargets.BaselineSelection();
        final TriangleProvenance provenance = new TriangleProvenance();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /** Active fine carriers found by the last coverage scan. */
        final LongOpenHashSet activeCarriers = new LongOpenHashSet();
        boolean sculptedNearby;
    }

    /**
     * Point (-1, -1, -1) is index 0 and (16, 16, 16) is 18^3 - 1 = 5831.
     */
    private static int latticeIndex(int x, int y, int z) {
        int dim = MacroScratch.LATTICE_DIM;
        return ((z + 1) * dim + (y + 1)) * dim + (x + 1);
    }

    /**
     * Cells run -1..15, so indices span 0..17^3 - 1.
     */
    private static int cellIndex(int x, int y, int z) {
        int dim = MacroScratch.CELL_DIM;
        return ((z + 1) * dim + (y + 1)) * dim + (x + 1);
    }

    /** Hits along one ray segment; a triangle whose normal Y is below minNormalY is ignored. */
    private static final class RayCollector {
        private double ox;
        private double oy;
        private double oz;
        private double dx;
        private double dy;
        private double dz;
        private double maxDistance;
        private double minNormalY;
        /**
         * The three arrays grow together by doubling.
         */
        private Triangle[] triangles = new Triangle[32];
        private double[] distances = new double[32];
        private int[] tier = new int[32];
        private int count;

        void begin(double ox, double oy, double oz, double dx, double dy, double dz, double maxDistance,
                double minNormalY) {
            // Drops the previous query's hits.
            release();
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.maxDistance = maxDistance;
            this.minNormalY = minNormalY;
        }

        void release() {
            Arrays.fill(triangles, 0, count, null);
            count = 0;
        }

        /** Slab test of a node box, slightly widened, against [0, maxDistance]. */
        boolean reachesNode(float[] bounds, int b) {
            double near = 0.0D;
            double far = maxDistance;
            for (int axis = 0; axis < 3; axis++) {
                double origin = axis == 0 ? ox : axis == 1 ? oy : oz;
                double direction = axis == 0 ? dx : axis == 1 ? dy : dz;
                // Bounds widened by 1e-4 so a ray grazing a face is not culled.
                double min = bounds[b + axis] - 1.0e-4D;
                double max = bounds[b + axis + 3] + 1.0e-4D;
                // Parallel to an axis: the origin must lie within the slab.
                if (Math.abs(direction) < 1.0e-12) {
                    if (origin < min || origin > max) return false;
                    continue;
                }
                double t1 = (min - origin) / direction;
                double t2 = (max - origin) / direction;
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
                if (near > far) return false;
            }
            return true;
        }

        void consider(Triangle triangle) {
            // Normal filter before the costlier ray test.
            if (triangle.ny < minNormalY) return;
            double t = intersectTriangleRay(triangle.ax, triangle.ay, triangle.az, triangle.bx, triangle.by,
                    triangle.bz, triangle.cx, triangle.cy, triangle.cz, ox, oy, oz, dx, dy, dz, maxDistance);
            // Negative means a miss or a hit beyond reach.
            if (t < 0.0D) return;
            if (count == triangles.length) {
                triangles = Arrays.copyOf(triangles, count * 2);
                distances = Arrays.copyOf(distances, count * 2);
                tier = Arrays.copyOf(tier, count * 2);
            }
            triangles[count] = triangle;
            distances[count] = t;
            count++;
        }

        /** Index of the nearest hit, the first one on a tie; -1 without hits. */
        int nearest() {
            int best = -1;
            for (int i = 0; i < count; i++) {
                // Strictly less, so the first of equal distances wins.
                if (best < 0 || distances[i] < distances[best]) best = i;
            }
            return best;
        }

        /** Fills tier with the hits on best's tier, ordered by distance, and returns their count. */
        int collectTier(double best) {
            int members = 0;
            for (int i = 0; i < count; i++) {
                if (!sameRayTier(distances[i], best)) continue;
                int j = members++;
                // Insertion sort into tier by distance; equal distances keep collection order.
                while (j > 0 && distances[tier[j - 1]] > distances[i]) {
                    tier[j] = tier[j - 1];
                    j--;
                }
                tier[j] = i;
            }
            return members;
        }
    }

    private static final class QueryScratch {
        final RayCollector hits = new RayCollector();
        final int[] nodeStack = new int[EXACT_NODE_STACK];
        final LongOpenHashSet visitedSections = new LongOpenHashSet();
        final PenetrationVisitor penetration = new PenetrationVisitor();
    }

    private static final class GroundBatch {
        /**
         * Weak, so the batch does not keep a discarded level reachable.
         */
        private WeakReference<BlockGetter> level = new WeakReference<>(null);
        private LevelState state;
        private long generation;
        private int memoEpoch;
    }

    /** Caller buffers of one snapshot copy, or the inputs of one contact resolution. */
    private static final class MachineCollisionScratch {
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
        private double[] triangleData;
        private long[] sourceCells;
        private long[] triangleWitnesses;
        private int triangleCount;
        private boolean copyOverflowed;
        private LevelState state;
        private long sourceCell;
        private double hitX;
        private double hitY;
        private double hitZ;
        private double normalX;
        private double normalY;
        private double normalZ;
        private SurfaceExcavationTargets.ToolFamily toolFamily;
        private MachineContactResolution resolution;
        private final SurfaceExcavationTargets.BaselineSelection baseline = new SurfaceExcavationTargets.BaselineSelection();
        private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        void beginCopy(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                double[] triangleData, long[] sourceCells, long[] triangleWitnesses) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.triangleData = triangleData;
            this.sourceCells = sourceCells;
            this.triangleWitnesses = triangleWitnesses;
            this.triangleCount = 0;
            this.copyOverflowed = false;
        }

        /**
         * Drops the caller's arrays so the thread-local scratch does not keep them reachable.
         */
        void endCopy() {
            triangleData = null;
            sourceCells = null;
            triangleWitnesses = null;
        }

        void beginContact(LevelState state, long sourceCell, double hitX, double hitY, double hitZ,
                double normalX, double normalY, double normalZ, SurfaceExcavationTargets.ToolFamily toolFamily) {
            this.state = state;
            this.sourceCell = sourceCell;
            this.hitX = hitX;
            this.hitY = hitY;
            this.hitZ = hitZ;
            this.normalX = normalX;
            this.normalY = normalY;
            this.normalZ = normalZ;
            this.toolFamily = toolFamily;
            // Resolution cleared, so one left from an earlier contact cannot leak into this one.
            this.resolution = null;
        }

        void endContact() {
            state = null;
            toolFamily = null;
            resolution = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Box/triangle SAT and ray/triangle intersection
    // ------------------------------------------------------------------------------------------

    /** Box, movement and triangle of one SAT test, and the interval it produced. */
    private static final class SatScratch {
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
        private double moveX;
        private double moveY;
        private double moveZ;
        private double v0x;
        private double v0y;
        private double v0z;
        private double v1x;
        private double v1y;
        private double v1z;
        private double v2x;
        private double v2y;
        private double v2z;
        private double enter;
        private double exit;
        /** Some axis touches within the skin at t = 0. */
        private boolean startBoundary;
        /** A touching axis separates as soon as the box moves. */
        private boolean startOpening;
        /** A touching axis closes as soon as the box moves. */
        private boolean startClosing;
        private final double[] clipBounds = new double[6];
        /**
         * Each sweep's scratch has its own visitor, reused by every query on that sweep.
         */
        private final ExactVisitor visitor = new ExactVisitor();

        void setBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        void setMove(double moveX, double moveY, double moveZ) {
            this.moveX = moveX;
            this.moveY = moveY;
            this.moveZ = moveZ;
        }

        void setTriangle(Triangle triangle) {
            v0x = triangle.ax;
            v0y = triangle.ay;
            v0z = triangle.az;
            v1x = triangle.bx;
            v1y = triangle.by;
            v1z = triangle.bz;
            v2x = triangle.cx;
            v2y = triangle.cy;
            v2z = triangle.cz;
        }

        void setTriangle(float[] vertices) {
            v0x = vertices[0];
            v0y = vertices[1];
            v0z = vertices[2];
            v1x = vertices[3];
            v1y = vertices[4];
            v1z = vertices[5];
            v2x = vertices[6];
            v2y = vertices[7];
            v2z = vertices[8];
        }
    }

    /**
     * Continuous SAT of the moving box against the static triangle on 13 axes: the three box
     * axes, the triangle normal and the nine edge cross products. False when one axis separates
     * over the whole movement; otherwise enter and exit bound the overlap in movement fractions.
     */
    private static boolean sweepTriangleAxes(SatScratch scratch) {
        // Interval starts unbounded and is narrowed axis by axis.
        scratch.enter = Double.NEGATIVE_INFINITY;
        scratch.exit = Double.POSITIVE_INFINITY;
        scratch.startBoundary = false;
        scratch.startOpening = false;
        scratch.startClosing = false;
        // The three box axes first, the cheapest tests.
        if (!aabbAxis(1.0D, 0.0D, 0.0D, scratch) || !aabbAxis(0.0D, 1.0D, 0.0D, scratch)
                || !aabbAxis(0.0D, 0.0D, 1.0D, scratch)) return false;
        double e0x = scratch.v1x - scratch.v0x;
        double e0y = scratch.v1y - scratch.v0y;
        double e0z = scratch.v1z - scratch.v0z;
        double e1x = scratch.v2x - scratch.v1x;
        double e1y = scratch.v2y - scratch.v1y;
        double e1z = scratch.v2z - scratch.v1z;
        double e2x = scratch.v0x - scratch.v2x;
        double e2y = scratch.v0y - scratch.v2y;
        double e2z = scratch.v0z - scratch.v2z;
        // Triangle normal from two edges.
        double nx = e0y * e1z - e0z * e1y;
        double ny = e0z * e1x - e0x * e1z;
        double nz = e0x * e1y - e0y * e1x;
        return aabbAxis(nx, ny, nz, scratch)
                && edgeAabbAxes(e0x, e0y, e0z, scratch)
                && edgeAabbAxes(e1x, e1y, e1z, scratch)
                && edgeAabbAxes(e2x, e2y, e2z, scratch);
    }

    /** The three box axes crossed with one triangle edge. */
    private static boolean edgeAabbAxes(double ex, double ey, double ez, SatScratch scratch) {
        // Box axis crossed with the edge: (1,0,0) x e = (0, -ez, ey), and likewise for Y and Z.
        return aabbAxis(0.0D, -ez, ey, scratch)
                && aabbAxis(ez, 0.0D, -ex, scratch)
                && aabbAxis(-ey, ex, 0.0D, scratch);
    }

    /**
     * Narrows the overlap interval on one axis. A gap within the contact skin counts as touching:
     * closing motion enters at once, opening or tangent motion leaves at once.
     */
    private static boolean aabbAxis(double axisX, double axisY, double axisZ, SatScratch scratch) {
        double length = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
        // A degenerate axis (a box axis parallel to the edge) carries no separation.
        if (!(length > 1.0e-12)) return true;
        double ax = axisX / length;
        double ay = axisY / length;
        double az = axisZ / length;
        // Box projection: centre plus a radius from the half extents along the axis.
        double center = (scratch.minX + scratch.maxX) * 0.5D * ax + (scratch.minY + scratch.maxY) * 0.5D * ay
                + (scratch.minZ + scratch.maxZ) * 0.5D * az;
        double radius = (scratch.maxX - scratch.minX) * 0.5D * Math.abs(ax)
                + (scratch.maxY - scratch.minY) * 0.5D * Math.abs(ay)
                + (scratch.maxZ - scratch.minZ) * 0.5D * Math.abs(az);
        double boxMin = center - radius;
        double boxMax = center + radius;
        double p0 = scratch.v0x * ax + scratch.v0y * ay + scratch.v0z * az;
        double p1 = scratch.v1x * ax + scratch.v1y * ay + scratch.v1z * az;
        double p2 = scratch.v2x * ax + scratch.v2y * ay + scratch.v2z * az;
        double triangleMin = Math.min(p0, Math.min(p1, p2));
        double triangleMax = Math.max(p0, Math.max(p1, p2));
        // Movement projected on the axis, per whole movement, so gap / speed is a movement
        // fraction.
        double speed = scratch.moveX * ax + scratch.moveY * ay + scratch.moveZ * az;
        double gapBelow = triangleMin - boxMax;
        double gapAbove = boxMin - triangleMax;
        // Triangle ahead of the box: only motion toward it closes the gap; gap 0.5 and speed 2
        // enter at 0.25.
        if (gapBelow > EXACT_CONTACT_SKIN) {
            if (speed <= 0.0D) return false;
            scratch.enter = Math.max(scratch.enter, gapBelow / speed);
            scratch.exit = Math.min(scratch.exit, (triangleMax - boxMin) / speed);
        } else if (gapAbove > EXACT_CONTACT_SKIN) {
            if (speed >= 0.0D) return false;
            scratch.enter = Math.max(scratch.enter, gapAbove / -speed);
            scratch.exit = Math.min(scratch.exit, (boxMax - triangleMin) / -speed);
        } else if (gapBelow >= -EXACT_CONTACT_SKIN || gapAbove >= -EXACT_CONTACT_SKIN) {
            scratch.startBoundary = true;
            // The side with the larger gap is the touching side.
            boolean below = gapBelow >= gapAbove;
            double closing = below ? speed : -speed;
            if (closing > 0.0D) {
                scratch.startClosing = true;
                scratch.enter = Math.max(scratch.enter, 0.0D);
                scratch.exit = Math.min(scratch.exit,
                        below ? (triangleMax - boxMin) / speed : (boxMax - triangleMin) / -speed);
            } else {
                // Opening or tangent motion leaves at time 0.
                scratch.startOpening = true;
                scratch.exit = Math.min(scratch.exit, 0.0D);
            }
        } else if (speed > 0.0D) {
            scratch.exit = Math.min(scratch.exit, (triangleMax - boxMin) / speed);
        } else if (speed < 0.0D) {
            scratch.exit = Math.min(scratch.exit, (boxMax - triangleMin) / -speed);
        }
        return true;
    }

    /** First contact as a movement fraction in [0, 1], or +infinity when the box stays free. */
    private static double sweepTime(SatScratch scratch) {
        // Empty interval: no shared overlap time.
        if (scratch.enter > scratch.exit + EXACT_TIME_EPSILON) return Double.POSITIVE_INFINITY;
        // A touching contact that opens separates immediately, whatever the other axes do.
        if (scratch.startOpening && scratch.exit <= EXACT_TIME_EPSILON) return Double.POSITIVE_INFINITY;
        // The overlap ended before the movement began.
        if (!(scratch.exit >= -EXACT_TIME_EPSILON)) return Double.POSITIVE_INFINITY;
        // Touching and closing at the start is an immediate contact.
        if (scratch.startClosing && !scratch.startOpening && scratch.enter <= 0.0D) return 0.0D;
        // Example: enter 0.4 and exit 0.9 give 0.4; enter 1.2 gives infinity.
        double time = Math.max(0.0D, scratch.enter);
        return time <= 1.0D ? time : Double.POSITIVE_INFINITY;
    }

    private static double sweepTriangle(SatScratch scratch) {
        return sweepTriangleAxes(scratch) ? sweepTime(scratch) : Double.POSITIVE_INFINITY;
    }

    /**
     * Watertight, double-sided ray/triangle test on the ray's dominant axis. Returns the distance
     * in units of the direction, or -1 for a miss, a coplanar ray or a hit at or behind the origin.
     */
    private static double intersectTriangleRay(double ax, double ay, double az, double bx, double by, double bz,
            double cx, double cy, double cz, double ox, double oy, double oz, double dx, double dy, double dz,
            double maxDistance) {
        // The dominant direction axis becomes kz; kx and ky follow cyclically.
        double absX = Math.abs(dx);
        double absY = Math.abs(dy);
        double absZ = Math.abs(dz);
        int kz = absX > absY ? (absX > absZ ? 0 : 2) : (absY > absZ ? 1 : 2);
        int kx = kz == 2 ? 0 : kz + 1;
        int ky = kx == 2 ? 0 : kx + 1;
        double dirZ = pick(kz, dx, dy, dz);
        // A zero direction component on the dominant axis misses.
        if (dirZ == 0.0D) return -1.0D;
        // Shear that maps the ray onto the kz axis.
        double shearX = pick(kx, dx, dy, dz) / dirZ;
        double shearY = pick(ky, dx, dy, dz) / dirZ;
        double shearZ = 1.0D / dirZ;
        double aRelX = ax - ox;
        double aRelY = ay - oy;
        double aRelZ = az - oz;
        double bRelX = bx - ox;
        double bRelY = by - oy;
        double bRelZ = bz - oz;
        double cRelX = cx - ox;
        double cRelY = cy - oy;
        double cRelZ = cz - oz;
        double aZ = pick(kz, aRelX, aRelY, aRelZ);
        double bZ = pick(kz, bRelX, bRelY, bRelZ);
        double cZ = pick(kz, cRelX, cRelY, cRelZ);
        double aX = pick(kx, aRelX, aRelY, aRelZ) - shearX * aZ;
        double aY = pick(ky, aRelX, aRelY, aRelZ) - shearY * aZ;
        double bX = pick(kx, bRelX, bRelY, bRelZ) - shearX * bZ;
        double bY = pick(ky, bRelX, bRelY, bRelZ) - shearY * bZ;
        double cX = pick(kx, cRelX, cRelY, cRelZ) - shearX * cZ;
        double cY = pick(ky, cRelX, cRelY, cRelZ) - shearY * cZ;
        // Scaled edge functions; mixed signs mean the ray passes outside.
        double u = cX * bY - cY * bX;
        double v = aX * cY - aY * cX;
        double w = bX * aY - bY * aX;
        // All positive or all negative is accepted, which makes the test double-sided.
        if ((u < 0.0D || v < 0.0D || w < 0.0D) && (u > 0.0D || v > 0.0D || w > 0.0D)) return -1.0D;
        double determinant = u + v + w;
        // Zero determinant: the ray lies in the triangle's plane.
        if (determinant == 0.0D) return -1.0D;
        // Distance from the sheared depths, in units of the given direction.
        double t = (u * shearZ * aZ + v * shearZ * bZ + w * shearZ * cZ) / determinant;
        // A hit at exactly 0 is a miss, so a triangle through the origin is not hit.
        return t > 0.0D && t <= maxDistance ? t : -1.0D;
    }

    private static double pick(int axis, double x, double y, double z) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }

    /** Exact-sweep traversal visitor; every triangle it tests costs one SAT test of the budget. */
    private static final class ExactVisitor implements TriangleVisitor {
        static final int OVERLAP = 0;
        static final int SWEEP = 1;
        static final int INTERVALS = 2;

        private ExactPlayerSweep sweep;
        private int mode;
        private boolean found;
        private double toi;
        private double[] intervals = new double[64];
        private int intervalCount;

        ExactVisitor begin(ExactPlayerSweep sweep, int mode) {
            this.sweep = sweep;
            this.mode = mode;
            this.found = false;
            this.toi = Double.POSITIVE_INFINITY;
            this.intervalCount = 0;
            return this;
        }

        @Override
        public boolean visit(Triangle triangle) {
            ExactPlayerSweep budgetOwner = sweep;
            // At zero budget the visitor stops, which callers read as indeterminate.
            if (budgetOwner.remainingSatTests <= 0) return false;
            budgetOwner.remainingSatTests--;
            SatScratch scratch = budgetOwner.scratch;
            scratch.setTriangle(triangle);
            // A separated triangle changes nothing; the traversal continues.
            if (!sweepTriangleAxes(scratch)) return true;
            if (mode == OVERLAP) {
                // OVERLAP counts only sweep time 0, a box touching or overlapping now.
                if (sweepTime(scratch) == 0.0D) {
                    found = true;
                    return false;
                }
            } else if (mode == SWEEP) {
                toi = Math.min(toi, sweepTime(scratch));
            } else if (!(scratch.startOpening && scratch.exit <= EXACT_TIME_EPSILON)) {
                // The interval is clamped to [0, 1 + epsilon]; an empty one or one starting after
                // 1 is dropped.
                double low = Math.max(0.0D, scratch.enter);
                double high = Math.min(1.0D + EXACT_TIME_EPSILON, scratch.exit);
                if (high > low && low <= 1.0D) {
                    // Grows by doubling, two doubles per interval.
                    if (intervalCount * 2 + 2 > intervals.length) intervals = Arrays.copyOf(intervals, intervals.length * 2);
                    intervals[intervalCount * 2] = low;
                    intervals[intervalCount * 2 + 1] = high;
                    intervalCount++;
                }
            }
            return true;
        }
    }

    /** Finds the overlapping triangle whose plane is deepest inside the box. */
    private static final class PenetrationVisitor implements TriangleVisitor {
        private final SatScratch scratch = new SatScratch();
        private double depth;
        private double normalX;
        private double normalY;
        private double normalZ;

        void begin(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            scratch.setBox(minX, minY, minZ, maxX, maxY, maxZ);
            scratch.setMove(0.0D, 0.0D, 0.0D);
            depth = 0.0D;
        }

        @Override
        public boolean visit(Triangle triangle) {
            scratch.setTriangle(triangle);
            // Only triangles overlapping now, with sweep time 0, count.
            if (sweepTriangle(scratch) != 0.0D) return true;
            double plane = triangle.nx * (double) triangle.ax + triangle.ny * (double) triangle.ay
                    + triangle.nz * (double) triangle.az;
            // The box corner furthest against the normal: min for positive components, max
            // otherwise.
            double boxLow = (triangle.nx >= 0.0F ? scratch.minX : scratch.maxX) * triangle.nx
                    + (triangle.ny >= 0.0F ? scratch.minY : scratch.maxY) * triangle.ny
                    + (triangle.nz >= 0.0F ? scratch.minZ : scratch.maxZ) * triangle.nz;
            // How far the box must move along the normal to clear the plane; a plane at y 64 with
            // an upward normal and box minY 63.7 gives 0.3.
            double needed = plane - boxLow;
            // Only a strictly deeper triangle replaces the current one.
            if (needed > depth) {
                depth = needed;
                normalX = triangle.nx;
                normalY = triangle.ny;
                normalZ = triangle.nz;
            }
            return true;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Owner policies
    // ------------------------------------------------------------------------------------------

    /**
     * The display owner when the filter accepts it; a rejected display owner never passes its
     * authority to another contributor. Without a display owner, the one accepted contributor.
     */
    static BlockPos selectAcceptedOwner(BlockPos displayOwner, List<BlockPos> contributors,
            Predicate<BlockPos> filter) {
        if (filter == null) return null;
        // A display owner decides alone: accepted or null.
        if (displayOwner != null) return filter.test(displayOwner) ? displayOwner : null;
        BlockPos accepted = null;
        if (contributors != null) {
            for (BlockPos contributor : contributors) {
                if (contributor == null || !filter.test(contributor)) continue;
                // Two different accepted contributors leave no unique owner; repeats of one
                // position are fine.
                if (accepted != null && !accepted.equals(contributor)) return null;
                accepted = contributor;
            }
        }
        return accepted;
    }

    /** First owner of the 3x3x3 provenance mask, in bit order, that the filter accepts. */
    static BlockPos selectAcceptedProvenanceOwner(long anchor, int mask, OwnerFilter filter) {
        if (filter == null) return null;
        int anchorX = BlockPos.getX(anchor);
        int anchorY = BlockPos.getY(anchor);
        int anchorZ = BlockPos.getZ(anchor);
        for (int bit = 0; bit < SculptVolumeMesher.MAX_PROVENANCE_OWNERS; bit++) {
            if ((mask & (1 << bit)) == 0) continue;
            int x = anchorX + bit / 9;
            int y = anchorY + bit % 3;
            int z = anchorZ + (bit / 3) % 3;
            // Bit order decides between several accepted owners.
            if (filter.accepts(x, y, z)) return new BlockPos(x, y, z);
        }
        return null;
    }

    /** Only complete provenance that names no owner may fall back to the display owner. */
    static boolean provenanceMayUseDisplayOwner(boolean provenanceIncomplete, int ownerCount) {
        // Incomplete provenance, or any named owner, rules out the display owner.
        return !provenanceIncomplete && ownerCount == 0;
    }

    /** The solid end of a macro lattice edge: the coordinate itself or the next one. */
    static int macroSolidEndpointLatticeCoordinate(int coordinate, boolean firstCornerSolid) {
        // Example: coordinate 20 with an empty first corner gives 21.
        return firstCornerSolid ? coordinate : coordinate + 1;
    }

    // ------------------------------------------------------------------------------------------
    // Hooks for the self tests
    // ------------------------------------------------------------------------------------------

    static double intersectTriangleRayForTest(double[] triangle, Vec3 origin, Vec3 direction, double maxDistance) {
        return intersectTriangleRay(triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                triangle[6], triangle[7], triangle[8], origin.x, origin.y, origin.z,
                direction.x, direction.y, direction.z, maxDistance);
    }

    static double exactTriangleSweepForTest(AABB box, Vec3 movement, float[] triangle) {
        SatScratch scratch = new SatScratch();
        scratch.setBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        scratch.setMove(movement.x, movement.y, movement.z);
        scratch.setTriangle(triangle);
        return sweepTriangle(scratch);
    }

    static boolean exactTriangleOverlapForTest(AABB box, float[] triangle) {
        SatScratch scratch = new SatScratch();
        scratch.setBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        scratch.setMove(0.0D, 0.0D, 0.0D);
        scratch.setTriangle(triangle);
        return sweepTriangle(scratch) == 0.0D;
    }

    static TriangleBuildCapProbe exactTriangleBuildCapForTest(int limit, int candidateAttempts) {
        TriangleList list = new TriangleList(limit);
        boolean overflowed = false;
        try {
            for (int i = 0; i < candidateAttempts; i++) {
                // Each add uses the same probe triangle; only the count matters.
                list.add(probeTriangle(0.0F, 0L));
            }
        } catch (TriangleBuildOverflow overflow) {
            overflowed = true;
        }
        return new TriangleBuildCapProbe(list.size(), overflowed);
    }

    static boolean exactBuildOverflowGenerationMatchesForTest(long recordedGeneration, long currentGeneration) {
        return recordedGeneration == currentGeneration;
    }

    static int machineSectionBuildLimitForTest() {
        return MAX_EXACT_TRIANGLES;
    }

    static int machineSnapshotCopyLimitForTest() {
        return MAX_MACHINE_COLLISION_TRIANGLES;
    }

    /** A section of sectionTriangles triangles, localTriangles of them inside a unit envelope. */
    static MachineSectionEnvelopeProbe machineSectionEnvelopeCopyForTest(int sectionTriangles, int localTriangles) {
        // Example: 10 triangles with 3 local puts three at 0.25 inside the unit envelope and seven
        // at 8.25 outside.
        TriangleList list = new TriangleList(MAX_EXACT_TRIANGLES);
        for (int i = 0; i < sectionTriangles; i++) {
            list.add(probeTriangle(i < localTriangles ? 0.25F : 8.25F, 0L));
        }
        SectionCollision section = new SectionCollision(list);
        MachineCollisionScratch scratch = new MachineCollisionScratch();
        scratch.beginCopy(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D,
                new double[MAX_MACHINE_COLLISION_TRIANGLES * MACHINE_TRIANGLE_STRIDE],
                new long[MAX_MACHINE_COLLISION_TRIANGLES], null);
        section.copyMachineTriangles(scratch);
        return new MachineSectionEnvelopeProbe(section.triangles.length, scratch.triangleCount, scratch.copyOverflowed);
    }

    static MachineTriangleCopyProbe copyMachineTriangleForTest(float[] vertices, float[] normal, long sourceCell) {
        TriangleProvenance provenance = new TriangleProvenance();
        provenance.set(Triangle.PROVENANCE_DISPLAY, 0L, 0, 0);
        provenance.source(sourceCell, BlockPos.of(sourceCell), 0, 0, 0, null, false);
        Triangle triangle = new Triangle(new float[] {vertices[0], vertices[1], vertices[2]},
                new float[] {vertices[3], vertices[4], vertices[5]}, new float[] {vertices[6], vertices[7], vertices[8]},
                normal[0], normal[1], normal[2], Direction.UP, provenance);
        double[] data = new double[MACHINE_TRIANGLE_STRIDE];
        triangle.writeMachineData(data, 0);
        return new MachineTriangleCopyProbe(data, triangle.sourceCell);
    }

    /**
     * A half-unit right triangle in a z plane at the offset, with uncertain provenance.
     */
    private static Triangle probeTriangle(float offset, long sourceCell) {
        TriangleProvenance provenance = new TriangleProvenance();
        provenance.set(Triangle.PROVENANCE_UNCERTAIN, 0L, 0, 0);
        provenance.source(sourceCell, BlockPos.of(sourceCell), 0, 0, 0, null, false);
        return new Triangle(new float[] {offset, offset, offset}, new float[] {offset + 0.5F, offset, offset},
                new float[] {offset, offset + 0.5F, offset}, 0.0F, 0.0F, 1.0F, Direction.SOUTH, provenance);
    }

    static int machineSnapshotBufferStatusForTest(int probeCount, int probeXYZLength, int probeDensityLength,
            int triangleDataLength, int sourceCellsLength) {
        return machineSnapshotBufferStatus(probeCount, probeXYZLength, probeDensityLength, triangleDataLength,
                sourceCellsLength);
    }

    static int machineSnapshotEnvelopeStatusForTest(double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, int minBuildHeight, int maxBuildHeight) {
        return machineSnapshotEnvelopeStatus(minX, minY, minZ, maxX, maxY, maxZ, minBuildHeight, maxBuildHeight);
    }

    static int machineSnapshotGridStatusForTest(int sectionsX, int sectionsY, int sectionsZ) {
        return machineSnapshotGridStatus(sectionsX, sectionsY, sectionsZ);
    }

    static int machineSnapshotV6WitnessStatusForTest(long[] sourceCells, long[] triangleWitnesses) {
        return machineSnapshotV6WitnessStatus(sourceCells, triangleWitnesses);
    }

    static boolean machineContactMatchesForTest(double[] triangle, double hitX, double hitY, double hitZ,
            double normalX, double normalY, double normalZ) {
        return machineContactMatches(triangle[0], triangle[1], triangle[2], triangle[3], triangle[4], triangle[5],
                triangle[6], triangle[7], triangle[8], triangle[9], triangle[10], triangle[11],
                hitX, hitY, hitZ, normalX, normalY, normalZ);
    }

    static boolean machineMaterialChangePolicyForTest(boolean previousSolid, boolean currentSolid,
            Object previousMaterial, Object currentMaterial) {
        return isMachineMaterialRelevantChange(previousSolid, currentSolid, previousMaterial, currentMaterial);
    }

    static MachineContactResolution selectMachinePhysicalOwnerForTest(BlockPos physical, boolean provenanceComplete,
            OwnerFilter ownerCheck, OwnerFilter toolCheck) {
        return selectMachinePhysicalOwner(physical, provenanceComplete, ownerCheck, toolCheck);
    }

    static BlockPos physicalSolidSideOwnerForTest(double hitX, double hitY, double hitZ, Direction face,
            long targetAnchor, int targetMask) {
        return SurfaceExcavationTargets.physicalSolidSideOwner(hitX, hitY, hitZ, face, targetAnchor, targetMask);
    }

    // ------------------------------------------------------------------------------------------
    // Small helpers
    // ------------------------------------------------------------------------------------------

    /** Applies queued invalidation and the thread's memo epoch before a query reads the field. */
    private static QueryScratch beginQuery(BlockGetter level) {
        // Applies pending edits before reading the field.
        SurfaceNetCollisionInvalidation.flush(level);
        SurfaceNetDensityField.maybeClearThreadMemo();
        return QUERY_SCRATCH.get();
    }

    /** A loaded block that still is a physical surface source. */
    private static boolean physicallyPresent(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // On a Level, out of build height or an unloaded chunk counts as absent without loading
        // it.
        if (level instanceof Level concrete
                && (pos.getY() < concrete.getMinBuildHeight() || pos.getY() >= concrete.getMaxBuildHeight()
                || !LoadedChunkAccess.hasFullChunk(concrete, pos.getX() >> 4, pos.getZ() >> 4))) return false;
        return SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, level.getBlockState(pos));
    }

    /** A loaded carrier whose sculpt volume is still active. */
    private static boolean liveFineCarrier(BlockGetter level, BlockPos pos) {
        if (!physicallyPresent(level, pos)) return false;
        BlockState state = level.getBlockState(pos);
        // A present block that is not a carrier is not a fine owner.
        if (!SurfaceExcavationTargets.isSculptCarrierState(state)) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return SurfaceNetDensityField.isFineCoverageCarrier(blockEntity);
    }

    private static Vec3 pointAlong(Vec3 origin, double dx, double dy, double dz, double distance) {
        return new Vec3(origin.x + dx * distance, origin.y + dy * distance, origin.z + dz * distance);
    }

    private static boolean isFinite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private static boolean validBox(AABB box) {
        // Zero-size boxes are valid; inverted or non-finite ones are not.
        return box != null && Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ)
                && box.maxX >= box.minX && box.maxY >= box.minY && box.maxZ >= box.minZ;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** Last block of an inclusive extent; a zero-width extent is its own block. */
    private static int inclusiveMax(double min, double max) {
        // Example: min 3.0 and max 5.0 give blocks 3..4; min and max 3.0 give 3.
        return Math.max(floor(min), floor(Math.nextDown(max)));
    }

    private static int sectionOf(double coordinate) {
        return Math.floorDiv(floor(coordinate), SECTION_SIZE);
    }

    private static int sectionOf(int block) {
        return Math.floorDiv(block, SECTION_SIZE);
    }

    private static long packSection(int x, int y, int z) {
        // Section coordinates packed with BlockPos.asLong.
        return BlockPos.asLong(x, y, z);
    }
}
