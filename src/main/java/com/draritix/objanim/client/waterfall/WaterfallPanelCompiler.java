/*
 * Filters the fluid quads of one section's mesh build, keeping only steep, large-enough ones and
 * packing each into an eight-int record. A caller gets the thread's Harvester from begin, which
 * returns null when the compile ticket is stale. It then feeds quads through accept and calls
 * finish to get a sorted, hashed payload array. The harvester keeps its record arrays between
 * sections and only resets count, so entries past count are never read.
 * cachedFluidMayContainWaterfall applies a similar steepness test to already decoded vertex data,
 * so a caller can tell whether a compile could yield anything.
 */
package com.draritix.objanim.client.waterfall;

/**
 * Per-section fluid-geometry harvester. Steep fluid quads are packed into fixed-size int records.
 * One harvester is kept per thread and reused, so accepted records never allocate boxed geometry.
 */
public final class WaterfallPanelCompiler {
    /**
     * Alpha values read from the top byte of a cached vertex color; a quad counts only when all
     * four of its vertices carry one of these two.
     */
    private static final int WATERFALL_MARKER_ALPHA = 250;
    private static final int WATER_MARKER_ALPHA = 248;
    /**
     * Thresholds shared by both quad tests: a quad must rise this far in Y, its cross products
     * must be at least MIN_AREA long, and the unit normal's Y part may not exceed MAX_ABS_NORMAL_Y
     * in magnitude, so a floor (|ny| = 1) fails while a wall (ny = 0) passes.
     */
    private static final float MIN_VERTICAL_SPAN = 0.18F;
    private static final float MAX_ABS_NORMAL_Y = 0.82F;
    private static final float MIN_AREA = 0.01F;
    private static final int[] EMPTY = new int[0];

    /**
     * One harvester per thread, so section builds running at the same time never share record
     * arrays.
     */
    private static final ThreadLocal<Harvester> HARVESTER = ThreadLocal.withInitial(Harvester::new);

    private WaterfallPanelCompiler() {
    }

    /**
     * Returns null for a ticket that is no longer current, so callers must check before calling
     * accept; otherwise the harvester is rebound to sectionKey, which also feeds every record's
     * seed.
     */
    public static Harvester begin(WaterfallCompileTicket ticket, long sectionKey) {
        if (!SurfaceWaterfallPublications.isTicketCurrent(ticket)) {
            return null;
        }
        Harvester harvester = HARVESTER.get();
        harvester.reset(sectionKey);
        return harvester;
    }

    public static int[] emptyPayload() {
        return EMPTY;
    }

    /**
     * Checks already decoded fluid vertices for a steep quad whose four vertices all carry the
     * water or waterfall alpha marker.
     */
    public static boolean cachedFluidMayContainWaterfall(float[] data, int vertices, int stride) {
        if (data == null || vertices == 0) return false;
        // The long cast keeps vertices * stride from overflowing int; stride must be at least 11,
        // and the vertex count must be a multiple of four so that quads line up.
        if (stride < 11 || vertices < 0 || data.length < (long) vertices * stride
                || (vertices & 3) != 0) {
            return true; // malformed cache data: never skip compile
        }
        for (int first = 0; first < vertices; first += 4) {
            boolean markerOnly = true;
            for (int q = 0; q < 4; q++) {
                // Offset 3 of each vertex holds the packed color as raw float bits, with alpha in
                // the top byte.
                int color = Float.floatToRawIntBits(data[(first + q) * stride + 3]);
                int a = (color >>> 24) & 0xff;
                if (a != WATER_MARKER_ALPHA && a != WATERFALL_MARKER_ALPHA) {
                    markerOnly = false;
                    break;
                }
            }
            if (markerOnly && isSteepQuad(data, first, stride)) return true;
        }
        return false;
    }

