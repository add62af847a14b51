/*
 * Cuts a tree trunk collision mesh, loaded from an OBJ model path, into an immutable slice between
 * a lower height and an optional top height, and caches the result. Heights are snapped to a 1/32
 * lattice and component lists are normalised, so equal requests produce the same cache key; the
 * lookup and any build both run under one lock on an access-ordered map that holds at most 64
 * entries. Building clips each source triangle against horizontal planes and optional planes along
 * a component's axis, gathers the cut outlines into cap triangles, and subtracts an origin height
 * from every y. Each resulting Section precomputes bounded contact samples from its triangles and
 * maps hit points back to the canonical mesh.
 */
package com.draritix.objanim.common.collision;

import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.tree.TreeComponentFragments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder for the section cache, the clipping pipeline and the public lookup overloads;
 * every lookup overload eventually funnels into getSectionForPath or
 * getGroundedStumpSectionForPath.
 */
public final class FelledTrunkCollisionMesh {
    /**
     * Lattice used to snap cut heights, in steps of 1/32. For example 1.51 becomes round(48.32) =
     * 48, then 48 / 32 = 1.5, so nearby requests share one cached section.
     */
    private static final float CUT_QUANTIZATION = 32.0F;
    /**
     * Upper bound on cached sections; removeEldestEntry drops the least recently accessed entry
     * once a put pushes the size past this.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * Guards CACHE. In access-order mode even get reorders the map, so reads as well as writes
     * must hold this lock.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * The third constructor argument true selects access order, so each get moves its entry to the
     * tail and the head is always the least recently used entry.
     */
    private static final Map<String, Section> CACHE = new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Section> eldest) {
            // Called after every put: at 65 entries the eldest is removed, which keeps the map at
            // 64.
            return size() > MAX_ENTRIES;
        }
    };

    private FelledTrunkCollisionMesh() {
    }

    /**
     * One clipped slice of a canonical trunk mesh, shared through the cache. It holds the clipped
     * mesh in section-local coordinates together with per-triangle component and surface tags. It
     * also holds two sample sets that are computed once in the constructor.
     */
    public static final class Section {
        /**
         * Contact sampling uses a 4 × 8 grid of height bands and angular sectors, so it yields at
         * most 32 points.
         */
        private static final int CONTACT_HEIGHT_BINS = 4;
        private static final int CONTACT_RADIAL_BINS = 8;
        /**
         * The free-body grid has 6 × 10 = 60 cells; it only fills the capacity that remains after
         * the mandatory cap and component samples.
         */
        private static final int FREE_BODY_LONGITUDINAL_BINS = 6;
        private static final int FREE_BODY_RADIAL_BINS = 10;
        /**
         * Hard cap on free-body samples. If the mandatory samples alone exceed it, the set is
         * marked incomplete and left empty.
         */
        public static final int MAX_FREE_BODY_CONTACT_SAMPLES = 192;

        private final ObjCollisionMesh mesh;
        /**
         * The unclipped source mesh; component ids and summaries are always resolved against it,
         * never against the clipped mesh.
         */
        private final ObjCollisionMesh canonicalMesh;
        /**
         * Indexed by clipped-mesh triangle, giving the source component that triangle came from;
         * its length must equal mesh.triangleCount().
         */
        private final int[] canonicalComponentByTriangle;
        /**
         * Surface ordinal for each clipped triangle, read back through SURFACE_VALUES; same length
         * rule as canonicalComponentByTriangle.
         */
        private final byte[] surfaceByTriangle;
        /**
         * Encoded fragment intervals, read three ints at a time by clipToSection; they are kept
         * here so canonicalAxeLocalPosition can recompute fragment cut positions.
         */
        private final int[] componentIntervals;
        /**
         * Height that was subtracted from every y when the mesh was emitted;
         * canonicalLocalPosition adds it back. Grounded stump sections store 0 here.
         */
        private final float cutY;
        private final float topY;
        private final ContactSample[] contactSamples;
        private final ContactSample[] freeBodyContactSamples;
        private final byte[] freeBodyContactSurfaces;
        private final boolean freeBodyContactsComplete;

        /**
         * Null arrays and meshes are replaced by empty ones, so every accessor can index without
         * null checks.
         */
        private Section(ObjCollisionMesh mesh, ObjCollisionMesh canonicalMesh, int[] canonicalComponentByTriangle,
                        byte[] surfaceByTriangle, int[] componentIntervals, float cutY, float topY) {
            this.mesh = mesh == null ? ObjCollisionMesh.EMPTY : mesh;
            this.canonicalMesh = canonicalMesh == null ? ObjCollisionMesh.EMPTY : canonicalMesh;
            this.canonicalComponentByTriangle = canonicalComponentByTriangle == null
                    ? new int[0] : canonicalComponentByTriangle;
            this.surfaceByTriangle = surfaceByTriangle == null ? new byte[0] : surfaceByTriangle;
            this.componentIntervals = componentIntervals == null ? new int[0] : componentIntervals;
            this.cutY = cutY;
            this.topY = topY;
            // The per-triangle metadata is indexed by clipped-mesh triangle, so any length
            // mismatch would misattribute components and surfaces; construction fails rather than
            // keeping such a section.
            if (this.canonicalComponentByTriangle.length != this.mesh.triangleCount()
                    || this.surfaceByTriangle.length != this.mesh.triangleCount()) {
                throw new IllegalStateException("Felled section triangle metadata diverged from immutable BVH");
            }
            // The sample builders read mesh, surface() and canonicalComponent(), so they must run
            // after those fields are assigned.
            this.contactSamples = buildContactSamples();
            SampleSet freeBodySamples = buildFreeBodyContactSamples();
            this.freeBodyContactSamples = freeBodySamples.samples;
            this.freeBodyContactSurfaces = freeBodySamples.surfaces;
            this.freeBodyContactsComplete = freeBodySamples.complete;
        }

        public ObjCollisionMesh mesh() {
            return mesh;
        }

        public boolean isEmpty() {
            return mesh.isEmpty();
        }

        /**
         * True when every physical surface of this local cut section is represented by the
         * bounded movement samples (including all mandatory caps and components).
         */
        public boolean freeBodyContactsComplete() {
            return freeBodyContactsComplete;
        }

        public float cutY() {
            return cutY;
        }

        public float topY() {
            return topY;
        }

        /**
         * Taken from the canonical mesh, so every section cut from the same source reports the
         * same signature regardless of cut heights.
         */
        public long meshSignature() {
            return canonicalMesh.componentGeometrySignature();
        }

        public int rootComponent() {
            return canonicalMesh.rootComponent();
        }

        public int componentCount() {
            return canonicalMesh.components.componentCount();
        }

        public ObjCollisionMesh canonicalMesh() {
            return canonicalMesh;
        }

        /**
         * Returns a copy because Section instances are cached and shared between callers. The
         * ContactSample records inside the copy are the same instances, not copies.
         */
        public ContactSample[] contactSamples() {
            return contactSamples.clone();
        }

        public int contactSampleCount() {
            return contactSamples.length;
        }

        /**
         * Indexes the internal array directly without copying; an index outside
         * 0..contactSampleCount()-1 throws ArrayIndexOutOfBoundsException.
         */
        public ContactSample contactSample(int index) {
            return contactSamples[index];
        }

        public ContactSample[] freeBodyContactSamples() {
            return freeBodyContactSamples.clone();
        }

        public int freeBodyContactSampleCount() {
            return freeBodyContactSamples.length;
        }

        public ContactSample freeBodyContactSample(int index) {
            return freeBodyContactSamples[index];
        }

        public Surface freeBodyContactSurface(int index) {
            // The mask reads the byte as unsigned; any code past the last Surface falls back to
            // BARK.
            int code = freeBodyContactSurfaces[index] & 0xFF;
            return code < SURFACE_VALUES.length ? SURFACE_VALUES[code] : Surface.BARK;
        }

        /**
         * Sweep samples are the free-body contact samples themselves, so the count and the
         * elements match the free-body accessors.
         */
        public int freeBodySweepSampleCount() {
            return freeBodyContactSamples.length;
        }

        public ContactSample freeBodySweepSample(int index) {
            return freeBodyContactSamples[index];
        }

        /** Sweep samples keep the index of their source contact sample. */
        public int freeBodySweepSampleSourceIndex(int index) {
            return index;
        }

        /**
         * localPoint is in the clipped mesh's coordinates (y already shifted by cutY), and
         * component is the canonical id that the sample builders recorded for that triangle.
         */
        public record ContactSample(Vec3 localPoint, int component) {
        }

        /** Exact component id for a source emitted by this section. */
        public int canonicalComponent(int triangle) {
            // Returns -1 for triangle indices outside the clipped mesh, which lets the
            // two-argument overload detect that a fallback is needed.
            return triangle >= 0 && triangle < canonicalComponentByTriangle.length
                    ? canonicalComponentByTriangle[triangle] : -1;
        }

        public Surface surface(int triangle) {
            if (triangle < 0 || triangle >= surfaceByTriangle.length) {
                // Out-of-range triangles are treated as bark, so callers never see the
                // cap-specific handling for them.
                return Surface.BARK;
            }
            int code = surfaceByTriangle[triangle] & 0xFF;
            return code < SURFACE_VALUES.length ? SURFACE_VALUES[code] : Surface.BARK;
        }

        /**
         * Resolves a canonical component without exposing internal section geometry as public API.
         * Section-local hits must be converted to canonical local coordinates before this fallback.
         */
        public int canonicalComponent(int triangle, Vec3 sectionLocalHit) {
            int direct = canonicalComponent(triangle);
            if (direct >= 0) {
                return direct;
            }
            // The nearest-component search runs on the canonical mesh, so the hit is first lifted
            // from section-local y back to canonical y by adding cutY.
            Vec3 source = canonicalLocalPosition(sectionLocalHit);
            return canonicalMesh.components.nearestComponent(source.x, source.y, source.z);
        }

        public ObjMeshComponents.Component component(int component) {
            return canonicalMesh.component(component);
        }

        /**
         * Only y is shifted, because emission subtracts the origin from y alone. For example, with
         * cutY 2.5 a section-local point (1, 0.25, 0) maps to (1, 2.75, 0). A null input gives the
         * origin.
         */
        public Vec3 canonicalLocalPosition(Vec3 sectionLocal) {
            if (sectionLocal == null) {
                return Vec3.ZERO;
            }
            return new Vec3(sectionLocal.x, sectionLocal.y + cutY, sectionLocal.z);
        }

        /**
         * Takes only bark triangles and considers their three corners plus the centroid. Each
         * point is binned by height band of the section's bounding box and by angle around the box
         * centre. Each cell keeps its outermost point, and the result is compacted in cell order:
         * band first, then sector.
         */
        private ContactSample[] buildContactSamples() {
            if (mesh.isEmpty()) {
                return new ContactSample[0];
            }
            final int cells = CONTACT_HEIGHT_BINS * CONTACT_RADIAL_BINS;
            Vec3[] points = new Vec3[cells];
            int[] components = new int[cells];
            double[] scores = new double[cells];
            Arrays.fill(components, -1);
            Arrays.fill(scores, Double.NEGATIVE_INFINITY);
            double minY = mesh.minY;
            // A floor of 1e-9 avoids dividing by zero when every vertex has the same y.
            double height = Math.max(1.0E-9D, mesh.maxY - mesh.minY);
            double centerX = (mesh.minX + mesh.maxX) * 0.5D;
            double centerY = (mesh.minY + mesh.maxY) * 0.5D;
            double centerZ = (mesh.minZ + mesh.maxZ) * 0.5D;
            final float[] triangles = mesh.triangles;
            for (int triangle = 0; triangle < mesh.triangleCount(); triangle++) {
                if (surface(triangle) != Surface.BARK) {
                    continue;
                }
                int component = canonicalComponent(triangle);
                int offset = triangle * 9;
                for (int corner = 0; corner < 4; corner++) {
                    double x;
                    double y;
                    double z;
                    if (corner < 3) {
                        int at = offset + corner * 3;
                        x = triangles[at];
                        y = triangles[at + 1];
                        z = triangles[at + 2];
                    } else {
                        x = (triangles[offset] + triangles[offset + 3] + triangles[offset + 6]) / 3.0D;
                        y = (triangles[offset + 1] + triangles[offset + 4] + triangles[offset + 7]) / 3.0D;
                        z = (triangles[offset + 2] + triangles[offset + 5] + triangles[offset + 8]) / 3.0D;
                    }
                    // Clamping keeps y == maxY in the top band. For example, with minY 0 and
                    // height 2, y = 2 gives floor(4) = 4, which is clamped to 3, while y = 1.2
                    // gives floor(2.4) = 2.
                    int heightBin = Math.max(0,
                            Math.min(CONTACT_HEIGHT_BINS - 1,
                                    (int) Math.floor((y - minY) * CONTACT_HEIGHT_BINS / height)));
                    // atan2 returns [-π, π]; adding π maps it to [0, 2π]. For example, a point
                    // straight along +x has angle 0 and gives floor(π · 8 / 2π) = 4. Angle π would
                    // give 8, which floorMod wraps to sector 0.
                    double angle = Math.atan2(z - centerZ, x - centerX);
                    int radialBin = Math.floorMod((int) Math.floor(
                            (angle + Math.PI) * CONTACT_RADIAL_BINS / (Math.PI * 2.0D)), CONTACT_RADIAL_BINS);
                    int cell = heightBin * CONTACT_RADIAL_BINS + radialBin;
                    double dx = x - centerX;
                    double dy = y - centerY;
                    double dz = z - centerZ;
                    // Mostly squared horizontal distance from the centre; the 0.08 weight lets
                    // vertical offset count only a little, so the sample favours the outermost
                    // point in each cell.
                    double score = dx * dx + dz * dz + dy * dy * 0.08D;
                    // The comparison is strict, so on equal scores the first point seen keeps the
                    // cell. A NaN score never wins, because comparisons with NaN are false.
                    if (score > scores[cell]) {
                        scores[cell] = score;
                        points[cell] = new Vec3(x, y, z);
                        components[cell] = component;
                    }
                }
            }
            int count = 0;
            for (Vec3 point : points) {
                if (point != null) {
                    count++;
                }
            }
            ContactSample[] result = new ContactSample[count];
            int at = 0;
            for (int cell = 0; cell < cells; cell++) {
                if (points[cell] != null) {
                    result[at++] = new ContactSample(points[cell], components[cell]);
                }
            }
            return result;
        }

        /**
         * Builds three candidate pools in one pass. The first is a 60-cell grid fed by every
         * corner and centroid of every surface. The second keeps the best bark point per
         * component. The third keeps the best centroid per (component, cap surface). Caps, the
         * root and every other present component are mandatory. The grid only tops up the
         * remaining room, up to 192.
         */
        private SampleSet buildFreeBodyContactSamples() {
            if (mesh.isEmpty()) {
                return SampleSet.EMPTY;
            }
            int gridCells = FREE_BODY_LONGITUDINAL_BINS * FREE_BODY_RADIAL_BINS;
            Candidate[] grid = candidates(gridCells);
            int componentCount = canonicalMesh.componentCount();
            // Computed as a long so a huge component count cannot overflow the int multiplication;
            // if it would not fit an array size, the set is reported incomplete.
            long capSlotCount = (long) componentCount * SURFACE_VALUES.length;
            if (capSlotCount > Integer.MAX_VALUE) {
                return SampleSet.INCOMPLETE;
            }
            // Slots are indexed component * surfaceCount + ordinal and are created lazily, so the
            // null slots mark combinations that no cap triangle produced.
            Candidate[] componentCaps = new Candidate[(int) capSlotCount];
            Candidate[] components = candidates(componentCount);
            double minY = mesh.minY;
            double height = Math.max(1.0E-9D, mesh.maxY - mesh.minY);
            double centerX = (mesh.minX + mesh.maxX) * 0.5D;
            double centerY = (mesh.minY + mesh.maxY) * 0.5D;
            double centerZ = (mesh.minZ + mesh.maxZ) * 0.5D;
            final float[] triangles = mesh.triangles;
            // A global sequence number passed to Candidate.consider. It rises with every call, so
            // equal scores resolve in favour of the earliest point.
            int encounter = 0;
            for (int triangle = 0; triangle < mesh.triangleCount(); triangle++) {
                Surface sourceSurface = surface(triangle);
                int component = canonicalComponent(triangle);
                int offset = triangle * 9;
                ObjMeshComponents.Component componentSummary = canonicalMesh.component(component);
                // Angles are measured around the owning component's own centre when its summary
                // has one, so side branches get sectors around themselves. Only y is shifted in
                // section-local coordinates, so canonical x and z centres can be compared
                // directly.
                double radialCenterX = componentSummary != null && Double.isFinite(componentSummary.centerX())
                        ? componentSummary.centerX() : centerX;
                double radialCenterZ = componentSummary != null && Double.isFinite(componentSummary.centerZ())
                        ? componentSummary.centerZ() : centerZ;
                for (int corner = 0; corner < 4; corner++) {
                    double x;
                    double y;
                    double z;
                    if (corner < 3) {
                        int at = offset + corner * 3;
                        x = triangles[at];
                        y = triangles[at + 1];
                        z = triangles[at + 2];
                    } else {
                        x = (triangles[offset] + triangles[offset + 3] + triangles[offset + 6]) / 3.0D;
                        y = (triangles[offset + 1] + triangles[offset + 4] + triangles[offset + 7]) / 3.0D;
                        z = (triangles[offset + 2] + triangles[offset + 5] + triangles[offset + 8]) / 3.0D;
                    }
                    int longitudinal = Math.max(0,
                            Math.min(FREE_BODY_LONGITUDINAL_BINS - 1,
                                    (int) Math.floor((y - minY) * FREE_BODY_LONGITUDINAL_BINS / height)));
                    double angle = Math.atan2(z - radialCenterZ, x - radialCenterX);
                    int radial = Math.floorMod((int) Math.floor(
                            (angle + Math.PI) * FREE_BODY_RADIAL_BINS / (Math.PI * 2.0D)), FREE_BODY_RADIAL_BINS);
                    double dx = x - radialCenterX;
                    double dy = y - centerY;
                    double dz = z - radialCenterZ;
                    double score = dx * dx + dz * dz + dy * dy * 0.08D;
                    // Every point from every surface goes into the grid, so caps can also fill
                    // grid cells.
                    grid[longitudinal * FREE_BODY_RADIAL_BINS + radial]
                            .consider(x, y, z, component, sourceSurface, score, encounter++);
                    // Only bark points feed the per-component candidate, so a component counts as
                    // present only if it emitted at least one bark triangle.
                    if (sourceSurface == Surface.BARK && component >= 0 && component < components.length) {
                        components[component].consider(x, y, z, component, sourceSurface, score, encounter++);
                    }
                    // Cap triangles contribute only their centroid (corner 3) to the cap pools,
                    // which is one consider call per cap triangle.
                    if (corner == 3 && sourceSurface.isGeneratedCap()) {
                        // A cap whose component is outside the canonical component range cannot be
                        // placed in the slot table, so the whole set is reported incomplete rather
                        // than silently missing that cap.
                        if (component < 0 || component >= componentCount) {
                            return SampleSet.INCOMPLETE;
                        }
                        int capIndex = component * SURFACE_VALUES.length + sourceSurface.ordinal();
                        Candidate cap = componentCaps[capIndex];
                        if (cap == null) {
                            cap = new Candidate();
                            componentCaps[capIndex] = cap;
                        }
                        cap.consider(x, y, z, component, sourceSurface, score, encounter++);
                    }
                }
            }

            int root = canonicalMesh.rootComponent();
            int[] componentPriority = componentPriority(components, root);
            // The root is counted separately because componentPriority leaves it out; the present
            // caps are added below.
            int mandatoryCount = (root >= 0 && root < components.length && components[root].present ? 1 : 0)
                    + componentPriority.length;
            for (Surface sourceSurface : SURFACE_VALUES) {
                if (!sourceSurface.isGeneratedCap()) {
                    continue;
                }
                for (int component = 0; component < componentCount; component++) {
                    Candidate cap = componentCaps[component * SURFACE_VALUES.length + sourceSurface.ordinal()];
                    if (cap != null && cap.present) {
                        mandatoryCount++;
                    }
                }
            }
            // When the mandatory samples alone do not fit, the set is returned empty and
            // incomplete instead of truncated.
            if (mandatoryCount > MAX_FREE_BODY_CONTACT_SAMPLES) {
                return SampleSet.INCOMPLETE;
            }

            ContactSample[] samples = new ContactSample[MAX_FREE_BODY_CONTACT_SAMPLES];
            byte[] surfaces = new byte[MAX_FREE_BODY_CONTACT_SAMPLES];
            int count = 0;
            // Append order: caps grouped by surface in enum order, with components ascending
            // inside each group, then the root, then the other components by priority.
            for (Surface sourceSurface : SURFACE_VALUES) {
                if (!sourceSurface.isGeneratedCap()) {
                    continue;
                }
                for (int component = 0; component < componentCount; component++) {
                    count = append(samples, surfaces, count,
                            componentCaps[component * SURFACE_VALUES.length + sourceSurface.ordinal()]);
                }
            }
            if (root >= 0 && root < components.length) {
                count = append(samples, surfaces, count, components[root]);
            }
            for (int component : componentPriority) {
                count = append(samples, surfaces, count, components[component]);
            }
            // append skips duplicates and stops at capacity, so a mismatch here means some
            // mandatory candidate was not stored; the set is then marked incomplete.
            if (count != mandatoryCount) {
                return SampleSet.INCOMPLETE;
            }

            // Stops early once all 192 slots are full.
            for (int visit = 0; visit < gridCells && count < MAX_FREE_BODY_CONTACT_SAMPLES; visit++) {
                // 37 and 60 share no factor, so the visits reach all 60 cells once each, in a
                // scattered order: 0, 37, 14, 51, 28, 5, and so on. When room runs out, the kept
                // grid samples are therefore spread over bands and sectors rather than all taken
                // from the bottom.
                int cell = Math.floorMod(visit * 37, gridCells);
                count = append(samples, surfaces, count, grid[cell]);
            }
            // Trimmed copies keep only the filled prefix; this path always reports a complete set.
            return new SampleSet(Arrays.copyOf(samples, count), Arrays.copyOf(surfaces, count));
        }

        /**
         * Collects present non-root components and insertion-sorts them with componentBefore.
         * Equal elements are never moved past each other, so the order is deterministic.
         */
        private int[] componentPriority(Candidate[] components, int root) {
            int[] priority = new int[components.length];
            int count = 0;
            for (int component = 0; component < components.length; component++) {
                if (component != root && components[component].present) {
                    priority[count++] = component;
                }
            }
            for (int index = 1; index < count; index++) {
                int value = priority[index];
                int cursor = index;
                while (cursor > 0 && componentBefore(value, priority[cursor - 1])) {
                    priority[cursor] = priority[cursor - 1];
                    cursor--;
                }
                priority[cursor] = value;
            }
            return Arrays.copyOf(priority, count);
        }

        /**
         * Orders by larger wood volume first, then by more triangles, then by lower id. For
         * example, volumes 2.0 and 1.5 give compare(1.5, 2.0) = -1, so first goes ahead. A missing
         * summary counts as volume 0 and 0 triangles.
         */
        private boolean componentBefore(int first, int second) {
            ObjMeshComponents.Component a = canonicalMesh.component(first);
            ObjMeshComponents.Component b = canonicalMesh.component(second);
            double volumeA = a == null ? 0.0D : a.woodVolume();
            double volumeB = b == null ? 0.0D : b.woodVolume();
            int volume = Double.compare(volumeB, volumeA);
            if (volume != 0) {
                return volume < 0;
            }
            int trianglesA = a == null ? 0 : a.triangleCount();
            int trianglesB = b == null ? 0 : b.triangleCount();
            int triangleCount = Integer.compare(trianglesB, trianglesA);
            return triangleCount != 0 ? triangleCount < 0 : first < second;
        }

        /**
         * Pre-fills every slot, so grid and component candidates can call consider directly; a
         * negative count gives an empty array.
         */
        private static Candidate[] candidates(int count) {
            Candidate[] result = new Candidate[Math.max(0, count)];
            for (int index = 0; index < result.length; index++) {
                result[index] = new Candidate();
            }
            return result;
        }

        /**
         * Returns the new count, or the old one when the candidate is absent, the buffer is full,
         * or an identical sample is already stored. Identical means the same component and surface
         * byte and bit-identical coordinates, found by a linear scan over at most 192 entries.
         */
        private static int append(ContactSample[] samples, byte[] surfaces, int count, Candidate candidate) {
            if (candidate == null || !candidate.present || count >= MAX_FREE_BODY_CONTACT_SAMPLES) {
                return count;
            }
            for (int index = 0; index < count; index++) {
                ContactSample existing = samples[index];
                Vec3 point = existing.localPoint();
                if (existing.component() == candidate.component
                        && surfaces[index] == candidate.surface
                        && Double.doubleToLongBits(point.x) == Double.doubleToLongBits(candidate.x)
                        && Double.doubleToLongBits(point.y) == Double.doubleToLongBits(candidate.y)
                        && Double.doubleToLongBits(point.z) == Double.doubleToLongBits(candidate.z)) {
                    return count;
                }
            }
            samples[count] = new ContactSample(new Vec3(candidate.x, candidate.y, candidate.z), candidate.component);
            surfaces[count] = candidate.surface;
            return count + 1;
        }

        /**
         * Mutable best-so-far holder; present stays false until a finite point with a non-null
         * surface is accepted.
         */
        private static final class Candidate {
            boolean present;
            double x;
            double y;
            double z;
            int component;
            byte surface;
            double score;
            int encounter;

            void consider(double x, double y, double z, int component, Surface sourceSurface,
                          double score, int encounter) {
                // Non-finite coordinates or scores are ignored, so a stored candidate always has
                // finite values.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                        || sourceSurface == null || !Double.isFinite(score)) {
                    return;
                }
                // A candidate is replaced only by a strictly higher score, or by an equal score
                // with a smaller encounter number.
                if (present && (score < this.score || (score == this.score && encounter >= this.encounter))) {
                    return;
                }
                present = true;
                this.x = x;
                this.y = y;
                this.z = z;
                this.component = component;
                this.surface = (byte) sourceSurface.ordinal();
                this.score = score;
                this.encounter = encounter;
            }
        }

        private static final class SampleSet {
            /**
             * An empty mesh has nothing to represent, so EMPTY counts as complete. INCOMPLETE
             * carries no samples and reports complete as false.
             */
            static final SampleSet EMPTY = new SampleSet(new ContactSample[0], new byte[0], true);
            static final SampleSet INCOMPLETE = new SampleSet(new ContactSample[0], new byte[0], false);

            final ContactSample[] samples;
            final byte[] surfaces;
            final boolean complete;

            SampleSet(ContactSample[] samples, byte[] surfaces) {
                this(samples, surfaces, true);
            }

            SampleSet(ContactSample[] samples, byte[] surfaces, boolean complete) {
                this.samples = samples;
                this.surfaces = surfaces;
                this.complete = complete;
            }
        }

        /**
         * Maps a hit to a canonical position for an axe cut. Bark hits are returned as lifted.
         * Hits on the section's own caps get y moved one lattice step inside the section. Hits on
         * fragment caps are slid along the component axis to an interior lattice position. Returns
         * null whenever no such interior position exists.
         */
        @Nullable
        public Vec3 canonicalAxeLocalPosition(int triangle, Vec3 sectionLocal) {
            Vec3 canonical = canonicalLocalPosition(sectionLocal);
            Surface surface = surface(triangle);
            if (!surface.isGeneratedCap()) {
                return canonical;
            }
            if (surface == Surface.SECTION_LOWER_CAP || surface == Surface.SECTION_UPPER_CAP) {
                // Example: cutY 2.0 and topY 4.0 with the lower cap give quantizeCut(2.03125) =
                // 2.03125, which lies strictly between them and becomes the new y.
                double y = interiorSectionCut(cutY, topY, surface == Surface.SECTION_LOWER_CAP);
                return Double.isFinite(y) ? new Vec3(canonical.x, y, canonical.z) : null;
            }
            // Reaching here means a PCA cap, whose target depends on the component's encoded
            // fragment interval.
            int componentId = canonicalComponent(triangle);
            ObjMeshComponents.Component component = canonicalMesh.component(componentId);
            if (component == null) {
                return null;
            }
            TreeComponentFragments.Interval interval = TreeComponentFragments.interval(
                    componentIntervals, component);
            double target = interiorFragmentCut(interval, surface == Surface.PCA_LOWER_CAP);
            if (!Double.isFinite(target)) {
                return null;
            }
            double current = TreeComponentFragments.projection(component, canonical);
            double axisLengthSquared = component.axisX() * component.axisX()
                    + component.axisY() * component.axisY() + component.axisZ() * component.axisZ();
            // The negated comparison also rejects a NaN axis length.
            if (!(axisLengthSquared > 1.0E-12D) || !Double.isFinite(current)) {
                return null;
            }
            // Moving by axis · shift changes the dot product with the axis by exactly target -
            // current. For example, with axis (0, 2, 0), current 1.0 and target 1.5, the shift is
            // 0.5 / 4 = 0.125 and y moves by 0.25.
            double shift = (target - current) / axisLengthSquared;
            return canonical.add(component.axisX() * shift, component.axisY() * shift, component.axisZ() * shift);
        }
    }

    /**
     * Ordinals are stored as bytes in section metadata and used in cap slot indices, so reordering
     * or inserting constants changes stored codes and sample order.
     */
    public enum Surface {
        BARK,
        SECTION_LOWER_CAP,
        SECTION_UPPER_CAP,
        PCA_LOWER_CAP,
        PCA_UPPER_CAP;

        public boolean isGeneratedCap() {
            return this != BARK;
        }
    }

    /**
     * Cached because values() returns a new array on each call; it is used for decoding surface
     * bytes and sizing cap slots.
     */
    private static final Surface[] SURFACE_VALUES = Surface.values();

    /**
     * Source mesh plus its signature and root id; the compact constructor swaps a null mesh for
     * EMPTY, and a negative root also counts as empty.
     */
    public record Canonical(ObjCollisionMesh mesh, long meshSignature, int rootComponent) {
        public Canonical {
            if (mesh == null) mesh = ObjCollisionMesh.EMPTY;
        }

        public boolean isEmpty() {
            return mesh.isEmpty() || rootComponent < 0;
        }

        public ObjMeshComponents.Component component(int component) {
            return mesh.component(component);
        }
    }

    /**
     * Drops every cached section under the lock; later lookups rebuild from the mesh cache.
     */
    public static void clear() {
        synchronized (CACHE_LOCK) {
            CACHE.clear();
        }
    }

    public static float quantizeCut(float height) {
        // +∞ stays +∞, while -∞ and NaN both become 0 because NaN > 0 is false.
        if (!Float.isFinite(height)) return height > 0.0F ? Float.POSITIVE_INFINITY : 0.0F;
        // Math.round on a float returns an int, so heights beyond about 6.7e7 blocks saturate. For
        // example, 1.52 gives round(48.64) = 49, which is 1.53125.
        return Math.round(height * CUT_QUANTIZATION) / CUT_QUANTIZATION;
    }

    public static Canonical canonical(String woodType, int variantId, boolean procedural) {
        String path = VrrwTreeCompat.objModelPath(woodType, variantId, procedural);
        return path == null ? null : canonicalForPath(path);
    }

    /**
     * Returns null for a missing path, or for a mesh that is empty or has no root component, so
     * every Canonical built here has a root of 0 or more.
     */
    static Canonical canonicalForPath(String path) {
        ObjCollisionMesh source = path == null ? null : ObjCollisionMeshCache.getOrLoad(
                path, ObjCollisionProfile.TREE_TRUNK_STATIC);
        if (source == null || source.isEmpty() || source.rootComponent() < 0) {
            return null;
        }
        return new Canonical(source, source.componentGeometrySignature(), source.rootComponent());
    }

    /**
     * Uses the current CollisionSettings flags to decide whether a mesh is needed at all; no
     * components are removed.
     */
    public static ObjCollisionMesh get(String woodType, int variantId, boolean procedural,
                                       float ringY, float topY) {
        return get(woodType, variantId, procedural, ringY, topY,
                CollisionSettings.branchesDetailed(),
                CollisionSettings.exactTreeSelectionRaycast());
    }

    public static ObjCollisionMesh get(String woodType, int variantId, boolean procedural,
                                       float ringY, float topY, boolean physical, boolean selectable) {
        Section section = getSection(woodType, variantId, procedural, ringY, topY,
                physical, selectable, new int[0]);
        // Empty sections are reported as null mesh, matching the convention of the section
        // lookups.
        return section == null || section.isEmpty() ? null : section.mesh();
    }

    public static Section getSection(String woodType, int variantId, boolean procedural,
                                     float ringY, float topY, boolean physical, boolean selectable,
                                     int[] removedComponents) {
        // A null included list selects attachment-height ownership for non-root components, which
        // the cache key labels "legacy".
        return getSection(woodType, variantId, procedural, ringY, topY, physical, selectable,
                removedComponents, null);
    }

    public static Section getSection(String woodType, int variantId, boolean procedural,
                                     float ringY, float topY, boolean physical, boolean selectable,
                                     int[] removedComponents, @Nullable int[] includedComponents) {
        return getSection(woodType, variantId, procedural, ringY, topY, physical, selectable,
                removedComponents, includedComponents, new int[0]);
    }

    public static Section getSection(String woodType, int variantId, boolean procedural,
                                     float ringY, float topY, boolean physical, boolean selectable,
                                     int[] removedComponents, @Nullable int[] includedComponents,
                                     int[] componentIntervals) {
        // When neither physics nor selection needs the geometry, no model path is resolved and
        // nothing is cached.
        if (!requiresMesh(physical, selectable)) {
            return null;
        }
        String path = VrrwTreeCompat.objModelPath(woodType, variantId, procedural);
        if (path == null) {
            return null;
        }
        return getSectionForPath(path, ringY, topY, removedComponents, includedComponents,
                componentIntervals);
    }

    public static Section getAxeSection(String woodType, int variantId, boolean procedural,
                                         float ringY, float topY, int[] removedComponents) {
        return getAxeSection(woodType, variantId, procedural, ringY, topY,
                removedComponents, null);
    }

    public static Section getAxeSection(String woodType, int variantId, boolean procedural,
                                         float ringY, float topY, int[] removedComponents,
                                         @Nullable int[] includedComponents) {
        return getAxeSection(woodType, variantId, procedural, ringY, topY,
                removedComponents, includedComponents, new int[0]);
    }

    /**
     * Unlike getSection, this skips the requiresMesh check, so axe sections are built whatever the
     * collision settings are.
     */
    public static Section getAxeSection(String woodType, int variantId, boolean procedural,
                                        float ringY, float topY, int[] removedComponents,
                                        @Nullable int[] includedComponents, int[] componentIntervals) {
        String path = VrrwTreeCompat.objModelPath(woodType, variantId, procedural);
        return path == null
                ? null
                : getSectionForPath(path, ringY, topY, removedComponents, includedComponents, componentIntervals);
    }

    static ObjCollisionMesh getForPath(String path, float ringY, float topY) {
        Section section = getSectionForPath(path, ringY, topY, new int[0]);
        return section == null || section.isEmpty() ? null : section.mesh();
    }

    static Section getSectionForPath(String path, float ringY, float topY, int[] removedComponents) {
        return getSectionForPath(path, ringY, topY, removedComponents, null);
    }

    static Section getSectionForPath(String path, float ringY, float topY,
                                     int[] removedComponents, @Nullable int[] includedComponents) {
        return getSectionForPath(path, ringY, topY, removedComponents, includedComponents, new int[0]);
    }

    /**
     * Main cached lookup. It quantizes the heights, normalises the component lists, builds a key,
     * and then under the lock either returns the cached section or builds and stores one. Empty
     * results are cached too but returned as null.
     */
    static Section getSectionForPath(String path, float ringY, float topY,
                                     int[] removedComponents, @Nullable int[] includedComponents,
                                     int[] componentIntervals) {
        float cut = quantizeCut(ringY);
        // Tops that are infinite, NaN or at least Float.MAX_VALUE / 2 become +∞, meaning no upper
        // plane.
        float top = finiteTop(topY) ? quantizeCut(topY) : Float.POSITIVE_INFINITY;
        // quantizeCut turns NaN and -∞ into 0, so only a +∞ cut fails the finiteness test; a top
        // at or below the cut leaves no slice.
        if (!Float.isFinite(cut) || top <= cut) {
            return null;
        }
        int[] removed = normalizedComponents(removedComponents);
        int[] included = includedComponents == null ? null : normalizedComponents(includedComponents);
        int[] intervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        // Normalising first means the order and duplicates in caller arrays do not split the
        // cache. "legacy" keeps a null included list distinct from an empty one, which would
        // include nothing.
        String key = path + "@" + cut + "@" + (Float.isFinite(top) ? top : "inf")
                + "@removed=" + Arrays.toString(removed)
                + "@included=" + (included == null ? "legacy" : Arrays.toString(included))
                + "@intervals=" + Arrays.toString(intervals);
        // The source load and the clipping both run inside the lock, so concurrent lookups, even
        // for other keys, wait for any build in progress.
        synchronized (CACHE_LOCK) {
            Section cached = CACHE.get(key);
            if (cached != null) return cached.isEmpty() ? null : cached;
            Canonical canonical = canonicalForPath(path);
            // A missing source still produces a cached empty Section, so repeated requests do not
            // reload the model.
            Section built = canonical == null
                    ? new Section(ObjCollisionMesh.EMPTY, ObjCollisionMesh.EMPTY,
                    new int[0], new byte[0], intervals, cut, top)
                    : clipToSection(canonical.mesh(), cut, top, removed, included, intervals);
            CACHE.put(key, built);
            return built.isEmpty() ? null : built;
        }
    }

    /**
     * Clips from the floored bottom of the mesh up to top, with origin 0, so stump coordinates are
     * not shifted. Non-root components are chosen by attachment height. The key prefix keeps
     * stumps separate from regular sections.
     */
    static Section getGroundedStumpSectionForPath(String path, float topY, int[] removedComponents,
                                                  int[] componentIntervals) {
        float top = quantizeCut(topY);
        // quantizeCut maps NaN to 0, so only a +∞ top is rejected here.
        if (!Float.isFinite(top)) return null;
        int[] removed = normalizedComponents(removedComponents);
        int[] intervals = TreeComponentFragments.normalizeEncoded(componentIntervals);
        String key = path + "@grounded-stump@" + top
                + "@removed=" + Arrays.toString(removed)
                + "@intervals=" + Arrays.toString(intervals);
        synchronized (CACHE_LOCK) {
            Section cached = CACHE.get(key);
            if (cached != null) return cached.isEmpty() ? null : cached;
            Canonical canonical = canonicalForPath(path);
            Section built;
            if (canonical == null) {
                built = new Section(ObjCollisionMesh.EMPTY, ObjCollisionMesh.EMPTY,
                        new int[0], new byte[0], intervals, 0.0F, top);
            } else {
                float lower = groundedLower(canonical.mesh());
                // A top at or below the mesh bottom yields an empty section that still keeps the
                // canonical mesh.
                built = top <= lower
                        ? new Section(ObjCollisionMesh.EMPTY, canonical.mesh(), new int[0],
                        new byte[0], intervals, 0.0F, top)
                        : clipToSection(canonical.mesh(), lower, top, removed, null, intervals, 0.0F);
            }
            CACHE.put(key, built);
            return built.isEmpty() ? null : built;
        }
    }

    /**
     * Test entry points build directly from a given mesh and bypass the cache and the lock.
     */
    static Section buildSectionForTest(ObjCollisionMesh source, float ringY, float topY,
                                       int[] removedComponents) {
        return buildSectionForTest(source, ringY, topY, removedComponents, null);
    }

    static Section buildSectionForTest(ObjCollisionMesh source, float ringY, float topY,
                                       int[] removedComponents, @Nullable int[] includedComponents) {
        return buildSectionForTest(source, ringY, topY, removedComponents, includedComponents, new int[0]);
    }

    static Section buildSectionForTest(ObjCollisionMesh source, float ringY, float topY,
                                       int[] removedComponents, @Nullable int[] includedComponents,
                                       int[] componentIntervals) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        float cut = quantizeCut(ringY);
        float top = finiteTop(topY) ? quantizeCut(topY) : Float.POSITIVE_INFINITY;
        return top <= cut ? null
                : clipToSection(source, cut, top, normalizedComponents(removedComponents),
                includedComponents == null ? null : normalizedComponents(includedComponents),
                TreeComponentFragments.normalizeEncoded(componentIntervals));
    }

    static Section buildGroundedStumpSectionForTest(ObjCollisionMesh source, float topY,
                                                   int[] removedComponents, int[] componentIntervals) {
        if (source == null || source.isEmpty()) return null;
        float top = quantizeCut(topY);
        float lower = groundedLower(source);
        // The stump is built only when the snapped top is finite and above the snapped mesh
        // bottom; otherwise null.
        return Float.isFinite(top) && top > lower
                ? clipToSection(source, lower, top,
                normalizedComponents(removedComponents), null,
                TreeComponentFragments.normalizeEncoded(componentIntervals), 0.0F)
                : null;
    }

    static boolean requiresMesh(boolean physical, boolean selectable) {
        return physical || selectable;
    }

    /**
     * Uses the cut as the output origin, so section-local y = 0 lies on the lower cut plane.
     */
    private static Section clipToSection(ObjCollisionMesh source, float cut, float top,
                                         int[] removedComponents, @Nullable int[] includedComponents,
                                         int[] componentIntervals) {
        return clipToSection(source, cut, top, removedComponents, includedComponents, componentIntervals, cut);
    }

    /**
     * Clips every kept source triangle into a convex polygon and fan-triangulates it into a
     * builder. Cut outlines are gathered on planes that produce caps, and the caps are appended
     * after all bark. Component tags come from the source, and surfaces mark bark versus each cap
     * kind.
     */
    private static Section clipToSection(ObjCollisionMesh source, float cut, float top,
                                         int[] removedComponents, @Nullable int[] includedComponents,
                                         int[] componentIntervals, float outputOriginY) {
        BitSet removed = new BitSet();
        // Negative ids are ignored because BitSet rejects negative indices.
        for (int component : removedComponents) {
            if (component >= 0) removed.set(component);
        }
        BitSet included = null;
        if (includedComponents != null) {
            included = new BitSet();
            for (int component : includedComponents) {
                if (component >= 0) included.set(component);
            }
        }
        TreeComponentFragments.Interval[] fragmentByComponent =
                new TreeComponentFragments.Interval[source.componentCount()];
        ClipPlane[] fragmentLower = new ClipPlane[source.componentCount()];
        ClipPlane[] fragmentUpper = new ClipPlane[source.componentCount()];
        BitSet invalidFragments = new BitSet(source.componentCount());
        ArrayList<ClipPlane> capPlanes = new ArrayList<>();
        // Intervals are read as triples keyed by component id; ids outside the source component
        // range are skipped.
        for (int at = 0; at + 2 < componentIntervals.length; at += 3) {
            int component = componentIntervals[at];
            if (component < 0 || component >= fragmentByComponent.length) {
                continue;
            }
            ObjMeshComponents.Component summary = source.component(component);
            TreeComponentFragments.Interval interval = TreeComponentFragments.interval(
                    componentIntervals, summary);
            // A valid interval gets two planes along the component axis. Each makes a cap only
            // when it lies more than 1e-6 inside the component's projection range, so a cut at the
            // component's own end adds no cap. An invalid interval drops the whole component.
            if (interval.valid() && summary != null) {
                fragmentByComponent[component] = interval;
                fragmentLower[component] = ClipPlane.projection(summary, interval.from(), true,
                        Surface.PCA_LOWER_CAP,
                        interval.from() > summary.projectionMin() + 1.0E-6D);
                fragmentUpper[component] = ClipPlane.projection(summary, interval.to(), false,
                        Surface.PCA_UPPER_CAP,
                        interval.to() < summary.projectionMax() - 1.0E-6D);
                if (fragmentLower[component].hasCap()) capPlanes.add(fragmentLower[component]);
                if (fragmentUpper[component].hasCap()) capPlanes.add(fragmentUpper[component]);
            } else {
                invalidFragments.set(component);
            }
        }
        float[] sourceTriangles = source.triangles;
        SectionBuilder emitted = new SectionBuilder(sourceTriangles.length, outputOriginY);
        // Ping-pong scratch polygons. Each plane clip adds at most one vertex to a convex polygon,
        // so four planes take a triangle to at most 7 vertices, within the 8 slots.
        float[][] first = new float[8][3];
        float[][] second = new float[8][3];
        int rootComponent = source.rootComponent();
        ObjMeshComponents.Component rootComponentSummary = source.component(rootComponent);
        // The section planes are tagged with the root component. Their caps are generated only
        // when the cut actually passes through the root, more than 1e-6 from its own bottom or
        // top.
        ClipPlane sectionLower = ClipPlane.horizontal(rootComponent, cut, true,
                Surface.SECTION_LOWER_CAP,
                rootComponentSummary != null && cut > rootComponentSummary.minY() + 1.0E-6F);
        ClipPlane sectionUpper = Float.isFinite(top)
                ? ClipPlane.horizontal(rootComponent, top, false,
                Surface.SECTION_UPPER_CAP,
                rootComponentSummary != null && top < rootComponentSummary.maxY() - 1.0E-6F)
                : null;
        if (sectionLower.hasCap()) capPlanes.add(sectionLower);
        if (sectionUpper != null && sectionUpper.hasCap()) capPlanes.add(sectionUpper);

        for (int triangle = 0; triangle < source.triangleCount(); triangle++) {
            int component = source.componentForTriangle(triangle);
            // Removed components, components with invalid intervals, and components missing from
            // an explicit included list are dropped entirely.
            if (component < 0 || removed.get(component) || invalidFragments.get(component)
                    || (included != null && !included.get(component))) {
                continue;
            }
            // With an explicit included list, included components are kept whole without
            // horizontal clipping. Otherwise non-root components are kept whole only in the
            // section that owns their attachment height, and skipped everywhere else.
            boolean wholeComponent = included != null;
            if (included == null && component != rootComponent) {
                double attachmentY = source.components.attachmentY(component);
                if (!ownsAttachment(attachmentY, cut, top)) continue;
                wholeComponent = true;
            }
            int offset = triangle * 9;
            for (int corner = 0; corner < 3; corner++) {
                int at = offset + corner * 3;
                first[corner][0] = sourceTriangles[at];
                first[corner][1] = sourceTriangles[at + 1];
                first[corner][2] = sourceTriangles[at + 2];
            }
            int count;
            float[][] input;
            // The root, or any non-whole component, is clipped to the slab between the section
            // planes; a result under 3 vertices means nothing of the triangle lies inside.
            if (wholeComponent) {
                count = 3;
                input = first;
            } else {
                count = sectionLower.clip(first, 3, second);
                if (count < 3) continue;
                input = second;
                if (sectionUpper != null) {
                    count = sectionUpper.clip(input, count, first);
                    if (count < 3) continue;
                    input = first;
                }
            }
            TreeComponentFragments.Interval interval = component < fragmentByComponent.length
                    ? fragmentByComponent[component] : null;
            if (interval != null) {
                // Writes to whichever scratch buffer is not the current input, so a clip never
                // reads and writes the same array.
                float[][] output = input == first ? second : first;
                count = fragmentLower[component].clip(input, count, output);
                if (count < 3) continue;
                input = output;
                output = input == first ? second : first;
                count = fragmentUpper[component].clip(input, count, output);
                if (count < 3) continue;
                input = output;
            }
            // Polygons are collected only on planes that actually clipped them, so each cap
            // outline comes from the matching cut.
            if (!wholeComponent) {
                sectionLower.collect(input, count);
                if (sectionUpper != null) sectionUpper.collect(input, count);
            }
            if (interval != null) {
                fragmentLower[component].collect(input, count);
                fragmentUpper[component].collect(input, count);
            }
            // A triangle clipped by half-spaces stays convex, so a fan from vertex 0 covers it: a
            // pentagon yields 3 triangles.
            for (int index = 1; index + 1 < count; index++) {
                float[] a = input[0];
                float[] b = input[index];
                float[] c = input[index + 1];
                emitted.add(component, Surface.BARK, a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]);
            }
        }

        // Caps are appended after all bark, in capPlanes order: fragment planes first, then the
        // section lower and upper caps.
        for (ClipPlane plane : capPlanes) plane.appendCaps(emitted);
        // With nothing emitted, the section keeps the source mesh and intervals but has an empty
        // clipped mesh, so isEmpty() is true.
        if (emitted.triangleCount() == 0) {
            return new Section(ObjCollisionMesh.EMPTY, source, new int[0], new byte[0],
                    componentIntervals, outputOriginY, top);
        }
        float[] exact = emitted.triangles();
        int[] exactComponents = emitted.components();
        byte[] exactSurfaces = emitted.surfaces();
        ObjCollisionMesh mesh = new ObjCollisionMesh(exact, true, false);
        return new Section(mesh, source, exactComponents, exactSurfaces, componentIntervals, outputOriginY, top);
    }

    /**
     * Floors the mesh bottom onto the 1/32 lattice so the lower plane never cuts into the mesh.
     * For example, minY -0.1 gives floor(-3.2) = -4, which is -0.125. A null mesh or non-finite
     * minY gives 0.
     */
    private static float groundedLower(ObjCollisionMesh source) {
        return source == null || !Float.isFinite(source.minY)
                ? 0.0F
                : (float) (Math.floor(source.minY * (double) CUT_QUANTIZATION) / (double) CUT_QUANTIZATION);
    }

    /**
     * A component belongs to the section whose half-open interval [fromY, toY) contains its
     * attachment height, so adjacent sections never duplicate it.
     */
    private static boolean ownsAttachment(double attachmentY, float fromY, float toY) {
        // A NaN attachment belongs to no section; an infinite toY leaves the interval unbounded
        // above. With sections [0, 2) and [2, 4), an attachment at 2.0 goes only to the second.
        return Double.isFinite(attachmentY) && attachmentY >= fromY
                && (!Float.isFinite(toY) || attachmentY < toY);
    }

    private static double interiorSectionCut(float from, float to, boolean lowerCap) {
        // A lower cap needs a finite from; an upper cap also needs a finite to, because it steps
        // down from it.
        if (!Float.isFinite(from) || !lowerCap && !Float.isFinite(to)) return Double.NaN;
        double step = 1.0D / CUT_QUANTIZATION;
        double candidate = lowerCap
                ? quantizeCut((float) (from + step))
                : quantizeCut((float) (to - step));
        // NaN signals that one lattice step does not land strictly inside the section. For
        // example, from 2.0 and to 2.03125 with the lower cap gives 2.03125, which is not below
        // to.
        return candidate > from && (!Float.isFinite(to) || candidate < to) ? candidate : Double.NaN;
    }

    /**
     * Derives a PCA cut strictly inside the fragment interval on the 1/32-block lattice.
     */
    private static double interiorFragmentCut(TreeComponentFragments.Interval interval,
                                              boolean lowerCap) {
        if (interval == null || !interval.valid()) return Double.NaN;
        double step = 1.0D / CUT_QUANTIZATION;
        // Example: interval 1.0 to 2.0 gives first = floor(33) + 1 = 34, which is 1.0625, and last
        // = ceil(63) - 1 = 62, which is 1.9375. Lattice-aligned bounds therefore land two steps
        // inside; NaN results when the interval is too narrow for first ≤ last.
        long first = (long) Math.floor((interval.from() + step) * CUT_QUANTIZATION) + 1L;
        long last = (long) Math.ceil((interval.to() - step) * CUT_QUANTIZATION) - 1L;
        if (first > last) return Double.NaN;
        return (lowerCap ? first : last) / (double) CUT_QUANTIZATION;
    }

    /**
     * Half-space with unit normal n: keep points where n·p ≥ planeDot when keepAbove, otherwise
     * n·p ≤ planeDot. An optional cap collector gathers the cut outline for later cap triangles.
     */
    private static final class ClipPlane {
        /**
         * Points within 1e-7 of the plane count as inside, so vertices lying on the cut are kept
         * without inserting near-identical intersection points.
         */
        private static final double EPSILON = 1.0E-7D;

        final int component;
        final double nx;
        final double ny;
        final double nz;
        final double planeDot;
        final boolean keepAbove;
        final Surface surface;
        final PlanarCutCap.Collector cap;

        private ClipPlane(int component, double nx, double ny, double nz, double planeDot,
                          boolean keepAbove, Surface surface, boolean generateCap) {
            this.component = component;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.planeDot = planeDot;
            this.keepAbove = keepAbove;
            this.surface = surface;
            // The collector gets the normal facing away from the kept side. For example, a lower
            // cut at y = c with keepAbove gives normal (0, -1, 0) and offset -c.
            double outward = keepAbove ? -1.0D : 1.0D;
            this.cap = generateCap ? new PlanarCutCap.Collector(
                    nx * outward, ny * outward, nz * outward, planeDot * outward) : null;
        }

        static ClipPlane horizontal(int component, double y, boolean keepAbove, Surface surface,
                                    boolean generateCap) {
            return new ClipPlane(component, 0.0D, 1.0D, 0.0D, y, keepAbove, surface, generateCap);
        }

        /**
         * Solves a·p = a·c + projection, then divides by |a|. For example, axis (0, 2, 0), centre
         * y 1 and projection 3 give 2y = 5, so the unit normal is (0, 1, 0) and planeDot is 2.5. A
         * degenerate or non-finite axis falls back to a cap-less horizontal plane through the
         * centre height.
         */
        static ClipPlane projection(ObjMeshComponents.Component component, double projection,
                                    boolean keepAbove, Surface surface, boolean generateCap) {
            double ax = component.axisX();
            double ay = component.axisY();
            double az = component.axisZ();
            double length = Math.sqrt(ax * ax + ay * ay + az * az);
            if (length <= 1.0E-12D || !Double.isFinite(length)) {
                return new ClipPlane(component.id(), 0.0D, 1.0D, 0.0D,
                        component.centerY(), keepAbove, surface, false);
            }
            double rawDot = ax * component.centerX() + ay * component.centerY()
                    + az * component.centerZ() + projection;
            return new ClipPlane(component.id(), ax / length, ay / length, az / length,
                    rawDot / length, keepAbove, surface, generateCap);
        }

        boolean hasCap() {
            return cap != null;
        }

        /**
         * Clips a polygon against this one plane by walking each edge from the previous vertex. An
         * intersection is written when an edge crosses the plane, then the current vertex if it is
         * inside. It needs count ≥ 1 and room in output for count + 1 vertices; a result under 3
         * means the polygon vanished.
         */
        int clip(float[][] input, int count, float[][] output) {
            int out = 0;
            float[] previous = input[count - 1];
            double previousProjection = scalar(previous);
            boolean previousInside = inside(previousProjection);
            for (int index = 0; index < count; index++) {
                float[] current = input[index];
                double currentProjection = scalar(current);
                boolean currentInside = inside(currentProjection);
                if (currentInside != previousInside) {
                    double denominator = currentProjection - previousProjection;
                    // A near-zero projection difference cannot give a stable ratio, so the
                    // midpoint is used instead; the clamp keeps t on the edge.
                    double t = Math.abs(denominator) < 1.0E-12D
                            ? 0.5D : (planeDot - previousProjection) / denominator;
                    t = Math.max(0.0D, Math.min(1.0D, t));
                    double x = previous[0] + (current[0] - previous[0]) * t;
                    double y = previous[1] + (current[1] - previous[1]) * t;
                    double z = previous[2] + (current[2] - previous[2]) * t;
                    // Pushes the interpolated point along the unit normal onto the plane, so cut
                    // vertices from neighbouring triangles agree up to float rounding.
                    double correction = planeDot - (nx * x + ny * y + nz * z);
                    out = write(output, out, (float) (x + nx * correction),
                            (float) (y + ny * correction), (float) (z + nz * correction));
                }
                if (currentInside) out = write(output, out, current[0], current[1], current[2]);
                previous = current;
                previousProjection = currentProjection;
                previousInside = currentInside;
            }
            // The last vertex can duplicate the first after wrap-around, which would leave a
            // zero-length closing edge.
            if (out > 1 && same(output[0], output[out - 1])) out--;
            return out;
        }

        void collect(float[][] polygon, int count) {
            if (cap != null) cap.collect(polygon, count);
        }

        void appendCaps(SectionBuilder output) {
            if (cap == null) return;
            // Cap triangles carry this plane's component and surface, so they can be told apart
            // from bark in the section metadata.
            cap.appendTriangles((ax, ay, az, bx, by, bz, cx, cy, cz) ->
                    output.add(component, surface, ax, ay, az, bx, by, bz, cx, cy, cz));
        }

        private double scalar(float[] point) {
            return nx * point[0] + ny * point[1] + nz * point[2];
        }

        private boolean inside(double projection) {
            return keepAbove ? projection >= planeDot - EPSILON : projection <= planeDot + EPSILON;
        }

        /**
         * Skips a vertex within 1e-7 on each axis of the previous one; the returned count is the
         * new length.
         */
        private static int write(float[][] output, int count, float x, float y, float z) {
            if (count > 0 && same(output[count - 1], x, y, z)) return count;
            output[count][0] = x;
            output[count][1] = y;
            output[count][2] = z;
            return count + 1;
        }

        private static boolean same(float[] a, float[] b) {
            return same(a, b[0], b[1], b[2]);
        }

        private static boolean same(float[] a, float x, float y, float z) {
            return Math.abs(a[0] - x) <= 1.0E-7F && Math.abs(a[1] - y) <= 1.0E-7F
                    && Math.abs(a[2] - z) <= 1.0E-7F;
        }
    }

    /**
     * Growable triangle list with parallel component and surface arrays that always stay one entry
     * per triangle. Every y has the origin height subtracted on insertion.
     */
    private static final class SectionBuilder {
        private float[] triangles;
        private int[] components;
        private byte[] surfaces;
        private int coordinates;
        private int triangleCount;
        private final float cutY;

        SectionBuilder(int expectedCoordinates, float cutY) {
            this.triangles = new float[Math.max(64, expectedCoordinates)];
            // Sized from the source coordinate count, nine floats per triangle, with at least 8
            // slots.
            int expectedTriangles = Math.max(8, expectedCoordinates / 9);
            this.components = new int[expectedTriangles];
            this.surfaces = new byte[expectedTriangles];
            this.cutY = cutY;
        }

        void add(int component, Surface surface, float ax, float ay, float az,
                 float bx, float by, float bz, float cx, float cy, float cz) {
            double abx = bx - ax;
            double aby = by - ay;
            double abz = bz - az;
            double acx = cx - ax;
            double acy = cy - ay;
            double acz = cz - az;
            double nx = aby * acz - abz * acy;
            double ny = abz * acx - abx * acz;
            double nz = abx * acy - aby * acx;
            // Triangles whose cross product has squared length ≤ 1e-18 are dropped before any
            // array is touched, so the three arrays stay aligned.
            if (nx * nx + ny * ny + nz * nz <= 1.0E-18D) return;
            ensureCoordinates(coordinates + 9);
            ensureTriangles(triangleCount + 1);
            triangles[coordinates++] = ax;
            triangles[coordinates++] = ay - cutY;
            triangles[coordinates++] = az;
            triangles[coordinates++] = bx;
            triangles[coordinates++] = by - cutY;
            triangles[coordinates++] = bz;
            triangles[coordinates++] = cx;
            triangles[coordinates++] = cy - cutY;
            triangles[coordinates++] = cz;
            components[triangleCount] = component;
            surfaces[triangleCount] = (byte) surface.ordinal();
            triangleCount++;
        }

        int triangleCount() {
            return triangleCount;
        }

        /**
         * Each getter returns a trimmed copy, so the section owns arrays of exact length.
         */
        float[] triangles() {
            return Arrays.copyOf(triangles, coordinates);
        }

        int[] components() {
            return Arrays.copyOf(components, triangleCount);
        }

        byte[] surfaces() {
            return Arrays.copyOf(surfaces, triangleCount);
        }

        private void ensureCoordinates(int needed) {
            if (needed <= triangles.length) return;
            // Growth is 1.5× or exactly what is needed, whichever is larger; for example, 64
            // floats grow to 96.
            triangles = Arrays.copyOf(triangles, Math.max(needed, triangles.length + (triangles.length >> 1)));
        }

        private void ensureTriangles(int needed) {
            if (needed <= components.length) return;
            int capacity = Math.max(needed, components.length + (components.length >> 1));
            components = Arrays.copyOf(components, capacity);
            surfaces = Arrays.copyOf(surfaces, capacity);
        }
    }

    private static boolean finiteTop(float top) {
        // Treats both infinities, NaN and any value from Float.MAX_VALUE / 2 upward as having no
        // top, so a huge sentinel also means unbounded.
        return Float.isFinite(top) && top < Float.MAX_VALUE / 2.0F;
    }

    private static int[] normalizedComponents(int[] source) {
        // Drops negatives, duplicates and ordering; for example [3, -1, 3, 0] becomes [0, 3]. Null
        // or empty input gives an empty array.
        if (source == null || source.length == 0) return new int[0];
        return Arrays.stream(source).filter(value -> value >= 0).distinct().sorted().toArray();
    }
}
