/*
 * Stateless float math for a snow overlay that sits on density-based terrain. It first locates the
 * terrain support under a column by sampling a density field along the column, and stores a
 * missing surface as negative infinity. It then turns layer counts and stored compression from
 * SnowCompressionMath into resting and visible snow tops. It also decides whether neighbouring
 * sheets or columns may blend, picks and stitches edge mesh resolutions between neighbours, and
 * supplies helpers for normals, planarity tests and foot contact. A typical chain runs
 * findTerrainSupport, then restingTop or restingColumnTop, then effectiveCompression, and ends in
 * a visibleTop or reconstructedTop result.
 */
package com.draritix.objanim.common.sculpt;

/**
 * Holds only constants and static methods with no mutable state, so any method may be called from
 * any thread in any order.
 */
public final class SnowOverlayMath
{
    /**
     * Legacy epsilons, kept only for the deprecated wall and edge helpers
     * below.
     */
    @Deprecated
    public static final float WALL_EPSILON = 0.00024414062f;
    /**
     * Largest absolute difference, in both top and support, that isContinuousEdge still accepts as
     * a continuous edge (1/32 of a block).
     */
    @Deprecated
    public static final float EDGE_CONTINUITY_EPSILON = 0.03125f;

    /**
     * Relative vertical search range around the packed snow block. Support
     * heights are clamped into this range.
     */
    public static final float MIN_SUPPORT_OFFSET = -3f;
    /**
     * findTerrainSupport only samples whole-block offsets between MIN_SUPPORT_OFFSET and this
     * value, so the upward search can reach at most two blocks above the snow base.
     * sanitizeSupportHeight and isVisualFootContact reuse the same range.
     */
    public static final float MAX_SUPPORT_OFFSET = 2f;
    /**
     * Offset of the first density sample; whether that sample is solid decides if the search walks
     * up or down.
     */
    public static final float SUPPORT_PRIMARY_UPPER_OFFSET = 1f;
    /**
     * Negative infinity is not finite, so hasTerrainSupport reports false for it and
     * sanitizeSupportHeight maps it back to the snow base.
     */
    public static final float NO_TERRAIN_SUPPORT = Float.NEGATIVE_INFINITY;

    /** Legacy diagnostic names retained for callers that still expose scan metadata. */
    @Deprecated
    public static final float SUPPORT_SAMPLE_STEP = 1f;
    /**
     * Zero matches findTerrainSupport, which does one linear interpolation inside the first
     * bracketing step and no bisection.
     */
    @Deprecated
    public static final int SUPPORT_BINARY_STEPS = 0;

    /** Adjacent snow sheets may blend up to just under one block apart. */
    private static final float ROUND_MAX_INTERVAL_GAP = 0.95f;

    /**
     * Adjacent terrain can leave the previous logical cell's final layer at
     * the top and the next cell's first layer at the bottom. The final layer is
     * only 1/8 block tall, so callers using a closed logical interval need a
     * layer-aware tolerance rather than an exclusive half-open bound.
     */
    private static final float ROUND_MAX_LOGICAL_COLUMN_GAP =
        1f - SnowCompressionMath.surfaceHeight(1) + 1.0E-4f;

    /** Support fill grows with contiguous column depth. */
    private static final float SUPPORT_LEVELING_THIN = 0.34f;
    /**
     * Each THIN/FULL pair is blended in settledColumnSupportBasis by a smoothstep of column depth.
     * Leveling is the share of the floor-to-support gap that gets filled.
     */
    private static final float SUPPORT_LEVELING_FULL = 0.78f;
    /**
     * Upper cap on how far the basis may rise above the support, for the thinnest column.
     */
    private static final float SUPPORT_FILL_THIN = 0.07f;
    /**
     * Cap on basis rise for a column at least as deep as an eight-layer surface height.
     */
    public static final float SUPPORT_FILL_FULL = 0.34f;
    /**
     * Headroom allowed above the opening floor when the support already sits at or above that
     * floor.
     */
    private static final float LOGICAL_TOP_OVERSHOOT_THIN = 0.020f;
    private static final float LOGICAL_TOP_OVERSHOOT_FULL = 0.008f;

    /**
     * Private so the class cannot be instantiated.
     */
    private SnowOverlayMath()
    {
    }

    /**
     * Any finite height counts as supported; NaN and both infinities count as unsupported.
     */
    public static boolean hasTerrainSupport(float terrainSupportY)
    {
        return Float.isFinite(terrainSupportY);
    }

    /**
     * The context object is passed through to each sample untouched. A non-finite sample ends the
     * search in findTerrainSupport with no support.
     */
    @FunctionalInterface
    public interface TerrainDensitySampler<C>
    {
        /** Values at or above the isolevel are solid; values below it are air. */
        float sample(C context, double worldX, double worldY, double worldZ);
    }

