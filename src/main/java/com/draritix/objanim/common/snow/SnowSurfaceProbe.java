/*
 * Samples the height and normal of a blended snow surface at world points by reading snow blocks
 * and sculpted snow block entities directly. findBelow scans a column downward and resolves each
 * snow stack into a Cell spanning bottomY to topY. It then gathers a 3x3 lattice of neighbouring
 * stacks as controls, and evaluate blends their support heights, resting tops and compression into
 * one surface height. sampleNormal reruns evaluate at four nearby points to get a
 * finite-difference normal, and intersectSegment calls findBelow at steps along a segment.
 * hasTerrainSupportAtSnowCell answers a yes/no support query through a small per-thread cache. All
 * working state lives in per-thread scratch objects that each query resets before and after use.
 */
package com.draritix.objanim.common.snow;

import com.draritix.objanim.common.sculpt.ShovelSculptedBlock;
import com.draritix.objanim.common.sculpt.ShovelSculptedBlockEntity;
import com.draritix.objanim.common.sculpt.SnowOverlayMath;
import com.draritix.objanim.common.sculpt.SnowSculptedBlock;
import com.draritix.objanim.common.sculpt.SurfaceNetDensityField;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Samples the blended snow surface (height and normal) from block data without building meshes.
 */
public final class SnowSurfaceProbe {
    /**
     * Caps how many block rows findBelow scans downward in one query.
     */
    private static final int MAX_VERTICAL_SCAN = 24;
    /**
     * Caps how far resolveColumnAt walks below and above its seed while following full snow
     * blocks.
     */
    private static final int MAX_COLUMN_HEIGHT = 512;
    /**
     * Neighbour columns are searched from this many blocks below the current stack's bottom to
     * this many above its top.
     */
    private static final int NEIGHBOR_Y_SEARCH = 3;
    private static final int CONTROL_GRID_SIZE = 3;
    /**
     * Controls form a 3x3 lattice of columns around the owning column, stored in the order given
     * by controlIndex.
     */
    private static final int CONTROL_COUNT = CONTROL_GRID_SIZE * CONTROL_GRID_SIZE;

    /** Vertical tolerance when checking whether a point or segment touches the surface. */
    private static final double CONTACT_EPSILON = 0.035D;

    /** Horizontal offset used for the finite-difference normal. */
    private static final double NORMAL_SAMPLE_STEP = 1.0D / 64.0D;

    private static final float OCCUPANCY_EPSILON = 0.00001F;

    /**
     * Density sampler handed to SnowOverlayMath.findTerrainSupport on every support-height lookup.
     */
    private static final SnowOverlayMath.TerrainDensitySampler<BlockGetter>
            SNOW_COLLISION_DENSITY_SAMPLER = SurfaceNetDensityField::sampleContinuousCollisionDensity;

    /**
     * Per-thread working cells and lattice arrays reused by findBelow, so a query allocates no
     * Cells.
     */
    private static final ThreadLocal<Scratch> SCRATCH =
            ThreadLocal.withInitial(Scratch::new);

    /**
     * Separate per-thread scratch for support queries, including the cache that must survive
     * between calls.
     */
    private static final ThreadLocal<SupportQueryScratch> SUPPORT_QUERY_SCRATCH =
            ThreadLocal.withInitial(SupportQueryScratch::new);

    private SnowSurfaceProbe() {}

    /**
     * surfacePosition keeps the query x and z with the blended height; topOwner is the top block
     * of the owning stack; hitU and hitV are offsets inside that block clamped to 0..1;
     * distanceAlongSegment is 0 from findBelow and the travelled distance from intersectSegment.
     */
    public record Contact(
            Vec3 surfacePosition,
            Vec3 normal,
            BlockPos topOwner,
            float hitU,
            float hitV,
            double distanceAlongSegment
    ) {}

