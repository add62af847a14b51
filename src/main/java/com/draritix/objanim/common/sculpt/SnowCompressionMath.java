package com.draritix.objanim.common.sculpt;

/**
 * Snow layer heights and per-cell compression math.
 *
 * <p>Compression is stored as a residual below the rest surface height of the layer
 * count (1..8), capped so that a minimum visible thickness of snow remains. Layer counts
 * outside the valid range are clamped.</p>
 */
public final class SnowCompressionMath {

    public static final int MIN_LAYERS = 1;
    public static final int MAX_LAYERS = 8;

    /** Upper bound on compression for any layer count. */
    public static final float MAX_COMPRESSION = 0.90F;

    /** Thinnest snow left visible after compression. */
    public static final float MIN_VISIBLE_THICKNESS = 0.015625F;

    /** Deprecated v1 names. */
    @Deprecated public static final float MAX_ABSOLUTE_DISPLACEMENT = MAX_COMPRESSION;
    /**
     * This value is not derived from MIN_VISIBLE_THICKNESS and does not follow changes to it.
     */
    @Deprecated public static final float MIN_VISIBLE_HEIGHT = 0.100000024F;

    private SnowCompressionMath() {
    }

    public static int sanitizeLayers(int layers) {
        // Example: 0 or negative becomes 1, and 12 becomes 8.
        return Math.max(MIN_LAYERS, Math.min(MAX_LAYERS, layers));
    }

    /**
     * Rest surface height for each layer count. Index zero is never read, since layer
     * counts are clamped to 1..8.
     */
    private static final float[] SURFACE_HEIGHTS = {
            0.0F,
            0.25F,
            0.35714287F,
            0.46428573F,
            0.57142854F,
            0.67857146F,
            0.78571427F,
            0.89285713F,
            1.0F
    };

    /** Rest surface height for the given layer count. */
    public static float surfaceHeight(int layers) {
        // Heights rise from 0.25 at one layer to 1.0 at eight, in equal steps of 0.75 / 7 ≈ 0.107.
        return SURFACE_HEIGHTS[sanitizeLayers(layers)];
    }

    /** Maximum residual snow for a sampled source layer. Zero layers clamps to one. */
    public static float maxCompression(int layers) {
        float available = surfaceHeight(layers) - MIN_VISIBLE_THICKNESS;
        // One layer allows 0.234375. Eight layers have 0.984375 available, capped to 0.90. The
        // result is never negative.
        return Math.max(0.0F, Math.min(MAX_COMPRESSION, available));
    }

    /** Non-finite and non-positive residuals are the uncompressed identity state. */
    public static float sanitizeCompression(int layers, float residual) {
        // NaN, infinities, zero and negatives all mean uncompressed, never an error.
        if (!Float.isFinite(residual) || residual <= 0.0F) return 0.0F;
        return Math.min(maxCompression(layers), residual);
    }

    /** Float render height for a sampled source layer and residual compression. */
    public static float visibleHeight(int layers, float residual) {
        float height = surfaceHeight(layers) - sanitizeCompression(layers, residual);
        // The visible thickness floor holds even when surfaceHeight minus compression would fall
        // below it.
        return Math.max(MIN_VISIBLE_THICKNESS, height);
    }

    public static byte encodeCompression(int layers, float residual) {
        float maximum = maxCompression(layers);
        // Guards the division below; the result is 0 when no compression is possible.
        if (maximum <= 1.0e-7F) return 0;
        // The byte scale depends on the layer count. Code 255 means 0.234375 at one layer and 0.90
        // at eight, so decode with the same layer count used to encode.
        int code = Math.round(sanitizeCompression(layers, residual) * 255.0F / maximum);
        // Codes 128..255 become negative Java bytes; decoding masks them back with 0xFF.
        return (byte) Math.max(0, Math.min(255, code));
    }

    public static float decodeCompression(int layers, byte encoded) {
        return (encoded & 0xFF) * (maxCompression(layers) / 255.0F);
    }

