/*
 * Packs one debris vertex into two UV floats, three colour bytes and three normal floats, and
 * provides the matching per-field decoders. encodeVertex validates its input through
 * canEncodeVertex, quantizes the local position, wraps the origin block modulo WORLD_PERIOD, and
 * folds the origin's high bits together with an octahedral normal into one tail integer. That tail
 * is then split into three base-255 digits written as normal components. Decoding reverses each
 * step: decodeUv24 feeds the UV readers, while decodeNormalDigitFromStoredByte and decodeTail
 * rebuild the tail for the origin and oct readers. All static fields are constants.
 */
package com.draritix.objanim.client.sculpt;

/**
 * SculptVis surface payload encoding for detached SurfaceNet fallback debris.
 *
 * <p>uv0 packs the material id (1..255), the 13-bit quantized local x and the low three bits of the quantized local
 * y. uv1 packs local y bits 3..12, the 13-bit quantized local z and the {@code 0x00800000} version marker. Both
 * payloads are stored as negative floats.
 *
 * <p>Color R/G/A store the low byte of each {@code originBlock mod 840}. The three normal lanes carry a base-255
 * tail holding the two high bits of each origin coordinate and an octahedral-encoded normal.
 *
 * <p>Epoch recovery is exact only inside the range checked by {@link #epochRangeUnambiguous(double,
 * double, double, double)}.
 */
public final class SculptDebrisSurfaceEncoding {
    public static final int ABI_VERSION = 1;
    public static final int INDEXED_ABI_VERSION = 2;
    public static final int MARKER_COLOR_B = 255;

    /**
     * floorMod by 840 yields 0..839, which needs 10 bits: 8 go into a colour byte and 2 into the
     * tail.
     */
    public static final int WORLD_PERIOD = 840;
    /**
     * Bit 23, the top bit of the 24-bit payload; qz shifted by 10 occupies bits 10..22, so the two
     * never overlap.
     */
    public static final int UV_VERSION_BIT = 0x00800000;
    /**
     * Digits run 0..254. The tail stays below 2^22, well under 255^3, so three digits always
     * suffice.
     */
    private static final int NORMAL_RADIX = 255;
    private static final int NORMAL_RADIX_SQ = NORMAL_RADIX * NORMAL_RADIX;
    public static final int LOCAL_QUANT_MAX = 8191;
    public static final float LOCAL_BIAS = 0.25f;
    public static final float LOCAL_MIN = -LOCAL_BIAS;
    public static final float LOCAL_MAX = 8.007056f;
    /**
     * The step is 1/992 block. LOCAL_MIN maps to 0, and LOCAL_MAX gives (8.007056 + 0.25) * 992 ≈
     * 8190.9996, which rounds to LOCAL_QUANT_MAX.
     */
    public static final float LOCAL_QUANT_SCALE = 992.0f;
    /** Just under half of {@link #WORLD_PERIOD}. */
    public static final double MAX_UNAMBIGUOUS_EPOCH_DISTANCE = 419.0;
    public static final int SLEEPING_LIGHT_REFRESH_TICKS = 32;

    /**
     * Caller-owned output holder. On success all eight fields are written; on failure none are.
     */
    public static final class EncodedVertex {
        public float packedU;
        public float packedV;
        public int colorR;
        public int colorG;
        public int colorA;
        public float packedNormalX;
        public float packedNormalY;
        public float packedNormalZ;
    }