    /**
     * Tests only the triangle v0, v1, v3, while accept checks both triangles; positions sit at
     * offsets 0–2, with Y at offset 1.
     */
    private static boolean isSteepQuad(float[] data, int first, int stride) {
        int i0 = first * stride;
        int i1 = (first + 1) * stride;
        int i2 = (first + 2) * stride;
        int i3 = (first + 3) * stride;
        float minY = Math.min(Math.min(data[i0 + 1], data[i1 + 1]), Math.min(data[i2 + 1], data[i3 + 1]));
        float maxY = Math.max(Math.max(data[i0 + 1], data[i1 + 1]), Math.max(data[i2 + 1], data[i3 + 1]));
        // The negated comparison also rejects a NaN span.
        if (!(maxY - minY >= MIN_VERTICAL_SPAN)) return false;
        float ax = data[i1] - data[i0];
        float ay = data[i1 + 1] - data[i0 + 1];
        float az = data[i1 + 2] - data[i0 + 2];
        float bx = data[i3] - data[i0];
        float by = data[i3 + 1] - data[i0 + 1];
        float bz = data[i3 + 2] - data[i0 + 2];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float invLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Dividing ny by the cross product's length gives the Y component of the unit normal.
        return invLen >= MIN_AREA && Math.abs(ny / invLen) <= MAX_ABS_NORMAL_Y;
    }

    /**
     * Holds at most 256 records for one section at a time; records stores eight ints per record,
     * and scores runs parallel to it by index, so every move of a record must move its score too.
     */
    public static final class Harvester {
        private long sectionKey;
        private int[] records;
        private float[] scores;
        /**
         * Scratch record built by accept, plus the temporary used while sorting, so no per-quad
         * allocation happens.
         */
        private final int[] candidate = new int[8];
        private final int[] swapRecord = new int[8];
        private int count;
        /**
         * Set as soon as a quad arrives while all 256 slots are full, whether or not it displaces
         * a record; finish reports it in header word 3.
         */
        private boolean truncated;

        private Harvester() {
        }

        private void reset(long nextSectionKey) {
            this.sectionKey = nextSectionKey;
            this.count = 0;
            this.truncated = false;
        }

        /**
         * Same as the full overload with no push along the normal.
         */
        public void accept(float[] v0, float[] v1, float[] v2, float[] v3, int flags, int flowAmount, int tint) {
            accept(v0, v1, v2, v3, flags, flowAmount, tint, 0.0F);
        }

        public void accept(float[] v0, float[] v1, float[] v2, float[] v3, int flags, int flowAmount, int tint,
                float normalOffset) {
            // Each vertex needs at least seven floats: position at 0–2, normal at 3–5 and packed
            // light at 6.
            if (!validVertex(v0) || !validVertex(v1) || !validVertex(v2) || !validVertex(v3)) return;
            float minY = Math.min(Math.min(v0[1], v1[1]), Math.min(v2[1], v3[1]));
            float maxY = Math.max(Math.max(v0[1], v1[1]), Math.max(v2[1], v3[1]));
            if (maxY - minY < MIN_VERTICAL_SPAN) return;

            float area = quadAreaAndSteepness(v0, v1, v2, v3);
            // quadAreaAndSteepness returns -1 for a rejected quad; the negated test also drops
            // NaN.
            if (!(area >= MIN_AREA)) return;

            // Push each position along its vertex normal before quantizing.
            float v0x = v0[0] + v0[3] * normalOffset;
            float v0y = v0[1] + v0[4] * normalOffset;
            float v0z = v0[2] + v0[5] * normalOffset;
            float v1x = v1[0] + v1[3] * normalOffset;
            float v1y = v1[1] + v1[4] * normalOffset;
            float v1z = v1[2] + v1[5] * normalOffset;
            float v2x = v2[0] + v2[3] * normalOffset;
            float v2y = v2[1] + v2[4] * normalOffset;
            float v2z = v2[2] + v2[5] * normalOffset;
            float v3x = v3[0] + v3[3] * normalOffset;
            float v3y = v3[1] + v3[4] * normalOffset;
            float v3z = v3[2] + v3[5] * normalOffset;

            // Twelve coordinates in Q8 fixed point, two per int, so words 0–5 hold the whole
            // geometry and identical quads give identical words.
            candidate[0] = packQ8(v0x, v0y);
            candidate[1] = packQ8(v0z, v1x);
            candidate[2] = packQ8(v1y, v1z);
            candidate[3] = packQ8(v2x, v2y);
            candidate[4] = packQ8(v2z, v3x);
            candidate[5] = packQ8(v3y, v3z);
            int light = packLight(v0, v1, v2, v3);
            // The seed is computed before word 6 is written, so it depends only on geometry and
            // section key.
            int seed = stableSeed(candidate, sectionKey);
            // Bit 0x40 is always set, and flags are cut to one byte to fit bits 8–15.
            int recordFlags = (flags | 0x40) & 0xFF;
            // Word 6 holds light in bits 0–7, flags in bits 8–15 and the seed in bits 16–31.
            candidate[6] = light | (recordFlags << 8) | (seed << 16);
            // Turbulence comes from the record's deterministic seed; flow amount and turbulence
            // take four bits each in the top byte of the last word.
            int turbulence = 4 + (seed & 7);
            int animation = (Math.max(0, Math.min(15, flowAmount)) & 0x0F)
                    | ((turbulence & 0x0F) << 4);
            candidate[7] = (tint & 0x00FFFFFF) | (animation << 24);
            // Duplicates are found by words 0–5 only, so a quad at an already stored position is
            // dropped even if its light, flags or tint differ.
            if (containsGeometry(candidate)) return;

            // Score by area, boosted by the two lowest flag bits.
            float score = area
                    + ((recordFlags & 1) != 0 ? 4.0F : 0.0F)
                    + ((recordFlags & 2) != 0 ? 2.0F : 0.0F);
            appendOrRetain(candidate, score);
        }