    /**
     * Finds the iso-surface crossing in the current column. If the sample one
     * block above the snow base is solid the search continues upward,
     * otherwise it walks down to the lowest offset.
     */
    public static <C> float findTerrainSupport(C context,
                                              TerrainDensitySampler<C> densitySampler,
                                              float snowBaseY,
                                              double worldX,
                                              double worldZ,
                                              float isosurface)
    {
        // Invalid inputs give no support without calling the sampler at all.
        if (densitySampler == null
            || !Float.isFinite(snowBaseY)
            || !Double.isFinite(worldX)
            || !Double.isFinite(worldZ)
            || !Float.isFinite(isosurface))
        {
            return NO_TERRAIN_SUPPORT;
        }

        // One sample at base+1 picks the direction: solid means the surface lies higher, air means
        // it lies at or below this point.
        float searchAboveY = snowBaseY + SUPPORT_PRIMARY_UPPER_OFFSET;
        float aboveDensity = densitySampler.sample(context, worldX, searchAboveY, worldZ);
        if (!Float.isFinite(aboveDensity))
        {
            return NO_TERRAIN_SUPPORT;
        }

        // The start offset 2 and the limit MAX_SUPPORT_OFFSET (2) mean the upward loop takes
        // exactly one more sample, at base+2. With base 64, solid at 65 and air at 66, the
        // crossing is interpolated between 65 and 66. If 66 is still solid, there is no support.
        if (aboveDensity >= isosurface)
        {
            float lowerY = searchAboveY;
            float lowerDensity = aboveDensity;
            for (int levelOffset = 2; levelOffset <= MAX_SUPPORT_OFFSET; levelOffset++)
            {
                float upperY = snowBaseY + levelOffset;
                float upperDensity = densitySampler.sample(context, worldX, upperY, worldZ);
                // This is NaN unless the lower sample is solid and the upper is air, so a finite
                // result means the isolevel is bracketed here.
                float support = interpolateSupportRoot(lowerY, lowerDensity, upperY, upperDensity, isosurface);
                if (Float.isFinite(support))
                    return sanitizeSupportHeight(snowBaseY, support);
                // A non-finite upper sample stops the search instead of being skipped over.
                if (!Float.isFinite(upperDensity))
                    return NO_TERRAIN_SUPPORT;
                // Slides the window up so the next pair shares this sample as its lower end.
                lowerY = upperY;
                lowerDensity = upperDensity;
            }
            return NO_TERRAIN_SUPPORT;
        }

        // Here the sample at base+1 is air, and it serves as the upper end of the first downward
        // pair.
        float upperY = searchAboveY;
        float upperDensity = aboveDensity;
        // Offsets 0, -1, -2 and -3 give four more samples. With base 64, air at 65 and 64, and
        // solid at 63, the first two pairs fail to bracket and the third returns a height between
        // 63 and 64.
        for (int levelOffset = 0; levelOffset >= MIN_SUPPORT_OFFSET; levelOffset--)
        {
            float lowerY = snowBaseY + levelOffset;
            float lowerDensity = densitySampler.sample(context, worldX, lowerY, worldZ);
            float support = interpolateSupportRoot(lowerY, lowerDensity,
                upperY, upperDensity, isosurface);
            if (Float.isFinite(support))
                return sanitizeSupportHeight(snowBaseY, support);
            if (!Float.isFinite(lowerDensity))
                return NO_TERRAIN_SUPPORT;
            upperY = lowerY;
            upperDensity = lowerDensity;
        }
        // No solid sample within three blocks below the base.
        return NO_TERRAIN_SUPPORT;
    }

    /**
     * True only when the first min(count, length) entries hold at least one supported and one
     * unsupported height. It returns as soon as both kinds have been seen. A null array or
     * non-positive count gives false.
     */
    public static boolean hasSupportTransition(float[] cornerSupportY, int count)
    {
        if (cornerSupportY == null || count <= 0)
            return false;

        boolean hasSupportedCorner = false;
        boolean hasUnsupportedCorner = false;
        int limit = Math.min(count, cornerSupportY.length);
        for (int index = 0; index < limit; index++)
        {
            if (hasTerrainSupport(cornerSupportY[index]))
                hasSupportedCorner = true;
            else
                hasUnsupportedCorner = true;

            if (hasSupportedCorner && hasUnsupportedCorner)
                return true;
        }
        return false;
    }

    /**
     * A non-finite base is treated as 0 and a non-finite support returns the base. Otherwise the
     * support is clamped to [base-3, base+2]; for example, base 64 and support 67.1 give 66.
     */
    public static float sanitizeSupportHeight(float snowBaseY, float terrainSupportY)
    {
        if (!Float.isFinite(snowBaseY))
            snowBaseY = 0f;
        if (!Float.isFinite(terrainSupportY))
            return snowBaseY;
        return Math.max(snowBaseY + MIN_SUPPORT_OFFSET,
            Math.min(snowBaseY + MAX_SUPPORT_OFFSET, terrainSupportY));
    }

    /**
     * Returns the solid-to-air crossing between a lower solid sample and an
     * upper air sample, or NaN if the samples do not bracket the isolevel.
     * The tolerance only guards degenerate flat samples.
     */
    public static float interpolateSupportRoot(float lowerY,
                                              float lowerDensity,
                                              float upperY,
                                              float upperDensity,
                                              float isosurface)
    {
        // Rejects equal or inverted heights and any pair that does not go from solid (at or above
        // the isolevel) below to air above.
        if (!Float.isFinite(lowerY)
            || !Float.isFinite(upperY)
            || !Float.isFinite(lowerDensity)
            || !Float.isFinite(upperDensity)
            || !Float.isFinite(isosurface)
            || upperY <= lowerY
            || lowerDensity < isosurface
            || upperDensity >= isosurface)
        {
            return Float.NaN;
        }

        // At this point lowerDensity ≥ isosurface > upperDensity, so the denominator is positive
        // and can only be tiny, never negative.
        float denominator = lowerDensity - upperDensity;
        // With almost equal densities the division would be unstable, so the crossing is placed at
        // the lower sample.
        if (denominator <= 1.0E-8f)
            return lowerY;
        // Density 1 at y 64 and -1 at y 65 with isolevel 0 give t = 0.5 and a crossing at 64.5.
        // The clamp absorbs rounding that would push t out of [0,1].
        float t = clamp01((lowerDensity - isosurface) / denominator);
        return lowerY + (upperY - lowerY) * t;
    }