    public static boolean encodeVertex(
            int materialId,
            int originBlockX, int originBlockY, int originBlockZ,
            float localX, float localY, float localZ,
            float normalX, float normalY, float normalZ,
            EncodedVertex out) {
        // Returning false before any write means a reused holder keeps the previous vertex's
        // values.
        if (out == null || !canEncodeVertex(
                materialId, localX, localY, localZ)) return false;
        int qx = quantizeLocal(localX);
        int qy = quantizeLocal(localY);
        int qz = quantizeLocal(localZ);
        // Bits 0..7 hold the material, 8..20 hold qx and 21..23 hold the low bits of qy. For
        // material 3 at local (0,0,0), every q is round(0.25 * 992) = 248, so uv0 = 3 | 248 << 8 =
        // 63491, which packs to -63492.0f.
        int uv0 = materialId | (qx << 8) | ((qy & 7) << 21);
        // Bits 0..9 hold qy >>> 3 (31 for qy = 248), bits 10..22 hold qz and bit 23 holds the
        // marker.
        int uv1 = (qy >>> 3) & 1023;
        uv1 |= qz << 10;
        uv1 |= UV_VERSION_BIT;

        out.packedU = packUv24(uv0);
        out.packedV = packUv24(uv1);

        // floorMod keeps negative coordinates in range: -1 becomes 839, giving colour byte 71 and
        // high bits 3.
        int blockX = Math.floorMod(originBlockX, WORLD_PERIOD);
        int blockY = Math.floorMod(originBlockY, WORLD_PERIOD);
        int blockZ = Math.floorMod(originBlockZ, WORLD_PERIOD);
        out.colorR = blockX & 255;
        out.colorG = blockY & 255;
        out.colorA = blockZ & 255;

        int oct = encodeOctNormal(normalX, normalY, normalZ);
        int tail = (blockX >>> 8) & 3;
        tail |= ((blockY >>> 8) & 3) << 2;
        tail |= ((blockZ >>> 8) & 3) << 4;
        tail |= (oct & 255) << 6;
        tail |= ((oct >>> 8) & 255) << 14;
        // Base-255 split: a tail of 70000 gives digits 130, 19 and 1, since 130 + 19 * 255 + 1 *
        // 65025 = 70000.
        int digit0 = tail % NORMAL_RADIX;
        int digit1 = (tail / NORMAL_RADIX) % NORMAL_RADIX;
        int digit2 = tail / NORMAL_RADIX_SQ;
        out.packedNormalX = encodeNormalDigit(digit0);
        out.packedNormalY = encodeNormalDigit(digit1);
        out.packedNormalZ = encodeNormalDigit(digit2);
        return true;
    }

    /** Validates a vertex's material id and local coordinates. */
    public static boolean canEncodeVertex(
            int materialId, float localX, float localY, float localZ) {
        // Material 0 is rejected, so the 0 that materialId returns for an unreadable payload never
        // matches a valid vertex.
        return materialId > 0 && materialId <= 255
                && isEncodableLocal(localX)
                && isEncodableLocal(localY)
                && isEncodableLocal(localZ);
    }

    public static int fineOriginToBlock(int fineOrigin, int subdivisions) {
        if (subdivisions <= 0) throw new IllegalArgumentException("subdivisions must be positive");
        // Rounds toward negative infinity: a fine origin of -1 with 4 subdivisions gives block -1,
        // not 0.
        return Math.floorDiv(fineOrigin, subdivisions);
    }

    public static long lightRefreshEpoch(long gameTime, int entityId, boolean sleeping) {
        if (!sleeping) return gameTime;
        // Sleeping entities advance one epoch per 32 ticks, offset by entityId * 17 so that
        // different ids roll over on different ticks. With id 1 the phase is 17, so gameTime 14
        // gives epoch 0 and gameTime 15 gives epoch 1.
        int phase = Math.floorMod(entityId * 17, SLEEPING_LIGHT_REFRESH_TICKS);
        return Math.floorDiv(gameTime + phase, SLEEPING_LIGHT_REFRESH_TICKS);
    }

    public static boolean isEncodableLocal(float localCoordinate) {
        return Float.isFinite(localCoordinate)
                && localCoordinate >= LOCAL_MIN
                && localCoordinate <= LOCAL_MAX;
    }

    public static int quantizeLocal(float localCoordinate) {
        // The clamp only bites outside the range already enforced by isEncodableLocal.
        int q = Math.round((localCoordinate + LOCAL_BIAS) * LOCAL_QUANT_SCALE);
        return Math.max(0, Math.min(LOCAL_QUANT_MAX, q));
    }