        /**
         * Sorting makes payload order independent of accept order; finish does not reset, since
         * the next begin does that.
         */
        public int[] finish() {
            if (count == 0) return EMPTY;
            sortRecords();
            // Four header words precede the records.
            int[] payload = new int[4 + count * 8];
            payload[0] = 1464217857;
            payload[1] = count;
            payload[3] = truncated ? 1 : 0;
            System.arraycopy(records, 0, payload, 4, count * 8);
            // hashRecords sees word 2 as zero, because the array starts zero-filled and word 2 is
            // written only afterwards.
            payload[2] = SurfaceWaterfallPublications.hashRecords(payload);
            return payload;
        }

        /**
         * The buffer is allocated on first use and kept for later sections.
         */
        private void appendOrRetain(int[] candidate, float score) {
            if (records == null) {
                records = new int[256 * 8];
                scores = new float[256];
            }
            if (count < 256) {
                copyRecord(candidate, count);
                scores[count++] = score;
                return;
            }

            // Once the buffer is full, the worst record is the lowest score, with ties going to
            // the unsigned-larger record; the candidate replaces it only if it scores higher, or
            // ties and compares smaller, so retention follows one fixed ordering.
            truncated = true;
            int worst = 0;
            for (int i = 1; i < count; i++) {
                if (scores[i] < scores[worst]
                        || (scores[i] == scores[worst] && compareStoredRecords(i, worst) > 0)) {
                    worst = i;
                }
            }
            int comparison = compareCandidateToStored(candidate, worst);
            if (score > scores[worst] || (score == scores[worst] && comparison < 0)) {
                copyRecord(candidate, worst);
                scores[worst] = score;
            }
        }

        private boolean containsGeometry(int[] candidate) {
            if (records == null) return false;
            for (int record = 0; record < count; record++) {
                int offset = record * 8;
                boolean same = true;
                for (int word = 0; word < 6; word++) {
                    if (records[offset + word] != candidate[word]) {
                        same = false;
                        break;
                    }
                }
                if (same) return true;
            }
            return false;
        }

        private void sortRecords() {
            // MAX is tiny; insertion sort gives deterministic iteration and no comparator allocation.
            for (int i = 1; i < count; i++) {
                // Records move into ascending unsigned word order, and scores are swapped with
                // them to stay aligned.
                for (int j = i; j > 0 && compareStoredRecords(j, j - 1) < 0; j--) {
                    int a = j * 8;
                    int b = (j - 1) * 8;
                    System.arraycopy(records, a, swapRecord, 0, 8);
                    System.arraycopy(records, b, records, a, 8);
                    System.arraycopy(swapRecord, 0, records, b, 8);
                    float s = scores[j];
                    scores[j] = scores[j - 1];
                    scores[j - 1] = s;
                }
            }
        }

        private int compareStoredRecords(int left, int right) {
            int lo = left * 8;
            int ro = right * 8;
            for (int i = 0; i < 8; i++) {
                // Unsigned comparison orders negative coordinates, whose top bit is set, as large
                // values.
                int comparison = Integer.compareUnsigned(records[lo + i], records[ro + i]);
                if (comparison != 0) return comparison;
            }
            return 0;
        }