    /**
     * Converts an absolute compression to a displacement through SnowCompressionMath and subtracts
     * it from the uncompressed surface top over the support.
     */
    public static float visibleTopFromAbsolute(float terrainSupportY, int storageLayers, float absoluteCompression)
    {
        float displacement = SnowCompressionMath.compressionFromAbsolute(storageLayers, absoluteCompression);
        return terrainSupportY
            + SnowCompressionMath.surfaceHeight(storageLayers)
            - displacement;
    }

    /**
     * Places SnowCompressionMath.visibleHeight for these layers and compression on top of the
     * support.
     */
    public static float visibleTop(float terrainSupportY, int storageLayers, float compression)
    {
        return terrainSupportY + SnowCompressionMath.visibleHeight(storageLayers, compression);
    }

    /**
     * visibleThickness and restingTop take their uncompressed powder thickness from this value.
     */
    public static float visualThickness(int storageLayers, double worldX, double worldZ)
    {
        // Thickness does not vary with world position.
        return SnowCompressionMath.surfaceHeight(storageLayers);
    }

    /**
     * Counts whole blocks from the bottom cell up to the top cell, then adds the top cell's
     * surface height. With bottom 60 and top 62 the depth is 2 plus that height. A top below the
     * bottom counts zero whole blocks.
     */
    public static float columnDepth(int resolvedBottomBlockY,
                                    int topBlockY,
                                    int topStorageLayers)
    {
        int bottom = Math.max(resolvedBottomBlockY, topBlockY);
        return bottom - resolvedBottomBlockY
            + SnowCompressionMath.surfaceHeight(topStorageLayers);
    }

    /** The top of the column's uppermost cell before any compression. */
    public static float columnNominalTop(int topBlockY,
                                        int topStorageLayers)
    {
        // Block Y of the top cell plus its layer surface height; canBlendSnowColumns uses it as
        // the logical top.
        return topBlockY + SnowCompressionMath.surfaceHeight(topStorageLayers);
    }

    public static boolean isFullSnowCell(int storageLayers)
    {
        // Compares after sanitizing, so any input that sanitizes to 8 counts as a full cell.
        return SnowCompressionMath.sanitizeLayers(storageLayers) == 8;
    }

    /**
     * Returns the crest height supported underneath a contiguous column before
     * compression, never less than a thin sliver above the support.
     */
    public static float restingColumnTop(int resolvedBottomBlockY,
                                         float terrainSupportY,
                                         int topBlockY,
                                         int topStorageLayers,
                                         double worldX,
                                         double worldZ)
    {
        // Depth of the whole contiguous column, which sets how strongly the basis is levelled.
        float depth = columnDepth(
            resolvedBottomBlockY,
            topBlockY,
            topStorageLayers);
        // The resolved bottom block Y acts as the opening floor the basis is levelled toward.
        float basis = settledColumnSupportBasis(
            resolvedBottomBlockY,
            terrainSupportY,
            depth);
        float crest = basis + depth;
        // Keeps the crest at least 1/64 above the support even when the basis sits low.
        return Math.max(terrainSupportY + 1f / 64f, crest);
    }

    /**
     * Raises the support toward the opening floor to give a levelled base for the snow. Deeper
     * columns fill more of the gap and may rise higher.
     */
    public static float settledColumnSupportBasis(float openingFloorY,
                                                  float terrainSupportY,
                                                  float columnDepth)
    {
        // Each non-finite height falls back to the other one, and to 0 if both are non-finite, so
        // the arithmetic below always sees finite heights.
        if (!Float.isFinite(openingFloorY))
            openingFloorY = Float.isFinite(terrainSupportY) ? terrainSupportY : 0f;
        if (!Float.isFinite(terrainSupportY))
            terrainSupportY = openingFloorY;
        // Depth is at least 1/64; a non-finite depth becomes 1/64.
        float depth = Float.isFinite(columnDepth) ? Math.max(1f / 64f, columnDepth) : 1f / 64f;
        float minimumDepth = SnowCompressionMath.surfaceHeight(1);
        float fullDepth = SnowCompressionMath.surfaceHeight(8);
        // Maps depth between the one-layer and eight-layer surface heights onto 0..1. Depths
        // outside that span clamp to the ends.
        float t = clamp01((depth - minimumDepth) / (fullDepth - minimumDepth));
        // Smoothstep, so the blend changes gently near the thin and full depths.
        t = t * t * (3f - 2f * t);
        float leveling = lerp(SUPPORT_LEVELING_THIN, SUPPORT_LEVELING_FULL, t);
        float maxFill = lerp(SUPPORT_FILL_THIN, SUPPORT_FILL_FULL, t);
        float logicalHeadroom = lerp(LOGICAL_TOP_OVERSHOOT_THIN, LOGICAL_TOP_OVERSHOOT_FULL, t);
        // Negative when the support lies above the floor, which makes the basis drop below the
        // support before the headroom check.
        float targetFill = (openingFloorY - terrainSupportY) * leveling;
        float basis = terrainSupportY + Math.min(maxFill, targetFill);
        // Full depth gives leveling 0.78, fill 0.34 and headroom 0.008. Floor 10 and support 9.5
        // give a target fill of 0.39, capped to 0.34, for a basis of 9.84. Floor 10 and support
        // 10.2 give 10.044, which this check lowers to 10.008.
        if (terrainSupportY >= openingFloorY)
            basis = Math.min(basis, openingFloorY + logicalHeadroom);
        return basis;
    }