    /**
     * A fixed step of about 0.00353 per code, the same for every layer count, unlike
     * encodeCompression.
     */
    private static final float QUANTUM = MAX_COMPRESSION / 255.0F;

    /** Quantize to the [0.0, 0.90] compression range. */
    public static int quantizeCompression(float residual) {
        float sanitized = (!Float.isFinite(residual) || residual <= 0.0F)
                ? 0.0F : Math.min(MAX_COMPRESSION, residual);
        // Example: 0.45 maps to round(127.5) = 128.
        return Math.max(0, Math.min(255, Math.round(sanitized * 255.0F / MAX_COMPRESSION)));
    }

    public static float dequantizeCompression(int encoded) {
        int sanitized = Math.max(0, Math.min(255, encoded));
        return sanitized * QUANTUM;
    }

    /** Radial falloff around a centre; zero outside the radius or for invalid input. */
    public static float footprintFalloff(float sampleU, float sampleV, float centerU, float centerV, float radius) {
        if (!Float.isFinite(sampleU) || !Float.isFinite(sampleV)
                || !Float.isFinite(centerU) || !Float.isFinite(centerV)
                || !Float.isFinite(radius) || radius <= 0.0F) {
            return 0.0F;
        }

        float du = sampleU - centerU;
        float dv = sampleV - centerV;
        float distanceSquared = du * du + dv * dv;
        float radiusSquared = radius * radius;
        if (distanceSquared > radiusSquared) return 0.0F;

        // Squared linear falloff, reaching the rim with zero slope.
        float linear = 1.0F - (float) Math.sqrt(distanceSquared) / radius;
        return linear * linear;
    }

    /**
     * Falloff around a capsule: a segment of {@code halfLength} either side of the centre
     * along the given axis. Returns 1 within 0.55 of the radius from the segment, then a
     * smoothstep down to 0 at the radius. A degenerate axis falls back to the U axis.
     */
    public static float orientedCapsuleFalloff(float sampleU, float sampleV,
                                               float centerU, float centerV,
                                               float axisU, float axisV,
                                               float halfLength, float radius) {
        if (!Float.isFinite(sampleU) || !Float.isFinite(sampleV)
                || !Float.isFinite(centerU) || !Float.isFinite(centerV)
                || !Float.isFinite(axisU) || !Float.isFinite(axisV)
                || !Float.isFinite(halfLength) || !Float.isFinite(radius)
                || halfLength < 0.0F || radius <= 0.0F) {
            return 0.0F;
        }

        float axisLengthSquared = axisU * axisU + axisV * axisV;
        // A zero or near-zero axis would divide by zero, so U is used instead.
        if (axisLengthSquared <= 1.0e-12F) {
            axisU = 1.0F;
            axisV = 0.0F;
        } else {
            float inverseLength = 1.0F / (float) Math.sqrt(axisLengthSquared);
            axisU *= inverseLength;
            axisV *= inverseLength;
        }

        float offsetU = sampleU - centerU;
        float offsetV = sampleV - centerV;
        // Clamping the projection to the segment gives the capsule rounded ends.
        float axial = Math.max(-halfLength,
                Math.min(halfLength, offsetU * axisU + offsetV * axisV));
        float radialU = offsetU - axisU * axial;
        float radialV = offsetV - axisV * axial;

        float distanceSquared = radialU * radialU + radialV * radialV;
        float radiusSquared = radius * radius;
        if (distanceSquared > radiusSquared) return 0.0F;

        float distance = (float) Math.sqrt(distanceSquared);
        // Full strength out to 0.55 of the radius. The remaining 0.45 of the radius blends by
        // smoothstep.
        float plateau = radius * 0.55F;
        if (distance <= plateau) return 1.0F;

        float transition = radius - plateau;
        if (transition <= 1.0e-7F) return 0.0F;
        float t = Math.max(0.0F, Math.min(1.0F, (radius - distance) / transition));
        return t * t * (3.0F - 2.0F * t);
    }