        private int compareCandidateToStored(int[] candidate, int stored) {
            int offset = stored * 8;
            for (int i = 0; i < 8; i++) {
                int comparison = Integer.compareUnsigned(candidate[i], records[offset + i]);
                if (comparison != 0) return comparison;
            }
            return 0;
        }

        private void copyRecord(int[] candidate, int index) {
            System.arraycopy(candidate, 0, records,
                    index * 8,
                    8);
        }
    }

    /**
     * Only the position must be finite; the normal and light are not checked.
     */
    private static boolean validVertex(float[] v) {
        return v != null && v.length >= 7
                && Float.isFinite(v[0]) && Float.isFinite(v[1]) && Float.isFinite(v[2]);
    }

    /**
     * Splits the quad into triangles v0, v1, v3 and v1, v2, v3; each cross product's length is
     * twice that triangle's area, so half their sum is the quad's area, and a triangle that is too
     * small or too flat yields -1.
     */
    private static float quadAreaAndSteepness(float[] v0, float[] v1, float[] v2, float[] v3) {
        float ax = v1[0] - v0[0];
        float ay = v1[1] - v0[1];
        float az = v1[2] - v0[2];
        float bx = v3[0] - v0[0];
        float by = v3[1] - v0[1];
        float bz = v3[2] - v0[2];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        float length0 = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length0 < MIN_AREA || Math.abs(ny / length0) > MAX_ABS_NORMAL_Y) return -1.0F;

        ax = v2[0] - v1[0];
        ay = v2[1] - v1[1];
        az = v2[2] - v1[2];
        bx = v3[0] - v1[0];
        by = v3[1] - v1[1];
        bz = v3[2] - v1[2];
        nx = ay * bz - az * by;
        ny = az * bx - ax * bz;
        nz = ax * by - ay * bx;
        float length1 = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length1 < MIN_AREA || Math.abs(ny / length1) > MAX_ABS_NORMAL_Y) return -1.0F;
        return 0.5F * (length0 + length1);
    }

    private static int packQ8(float a, float b) {
        // Multiplying by 256 keeps 1/256 precision, clamped to the signed 16-bit range: 1.5
        // becomes 384, and 200.0 (51200) becomes 32767.
        int qa = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(a * 256.0F)));
        int qb = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(b * 256.0F)));
        // Masking keeps negatives to 16 bits; packQ8(1.5, -0.25) gives 0xFFC00180.
        return (qa & 0xFFFF) | ((qb & 0xFFFF) << 16);
    }

    /**
     * Light floats are cast to int, with negatives counted as zero; block light comes from bits
     * 4–7 and sky light from bits 20–23, each taking the maximum over the four vertices, so
     * 0x00F00050 yields block 5, sky 15 and result 0xF5.
     */
    private static int packLight(float[] v0, float[] v1, float[] v2, float[] v3) {
        int l0 = v0[6] >= 0.0F ? (int) v0[6] : 0;
        int l1 = v1[6] >= 0.0F ? (int) v1[6] : 0;
        int l2 = v2[6] >= 0.0F ? (int) v2[6] : 0;
        int l3 = v3[6] >= 0.0F ? (int) v3[6] : 0;
        int block = Math.max(Math.max((l0 >>> 4) & 15, (l1 >>> 4) & 15),
                Math.max((l2 >>> 4) & 15, (l3 >>> 4) & 15));
        int sky = Math.max(Math.max((l0 >>> 20) & 15, (l1 >>> 20) & 15),
                Math.max((l2 >>> 20) & 15, (l3 >>> 20) & 15));
        return block | (sky << 4);
    }

    /**
     * Folds the 64-bit key to 32 bits, mixes in the six geometry words with multiplier 31, folds
     * the high half down and keeps 16 bits for the top of word 6.
     */
    private static int stableSeed(int[] record, long sectionKey) {
        int h = (int) (sectionKey ^ (sectionKey >>> 32));
        for (int i = 0; i < 6; i++) {
            h = 31 * h + record[i];
        }
        h ^= h >>> 16;
        return h & 0xFFFF;
    }
}