    public static float decodeLocal(int quantized) {
        int q = Math.max(0, Math.min(LOCAL_QUANT_MAX, quantized));
        return q / LOCAL_QUANT_SCALE - LOCAL_BIAS;
    }

    public static float packUv24(int payload) {
        // Adding 1 makes even payload 0 strictly negative (-1.0f). Every value up to 2^24 is exact
        // in a float, so no payload bits are lost.
        return -((payload & 0x00FFFFFF) + 1.0f);
    }

    public static int decodeUv24(float packedById0) {
        // -1 marks an unreadable lane; each reader maps it to 0, or to false for the marker.
        if (!Float.isFinite(packedById0) || packedById0 >= 0.0f) return -1;
        int payload = (int) (-packedById0 - 1.0f);
        return Math.max(0, Math.min(0x00FFFFFF, payload));
    }

    public static int materialId(float packedU) {
        int payload = decodeUv24(packedU);
        return payload < 0 ? 0 : payload & 255;
    }

    public static int localX(float packedU) {
        int payload = decodeUv24(packedU);
        return payload < 0 ? 0 : (payload >>> 8) & 8191;
    }

    public static int localY(float packedU, float packedV) {
        int uv0 = decodeUv24(packedU);
        int uv1 = decodeUv24(packedV);
        if (uv0 < 0 || uv1 < 0) return 0;
        int bits012 = (uv0 >>> 21) & 7;
        int bits3to12 = uv1 & 1023;
        return bits012 | (bits3to12 << 3);
    }

    public static int localZ(float packedV) {
        int payload = decodeUv24(packedV);
        return payload < 0 ? 0 : (payload >>> 10) & 8191;
    }

    public static boolean hasVersionMarker(float packedV) {
        int payload = decodeUv24(packedV);
        return payload >= 0 && (payload & UV_VERSION_BIT) != 0;
    }

    public static float encodeNormalDigit(int digit) {
        int d = Math.max(0, Math.min(NORMAL_RADIX - 1, digit));
        // Maps digits 0..254 to -127..127. The interior values are pushed a quarter step away from
        // zero so that truncating the value back to a byte lands on signed rather than one below
        // it; for example, 5 gives 5.25/127, which stores as 5.
        int signed = d - 127;
        if (signed == -127) return -1.0f;
        if (signed == 127) return 1.0f;
        if (signed == 0) return 0.0f;
        float interior = signed + (signed > 0 ? 0.25f : -0.25f);
        return interior / 127.0f;
    }