    /**
     * Column-level name for effectiveCompression with the same arguments and result.
     */
    public static float effectiveColumnCompression(int storageLayers,
                                                   float restingThickness,
                                                   float storedCompression)
    {
        return effectiveCompression(storageLayers, restingThickness, storedCompression);
    }

    /**
     * Subtracts an absolute displacement in block units from the visual
     * thickness, keeping at least a thin sliver.
     */
    public static float visibleThickness(int storageLayers,
                                         float compression,
                                         double worldX,
                                         double worldZ)
    {
        float raw = visualThickness(storageLayers, worldX, worldZ);
        // Sanitizing keeps the displacement within what SnowCompressionMath allows for these
        // layers before it is subtracted.
        float stored = SnowCompressionMath.sanitizeCompression(storageLayers, compression);
        // The 1/64 floor keeps a visible sliver even under full compression.
        return Math.max(1f / 64f, raw - stored);
    }

    /** Compatibility wrapper: subdivision is never needed. */
    public static boolean needsFluffSubdivision(int layers,
                                                int blockX,
                                                int blockZ,
                                                float visualTolerance)
    {
        return false;
    }

    /**
     * The blend cell is centred on the block: below the cell centre the low
     * vertex is the previous one, otherwise the current one.
     */
    public static int centerBlendLowOffset(float local)
    {
        // A non-finite position counts as the cell centre (0.5), which picks offset 0.
        float t = finiteUnit(local);
        return t < 0.5f ? -1 : 0;
    }

    /**
     * Pairs with centerBlendLowOffset. A local position of 0.25 gives t 0.75 from the previous
     * vertex, and 0.75 gives t 0.25 from the current one. Just below 0.5, t nears 1 on the
     * previous span; at 0.5 it restarts at 0 on the current span, so the blended value stays
     * continuous.
     */
    public static float centerBlendT(float local, boolean smooth)
    {
        float t = finiteUnit(local);
        if (t < 0.5f)
            t += 0.5f;
        else
            t -= 0.5f;
        return smooth ? smoothstep01(t) : t;
    }

    /**
     * True only when both controls are present and differ in Y or in sanitized layer count. An
     * absent control never counts as a transition.
     */
    public static boolean hasSnowControlTransition(int fallbackY,
                                                   int fallbackLayers,
                                                   boolean firstPresent,
                                                   int firstY,
                                                   int firstLayers,
                                                   boolean secondPresent,
                                                   int secondY,
                                                   int secondLayers)
    {
        if (!firstPresent || !secondPresent)
            return false;

        return firstY != secondY
            || SnowCompressionMath.sanitizeLayers(firstLayers) != SnowCompressionMath.sanitizeLayers(secondLayers);
    }

    /**
     * Same rule as hasSnowControlTransition, with bottom Y, top Y and sanitized top layers all
     * compared.
     */
    public static boolean hasSnowColumnTransition(int fallbackBottomY,
                                                  int fallbackTopY,
                                                  int fallbackLayers,
                                                  boolean firstPresent,
                                                  int firstBottomY,
                                                  int firstTopY,
                                                  int firstLayers,
                                                  boolean secondPresent,
                                                  int secondBottomY,
                                                  int secondTopY,
                                                  int secondLayers)
    {
        if (!firstPresent || !secondPresent)
            return false;

        return firstBottomY != secondBottomY
            || firstTopY != secondTopY
            || SnowCompressionMath.sanitizeLayers(firstLayers) != SnowCompressionMath.sanitizeLayers(secondLayers);
    }

    /**
     * Bilinear blend: c00 sits at (0,0), c10 at x=1, c01 at z=1 and c11 at both. With tx 0.5, tz 0
     * the result is the mean of c00 and c10. Weights are clamped to [0,1].
     */
    public static float blendControls(float c00, float c10, float c01, float c11,
                                      float tx, float tz)
    {
        float x0 = lerp(c00, c10, clamp01(tx));
        float x1 = lerp(c01, c11, clamp01(tx));
        return lerp(x0, x1, clamp01(tz));
    }

    /** Uses only present, finite controls; absent controls take their average instead of zero. */
    public static float blendPresentControls(float c00, boolean p00,
                                             float c10, boolean p10,
                                             float c01, boolean p01,
                                             float c11, boolean p11,
                                             float fallback,
                                             float tx, float tz)
    {
        float sum = 0f;
        int count = 0;
        if (p00 && Float.isFinite(c00))
        {
            sum += c00;
            count++;
        }
        if (p10 && Float.isFinite(c10))
        {
            sum += c10;
            count++;
        }
        if (p01 && Float.isFinite(c01))
        {
            sum += c01;
            count++;
        }
        if (p11 && Float.isFinite(c11))
        {
            sum += c11;
            count++;
        }
        // With c00=2 and c10=4 present and the z=1 corners absent, both missing corners take 3.
        // With no usable control, a finite fallback is used, else 0.
        float average = count > 0 ? sum / count : (Float.isFinite(fallback) ? fallback : 0f);
        return blendControls(
            p00 && Float.isFinite(c00) ? c00 : average,
            p10 && Float.isFinite(c10) ? c10 : average,
            p01 && Float.isFinite(c01) ? c01 : average,
            p11 && Float.isFinite(c11) ? c11 : average,
            tx, tz);
    }