    /**
     * Reports whether any of nine sample points across the cell finds terrain support under the
     * snow stack containing snowPos. Results are cached per thread, keyed by level, memo epoch and
     * packed position, and a cached value of 0 means a miss.
     */
    public static boolean hasTerrainSupportAtSnowCell(BlockGetter level, BlockPos snowPos) {
        if (level == null || snowPos == null) return false;

        // The epoch and level passed to the cache make it discard all entries when either changes.
        int epoch = SurfaceNetDensityField.memoEpoch();
        SupportQueryScratch query = SUPPORT_QUERY_SCRATCH.get();
        byte cached = query.cache.get(level, epoch, snowPos.asLong());
        if (cached != 0) return cached == SupportPresenceCache.SUPPORTED;

        SurfaceNetDensityField.maybeClearThreadMemo();
        query.current.reset();
        query.probe.reset();

        boolean supported = false;
        try {
            if (resolveColumnAt(
                    level,
                    snowPos.getX(),
                    snowPos.getY(),
                    snowPos.getZ(),
                    query.current,
                    query.probe,
                    query.pos
            )) {
                // Support is sampled from the stack's bottom rather than snowPos, so every
                // position inside one tall stack tests the same base.
                int bottomY = query.current.bottomY;
                float minimumX = snowPos.getX();
                float minimumZ = snowPos.getZ();
                // 3x3 samples at half-block spacing starting at the cell's corner.
                for (int zIndex = 0; zIndex < 3 && !supported; zIndex++) {
                    float z = minimumZ + zIndex * 0.5F;
                    for (int xIndex = 0; xIndex < 3; xIndex++) {
                        float x = minimumX + xIndex * 0.5F;
                        float support = sampleSupportHeight(level, bottomY, x, z);
                        if (SnowOverlayMath.hasTerrainSupport(support)) {
                            supported = true;
                            break;
                        }
                    }
                }
            }
        } finally {
            // Resetting in finally clears the cells even when sampling throws, so they hold no
            // block entity reference between queries.
            query.current.reset();
            query.probe.reset();
        }
        // A failed resolve is cached too, as unsupported.
        query.cache.put(level, epoch, snowPos.asLong(), supported);
        return supported;
    }

    /**
     * Returns the first visible snow surface met while scanning down from the block above centreY
     * whose height lies no more than CONTACT_EPSILON above centreY and no more than maximumDrop +
     * 1 below it, or null.
     */
    public static Contact findBelow(
            BlockGetter level,
            double x,
            double centreY,
            double z,
            double maximumDrop
    ) {
        if (level == null || !Double.isFinite(x) || !Double.isFinite(centreY)
                || !Double.isFinite(z) || maximumDrop <= 0.0D) {
            return null;
        }

        SurfaceNetDensityField.maybeClearThreadMemo();
        Scratch s = SCRATCH.get();
        s.reset();
        try {
            int cellX = (int) Math.floor(x);
            int cellZ = (int) Math.floor(z);
            // Starting one block above the centre includes a snow cell whose surface rises just
            // past the centre's own block.
            int highest = (int) Math.floor(centreY + 1.0D);
            // For maximumDrop 2.5: ceil gives 3, plus 4 is 7, max(3, 7) is 7 and min(24, 7) is 7,
            // so rows highest down to highest - 7 are scanned.
            int scanDepth = Math.min(
                    MAX_VERTICAL_SCAN,
                    Math.max(3, (int) Math.ceil(maximumDrop) + 4)
            );
            int lowest = highest - scanDepth;
            int lastBottom = Integer.MIN_VALUE;
            int lastTop = Integer.MIN_VALUE;

            for (int y = highest; y >= lowest; y--) {
                s.pos.set(cellX, y, cellZ);
                // Cheap state check before resolving the whole stack.
                if (!isVisualSnowCell(level, s.pos)) continue;
                if (!resolveColumnAt(level, cellX, y, cellZ, s.current, s.probe, s.pos)) continue;

                // A full multi-layer column is represented by several scanned rows.
                if (s.current.bottomY == lastBottom && s.current.topY == lastTop) continue;
                lastBottom = s.current.bottomY;
                lastTop = s.current.topY;

                prepareControls(level, s.current, s);
                evaluate(level, s.current, s, x, z);
                // An invisible point (no support or occupancy at or below one half) leaves the
                // scan to try lower stacks.
                if (!s.evalVisible) continue;

                float top = s.evalTop;
                // Positive means the centre is above the surface; for centreY 64.2 and top 64.22
                // this is -0.02, which still passes the next check.
                double signedClearance = centreY - top;
                if (signedClearance < -CONTACT_EPSILON) continue;
                if (signedClearance > maximumDrop + 1.0D) continue;

                // sampleNormal overwrites the eval fields through evaluate, which is why top was
                // read into a local first.
                Vec3 normal = sampleNormal(level, s.current, s, x, z, top);
                return new Contact(
                        new Vec3(x, top, z),
                        normal,
                        new BlockPos(s.current.x, s.current.topY, s.current.z),
                        clampUnit((float) (x - s.current.x)),
                        clampUnit((float) (z - s.current.z)),
                        0.0D
                );
            }
            return null;
        } finally {
            s.reset();
        }
    }

    /**
     * Sweeps a segment through the snow surface and returns the first sample where the bottom of a
     * sphere of the given radius crosses the surface while moving against its normal.
     */
    public static Contact intersectSegment(
            BlockGetter level,
            Vec3 start,
            Vec3 end,
            float clearanceRadius
    ) {
        if (level == null || start == null || end == null
                || clearanceRadius <= 0.0F || !finite(start) || !finite(end)) {
            return null;
        }

        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length < 1.0e-8D) return null;