    /** Mirrors how a normalized normal component is stored as a byte. */
    public static int bufferBuilderStoredNormalByte(float normalizedComponent) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, normalizedComponent));
        // The cast truncates toward zero, which is what encodeNormalDigit's quarter-step offset
        // relies on.
        return (int) (clamped * 127.0f);
    }

    /** Recovers a 0..254 normal digit from a stored signed normal byte. */
    public static int decodeNormalDigitFromStoredByte(int storedNormalByte) {
        int signed = Math.max(-127, Math.min(127, storedNormalByte));
        float normalizedAttribute = signed / 127.0f;
        // Inverts the digit mapping: a stored byte of -5 returns digit 122.
        return Math.max(0, Math.min(NORMAL_RADIX - 1, Math.round(normalizedAttribute * 127.0f) + 127));
    }

    public static int decodeTail(int d0, int d1, int d2) {
        return clampDigit(d0) + clampDigit(d1) * NORMAL_RADIX + clampDigit(d2) * NORMAL_RADIX_SQ;
    }

    public static int decodeOriginX(int colorR, int tail) {
        // Reassembles the 10-bit value: colorR 71 with tail bits 3 gives 71 | 768 = 839.
        return (colorR & 255) | ((tail & 3) << 8);
    }

    public static int decodeOriginY(int colorG, int tail) {
        return (colorG & 255) | (((tail >>> 2) & 3) << 8);
    }

    public static int decodeOriginZ(int colorA, int tail) {
        return (colorA & 255) | (((tail >>> 4) & 3) << 8);
    }

    public static int decodeOctU(int tail) {
        return (tail >>> 6) & 255;
    }

    public static int decodeOctV(int tail) {
        return (tail >>> 14) & 255;
    }

    /** Picks the representative of the origin modulo 840 that lies nearest the camera. */
    public static float centerOriginNearCamera(int originModulo, float cameraModulo) {
        float modulo = Math.floorMod(originModulo, WORLD_PERIOD);
        // The result lies within half a period of the camera: origin 5 with camera 830 gives
        // floor(-405 / 840) = -1, so the result is 845, just 15 from the camera.
        return (float) (modulo - Math.floor((modulo - cameraModulo + WORLD_PERIOD * 0.5f) / WORLD_PERIOD)
                * WORLD_PERIOD);
    }

    public static boolean epochRangeUnambiguous(double originBlockWorld,
                                                double localMin, double localMax,
                                                double cameraWorld) {
        if (!Double.isFinite(originBlockWorld) || !Double.isFinite(localMin)
                || !Double.isFinite(localMax) || !Double.isFinite(cameraWorld)
                || localMin > localMax) return false;
        // Distance is convex in the local offset, so checking the two endpoints covers every point
        // between them.
        double dMin = Math.abs(originBlockWorld + localMin - cameraWorld);
        double dMax = Math.abs(originBlockWorld + localMax - cameraWorld);
        return Math.max(dMin, dMax) < MAX_UNAMBIGUOUS_EPOCH_DISTANCE;
    }

    public static int encodeOctNormal(float nx, float ny, float nz) {
        // 32896 is u = 128, v = 128, which decodeOctNormal turns into a normal close to +Y.
        if (!Float.isFinite(nx) || !Float.isFinite(ny) || !Float.isFinite(nz)) return 32896;
        float absSum = Math.abs(nx) + Math.abs(ny) + Math.abs(nz);
        if (absSum < 1e-6f) return 32896;
        // Projects the normal onto the octahedron |x| + |y| + |z| = 1; the lower half is folded
        // onto the upper half, with 0 treated as positive.
        float px = nx / absSum;
        float py = ny / absSum;
        float pz = nz / absSum;
        if (py < 0.0f) {
            float oldX = px;
            px = (1.0f - Math.abs(pz)) * (oldX >= 0.0f ? 1.0f : -1.0f);
            pz = (1.0f - Math.abs(oldX)) * (pz >= 0.0f ? 1.0f : -1.0f);
        }
        // Maps -1..1 onto 0..255 with rounding.
        int u = Math.max(0, Math.min(255, Math.round((px * 0.5f + 0.5f) * 255.0f)));
        int v = Math.max(0, Math.min(255, Math.round((pz * 0.5f + 0.5f) * 255.0f)));
        return u | (v << 8);
    }

    public static void decodeOctNormal(int u, int v, float[] out) {
        if (out == null || out.length < 3) return;
        float uu = Math.max(0, Math.min(255, u)) / 255.0f * 2.0f - 1.0f;
        float vv = Math.max(0, Math.min(255, v)) / 255.0f * 2.0f - 1.0f;
        float x = uu;
        float y = 1.0f - Math.abs(uu) - Math.abs(vv);
        float z = vv;
        // Unfolds the lower hemisphere with the same formulas encodeOctNormal used to fold it.
        if (y < 0.0f) {
            x = (1.0f - Math.abs(vv)) * (uu >= 0.0f ? 1.0f : -1.0f);
            z = (1.0f - Math.abs(uu)) * (vv >= 0.0f ? 1.0f : -1.0f);
        }
        float scale = (float) Math.sqrt(x * x + y * y + z * z);
        if (scale < 1e-6f) {
            out[0] = 0.0f;
            out[1] = 1.0f;
            out[2] = 0.0f;
        } else {
            out[0] = x / scale;
            out[1] = y / scale;
            out[2] = z / scale;
        }
    }

    private static int clampDigit(int digit) {
        return Math.max(0, Math.min(NORMAL_RADIX - 1, digit));
    }

    private SculptDebrisSurfaceEncoding() {
    }

}