    /** Occupancy at or below 0.5 maps to zero, full occupancy to one, smoothly in between. */
    public static float roundedCoverageFactor(float occupancy)
    {
        if (!Float.isFinite(occupancy))
            return 0f;
        // Occupancy 0.75 maps to 0.5, which smootherstep returns as 0.5. Occupancy 0.5 or below
        // gives 0 and 1 or above gives 1.
        return smootherstep01((occupancy - 0.5f) * 2f);
    }

    /**
     * A thick resting shell consumes its extra supported accumulation in
     * proportion to how far the stored compression has sunk.
     */
    public static float effectiveCompression(int storageLayers,
                                             float restingThickness,
                                             float storedDisplacement)
    {
        // The result adds to the stored displacement a share of the extra resting fill equal to
        // the fraction of the maximum already used. With stored half of the maximum and a resting
        // thickness 0.2 above the surface height, it returns stored + 0.1.
        int layers = SnowCompressionMath.sanitizeLayers(storageLayers);
        float stored = SnowCompressionMath.sanitizeCompression(layers, storedDisplacement);
        float maximum = SnowCompressionMath.maxCompression(layers);
        // A zero maximum gives no sink fraction instead of dividing by zero.
        float actualSinkFraction = maximum > 1.0E-7f ? stored / maximum : 0f;
        // A non-finite resting thickness falls back to the surface height, which makes the initial
        // fill zero.
        float resting = Float.isFinite(restingThickness)
            ? Math.max(0f, restingThickness)
            : SnowCompressionMath.surfaceHeight(layers);
        float initialFill = Math.max(0f, resting - SnowCompressionMath.surfaceHeight(layers));
        return stored + initialFill * actualSinkFraction;
    }

    /** Inverse of {@link #effectiveCompression}: the stored compression giving a desired sink. */
    public static float storedCompressionForSink(int storageLayers,
                                                 float restingThickness,
                                                 float desiredSink)
    {
        // Because the effective value equals stored × (1 + fill / maximum), dividing the desired
        // sink by that gain inverts it. With fill equal to the maximum the gain is 2, so a sink of
        // 0.3 needs 0.15 stored.
        int layers = SnowCompressionMath.sanitizeLayers(storageLayers);
        // No sink, or an unusable request, maps to zero stored compression.
        if (!Float.isFinite(desiredSink) || desiredSink <= 0f)
            return 0f;
        float maximum = SnowCompressionMath.maxCompression(layers);
        if (maximum <= 1.0E-7f)
            return 0f;

        float resting = Float.isFinite(restingThickness)
            ? Math.max(0f, restingThickness)
            : SnowCompressionMath.surfaceHeight(layers);
        float initialFill = Math.max(0f, resting - SnowCompressionMath.surfaceHeight(layers));
        float gain = 1f + initialFill / maximum;
        // Sanitizing may clamp the result, so a sink past what the layers allow is not reproduced
        // exactly.
        return SnowCompressionMath.sanitizeCompression(layers, desiredSink / gain);
    }

    public static float reconstructedTop(float terrainSupportY,
                                         float restingTop,
                                         float effectiveCompression,
                                         float occupancy)
    {
        // A missing support is treated as 0, and a missing resting top as 1/64 above the support.
        float support = Float.isFinite(terrainSupportY) ? terrainSupportY : 0f;
        float top = Float.isFinite(restingTop)
            ? restingTop
            : support + 1f / 64f;
        float sink = Float.isFinite(effectiveCompression)
            ? Math.max(0f, effectiveCompression)
            : 0f;
        // Height left after the sink, never less than 1/64.
        float height = Math.max(1f / 64f, top - support - sink);
        // Scales the remaining height by the coverage factor, so occupancy at or below 0.5 puts
        // the top right at the support.
        return support + roundedCoverageFactor(occupancy) * height;
    }

    public static boolean canBlendSnowSheets(float firstTerrainSupportY,
                                             float firstVisualTop,
                                             float secondTerrainSupportY,
                                             float secondVisualTop)
    {
        if (!Float.isFinite(firstTerrainSupportY) || !Float.isFinite(firstVisualTop)
            || !Float.isFinite(secondTerrainSupportY) || !Float.isFinite(secondVisualTop)
            || firstVisualTop < firstTerrainSupportY
            || secondVisualTop < secondTerrainSupportY)
            return false;

        // Gap between the support-to-top intervals, zero when they overlap. Intervals [10, 10.5]
        // and [11.3, 11.8] give 0.8 and may blend; starting the second at 11.5 gives 1.0 and they
        // do not.
        float intervalGap = Math.max(0f,
            Math.max(firstTerrainSupportY, secondTerrainSupportY)
                - Math.min(firstVisualTop, secondVisualTop));
        return intervalGap <= ROUND_MAX_INTERVAL_GAP;
    }

    /**
     * Two columns may blend when the vertical gap between their logical
     * intervals stays within the layer-aware tolerance.
     */
    public static boolean canBlendSnowColumns(int firstBottomY,
                                              int firstTopY,
                                              int firstTopLayers,
                                              int secondBottomY,
                                              int secondTopY,
                                              int secondTopLayers)
    {
        // Using min and max lets swapped bottom and top values still describe the same interval.
        float firstLogicalBottom = Math.min(firstBottomY, firstTopY);
        float secondLogicalBottom = Math.min(secondBottomY, secondTopY);
        // The logical top sits over whichever block Y is higher, with the layers of the top cell.
        float firstLogicalTop = columnNominalTop(Math.max(firstBottomY, firstTopY), firstTopLayers);
        float secondLogicalTop = columnNominalTop(Math.max(secondBottomY, secondTopY), secondTopLayers);

        float intervalGap = Math.max(0f,
            Math.max(firstLogicalBottom, secondLogicalBottom)
                - Math.min(firstLogicalTop, secondLogicalTop));
        // Tolerance is just over one block minus a one-layer surface height, so a gap that is
        // exactly one final layer still blends.
        return intervalGap <= ROUND_MAX_LOGICAL_COLUMN_GAP;
    }