        // Spacing is 1.35 times the radius clamped to 0.14..0.24: radius 0.1 gives 0.135, raised
        // to 0.14; radius 0.3 gives 0.405, lowered to 0.24.
        double sampleSpacing = Math.max(0.14D, Math.min(0.24D, clearanceRadius * 1.35D));
        // For a horizontal length of 1.0 and spacing 0.2 this gives 5 steps; the cap of 12 makes
        // long segments sample more coarsely.
        int steps = Math.max(1, Math.min(12, (int) Math.ceil(
                Math.max(delta.horizontalDistance(), Math.abs(delta.y)) / sampleSpacing)));
        // Bottom of the sphere at the start point, which is itself never tested because i starts
        // at 1.
        double previousBottom = start.y - clearanceRadius;

        for (int i = 1; i <= steps; i++) {
            double fraction = (double) i / steps;
            Vec3 sample = start.add(delta.scale(fraction));
            // The probe starts 0.55 above the sphere's top so a surface overlapping the sphere is
            // still found, and the drop reaches at least 2 below it.
            Contact contact = findBelow(
                    level,
                    sample.x,
                    sample.y + clearanceRadius + 0.55D,
                    sample.z,
                    Math.max(2.0D, Math.abs(delta.y) + 2.0D)
            );
            if (contact == null) {
                // Samples with no surface still advance the bottom used for the next crossing
                // test.
                previousBottom = sample.y - clearanceRadius;
                continue;
            }

            double currentBottom = sample.y - clearanceRadius;
            double clearanceAbove = contact.surfacePosition().y;
            // True when the sphere bottom went from at or above this sample's surface height to at
            // or below it, each within CONTACT_EPSILON.
            boolean crossedAscending = previousBottom >= clearanceAbove - CONTACT_EPSILON
                    && currentBottom <= clearanceAbove + CONTACT_EPSILON;
            // Requires motion not to point away along the normal beyond 0.08; straight-down motion
            // onto flat snow gives a negative dot product and passes.
            boolean facingDigger = delta.dot(contact.normal()) < 0.08D;
            if (crossedAscending && facingDigger) {
                return new Contact(
                        contact.surfacePosition(),
                        contact.normal(),
                        contact.topOwner(),
                        contact.hitU(),
                        contact.hitV(),
                        length * fraction
                );
            }
            previousBottom = currentBottom;
        }
        return null;
    }

    /**
     * Fills the 3x3 controls with the owning stack at the centre and the best matching stack in
     * each neighbour column, then stores each control's support and resting top at its column
     * centre. Absent neighbours get values computed from the owning stack at that neighbour's
     * centre. smoothHeightControls turns on when any present control differs from the owner in
     * bottom, top or layers.
     */
    private static void prepareControls(BlockGetter level, Cell current, Scratch s) {
        s.clearControls();

        float currentCentreX = current.x + 0.5F;
        float currentCentreZ = current.z + 0.5F;
        float currentSupport = sampleSupportHeight(
                level,
                current.bottomY,
                currentCentreX,
                currentCentreZ
        );
        // Without a support hit, the stack's own base stands in as the support height.
        if (!SnowOverlayMath.hasTerrainSupport(currentSupport)) {
            currentSupport = current.bottomY;
        }
        // The owner's resting top is what neighbour candidates are matched against.
        float currentTop = SnowOverlayMath.restingColumnTop(
                current.bottomY, currentSupport, current.topY, current.layers,
                currentCentreX, currentCentreZ
        );

        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int index = controlIndex(dx, dz);
                Cell control = s.controls[index];
                int targetX = current.x + dx;
                int targetZ = current.z + dz;
                boolean present;
                if (dx == 0 && dz == 0) {
                    control.copyFrom(current);
                    present = true;
                } else {
                    present = findControlInColumn(
                            level, current, currentSupport, currentTop,
                            targetX, targetZ, control, s.candidate, s.probe, s.pos
                    );
                }

                float centreX = targetX + 0.5F;
                float centreZ = targetZ + 0.5F;
                if (present) {
                    float support = sampleSupportHeight(level, control.bottomY, centreX, centreZ);
                    if (!SnowOverlayMath.hasTerrainSupport(support)) {
                        support = control.bottomY;
                    }
                    s.controlSupport[index] = support;
                    s.controlTop[index] = SnowOverlayMath.restingColumnTop(
                            control.bottomY, support, control.topY, control.layers, centreX, centreZ);
                } else {
                    float support = sampleSupportHeight(level, current.bottomY, centreX, centreZ);
                    if (!SnowOverlayMath.hasTerrainSupport(support)) {
                        support = current.bottomY;
                    }
                    s.controlSupport[index] = support;
                    s.controlTop[index] = SnowOverlayMath.restingColumnTop(
                            current.bottomY, support, current.topY, current.layers,
                            centreX, centreZ);
                }
            }
        }

        boolean sheetTransition = false;
        for (Cell control : s.controls) {
            if (control.present) {
                sheetTransition |= control.bottomY != current.bottomY
                        || control.topY != current.topY
                        || control.layers != current.layers;
            }
        }
        s.smoothHeightControls = sheetTransition;
    }

    /**
     * Scans the target column from the current bottom minus 3 to the current top plus 3. Among
     * stacks that blend with the current one, it keeps the lowest neighborScore; scores within
     * 1e-7 fall back to the smaller vertical gap, then the lower bottom. Returns whether one was
     * found, with the result left in out.
     */
    private static boolean findControlInColumn(
            BlockGetter level,
            Cell current,
            float currentSupport,
            float currentTop,
         int targetX,
         int targetZ,
            Cell out,
            Cell candidate,
            Cell probe,
            BlockPos.MutableBlockPos pos
    ) {
        out.reset();
        candidate.reset();
        probe.reset();

        float bestScore = Float.POSITIVE_INFINITY;
        int bestDistance = Integer.MAX_VALUE;
        int bestBottom = Integer.MAX_VALUE;
        float centreX = targetX + 0.5F;
        float centreZ = targetZ + 0.5F;
        // Saturating adds keep the range from overflowing for stacks near the int limits.
        int firstY = saturatingAdd(current.bottomY, -NEIGHBOR_Y_SEARCH);
        int lastY = saturatingAdd(current.topY, NEIGHBOR_Y_SEARCH);

        for (int seedY = firstY; seedY <= lastY; seedY++) {
            if (!resolveColumnAt(level, targetX, seedY, targetZ, candidate, probe, pos)) {
                // At MAX_VALUE the increment would wrap to MIN_VALUE and the loop would never end.
                if (seedY == Integer.MAX_VALUE) break;
                continue;
            }

            // Jumping past the resolved stack's top makes each stack count once; a stack spanning
            // 60..62 seeded at 60 moves the next seed to 63.
            int nextSeedY = candidate.topY >= seedY ? saturatingAdd(candidate.topY, 1)
                    : saturatingAdd(seedY, 1);

            float candidateSupport = sampleSupportHeight(
                    level, candidate.bottomY, centreX, centreZ);
            if (!SnowOverlayMath.hasTerrainSupport(candidateSupport)) {
                candidateSupport = candidate.bottomY;
            }
            float candidateTop = SnowOverlayMath.restingColumnTop(
                    candidate.bottomY, candidateSupport, candidate.topY, candidate.layers,
                    centreX, centreZ);

            boolean logicalNeighbor = SnowOverlayMath.canBlendSnowColumns(
                    current.bottomY, current.topY, current.layers,
                    candidate.bottomY, candidate.topY, candidate.layers);
            // A candidate qualifies if the stacks blend logically or their resting sheets blend by
            // height.
            if (logicalNeighbor || SnowOverlayMath.canBlendSnowSheets(
                    currentSupport, currentTop, candidateSupport, candidateTop)) {
                float score = SnowOverlayMath.neighborScore(
                        currentSupport, currentTop, candidateSupport, candidateTop);
                // Zero when the two vertical spans overlap or touch.
                int distance = intervalDistance(
                        current.bottomY, current.topY,
                        candidate.bottomY, candidate.topY);
                boolean better = score < bestScore - 1.0e-7F
                        || (Math.abs(score - bestScore) <= 1.0e-7F
                        && (distance < bestDistance
                        || (distance == bestDistance && candidate.bottomY < bestBottom)));
                if (better) {
                    bestScore = score;
                    bestDistance = distance;
                    bestBottom = candidate.bottomY;
                    out.copyFrom(candidate);
                }
            }

            candidate.reset();
            // Stops once the next seed leaves the range or cannot advance because it saturated.
            if (nextSeedY <= seedY || nextSeedY > lastY) break;
            // The loop increment moves on to nextSeedY.
            seedY = nextSeedY - 1;
        }

        candidate.reset();
        probe.reset();
        return out.present;
    }

    /**
     * Computes the blended surface at worldX, worldZ into the eval fields of s. Presence flags of
     * the four controls in the quad blend into occupancy with smoothed weights. Support and
     * resting top are blended from the controls only along an axis where a sheet transition
     * occurs; otherwise the owner's exact values are used. The point is visible only when
     * occupancy exceeds 0.50001 and both results are finite.
     */
    private static void evaluate(
            BlockGetter level,
            Cell current,
            Scratch s,
            double worldX,
            double worldZ
    ) {
        // Points outside the owning cell clamp to its edges.
        float u = clampUnit((float) (worldX - current.x));
        float v = clampUnit((float) (worldZ - current.z));
        int lowX = SnowOverlayMath.centerBlendLowOffset(u);
        int lowZ = SnowOverlayMath.centerBlendLowOffset(v);
        // The quad spans low..low+1 on each axis; controlIndex throws if either leaves -1..1.
        int highX = lowX + 1;
        int highZ = lowZ + 1;

        int i00 = controlIndex(lowX, lowZ);
        int i10 = controlIndex(highX, lowZ);
        int i01 = controlIndex(lowX, highZ);
        int i11 = controlIndex(highX, highZ);

        // Smoothing along x needs a transition somewhere in the lattice and on one of the quad's
        // two x-edges.
        boolean smoothX = s.smoothHeightControls && (
                sheetTransition(current, s.controls[i00], s.controls[i10])
                        || sheetTransition(current, s.controls[i01], s.controls[i11]));
        boolean smoothZ = s.smoothHeightControls && (
                sheetTransition(current, s.controls[i00], s.controls[i01])
                        || sheetTransition(current, s.controls[i10], s.controls[i11]));
        float heightTx = SnowOverlayMath.centerBlendT(u, smoothX);
        float heightTz = SnowOverlayMath.centerBlendT(v, smoothZ);
        // Occupancy always uses smoothed weights, whatever the height weights use.
        float occupancyTx = SnowOverlayMath.centerBlendT(u, true);
        float occupancyTz = SnowOverlayMath.centerBlendT(v, true);
        float occupancy = SnowOverlayMath.blendControls(
                s.controls[i00].present ? 1.0F : 0.0F,
                s.controls[i10].present ? 1.0F : 0.0F,
                s.controls[i01].present ? 1.0F : 0.0F,
                s.controls[i11].present ? 1.0F : 0.0F,
                occupancyTx, occupancyTz);
        boolean present00 = s.controls[i00].present;
        boolean present10 = s.controls[i10].present;
        boolean present01 = s.controls[i01].present;
        boolean present11 = s.controls[i11].present;

        float directSupport = sampleSupportHeight(
                level,
                current.bottomY,
                (float) worldX,
                (float) worldZ
        );
        // Without support directly at the point, the surface is invisible there and the height
        // fields become NaN.
        if (!SnowOverlayMath.hasTerrainSupport(directSupport)) {
            s.evalTop = Float.NaN;
            s.evalSupport = Float.NaN;
            s.evalOccupancy = 0.0F;
            s.evalVisible = false;
            return;
        }

        // When blending, directSupport is the fallback for controls that are absent.
        float support = !smoothX && !smoothZ
                ? directSupport
                : SnowOverlayMath.blendPresentControls(
                s.controlSupport[i00], present00, s.controlSupport[i10], present10,
                s.controlSupport[i01], present01, s.controlSupport[i11], present11,
                directSupport, heightTx, heightTz);
        float ownerRestingTop = SnowOverlayMath.restingColumnTop(
                current.bottomY, support, current.topY, current.layers, worldX, worldZ);
        float restingTop = !smoothX && !smoothZ
                ? ownerRestingTop
                : SnowOverlayMath.blendPresentControls(
                s.controlTop[i00], present00, s.controlTop[i10], present10,
                s.controlTop[i01], present01, s.controlTop[i11], present11,
                ownerRestingTop, heightTx, heightTz);

        int centreControl = controlIndex(0, 0);
        float currentCompression = sampleCompression(current, worldX, worldZ);
        // The thickness is floored at 1/64 so the compression math never sees zero or a negative
        // thickness.
        float currentRestingThickness = Math.max(
                0.015625F,
                s.controlTop[centreControl] - s.controlSupport[centreControl]);
        // Used for absent controls so that missing neighbours do not pull compression toward zero.
        float fallbackCompression = SnowOverlayMath.effectiveColumnCompression(
                current.layers, currentRestingThickness, currentCompression);
        float compression = SnowOverlayMath.blendPresentControls(
                sampleControlCompression(s, i00, worldX, worldZ, fallbackCompression), present00,
                sampleControlCompression(s, i10, worldX, worldZ, fallbackCompression), present10,
                sampleControlCompression(s, i01, worldX, worldZ, fallbackCompression), present01,
                sampleControlCompression(s, i11, worldX, worldZ, fallbackCompression), present11,
                fallbackCompression, heightTx, heightTz);

        float top = SnowOverlayMath.reconstructedTop(
                support, restingTop, compression, occupancy);
        s.evalTop = top;
        s.evalSupport = support;
        s.evalOccupancy = occupancy;
        s.evalVisible = occupancy > 0.50001F
                && Float.isFinite(top) && Float.isFinite(support);
    }

    /**
     * Takes a central difference at ±1/64 clamped to the owning cell, using centreTop for any
     * invisible sample. Each evaluate call overwrites the eval fields. Example: left 64.50 and
     * right 64.52 over a span of 2/64 give a dh/dx of 0.64, so the normal is (-0.64, 1, 0) before
     * normalising.
     */
    private static Vec3 sampleNormal(
            BlockGetter level,
            Cell current,
            Scratch s,
            double worldX,
            double worldZ,
            float centreTop
    ) {
        double minX = current.x;
        double maxX = current.x + 1.0D;
        double minZ = current.z;
        double maxZ = current.z + 1.0D;

        // Near a cell edge one side clamps, the span shrinks and the difference becomes one-sided.
        double x0 = Math.max(minX, worldX - NORMAL_SAMPLE_STEP);
        double x1 = Math.min(maxX, worldX + NORMAL_SAMPLE_STEP);
        double z0 = Math.max(minZ, worldZ - NORMAL_SAMPLE_STEP);
        double z1 = Math.min(maxZ, worldZ + NORMAL_SAMPLE_STEP);

        float left = centreTop;
        float right = centreTop;
        float north = centreTop;
        float south = centreTop;
        if (x1 - x0 > 1.0e-8D) {
            evaluate(level, current, s, x0, worldZ);
            if (s.evalVisible) left = s.evalTop;
            evaluate(level, current, s, x1, worldZ);
            if (s.evalVisible) right = s.evalTop;
        }
        if (z1 - z0 > 1.0e-8D) {
            evaluate(level, current, s, worldX, z0);
            if (s.evalVisible) north = s.evalTop;
            evaluate(level, current, s, worldX, z1);
            if (s.evalVisible) south = s.evalTop;
        }

        double dhdx = x1 - x0 > 1.0e-8D ? (right - left) / (x1 - x0) : 0.0D;
        double dhdz = z1 - z0 > 1.0e-8D ? (south - north) / (z1 - z0) : 0.0D;
        Vec3 normal = new Vec3(-dhdx, 1.0D, -dhdz);
        // Non-finite or zero-length results fall back to straight up.
        if (!finite(normal) || normal.lengthSqr() <= 1.0e-10D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        return normal.normalize();
    }

    /**
     * Absent controls return the fallback; present ones combine the block entity's stored
     * compression with the lattice thickness.
     */
    private static float sampleControlCompression(
            Scratch s,
            int index,
            double worldX,
            double worldZ,
            float fallbackCompression
    ) {
        Cell control = s.controls[index];
        if (control == null || !control.present) return fallbackCompression;
        float stored = sampleCompression(control, worldX, worldZ);
        float restingThickness = Math.max(
                0.015625F,
                s.controlTop[index] - s.controlSupport[index]);
        return SnowOverlayMath.effectiveColumnCompression(
                control.layers, restingThickness, stored);
    }

    /**
     * Plain snow without an overlay block entity has compression 0; otherwise compression is read
     * at the point's clamped position inside the cell.
     */
    private static float sampleCompression(Cell cell, double worldX, double worldZ) {
        if (cell == null || !cell.present || cell.snow == null || !cell.snow.isSnowOverlay()) {
            return 0.0F;
        }
        return cell.snow.getSnowCompression(
                clampUnit((float) (worldX - cell.x)),
                clampUnit((float) (worldZ - cell.z)));
    }

    /**
     * Null cells pass the owner's own values, and absent cells are flagged as not present.
     */
    private static boolean sheetTransition(Cell current, Cell first, Cell second) {
        return SnowOverlayMath.hasSnowColumnTransition(
                current.bottomY, current.topY, current.layers,
                first != null && first.present,
                first != null ? first.bottomY : current.bottomY,
                first != null ? first.topY : current.topY,
                first != null ? first.layers : current.layers,
                second != null && second.present,
                second != null ? second.bottomY : current.bottomY,
                second != null ? second.topY : current.topY,
                second != null ? second.layers : current.layers);
    }

    /**
     * Resolves the snow stack containing seedY into out. It walks down while cells below are full
     * snow to find bottomY, then walks up while out is full, copying each cell above into out, so
     * out ends with the top cell's topY and layers. Example: full at 64 and 63, partial at 62 and
     * 3 layers at 65 resolves to bottom 63 and top 65. Returns false when the seed is not snow.
     */
    private static boolean resolveColumnAt(
            BlockGetter level,
            int x,
            int seedY,
            int z,
            Cell out,
            Cell probe,
            BlockPos.MutableBlockPos pos
    ) {
        if (!readRawCell(level, x, seedY, z, out, pos)) return false;

        int bottom = seedY;
        for (int d = 1; d <= MAX_COLUMN_HEIGHT; d++) {
            int y = seedY - d;
            if (!readRawCell(level, x, y, z, probe, pos) || !SnowOverlayMath.isFullSnowCell(probe.layers)) {
                break;
            }
            bottom = y;
        }

        for (int d = 1; d <= MAX_COLUMN_HEIGHT && SnowOverlayMath.isFullSnowCell(out.layers); d++) {
            int y = seedY + d;
            if (!readRawCell(level, x, y, z, probe, pos)) break;
            out.copyFrom(probe);
        }
        // Set after the upward walk because copyFrom overwrote bottomY with the top cell's own
        // row.
        out.bottomY = bottom;
        probe.reset();
        return true;
    }

    /**
     * Reads one block as a snow cell, with layers taken from its visual snow state. A sculpted
     * block counts only through an overlay entity whose original state is snow, or when it is a
     * SnowSculptedBlock without such an entity. On false, out stays reset.
     */
    private static boolean readRawCell(
            BlockGetter level,
            int x,
            int y,
            int z,
            Cell out,
            BlockPos.MutableBlockPos pos
    ) {
        out.reset();
        pos.set(x, y, z);
        BlockState raw = level.getBlockState(pos);
        if (raw == null || raw.isAir()) return false;

        BlockState visualState;
        ShovelSculptedBlockEntity snow = null;
        if (SnowSculptedBlock.isVanillaSoftSnow(raw)) {
            visualState = SnowSculptedBlock.vanillaStateFor(raw);
        } else if (raw.getBlock() instanceof SnowSculptedBlock
                || raw.getBlock() instanceof ShovelSculptedBlock) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof ShovelSculptedBlockEntity ss && ss.isSnowOverlay()) {
                BlockState original = ss.getSnowOriginalState();
                // An overlay whose original block is not snow is rejected.
                if (original == null || !original.is(Blocks.SNOW)) return false;
                visualState = original;
                snow = ss;
            } else if (raw.getBlock() instanceof SnowSculptedBlock) {
                visualState = SnowSculptedBlock.vanillaStateFor(raw);
            } else {
                return false;
            }
        } else {
            return false;
        }

        out.x = x;
        out.topY = y;
        out.z = z;
        out.bottomY = y;
        out.layers = SnowSculptedBlock.snowLayers(visualState);
        out.snow = snow;
        out.present = true;
        return true;
    }

    /**
     * Looser than readRawCell: it does not check the overlay's original state, so resolveColumnAt
     * can still reject the cell.
     */
    private static boolean isVisualSnowCell(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (SnowSculptedBlock.isVanillaSoftSnow(state)
                || state.getBlock() instanceof SnowSculptedBlock) {
            return true;
        }
        if (!(state.getBlock() instanceof ShovelSculptedBlock)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof ShovelSculptedBlockEntity ss && ss.isSnowOverlay();
    }

    private static float sampleSupportHeight(
            BlockGetter level,
            int snowBaseY,
            float worldX,
            float worldZ
    ) {
        // Support is searched from the stack base through the shared collision density sampler.
        return SnowOverlayMath.findTerrainSupport(
                level,
                SNOW_COLLISION_DENSITY_SAMPLER,
                snowBaseY,
                worldX,
                worldZ,
                0.5F
        );
    }

    /**
     * Row-major with dz picking the row: (-1,-1) gives 0, (0,0) gives 4 and (1,1) gives 8.
     */
    private static int controlIndex(int dx, int dz) {
        if (dx < -1 || dx > 1 || dz < -1 || dz > 1) {
            throw new IllegalArgumentException("snow control offset outside 3x3 lattice");
        }
        return (dz + 1) * CONTROL_GRID_SIZE + (dx + 1);
    }

    /**
     * Gap in blocks between two vertical spans; [60,62] and [65,66] give 3. Long arithmetic
     * prevents overflow at the int limits.
     */
    private static int intervalDistance(
            int firstAY,
            int firstBY,
            int secondAY,
            int secondBY
    ) {
        int firstLow = Math.min(firstAY, firstBY);
        int firstHigh = Math.max(firstAY, firstBY);
        int secondLow = Math.min(secondAY, secondBY);
        int secondHigh = Math.max(secondAY, secondBY);
        if (firstHigh >= secondLow && secondHigh >= firstLow) return 0;
        long distance = firstHigh < secondLow
                ? (long) secondLow - (long) firstHigh
                : (long) firstLow - (long) secondHigh;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, distance));
    }

    /**
     * Direct-mapped cache of 64 slots. Value 0 means a miss, so stored codes are 1 and 2. A change
     * of level or epoch invalidates every entry by bumping generation instead of clearing the
     * arrays.
     */
    private static final class SupportPresenceCache {
        static final byte UNSUPPORTED = 1;
        static final byte SUPPORTED = 2;

        private static final int CAPACITY = 64;

        private final long[] keys = new long[CAPACITY];
        private final byte[] values = new byte[CAPACITY];
        private final int[] stamps = new int[CAPACITY];

        private BlockGetter level;
        private int epoch = Integer.MIN_VALUE;
        private int generation = 1;

        byte get(BlockGetter currentLevel, int currentEpoch, long key) {
            begin(currentLevel, currentEpoch);
            // CAPACITY is a power of two, so the mask selects a slot.
            int slot = mix(key) & (CAPACITY - 1);
            // Compare the full key; different positions can share a slot.
            return stamps[slot] == generation && keys[slot] == key ? values[slot] : 0;
        }

        void put(BlockGetter currentLevel, int currentEpoch, long key, boolean supported) {
            begin(currentLevel, currentEpoch);
            int slot = mix(key) & (CAPACITY - 1);
            // put overwrites whatever key held the slot.
            keys[slot] = key;
            values[slot] = supported ? SUPPORTED : UNSUPPORTED;
            stamps[slot] = generation;
        }

        private void begin(BlockGetter currentLevel, int currentEpoch) {
            if (level == currentLevel && epoch == currentEpoch) return;
            level = currentLevel;
            epoch = currentEpoch;
            // On wraparound the stamps are zeroed, so old entries carrying stamp 1 cannot match
            // the restarted generation.
            if (++generation == 0) {
                Arrays.fill(stamps, 0);
                generation = 1;
            }
        }

        /**
         * Mixes the packed position's bits and folds the high half into the low half, so
         * neighbouring positions spread across the slots.
         */
        private static int mix(long value) {
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            return (int) (value ^ (value >>> 32));
        }
    }

    private static final class SupportQueryScratch {
        final Cell current = new Cell();
        final Cell probe = new Cell();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final SupportPresenceCache cache = new SupportPresenceCache();
    }

    /**
     * For example, saturatingAdd(Integer.MAX_VALUE - 1, 3) returns Integer.MAX_VALUE.
     */
    private static int saturatingAdd(int value, int delta) {
        long result = (long) value + delta;
        if (result < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (result > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) result;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static float clampUnit(float value) {
        // NaN or infinite offsets map to the cell centre.
        if (!Float.isFinite(value)) return 0.5F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * One resolved snow stack: the column x and z, rows bottomY to topY, plus the layers and
     * overlay entity of the top block. present false marks an empty cell, and layers resets to 1.
     */
    private static final class Cell {
        int x;
        int topY;
        int z;
        int bottomY;
        int layers = 1;
        ShovelSculptedBlockEntity snow;
        boolean present;

        void reset() {
            x = topY = z = bottomY = 0;
            layers = 1;
            snow = null;
            present = false;
        }

        void copyFrom(Cell other) {
            // Copying an absent or null cell leaves this one empty.
            if (other == null || !other.present) {
                reset();
                return;
            }
            x = other.x;
            topY = other.topY;
            z = other.z;
            bottomY = other.bottomY;
            layers = other.layers;
            snow = other.snow;
            present = true;
        }
    }

    /**
     * controls and their support and top arrays share controlIndex order; the eval fields are the
     * outputs of the last evaluate call.
     */
    private static final class Scratch {
        final Cell current = new Cell();
        final Cell candidate = new Cell();
        final Cell probe = new Cell();
        final Cell[] controls = new Cell[CONTROL_COUNT];
        final float[] controlSupport = new float[CONTROL_COUNT];
        final float[] controlTop = new float[CONTROL_COUNT];
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean smoothHeightControls;
        float evalTop;
        float evalSupport;
        float evalOccupancy;
        boolean evalVisible;

        Scratch() {
            for (int i = 0; i < controls.length; i++) controls[i] = new Cell();
        }

        void clearControls() {
            for (Cell control : controls) {
                control.reset();
            }
            Arrays.fill(controlSupport, 0.0F);
            Arrays.fill(controlTop, 0.0F);
            smoothHeightControls = false;
            evalSupport = evalTop = evalOccupancy = 0.0F;
            evalVisible = false;
        }

        void reset() {
            current.reset();
            candidate.reset();
            probe.reset();
            clearControls();
        }
    }
}