    /** Bilinear sample of the compression grid at u/v in [0, 1]. */
    public static float sampleCompression(float[] residuals, int gridSize, int layers, float u, float v) {
        // Null, a grid smaller than 2×2, or too short an array all read as uncompressed.
        if (residuals == null || gridSize < 2 || residuals.length < gridSize * gridSize) return 0.0F;

        float boundedU = finiteUnit(u);
        float boundedV = finiteUnit(v);
        float gx = boundedU * (gridSize - 1);
        float gz = boundedV * (gridSize - 1);

        // Clamping keeps u or v = 1 on the last row or column with a zero fraction, never one past
        // the grid.
        int x0 = Math.min(gridSize - 1, (int) Math.floor(gx));
        int z0 = Math.min(gridSize - 1, (int) Math.floor(gz));
        int x1 = Math.min(gridSize - 1, x0 + 1);
        int z1 = Math.min(gridSize - 1, z0 + 1);
        float tx = gx - x0;
        float tz = gz - z0;

        float c00 = sanitizeCompression(layers, residuals[z0 * gridSize + x0]);
        float c10 = sanitizeCompression(layers, residuals[z0 * gridSize + x1]);
        float c01 = sanitizeCompression(layers, residuals[z1 * gridSize + x0]);
        float c11 = sanitizeCompression(layers, residuals[z1 * gridSize + x1]);

        float near = c00 + (c10 - c00) * tx;
        float far = c01 + (c11 - c01) * tx;
        // The blend is sanitized again so the result stays in the layer's compression range.
        return sanitizeCompression(layers, near + (far - near) * tz);
    }

    // ------------------------------------------------------------------
    // v1 compatibility helpers.
    // ------------------------------------------------------------------

    /** Space between the rest surface and the top of the block. */
    public static float baseDisplacement(int layers) {
        // Eight layers give 0. One layer gives 0.75.
        return 1.0F - surfaceHeight(layers);
    }

    /** Legacy compression implied by the v1 absolute maximum. */
    public static float legacyV1MaxCompression(int layers) {
        // Example: one layer gives 0.90 − 0.75 = 0.15, and eight layers give 0.90.
        return Math.max(0.0F, MAX_COMPRESSION - baseDisplacement(layers));
    }

    public static float sanitizeAbsoluteDisplacement(int layers, float displacement) {
        float base = baseDisplacement(layers);
        if (!Float.isFinite(displacement)) return base;
        // Absolute displacement never sits above the rest surface or below the 0.90 cap.
        return Math.max(base, Math.min(MAX_COMPRESSION, displacement));
    }

    public static float absoluteDisplacement(int layers, float compression) {
        return sanitizeAbsoluteDisplacement(layers,
                baseDisplacement(layers) + Math.max(0.0F, compression));
    }

    public static float compressionFromAbsolute(int layers, float displacement) {
        if (!Float.isFinite(displacement)) return 0.0F;
        // Example: one layer with displacement 0.85 gives 0.85 − 0.75 = 0.10.
        return sanitizeCompression(layers,
                sanitizeAbsoluteDisplacement(layers, displacement) - baseDisplacement(layers));
    }

    public static float visibleHeightFromAbsolute(int layers, float displacement) {
        return visibleHeight(layers, compressionFromAbsolute(layers, displacement));
    }

    /** Legacy v1 bytes decode the same way as current compression bytes. */
    public static float decodeLegacyV1Compression(int layers, byte encoded) {
        return decodeCompression(layers, encoded);
    }

    @Deprecated
    public static int quantizeAbsolute(float displacement) {
        // Shares the fixed 0.90 scale of quantizeCompression.
        return quantizeCompression(displacement);
    }

    @Deprecated
    public static float dequantizeAbsolute(int encoded) {
        return dequantizeCompression(encoded);
    }

    private static float finiteUnit(float value) {
        // Non-finite coordinates sample the grid centre.
        if (!Float.isFinite(value)) return 0.5F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