    public static int stitchSnowEdgeResolution(int ownNativeResolution,
                                               boolean neighborPresent,
                                               int neighborNativeResolution)
    {
        // Own resolution is at least 1. An absent neighbour or a non-positive neighbour resolution
        // leaves it unchanged; otherwise the finer of the two is used.
        int own = Math.max(1, ownNativeResolution);
        if (!neighborPresent || neighborNativeResolution <= 0)
            return own;
        return Math.max(own, neighborNativeResolution);
    }

    public static int sharedSnowEdgeResolution(int firstNativeResolution,
                                               int secondNativeResolution)
    {
        // Normalizes both sides, then takes the coarser one, so resolutions 16 and 5 share 4.
        return Math.min(
            normalizeSnowResolution(firstNativeResolution),
            normalizeSnowResolution(secondNativeResolution));
    }

    /**
     * Both sides of an edge use the finer of their normalized resolutions;
     * rounded edges never drop below a resolution of 4.
     */
    public static int canonicalSnowEdgeResolution(int firstNativeResolution,
                                                  int secondNativeResolution,
                                                  boolean exposedRounding)
    {
        // Normalized before comparing, so 5 and 2 give 4. With exposed rounding, even 1 and 1 give
        // 4.
        int resolution = Math.max(
            normalizeSnowResolution(firstNativeResolution),
            normalizeSnowResolution(secondNativeResolution));
        if (exposedRounding)
        {
            resolution = Math.max(resolution, 4);
        }
        return resolution;
    }

    /**
     * Rewrites edge samples of one grid in place so its edge follows a coarser shared resolution.
     * Edge vertex i is read at edgeBaseIndex + i × edgeVertexStride.
     */
    public static void stitchEdgeToSharedResolution(float[] coordinateGrid,
                                                    int resolution,
                                                    int sharedResolution,
                                                    int edgeBaseIndex,
                                                    int edgeVertexStride)
    {
        // Out-of-range arguments leave the grid unchanged.
        if (coordinateGrid == null
            || resolution <= 1
            || sharedResolution <= 0
            || edgeBaseIndex < 0
            || edgeVertexStride <= 0)
        {
            return;
        }

        int nativeResolution = normalizeSnowResolution(resolution);
        int stitchedResolution = Math.min(nativeResolution,
            normalizeSnowResolution(sharedResolution));
        // Does nothing unless the resolution is already a normalized value (1, 2, 4 or 16) and the
        // shared one is strictly coarser and divides it evenly.
        if (nativeResolution != resolution
            || stitchedResolution >= nativeResolution
            || nativeResolution % stitchedResolution != 0)
        {
            return;
        }

        int step = nativeResolution / stitchedResolution;
        // Index of the final edge vertex; it must lie inside the grid before any write.
        int endIndex = edgeBaseIndex + nativeResolution * edgeVertexStride;
        if (endIndex < 0 || endIndex >= coordinateGrid.length)
            return;

        // Samples between coarse vertices are re-interpolated so the edge matches the coarser neighbour.
        for (int sample = 1; sample < nativeResolution; sample++)
        {
            // Native 16 with shared 4 gives step 4. Sample 6 has remainder 2, so it is rewritten
            // halfway between samples 4 and 8; samples 4 and 8 themselves are left alone.
            int remainder = sample % step;
            if (remainder == 0)
                continue;
            int lowerSample = sample - remainder;
            int upperSample = lowerSample + step;
            int targetIndex = edgeBaseIndex + sample * edgeVertexStride;
            int lowerIndex = edgeBaseIndex + lowerSample * edgeVertexStride;
            int upperIndex = edgeBaseIndex + upperSample * edgeVertexStride;
            // Stops at the first index outside the grid, leaving any earlier writes in place.
            if (targetIndex < 0 || lowerIndex < 0 || upperIndex >= coordinateGrid.length)
                return;
            float t = (float) remainder / (float) step;
            coordinateGrid[targetIndex] = lerp(coordinateGrid[lowerIndex], coordinateGrid[upperIndex], t);
        }
    }

    public static float visibleTop(float terrainSupportY,
                                   int storageLayers,
                                   float compression,
                                   double worldX,
                                   double worldZ)
    {
        // Support plus visibleThickness, so compression reduces thickness but never below 1/64.
        return terrainSupportY + visibleThickness(storageLayers, compression, worldX, worldZ);
    }

    public static float restingTop(float snowBaseY,
                                   float terrainSupportY,
                                   int storageLayers,
                                   double worldX,
                                   double worldZ)
    {
        // Each non-finite height falls back to the other one, and to 0 if both are non-finite.
        if (!Float.isFinite(snowBaseY))
            snowBaseY = Float.isFinite(terrainSupportY) ? terrainSupportY : 0f;
        if (!Float.isFinite(terrainSupportY))
            terrainSupportY = snowBaseY;
        int layers = SnowCompressionMath.sanitizeLayers(storageLayers);
        float powderThickness = visualThickness(layers, worldX, worldZ);
        // Levelled basis for a single cell plus that cell's uncompressed powder thickness.
        float top = settledSupportBasis(snowBaseY, terrainSupportY, layers) + powderThickness;
        // Keeps the resting top at least 1/64 above the support.
        return Math.max(terrainSupportY + 1f / 64f, top);
    }

    public static float settledSupportBasis(float snowBaseY,
                                            float terrainSupportY,
                                            int storageLayers)
    {
        // Treats the single cell's surface height as the column depth.
        return settledColumnSupportBasis(snowBaseY, terrainSupportY,
            SnowCompressionMath.surfaceHeight(storageLayers));
    }

    public static float visibleTop(float snowBaseY,
                                   float terrainSupportY,
                                   int storageLayers,
                                   float compression,
                                   double worldX,
                                   double worldZ)
    {
        // Chains restingTop and effectiveCompression, so extra resting fill also sinks as the
        // stored compression grows.
        int layers = SnowCompressionMath.sanitizeLayers(storageLayers);
        float restingTop = restingTop(snowBaseY, terrainSupportY, layers, worldX, worldZ);
        // At least 1/64, so effectiveCompression sees a positive resting thickness.
        float restingThickness = Math.max(1f / 64f, restingTop - terrainSupportY);
        float visibleCompression = effectiveCompression(layers, restingThickness, compression);
        // The visible top never falls below 1/64 above the support.
        return Math.max(terrainSupportY + 1f / 64f, restingTop - visibleCompression);
    }

    /**
     * Rounds down to one of 16, 4, 2 or 1. For example 8 gives 4, 3 gives 2, and 0 or any negative
     * value gives 1.
     */
    private static int normalizeSnowResolution(int resolution)
    {
        if (resolution >= 16)
            return 16;
        if (resolution >= 4)
            return 4;
        if (resolution >= 2)
            return 2;
        return 1;
    }

    private static float clamp01(float value)
    {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float finiteUnit(float value)
    {
        // Checks finiteness first because clamp01 would pass NaN through; any non-finite value
        // becomes the centre, 0.5.
        return Float.isFinite(value) ? clamp01(value) : 0.5f;
    }

    private static float smoothstep01(float value)
    {
        float t = clamp01(value);
        // Cubic smoothstep: 0 and 1 at the ends with zero slope there.
        return t * t * (3f - 2f * t);
    }

    private static float smootherstep01(float value)
    {
        float t = clamp01(value);
        // Quintic smootherstep, whose first and second derivatives are both zero at 0 and 1.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    private static float lerp(float a, float b, float t)
    {
        return a + (b - a) * t;
    }

    /** Legacy wall predicate: a wall is exposed unless a finite neighbour reaches the current top. */
    @Deprecated
    public static boolean hasExposedWall(float currentVisualTop,
                                         boolean neighborPresent,
                                         float neighborVisualTop)
    {
        // A non-finite current top never exposes a wall. A missing or non-finite neighbour always
        // exposes one. Otherwise the current top must exceed the neighbour's top by more than
        // WALL_EPSILON.
        if (!Float.isFinite(currentVisualTop))
            return false;
        if (!neighborPresent || !Float.isFinite(neighborVisualTop))
            return true;
        return currentVisualTop > neighborVisualTop + WALL_EPSILON;
    }

    /**
     * Legacy wall helper. Returns the bottom of the exposed wall, raised to a
     * present neighbour's top, or NaN when no wall is exposed.
     */
    @Deprecated
    public static float exposedWallBottom(float currentTerrainTop,
                                          float currentVisualTop,
                                          boolean neighborPresent,
                                          float neighborVisualTop)
    {
        // No wall when the snow is no more than WALL_EPSILON above the terrain, or when
        // hasExposedWall says the neighbour covers it.
        if (!Float.isFinite(currentTerrainTop)
            || !Float.isFinite(currentVisualTop)
            || currentVisualTop <= currentTerrainTop + WALL_EPSILON
            || !hasExposedWall(currentVisualTop, neighborPresent, neighborVisualTop))
            return Float.NaN;

        // The wall starts at the terrain top, or at the neighbour's top if that is higher.
        float bottom = currentTerrainTop;
        if (neighborPresent && Float.isFinite(neighborVisualTop))
            bottom = Math.max(bottom, neighborVisualTop);

        // A wall shorter than WALL_EPSILON is reported as none.
        return bottom < currentVisualTop - WALL_EPSILON ? bottom : Float.NaN;
    }

    /**
     * Smaller score is a better match. Vertical separation between the
     * intervals dominates, then top separation, then support separation.
     * Overlapping intervals have no vertical separation.
     */
    public static float neighborScore(float currentTerrainTop,
                                      float currentVisualTop,
                                      float neighborTerrainTop,
                                      float neighborVisualTop)
    {
        // Invalid or inverted intervals score positive infinity, so they never beat a real
        // candidate.
        if (!Float.isFinite(currentTerrainTop)
            || !Float.isFinite(currentVisualTop)
            || !Float.isFinite(neighborTerrainTop)
            || !Float.isFinite(neighborVisualTop)
            || currentVisualTop < currentTerrainTop
            || neighborVisualTop < neighborTerrainTop)
            return Float.POSITIVE_INFINITY;

        float verticalGap = Math.max(0f,
            Math.max(currentTerrainTop, neighborTerrainTop)
                - Math.min(currentVisualTop, neighborVisualTop));
        float topGap = Math.abs(currentVisualTop - neighborVisualTop);
        float supportGap = Math.abs(currentTerrainTop - neighborTerrainTop);
        // The weights are 8, 1 and 1/8. A 0.5 vertical gap adds 4, which outweighs a top
        // difference of several tenths of a block.
        return verticalGap * 8f + topGap + supportGap * 0.125f;
    }

    @Deprecated
    public static boolean isContinuousEdge(float currentSupport,
                                           float currentTop,
                                           float neighborSupport,
                                           float neighborTop)
    {
        // Both tops and both supports must be finite and each pair within EDGE_CONTINUITY_EPSILON.
        return Float.isFinite(currentSupport)
            && Float.isFinite(currentTop)
            && Float.isFinite(neighborSupport)
            && Float.isFinite(neighborTop)
            && Math.abs(currentTop - neighborTop) <= EDGE_CONTINUITY_EPSILON
            && Math.abs(currentSupport - neighborSupport) <= EDGE_CONTINUITY_EPSILON;
    }

    /**
     * A foot touches the visual snow when it is inside the cell horizontally,
     * the support lies within the search range of the block, and the foot is
     * between just below the support and just above the visible top.
     */
    public static boolean isVisualFootContact(int cellX,
                                              int supportBlockY,
                                              int cellZ,
                                              double footX,
                                              double footY,
                                              double footZ,
                                              double terrainSupportY,
                                              double visibleTop)
    {
        // Any non-finite value or an inverted support/top pair means no contact.
        if (!Double.isFinite(footX)
            || !Double.isFinite(footY)
            || !Double.isFinite(footZ)
            || !Double.isFinite(terrainSupportY)
            || !Double.isFinite(visibleTop)
            || visibleTop < terrainSupportY)
        {
            return false;
        }

        // Half-open on x and z, so a foot exactly on a shared cell boundary belongs to only one
        // cell.
        boolean horizontal = footX >= cellX && footX < cellX + 1.0
            && footZ >= cellZ && footZ < cellZ + 1.0;
        if (!horizontal)
        {
            return false;
        }
        double epsilon = 1.0E-4;
        // Same [-3, +2] range that findTerrainSupport searches, widened by 1e-4 to allow for
        // rounding.
        if (terrainSupportY < supportBlockY + MIN_SUPPORT_OFFSET - epsilon
            || terrainSupportY > supportBlockY + MAX_SUPPORT_OFFSET + epsilon)
        {
            // Support outside the search range of this block does not count.
            return false;
        }
        // The foot may be up to 0.08 below the support and up to 0.02 above the visible top.
        double tolerance = 0.08;
        return footY >= terrainSupportY - tolerance && footY <= visibleTop + 0.02;
    }

    /**
     * Checks whether a square grid, stored row by row with x varying fastest,
     * lies on the plane through its corners at (0,0), (last,0) and (0,last)
     * within the given tolerance.
     */
    public static boolean isPlanarHeightGrid(float[] values,
                                             int length,
                                             float tolerance)
    {
        // Needs at least a 2×2 grid, enough values and a finite, non-negative tolerance.
        if (values == null
            || length < 2
            || values.length < length * length
            || !Float.isFinite(tolerance)
            || tolerance < 0f)
            return false;

        // Corner values at (0,0), (last,0) and (0,last) define the reference plane.
        int last = length - 1;
        float origin = values[0];
        float eastDelta = values[last];
        float southDelta = values[last * length];
        if (!Float.isFinite(origin) || !Float.isFinite(eastDelta)
            || !Float.isFinite(southDelta))
            return false;

        // Change in height across the full x span and the full z span.
        float xSlope = eastDelta - origin;
        float zSlope = southDelta - origin;
        for (int z = 0; z <= last; z++)
        {
            float tZ = z / (float) last;
            for (int x = 0; x <= last; x++)
            {
                float value = values[z * length + x];
                if (!Float.isFinite(value))
                    return false;
                float tX = x / (float) last;
                // Planar prediction at (x, z); at the far corner (last, last) it equals origin +
                // xSlope + zSlope.
                float expected = origin + xSlope * tX + zSlope * tZ;
                if (Math.abs(value - expected) > tolerance)
                    return false;
            }
        }
        return true;
    }

    /**
     * Unit normal of a `y=f(x,z)` surface from its partial derivatives; falls
     * back to straight up when the length is degenerate.
     */
    public static void normalFromDerivatives(float dHeightDx,
                                             float dHeightDz,
                                             float[] target,
                                             int offset)
    {
        // Needs three slots starting at offset; otherwise nothing is written.
        if (target == null || offset < 0 || offset + 2 >= target.length)
            return;

        // A non-finite derivative is treated as a flat slope.
        if (!Float.isFinite(dHeightDx))
            dHeightDx = 0f;
        if (!Float.isFinite(dHeightDz))
            dHeightDz = 0f;

        // The surface y = f(x,z) has upward normal (-df/dx, 1, -df/dz) before normalizing.
        float x = -dHeightDx;
        float y = 1f;
        float z = -dHeightDz;
        // Because y is 1, the length is at least 1, so the straight-up fallback is taken only when
        // the squares overflow to infinity.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        if (!Float.isFinite(length) || length <= 1.0E-7f)
        {
            target[offset] = 0f;
            target[offset + 1] = 1f;
            target[offset + 2] = 0f;
            return;
        }

        target[offset] = x / length;
        target[offset + 1] = y / length;
        target[offset + 2] = z / length;
    }
}
