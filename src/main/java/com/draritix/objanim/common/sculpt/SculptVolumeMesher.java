/*
 * Turns a sampled density field into surface-net quads one block at a time, on a grid of 8 fine
 * cells per block axis. Each call samples density nodes from one fine step before the block to one
 * step past its far edge. It then builds one surface vertex for each cell whose corners straddle
 * the inside test. Finally it walks the block's owned fine edges and emits a quad from the four
 * cell vertices around each edge whose endpoints differ. Samplers may record owner blocks per node
 * through OwnerTies, which consumers read back for the quad's chosen endpoint. OrderedBatch adds a
 * per-thread node cache across a 16-block section and a sparse path that samples only what
 * crossing edges need.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.PerfCounters;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class SculptVolumeMesher {
    /**
     * Fine cells per block axis, so a fine step is 1/8 block. The owned-edge decoding in
     * emitPreparedBlock uses fixed 3-bit shifts, so it matches only while this stays 8.
     */
    public static final int SUBDIVISIONS = 8;
    /**
     * Capacity of an OwnerTies mask: one bit per block in its 3x3x3 window.
     */
    public static final int MAX_PROVENANCE_OWNERS = 3 * 3 * 3;
    /**
     * Cells run from -1 to 8, 10 per axis. Cells at -1 supply the outer corners of quads on edges
     * that start at anchor 0.
     */
    private static final int CELL_MIN = -1;
    private static final int CELL_MAX = SUBDIVISIONS;
    private static final int CELL_DIM = CELL_MAX - CELL_MIN + 1;
    /**
     * Nodes run from -1 to 9, 11 per axis, one more than the cells, so every cell has all eight
     * corners.
     */
    private static final int NODE_MIN = -1;
    private static final int NODE_MAX = SUBDIVISIONS + 1;
    private static final int NODE_DIM = NODE_MAX - NODE_MIN + 1;
    /**
     * Scale from fine units to block units; sampling widens it to double.
     */
    private static final float INV_SUBDIVISIONS = 1.0F / SUBDIVISIONS;
    /**
     * The batch cache covers a 16x16x16-block section. In X and Z its fine range is -1 to 129, 131
     * entries, so every node of any block in the section has a slot.
     */
    private static final int BATCH_SECTION_SIZE = 16;
    private static final int BATCH_FINE_MIN = -1;
    private static final int BATCH_FINE_MAX = BATCH_SECTION_SIZE * SUBDIVISIONS + 1;
    private static final int BATCH_FINE_DIM = BATCH_FINE_MAX - BATCH_FINE_MIN + 1;
    /**
     * One Y plane holds 131*131 = 17161 entries. The cache keeps NODE_DIM (11) such planes, 188771
     * entries in all.
     */
    private static final int BATCH_PLANE_SIZE = BATCH_FINE_DIM * BATCH_FINE_DIM;
    private static final int BATCH_ENTRY_COUNT = BATCH_PLANE_SIZE * NODE_DIM;
    /**
     * Bits of a cachedStates entry: it holds a sample, its provenance overflowed, and its density
     * counted as inside.
     */
    private static final byte BATCH_VALID = 1;
    private static final byte BATCH_OVERFLOWED = 1 << 1;
    private static final byte BATCH_INSIDE = 1 << 2;
    /**
     * Owned edges start at anchors 0..7 on each axis, 512 in all. Each anchor's byte has one bit
     * per axis, set when the edge to the +1 node crosses the surface.
     */
    private static final int OWNED_EDGE_DIM = SUBDIVISIONS;
    private static final int OWNED_EDGE_COUNT = OWNED_EDGE_DIM * OWNED_EDGE_DIM * OWNED_EDGE_DIM;
    private static final byte OWNED_EDGE_X = 1;
    private static final byte OWNED_EDGE_Y = 1 << 1;
    private static final byte OWNED_EDGE_Z = 1 << 2;
    /**
     * Floats per vertex in the batch scratch when the memo is on. Only arrays this long get slots
     * 6 and 7 reset to -1 after each build.
     */
    private static final int FINE_VERTEX_MEMO_DATA_SIZE = 13;
    /**
     * Feature switches are read once from system properties at class load, each true unless set
     * otherwise. Turning off the inside classification also disables the sparse path, which relies
     * on the inside flags.
     */
    private static final boolean FINE_VERTEX_MEMO = Boolean.parseBoolean(
            System.getProperty("objanim.surface.performance.fineVertexMemo", "true"));
    private static final boolean FAST_INSIDE_CLASSIFICATION = Boolean.parseBoolean(
            System.getProperty("objanim.surface.performance.fineCellClassification", "true"));
    private static final boolean SPARSE_OWNED_EDGES = Boolean.parseBoolean(
            System.getProperty("objanim.surface.performance.sparseFineCores", "true"));
    private static final boolean SPARSE_CROSSING_LIST = Boolean.parseBoolean(
            System.getProperty("objanim.surface.performance.sparseCrossingList", "true"));
    /**
     * Per-thread scratch for the static emitBlock overloads, with 6 floats per vertex, so each
     * thread works in its own arrays.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(
            () -> new Scratch(6));
    /**
     * One batch per thread. begin rejects a second batch until close, so a thread runs one batch
     * at a time.
     */
    private static final ThreadLocal<OrderedBatch> ORDERED_BATCH = ThreadLocal.withInitial(OrderedBatch::new);
    /**
     * Threshold on the squared cross-product length, which is four times the squared triangle
     * area. So 1e-12 means an area below 5e-7 square vertex units.
     */
    private static final float DEGENERATE_AREA_SQ = 1.0e-12F;

    private SculptVolumeMesher() {
    }

    @FunctionalInterface
    public interface DensitySampler {
        /**
         * Called with coordinates in block units. Non-finite results are treated as 0, and others
         * go through clamp01.
         */
        float sample(double x, double y, double z);
    }

    @FunctionalInterface
    public interface ProvenanceDensitySampler {
        /**
         * Like DensitySampler, but may record owner blocks for the node through ownerTies.
         * ownerTies is bound to the node being sampled and is writable only during this call.
         */
        float sample(double x, double y, double z, OwnerTies ownerTies);
    }

    @FunctionalInterface
    public interface QuadConsumer {
        /**
         * The arrays are the scratch's reused per-cell vertex arrays, rewritten by later calls, so
         * a consumer that keeps them must copy them.
         */
        void accept(float[] a, float[] b, float[] c, float[] d, Direction side);
    }

    @FunctionalInterface
    public interface ProvenanceQuadConsumer {
        /**
         * ownerTies is bound read-only to the edge endpoint with the lower density and is rebound
         * for the next quad.
         */
        void accept(float[] a, float[] b, float[] c, float[] d, Direction side, OwnerTies ownerTies);
    }

    @FunctionalInterface
    public interface EndpointProvenanceQuadConsumer {
        /**
         * ownerTies belongs to the endpoint classed inside. The three ints are that endpoint's
         * global fine coordinates, block coordinate times 8 plus its local index.
         */
        void accept(float[] a, float[] b, float[] c, float[] d, Direction side, OwnerTies ownerTies,
                int solidFineX, int solidFineY, int solidFineZ);
    }

    /**
     * Owner blocks recorded for one density node, packed as a 3x3x3 mask around
     * an anchor. Writable only while the node is being sampled.
     */
    public static final class OwnerTies {
        /**
         * OwnerTies holds no owner data itself. Every read and write goes to the Scratch arrays at
         * nodeIndex, and -1 means unbound.
         */
        private Scratch scratch;
        private int nodeIndex = -1;
        private boolean writable;

        private OwnerTies() {
        }

        /**
         * Empties the node's mask and overflow flag; beginWrite calls it before every sample.
         */
        public void clear() {
            requireWritable();
            scratch.provenanceMasks[nodeIndex] = 0;
            scratch.provenanceOverflowed[nodeIndex] = false;
        }

        /**
         * Marks the node as having more owners than the window holds. add then returns false for
         * the rest of this sample.
         */
        public void markOverflowed() {
            requireWritable();
            scratch.provenanceOverflowed[nodeIndex] = true;
        }

        /**
         * Adds an owner given as a packed BlockPos long and returns false once any owner so far
         * has been dropped. The anchor is kept at the per-axis minimum of all owners. Adding the
         * same key twice sets the same bit.
         */
        public boolean add(long ownerKey) {
            requireWritable();
            int mask = scratch.provenanceMasks[nodeIndex];
            boolean overflowed = scratch.provenanceOverflowed[nodeIndex];
            // The first owner becomes the anchor at local (0,0,0), bit 0. An overflow flagged
            // earlier by markOverflowed still makes this return false.
            if (mask == 0) {
                scratch.provenanceAnchors[nodeIndex] = ownerKey;
                scratch.provenanceMasks[nodeIndex] = 1;
                return !overflowed;
            }

            long anchorKey = scratch.provenanceAnchors[nodeIndex];
            int anchorX = BlockPos.getX(anchorKey);
            int anchorY = BlockPos.getY(anchorKey);
            int anchorZ = BlockPos.getZ(anchorKey);
            int ownerX = BlockPos.getX(ownerKey);
            int ownerY = BlockPos.getY(ownerKey);
            int ownerZ = BlockPos.getZ(ownerKey);
            int minimumX = Math.min(anchorX, ownerX);
            int minimumY = Math.min(anchorY, ownerY);
            int minimumZ = Math.min(anchorZ, ownerZ);
            int shiftX = anchorX - minimumX;
            int shiftY = anchorY - minimumY;
            int shiftZ = anchorZ - minimumZ;
            // A new owner below the anchor moves the anchor down, and existing bits shift up by
            // the same amount. Example: anchor (10,64,5) with only bit 0, adding (9,65,5), gives
            // shift (1,0,0). Bit 0 moves to (1,0,0), bit 9, and the anchor becomes (9,64,5). The
            // new owner lands at local (0,1,0), bit 1, for a mask of 0x202.
            if ((shiftX | shiftY | shiftZ) != 0) {
                int rebased = 0;
                for (int remaining = mask; remaining != 0;) {
                    // The bit index decodes as x*9 + z*3 + y, matching provenanceBit.
                    int oldBit = Integer.numberOfTrailingZeros(remaining);
                    remaining &= remaining - 1;
                    int oldX = oldBit / 9;
                    int oldZ = (oldBit / 3) % 3;
                    int oldY = oldBit % 3;
                    int newX = oldX + shiftX;
                    int newY = oldY + shiftY;
                    int newZ = oldZ + shiftZ;
                    // Owners pushed past local 2 by the shift are dropped and only mark overflow.
                    if (newX < 3 && newY < 3 && newZ < 3) {
                        rebased |= provenanceBit(newX, newY, newZ);
                    } else {
                        overflowed = true;
                    }
                }
                mask = rebased;
                anchorX = minimumX;
                anchorY = minimumY;
                anchorZ = minimumZ;
                scratch.provenanceAnchors[nodeIndex] = BlockPos.asLong(anchorX, anchorY, anchorZ);
            }

            // After any rebase the anchor is the minimum, so these offsets are never negative.
            int localX = ownerX - anchorX;
            int localY = ownerY - anchorY;
            int localZ = ownerZ - anchorZ;
            // An owner 3 or more above the anchor on any axis does not fit and only marks
            // overflow.
            if (localX < 3 && localY < 3 && localZ < 3) {
                mask |= provenanceBit(localX, localY, localZ);
            } else {
                overflowed = true;
            }
            scratch.provenanceMasks[nodeIndex] = mask;
            scratch.provenanceOverflowed[nodeIndex] = overflowed;
            return !overflowed;
        }

        /**
         * Number of distinct owners in the window; 0 while unbound.
         */
        public int count() {
            return scratch == null || nodeIndex < 0
                    ? 0
                    : Integer.bitCount(scratch.provenanceMasks[nodeIndex]);
        }

        /**
         * Returns the packed minimum corner of the 3x3x3 owner window, or 0 when
         * unbound.
         */
        public long anchor() {
            return scratch == null || nodeIndex < 0
                    ? 0L
                    : scratch.provenanceAnchors[nodeIndex];
        }

        /**
         * Raw 27-bit mask, bit x*9 + z*3 + y relative to anchor(); 0 while unbound.
         */
        public int mask() {
            return scratch == null || nodeIndex < 0
                    ? 0
                    : scratch.provenanceMasks[nodeIndex];
        }

        /**
         * Returns the index-th owner as a packed BlockPos long. It walks local X ascending, then Z
         * and Y in the order packedComponentOffset picks. The enumeration therefore follows each
         * component's value once masked to its packed field width.
         */
        public long owner(int index) {
            int count = count();
            if (index < 0 || index >= count) {
                throw new IndexOutOfBoundsException(index);
            }
            long anchorKey = scratch.provenanceAnchors[nodeIndex];
            int anchorX = BlockPos.getX(anchorKey);
            int anchorY = BlockPos.getY(anchorKey);
            int anchorZ = BlockPos.getZ(anchorKey);
            int mask = scratch.provenanceMasks[nodeIndex];
            for (int localX = 0; localX < 3; localX++) {
                for (int zOrder = 0; zOrder < 3; zOrder++) {
                    // Z is compared within a 26-bit field and Y within a 12-bit field.
                    int localZ = packedComponentOffset(anchorZ, zOrder, (1L << 26) - 1L);
                    for (int yOrder = 0; yOrder < 3; yOrder++) {
                        int localY = packedComponentOffset(anchorY, yOrder, (1L << 12) - 1L);
                        if ((mask & provenanceBit(localX, localY, localZ)) == 0) {
                            continue;
                        }
                        // Counts down over set bits until it reaches the requested one.
                        if (index-- == 0) {
                            return BlockPos.asLong(anchorX + localX, anchorY + localY, anchorZ + localZ);
                        }
                    }
                }
            }
            // Reached only if the mask holds fewer set bits than count() reported when the walk
            // began.
            throw new IllegalStateException("Owner mask changed during callback");
        }

        /**
         * True once any owner was dropped for this node.
         */
        public boolean overflowed() {
            return scratch != null && nodeIndex >= 0 && scratch.provenanceOverflowed[nodeIndex];
        }

        /**
         * Binds to a node for sampling and clears its previous mask and overflow, so each sample
         * starts empty.
         */
        private void beginWrite(Scratch target, int targetNodeIndex) {
            this.scratch = target;
            this.nodeIndex = targetNodeIndex;
            this.writable = true;
            clear();
        }

        private void finishWrite() {
            this.writable = false;
        }

        /**
         * Binds read-only for a consumer callback; add, clear and markOverflowed then throw.
         */
        private void bindRead(Scratch target, int targetNodeIndex) {
            this.scratch = target;
            this.nodeIndex = targetNodeIndex;
            this.writable = false;
        }

        private void requireWritable() {
            if (!writable || scratch == null || nodeIndex < 0) {
                throw new IllegalStateException("Owner ties are writable only inside sampling");
            }
        }

        /**
         * Returns which of base, base+1 and base+2 is the order-th smallest once each is masked to
         * the field width. Example: base -1 with the 12-bit mask gives 4095, 0 and 1. Order 0 then
         * picks offset 1, and order 2 picks offset 0.
         */
        private static int packedComponentOffset(int base, int order, long packedMask) {
            long value0 = base & packedMask;
            long value1 = (base + 1L) & packedMask;
            long value2 = (base + 2L) & packedMask;
            if (order == 0) {
                return value0 < value1 && value0 < value2 ? 0 : (value1 < value2 ? 1 : 2);
            }
            if (order == 2) {
                return value0 > value1 && value0 > value2 ? 0 : (value1 > value2 ? 1 : 2);
            }
            int lowest = value0 < value1 && value0 < value2 ? 0 : (value1 < value2 ? 1 : 2);
            int highest = value0 > value1 && value0 > value2 ? 0 : (value1 > value2 ? 1 : 2);
            // The three offsets sum to 3, so removing the lowest and the highest leaves the middle
            // one.
            return 3 - lowest - highest;
        }

        /**
         * Each local component is 0..2, so bits run 0..26.
         */
        private static int provenanceBit(int localX, int localY, int localZ) {
            return 1 << (localX * 9 + localZ * 3 + localY);
        }
    }

    @FunctionalInterface
    public interface CellVertexTransform {
        void transform(int fineX, int fineY, int fineZ, float[] vertex);
    }

    /**
     * Marker for transforms that depend only on their own fine cell; ordered
     * batches may then use the sparse path and skip cells they do not need.
     */
    @FunctionalInterface
    public interface OutputPureCellVertexTransform extends CellVertexTransform {
    }

    /**
     * Starts this thread's batch for the 16-block section whose minimum block is (baseX, baseY,
     * baseZ). Use it in try-with-resources; a second begin on the same thread before close throws.
     */
    public static OrderedBatch beginOrderedBatch(int baseX, int baseY, int baseZ,
            ProvenanceDensitySampler densitySampler) {
        if (densitySampler == null) {
            throw new IllegalArgumentException("densitySampler");
        }
        OrderedBatch batch = ORDERED_BATCH.get();
        batch.begin(baseX, baseY, baseZ, densitySampler);
        return batch;
    }

    public static final class OrderedBatch implements AutoCloseable {
        /**
         * Own scratch, separate from SCRATCH, so fallbacks through the static emitBlock do not
         * overwrite it.
         */
        private final Scratch scratch =
                new Scratch(FINE_VERTEX_MEMO ? FINE_VERTEX_MEMO_DATA_SIZE : 6);
        /**
         * Section-wide node cache indexed by Y ring slot, then fine Z, then fine X. An entry is
         * valid only where its cachedStates byte has BATCH_VALID.
         */
        private final float[] cachedDensities = new float[BATCH_ENTRY_COUNT];
        private final long[] cachedProvenanceAnchors = new long[BATCH_ENTRY_COUNT];
        private final int[] cachedProvenanceMasks = new int[BATCH_ENTRY_COUNT];
        private final byte[] cachedStates = new byte[BATCH_ENTRY_COUNT];
        /**
         * Fine Y value that each ring slot currently holds. MIN_VALUE marks a slot unused, a value
         * that fineY, always in -1..129, never takes.
         */
        private final int[] fineYTags = new int[NODE_DIM];
        private ProvenanceDensitySampler densitySampler;
        private int baseX;
        private int baseY;
        private int baseZ;
        private boolean active;

        private OrderedBatch() {
            java.util.Arrays.fill(fineYTags, Integer.MIN_VALUE);
        }

        /**
         * Resetting only the tags invalidates the whole cache. The first load into each slot then
         * clears that plane's states, so samples from an earlier batch or sampler are never read.
         */
        private void begin(int baseX, int baseY, int baseZ,
                ProvenanceDensitySampler densitySampler) {
            if (active) {
                throw new IllegalStateException("Nested SculptVolumeMesher ordered batch");
            }
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.densitySampler = densitySampler;
            java.util.Arrays.fill(fineYTags, Integer.MIN_VALUE);
            active = true;
        }

        /**
         * Emits one block's quads and returns the count, or 0 with no work when consumer is null.
         * Blocks outside the section take the uncached static path. Blocks inside reuse samples
         * cached by earlier calls in this batch.
         */
        public int emitBlock(int blockX, int blockY, int blockZ,
                CellVertexTransform transform, EndpointProvenanceQuadConsumer consumer) {
            if (!active) {
                throw new IllegalStateException("SculptVolumeMesher ordered batch is not active");
            }
            if (consumer == null) {
                return 0;
            }
            int localBlockX = blockX - baseX;
            int localBlockY = blockY - baseY;
            int localBlockZ = blockZ - baseZ;
            // Section-local block coordinates must be 0..15 on each axis for the cache to apply.
            if (localBlockX < 0 || localBlockX >= BATCH_SECTION_SIZE
                    || localBlockY < 0 || localBlockY >= BATCH_SECTION_SIZE
                    || localBlockZ < 0 || localBlockZ >= BATCH_SECTION_SIZE) {
                return SculptVolumeMesher.emitBlock(blockX, blockY, blockZ,
                        densitySampler, transform, consumer);
            }

            // Sparse mode needs the inside flags and a transform that is null or marked
            // output-pure. Any other transform gets every cell built through the dense path.
            boolean sparse = SPARSE_OWNED_EDGES && FAST_INSIDE_CLASSIFICATION
                    && (transform == null || transform instanceof OutputPureCellVertexTransform);
            int sparseGeneration = 0;
            long nodesStarted = PerfCounters.start();
            if (sparse) {
                sparseGeneration = scratch.nextSparseGeneration();
                // Sparse order: first sample the owned-edge endpoints, then find crossing edges
                // and mark the cells and nodes around them, then sample only the remaining marked
                // nodes. A block with no crossing edge stops after the first step and emits
                // nothing.
                fillOwnedEdgeNodesCached(blockX, blockY, blockZ,
                        localBlockX, localBlockY, localBlockZ);
                if (!prepareOwnedEdgeRequirements(sparseGeneration)) {
                    PerfCounters.end("mb_fine_nodes", nodesStarted);
                    PerfCounters.event("mb_fine_empty");
                    return 0;
                }
                fillRequiredNodesCached(blockX, blockY, blockZ,
                        localBlockX, localBlockY, localBlockZ, sparseGeneration);
            } else {
                fillNodesCached(blockX, blockY, blockZ,
                        localBlockX, localBlockY, localBlockZ);
            }
            // Stage timings go to PerfCounters under mb_fine_nodes, mb_fine_vertices and
            // mb_fine_quads.
            PerfCounters.end("mb_fine_nodes", nodesStarted);
            long verticesStarted = PerfCounters.start();
            if (sparse) {
                buildCellVerticesSparse(scratch, blockX, blockY, blockZ, transform,
                        sparseGeneration);
            } else {
                buildCellVertices(scratch, blockX, blockY, blockZ, transform);
            }
            PerfCounters.end("mb_fine_vertices", verticesStarted);
            long quadsStarted = PerfCounters.start();
            try {
                // The sparse path passes its edge masks and nonzero generation, so
                // emitPreparedBlock uses the crossing list and presentGenerations. The dense path
                // passes null and 0.
                return emitPreparedBlock(scratch, blockX, blockY, blockZ,
                        null, null, consumer, sparse ? scratch.ownedEdgeMasks : null,
                        sparseGeneration);
            } finally {
                PerfCounters.end("mb_fine_quads", quadsStarted);
            }
        }

        /**
         * Loads nodes 0..8 that have at most one coordinate equal to 8. These are exactly the
         * owned-edge endpoints, since each edge goes from an anchor in 0..7 one step along a
         * single axis. For example, (8,8,3) is skipped because no owned edge reaches it.
         */
        private void fillOwnedEdgeNodesCached(int blockX, int blockY, int blockZ,
                int localBlockX, int localBlockY, int localBlockZ) {
            for (int z = 0; z <= SUBDIVISIONS; z++) {
                for (int y = 0; y <= SUBDIVISIONS; y++) {
                    for (int x = 0; x <= SUBDIVISIONS; x++) {
                        int upperFaces = (x == SUBDIVISIONS ? 1 : 0)
                                + (y == SUBDIVISIONS ? 1 : 0)
                                + (z == SUBDIVISIONS ? 1 : 0);
                        if (upperFaces <= 1) {
                            loadCachedNode(blockX, blockY, blockZ,
                                    localBlockX, localBlockY, localBlockZ, x, y, z);
                        }
                    }
                }
            }
        }

        /**
         * Builds each anchor's edge mask from the inside flags and lists the anchors with any
         * crossing; returns false when the list is empty. Each crossing edge marks the four cells
         * that share it, the same cells emitPreparedBlock uses as quad corners.
         */
        private boolean prepareOwnedEdgeRequirements(int generation) {
            scratch.crossingEdgeCount = 0;
            for (int z = 0; z < SUBDIVISIONS; z++) {
                for (int y = 0; y < SUBDIVISIONS; y++) {
                    for (int x = 0; x < SUBDIVISIONS; x++) {
                        int anchor = nodeIndex(x, y, z);
                        boolean solid = scratch.inside[anchor];
                        byte mask = 0;
                        if (solid != scratch.inside[nodeIndex(x + 1, y, z)]) {
                            mask |= OWNED_EDGE_X;
                            markRequiredCell(generation, x, y, z);
                            markRequiredCell(generation, x, y - 1, z);
                            markRequiredCell(generation, x, y - 1, z - 1);
                            markRequiredCell(generation, x, y, z - 1);
                        }
                        if (solid != scratch.inside[nodeIndex(x, y + 1, z)]) {
                            mask |= OWNED_EDGE_Y;
                            markRequiredCell(generation, x, y, z);
                            markRequiredCell(generation, x - 1, y, z);
                            markRequiredCell(generation, x - 1, y, z - 1);
                            markRequiredCell(generation, x, y, z - 1);
                        }
                        if (solid != scratch.inside[nodeIndex(x, y, z + 1)]) {
                            mask |= OWNED_EDGE_Z;
                            markRequiredCell(generation, x, y, z);
                            markRequiredCell(generation, x - 1, y, z);
                            markRequiredCell(generation, x - 1, y - 1, z);
                            markRequiredCell(generation, x, y - 1, z);
                        }
                        int edgeIndex = ownedEdgeIndex(x, y, z);
                        scratch.ownedEdgeMasks[edgeIndex] = mask;
                        if (mask != 0) {
                            // Indices are appended in ascending order, so the crossing list visits
                            // anchors in the same order as a full scan.
                            scratch.crossingEdgeIndices[scratch.crossingEdgeCount++] = edgeIndex;
                        }
                    }
                }
            }
            return scratch.crossingEdgeCount != 0;
        }

        /**
         * Marks a cell and its eight corner nodes for this generation. A cell already marked
         * returns at once, so cells shared by several edges cost one check.
         */
        private void markRequiredCell(int generation, int x, int y, int z) {
            int cell = cellIndex(x, y, z);
            if (scratch.requiredCellGenerations[cell] == generation) {
                return;
            }
            scratch.requiredCellGenerations[cell] = generation;
            for (int dz = 0; dz <= 1; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    for (int dx = 0; dx <= 1; dx++) {
                        scratch.requiredNodeGenerations[nodeIndex(x + dx, y + dy, z + dz)] = generation;
                    }
                }
            }
        }

        /**
         * Samples marked nodes that were not already loaded as owned-edge endpoints. Unmarked node
         * slots keep values from earlier blocks, and the sparse path reads none of them.
         */
        private void fillRequiredNodesCached(int blockX, int blockY, int blockZ,
                int localBlockX, int localBlockY, int localBlockZ, int generation) {
            for (int z = NODE_MIN; z <= NODE_MAX; z++) {
                for (int y = NODE_MIN; y <= NODE_MAX; y++) {
                    for (int x = NODE_MIN; x <= NODE_MAX; x++) {
                        int node = nodeIndex(x, y, z);
                        if (scratch.requiredNodeGenerations[node] == generation
                                && !isOwnedEdgeEndpoint(x, y, z)) {
                            loadCachedNode(blockX, blockY, blockZ,
                                    localBlockX, localBlockY, localBlockZ, x, y, z);
                        }
                    }
                }
            }
        }

        /**
         * Same selection as fillOwnedEdgeNodesCached, used to skip a second load of those nodes.
         */
        private static boolean isOwnedEdgeEndpoint(int x, int y, int z) {
            return x >= 0 && x <= SUBDIVISIONS
                    && y >= 0 && y <= SUBDIVISIONS
                    && z >= 0 && z <= SUBDIVISIONS
                    && (x == SUBDIVISIONS ? 1 : 0)
                    + (y == SUBDIVISIONS ? 1 : 0)
                    + (z == SUBDIVISIONS ? 1 : 0) <= 1;
        }

        /**
         * Dense path: every node from -1 to 9 on each axis, 1331 in all.
         */
        private void fillNodesCached(int blockX, int blockY, int blockZ,
                int localBlockX, int localBlockY, int localBlockZ) {
            for (int z = NODE_MIN; z <= NODE_MAX; z++) {
                for (int y = NODE_MIN; y <= NODE_MAX; y++) {
                    for (int x = NODE_MIN; x <= NODE_MAX; x++) {
                        loadCachedNode(blockX, blockY, blockZ,
                                localBlockX, localBlockY, localBlockZ, x, y, z);
                    }
                }
            }
        }

        /**
         * Copies one node from the cache into the scratch, or samples it and caches it. Y uses a
         * ring of 11 planes keyed by fine Y. A block's nodes span 11 consecutive fine Y values,
         * which map to distinct slots, so loading one block never evicts its own planes.
         */
        private void loadCachedNode(int blockX, int blockY, int blockZ,
                int localBlockX, int localBlockY, int localBlockZ, int x, int y, int z) {
                    int fineY = localBlockY * SUBDIVISIONS + y;
                    // Example: localBlockY 2 with y -1 gives fineY 15 and slot 4; y 9 gives fineY
                    // 25 and slot 3.
                    int ySlot = Math.floorMod(fineY, NODE_DIM);
                    int planeStart = ySlot * BATCH_PLANE_SIZE;
                    // A slot last used by another fine Y has its whole plane invalidated before
                    // reuse.
                    if (fineYTags[ySlot] != fineY) {
                        java.util.Arrays.fill(cachedStates, planeStart,
                                planeStart + BATCH_PLANE_SIZE, (byte) 0);
                        fineYTags[ySlot] = fineY;
                    }
                    // Subtracting BATCH_FINE_MIN maps fine -1 to index 0, so the margin nodes of
                    // section-edge blocks fit.
                    int zIndex = localBlockZ * SUBDIVISIONS + z - BATCH_FINE_MIN;
                    int cacheIndex = planeStart + zIndex * BATCH_FINE_DIM
                            + (localBlockX * SUBDIVISIONS + x) - BATCH_FINE_MIN;
                    int targetNode = nodeIndex(x, y, z);
                    byte state = cachedStates[cacheIndex];
                    // Cache hit: the sampler is not called again for this position while its plane
                    // stays in the ring.
                    if ((state & BATCH_VALID) != 0) {
                        scratch.nodes[targetNode] = cachedDensities[cacheIndex];
                        if (FAST_INSIDE_CLASSIFICATION) {
                            scratch.inside[targetNode] = (state & BATCH_INSIDE) != 0;
                        }
                        scratch.provenanceAnchors[targetNode] = cachedProvenanceAnchors[cacheIndex];
                        scratch.provenanceMasks[targetNode] = cachedProvenanceMasks[cacheIndex];
                        scratch.provenanceOverflowed[targetNode] = (state & BATCH_OVERFLOWED) != 0;
                        return;
                    }

                    // Ties are bound to the target node, and finishWrite in finally removes write
                    // access even if the sampler throws.
                    scratch.ownerTies.beginWrite(scratch, targetNode);
                    float density;
                    try {
                        density = densitySampler.sample(blockX + x * (double) INV_SUBDIVISIONS,
                                blockY + y * (double) INV_SUBDIVISIONS,
                                blockZ + z * (double) INV_SUBDIVISIONS,
                                scratch.ownerTies);
                    } finally {
                        scratch.ownerTies.finishWrite();
                    }
                    density = Float.isFinite(density) ? SurfaceNetDensityField.clamp01(density) : 0.0F;
                    scratch.nodes[targetNode] = density;
                    // With classification off, inside stays false and cached states never carry
                    // BATCH_INSIDE.
                    boolean inside = FAST_INSIDE_CLASSIFICATION
                            && SurfaceNetDensityField.isInside(density);
                    if (FAST_INSIDE_CLASSIFICATION) {
                        scratch.inside[targetNode] = inside;
                    }
                    // Stores the final density plus the provenance the sampler left in scratch for
                    // this node.
                    cachedDensities[cacheIndex] = density;
                    cachedProvenanceAnchors[cacheIndex] = scratch.provenanceAnchors[targetNode];
                    cachedProvenanceMasks[cacheIndex] = scratch.provenanceMasks[targetNode];
                    boolean overflowed = scratch.provenanceOverflowed[targetNode];
                    cachedStates[cacheIndex] = (byte) (BATCH_VALID
                            | (overflowed ? BATCH_OVERFLOWED : 0)
                            | (inside ? BATCH_INSIDE : 0));
        }

        /**
         * Ends the batch so the thread can begin another. Cached entries remain but become
         * unreachable once begin resets the tags.
         */
        @Override
        public void close() {
            densitySampler = null;
            active = false;
        }
    }

    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            DensitySampler densitySampler,
            QuadConsumer consumer
    ) {
        return emitBlock(blockX, blockY, blockZ, densitySampler, null, consumer);
    }

    /**
     * Samples all nodes, builds all cell vertices, then emits quads using this thread's SCRATCH.
     * Returns the quad count, or 0 when the sampler or consumer is null.
     */
    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            DensitySampler densitySampler,
            CellVertexTransform transform,
            QuadConsumer consumer
    ) {
        if (densitySampler == null || consumer == null) {
            return 0;
        }
        Scratch scratch = SCRATCH.get();
        fillNodes(scratch, blockX, blockY, blockZ, densitySampler);
        buildCellVertices(scratch, blockX, blockY, blockZ, transform);
        return emitPreparedBlock(scratch, blockX, blockY, blockZ, consumer, null, null);
    }

    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            ProvenanceDensitySampler densitySampler,
            ProvenanceQuadConsumer consumer
    ) {
        return emitBlock(blockX, blockY, blockZ, densitySampler, null, consumer);
    }

    /**
     * Provenance variant: each quad carries ties for its lower-density endpoint.
     */
    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            ProvenanceDensitySampler densitySampler,
            CellVertexTransform transform,
            ProvenanceQuadConsumer consumer
    ) {
        if (densitySampler == null || consumer == null) {
            return 0;
        }
        Scratch scratch = SCRATCH.get();
        fillNodes(scratch, blockX, blockY, blockZ, densitySampler);
        buildCellVertices(scratch, blockX, blockY, blockZ, transform);
        return emitPreparedBlock(scratch, blockX, blockY, blockZ, null, consumer, null);
    }

    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            ProvenanceDensitySampler densitySampler,
            EndpointProvenanceQuadConsumer consumer
    ) {
        return emitBlock(blockX, blockY, blockZ, densitySampler, null, consumer);
    }

    /**
     * Endpoint variant: each quad carries ties and global fine coordinates for its inside
     * endpoint.
     */
    public static int emitBlock(
            int blockX,
            int blockY,
            int blockZ,
            ProvenanceDensitySampler densitySampler,
            CellVertexTransform transform,
            EndpointProvenanceQuadConsumer consumer
    ) {
        if (densitySampler == null || consumer == null) {
            return 0;
        }
        Scratch scratch = SCRATCH.get();
        fillNodes(scratch, blockX, blockY, blockZ, densitySampler);
        buildCellVertices(scratch, blockX, blockY, blockZ, transform);
        return emitPreparedBlock(scratch, blockX, blockY, blockZ, null, null, consumer);
    }

    /**
     * Dense form: no edge masks, generation 0.
     */
    private static int emitPreparedBlock(
            Scratch scratch, int blockX, int blockY, int blockZ,
            QuadConsumer consumer,
            ProvenanceQuadConsumer provenanceConsumer,
            EndpointProvenanceQuadConsumer endpointConsumer) {
        return emitPreparedBlock(scratch, blockX, blockY, blockZ,
                consumer, provenanceConsumer, endpointConsumer, null, 0);
    }

    /**
     * Visits owned edges and emits a quad for each crossing edge whose four surrounding cell
     * vertices are all present. Only edges from anchors 0..7 are owned, so an edge lying in a
     * block's upper face plane is emitted by the neighbor on that side, where it starts at anchor
     * 0. The count includes quads that acceptQuad then drops as degenerate.
     */
    private static int emitPreparedBlock(
            Scratch scratch, int blockX, int blockY, int blockZ,
            QuadConsumer consumer,
            ProvenanceQuadConsumer provenanceConsumer,
            EndpointProvenanceQuadConsumer endpointConsumer,
            byte[] ownedEdgeMasks, int sparseGeneration) {
        int emitted = 0;
        boolean useCrossingList = ownedEdgeMasks != null && SPARSE_CROSSING_LIST;
        // With the crossing list only listed anchors are visited; otherwise all 512 anchors are
        // scanned.
        int edgeCount = useCrossingList ? scratch.crossingEdgeCount : OWNED_EDGE_COUNT;
        for (int edgeCursor = 0; edgeCursor < edgeCount; edgeCursor++) {
            int edgeIndex = useCrossingList ? scratch.crossingEdgeIndices[edgeCursor] : edgeCursor;
            // Decodes x + 8y + 64z. Example: index 83 gives x 3, y 2, z 1.
            int x = edgeIndex & (OWNED_EDGE_DIM - 1);
            int y = (edgeIndex >>> 3) & (OWNED_EDGE_DIM - 1);
            int z = edgeIndex >>> 6;
            // -1 sets every axis bit on the dense path, where crossing is computed from the
            // endpoints instead.
            int edgeMask = ownedEdgeMasks == null ? -1 : ownedEdgeMasks[edgeIndex] & 0xFF;
            // Sparse without the list: skip anchors that have no crossing edge.
            if (!useCrossingList && edgeMask == 0) {
                continue;
            }
            int anchorIndex = nodeIndex(x, y, z);
            float anchor = scratch.nodes[anchorIndex];
            boolean solid = FAST_INSIDE_CLASSIFICATION
                    ? scratch.inside[anchorIndex]
                    : SurfaceNetDensityField.isInside(anchor);

            int neighborIndex = nodeIndex(x + 1, y, z);
            // With masks the axis bit decides; without them the two endpoints' inside
            // classifications are compared.
            boolean crosses = ownedEdgeMasks != null
                    ? (edgeMask & OWNED_EDGE_X) != 0
                    : solid != (FAST_INSIDE_CLASSIFICATION
                    ? scratch.inside[neighborIndex]
                    : SurfaceNetDensityField.isInside(scratch.nodes[neighborIndex]));
            if (crosses) {
                float neighbor = scratch.nodes[neighborIndex];
                // The corners are the vertices of the four cells sharing this X edge, at y and y-1
                // and at z and z-1. Anchors at 0 reach into cells at -1.
                float[] cornerA = vertex(scratch, x, y, z, sparseGeneration);
                float[] cornerB = vertex(scratch, x, y - 1, z, sparseGeneration);
                float[] cornerC = vertex(scratch, x, y - 1, z - 1, sparseGeneration);
                float[] cornerD = vertex(scratch, x, y, z - 1, sparseGeneration);
                // Any missing vertex drops the quad without counting it.
                if (cornerA != null && cornerB != null && cornerC != null && cornerD != null) {
                    // Ties come from the lower-density endpoint; on equal densities the neighbor
                    // wins.
                    int ownerNode = anchor < neighbor ? nodeIndex(x, y, z) : nodeIndex(x + 1, y, z);
                    // The endpoint classed inside supplies the endpoint consumer's fine
                    // coordinates.
                    int solidX = solid ? x : x + 1;
                    // A solid anchor faces EAST with corners A, B, C, D; otherwise the corner
                    // order is reversed and the face is WEST.
                    if (solid) {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerB, cornerC, cornerD, Direction.EAST,
                                ownerNode, solidX, y, z);
                    } else {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerD, cornerC, cornerB, Direction.WEST,
                                ownerNode, solidX, y, z);
                    }
                    emitted++;
                }
            }

            // Y edge: the cells are at x and x-1 and at z and z-1. A solid anchor faces UP with
            // the reversed corner order; otherwise the face is DOWN.
            neighborIndex = nodeIndex(x, y + 1, z);
            crosses = ownedEdgeMasks != null
                    ? (edgeMask & OWNED_EDGE_Y) != 0
                    : solid != (FAST_INSIDE_CLASSIFICATION
                    ? scratch.inside[neighborIndex]
                    : SurfaceNetDensityField.isInside(scratch.nodes[neighborIndex]));
            if (crosses) {
                float neighbor = scratch.nodes[neighborIndex];
                float[] cornerA = vertex(scratch, x, y, z, sparseGeneration);
                float[] cornerB = vertex(scratch, x - 1, y, z, sparseGeneration);
                float[] cornerC = vertex(scratch, x - 1, y, z - 1, sparseGeneration);
                float[] cornerD = vertex(scratch, x, y, z - 1, sparseGeneration);
                if (cornerA != null && cornerB != null && cornerC != null && cornerD != null) {
                    int ownerNode = anchor < neighbor ? nodeIndex(x, y, z) : nodeIndex(x, y + 1, z);
                    int solidY = solid ? y : y + 1;
                    if (solid) {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerD, cornerC, cornerB, Direction.UP,
                                ownerNode, x, solidY, z);
                    } else {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerB, cornerC, cornerD, Direction.DOWN,
                                ownerNode, x, solidY, z);
                    }
                    emitted++;
                }
            }

            // Z edge: the cells are at x and x-1 and at y and y-1. A solid anchor faces SOUTH;
            // otherwise the face is NORTH with the reversed order.
            neighborIndex = nodeIndex(x, y, z + 1);
            crosses = ownedEdgeMasks != null
                    ? (edgeMask & OWNED_EDGE_Z) != 0
                    : solid != (FAST_INSIDE_CLASSIFICATION
                    ? scratch.inside[neighborIndex]
                    : SurfaceNetDensityField.isInside(scratch.nodes[neighborIndex]));
            if (crosses) {
                float neighbor = scratch.nodes[neighborIndex];
                float[] cornerA = vertex(scratch, x, y, z, sparseGeneration);
                float[] cornerB = vertex(scratch, x - 1, y, z, sparseGeneration);
                float[] cornerC = vertex(scratch, x - 1, y - 1, z, sparseGeneration);
                float[] cornerD = vertex(scratch, x, y - 1, z, sparseGeneration);
                if (cornerA != null && cornerB != null && cornerC != null && cornerD != null) {
                    int ownerNode = anchor < neighbor ? nodeIndex(x, y, z) : nodeIndex(x, y, z + 1);
                    int solidZ = solid ? z : z + 1;
                    if (solid) {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerB, cornerC, cornerD, Direction.SOUTH,
                                ownerNode, x, y, solidZ);
                    } else {
                        acceptQuad(scratch, blockX, blockY, blockZ, consumer, provenanceConsumer, endpointConsumer,
                                cornerA, cornerD, cornerC, cornerB, Direction.NORTH,
                                ownerNode, x, y, solidZ);
                    }
                    emitted++;
                }
            }
        }
        return emitted;
    }

    /** Returns {@code true} only when both triangles of the quad have (near) zero area. */
    static boolean isDegenerateQuad(float[] v0, float[] v1, float[] v2, float[] v3) {
        // Missing or short arrays count as not degenerate, so acceptQuad passes such quads on.
        if (v0 == null || v1 == null || v2 == null || v3 == null
                || v0.length < 3 || v1.length < 3 || v2.length < 3 || v3.length < 3) {
            return false;
        }
        // Splits the quad along the v0-v2 diagonal.
        return triangleAreaSq(v0, v1, v2) <= DEGENERATE_AREA_SQ
                && triangleAreaSq(v0, v2, v3) <= DEGENERATE_AREA_SQ;
    }

    /**
     * Returns the squared length of the cross product of ab and ac, which is four times the
     * squared area. Non-finite results become positive infinity, so such a triangle never counts
     * as degenerate.
     */
    private static float triangleAreaSq(float[] a, float[] b, float[] c) {
        float abx = b[0] - a[0];
        float aby = b[1] - a[1];
        float abz = b[2] - a[2];
        float acx = c[0] - a[0];
        float acy = c[1] - a[1];
        float acz = c[2] - a[2];
        float nx = aby * acz - abz * acy;
        float ny = abz * acx - abx * acz;
        float nz = abx * acy - aby * acx;
        float lengthSq = nx * nx + ny * ny + nz * nz;
        return Float.isFinite(lengthSq) ? lengthSq : Float.POSITIVE_INFINITY;
    }

    /**
     * Delivers a quad to the first non-null consumer in the order plain, provenance, endpoint. The
     * endpoint consumer is assumed non-null when both others are null. The single shared OwnerTies
     * is rebound for each quad.
     */
    private static void acceptQuad(
            Scratch scratch, int blockX, int blockY, int blockZ,
            QuadConsumer consumer, ProvenanceQuadConsumer provenanceConsumer,
            EndpointProvenanceQuadConsumer endpointConsumer,
            float[] v0, float[] v1, float[] v2, float[] v3,
            Direction faceDirection, int ownerNode,
            int solidX, int solidY, int solidZ) {
        if (isDegenerateQuad(v0, v1, v2, v3)) {
            return;
        }
        if (consumer != null) {
            consumer.accept(v0, v1, v2, v3, faceDirection);
            return;
        }
        if (provenanceConsumer != null) {
            scratch.ownerTies.bindRead(scratch, ownerNode);
            provenanceConsumer.accept(v0, v1, v2, v3, faceDirection, scratch.ownerTies);
            return;
        }
        // Global fine coordinate example: blockX 10 with solidX 3 gives 83.
        scratch.ownerTies.bindRead(scratch, nodeIndex(solidX, solidY, solidZ));
        endpointConsumer.accept(v0, v1, v2, v3, faceDirection, scratch.ownerTies,
                blockX * SUBDIVISIONS + solidX,
                blockY * SUBDIVISIONS + solidY,
                blockZ * SUBDIVISIONS + solidZ);
    }

    /**
     * Samples all 1331 nodes at block + index/8 on each axis; non-finite samples become 0.
     */
    private static void fillNodes(Scratch scratch, int blockX, int blockY, int blockZ, DensitySampler sampler) {
        for (int z = NODE_MIN; z <= NODE_MAX; z++) {
            double worldZ = blockZ + z * (double) INV_SUBDIVISIONS;
            for (int y = NODE_MIN; y <= NODE_MAX; y++) {
                double worldY = blockY + y * (double) INV_SUBDIVISIONS;
                for (int x = NODE_MIN; x <= NODE_MAX; x++) {
                    double worldX = blockX + x * (double) INV_SUBDIVISIONS;
                    float density = sampler.sample(worldX, worldY, worldZ);
                    int index = nodeIndex(x, y, z);
                    density = Float.isFinite(density) ? SurfaceNetDensityField.clamp01(density) : 0.0F;
                    scratch.nodes[index] = density;
                    if (FAST_INSIDE_CLASSIFICATION) {
                        scratch.inside[index] = SurfaceNetDensityField.isInside(density);
                    }
                }
            }
        }
    }

    /**
     * Same as above, but binds ties to each node during its sample so the sampler can record
     * owners there.
     */
    private static void fillNodes(
            Scratch scratch, int blockX, int blockY, int blockZ,
            ProvenanceDensitySampler sampler) {
        for (int z = NODE_MIN; z <= NODE_MAX; z++) {
            double worldZ = blockZ + z * (double) INV_SUBDIVISIONS;
            for (int y = NODE_MIN; y <= NODE_MAX; y++) {
                double worldY = blockY + y * (double) INV_SUBDIVISIONS;
                for (int x = NODE_MIN; x <= NODE_MAX; x++) {
                    double worldX = blockX + x * (double) INV_SUBDIVISIONS;
                    int index = nodeIndex(x, y, z);
                    scratch.ownerTies.beginWrite(scratch, index);
                    float density;
                    try {
                        density = sampler.sample(worldX, worldY, worldZ, scratch.ownerTies);
                    } finally {
                        scratch.ownerTies.finishWrite();
                    }
                    density = Float.isFinite(density) ? SurfaceNetDensityField.clamp01(density) : 0.0F;
                    scratch.nodes[index] = density;
                    if (FAST_INSIDE_CLASSIFICATION) {
                        scratch.inside[index] = SurfaceNetDensityField.isInside(density);
                    }
                }
            }
        }
    }

    /**
     * Builds a vertex for every cell from -1 to 8 on each axis and records presence in present[].
     * With classification off, every cell goes to computeSurfaceVertexInto, and its result alone
     * sets presence.
     */
    private static void buildCellVertices(Scratch scratch, int blockX, int blockY, int blockZ,
            CellVertexTransform transform) {
        float[] densities = scratch.densities;
        for (int z = CELL_MIN; z <= CELL_MAX; z++) {
            for (int y = CELL_MIN; y <= CELL_MAX; y++) {
                for (int x = CELL_MIN; x <= CELL_MAX; x++) {
                    int index = cellIndex(x, y, z);
                    int n000 = nodeIndex(x, y, z);
                    boolean firstInside = scratch.inside[n000];
                    if (FAST_INSIDE_CLASSIFICATION
                            && scratch.inside[nodeIndex(x + 1, y, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y + 1, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y + 1, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y + 1, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y + 1, z + 1)] == firstInside) {
                        // All corners on the same side: the cell has no surface vertex.
                        scratch.present[index] = false;
                        continue;
                    }
                    // Corners in the order computeSurfaceVertexInto receives them: (x,z), (x+1,z),
                    // (x+1,z+1), (x,z+1) at y, then the same four at y+1.
                    densities[0] = scratch.nodes[n000];
                    densities[1] = node(scratch, x + 1, y, z);
                    densities[2] = node(scratch, x + 1, y, z + 1);
                    densities[3] = node(scratch, x, y, z + 1);
                    densities[4] = node(scratch, x, y + 1, z);
                    densities[5] = node(scratch, x + 1, y + 1, z);
                    densities[6] = node(scratch, x + 1, y + 1, z + 1);
                    densities[7] = node(scratch, x, y + 1, z + 1);
                    float[] out = scratch.vertices[index];
                    boolean present = SurfaceNetDensityField.computeSurfaceVertexInto(densities, out);
                    scratch.present[index] = present;
                    if (!present) {
                        continue;
                    }
                    // The first three outputs are a position inside the cell in fine units, mapped
                    // here to block units. Example: blockX 10, cell 3 and offset 0.5 give 10 +
                    // 3.5/8 = 10.4375.
                    out[0] = blockX + (x + out[0]) * INV_SUBDIVISIONS;
                    out[1] = blockY + (y + out[1]) * INV_SUBDIVISIONS;
                    out[2] = blockZ + (z + out[2]) * INV_SUBDIVISIONS;
                    // The transform receives the cell's global fine coordinates; cell -1 of block
                    // 10 is fine cell 79.
                    if (transform != null) {
                        transform.transform(
                                blockX * SUBDIVISIONS + x,
                                blockY * SUBDIVISIONS + y,
                                blockZ * SUBDIVISIONS + z,
                                out);
                    }
                    if (out.length >= FINE_VERTEX_MEMO_DATA_SIZE) {
                        // Reset the memo markers for the freshly built vertex.
                        out[6] = -1.0F;
                        out[7] = -1.0F;
                    }
                }
            }
        }
    }

    /**
     * Builds vertices only for cells marked in this generation. Presence is recorded by stamping
     * presentGenerations, so unstamped cells read as absent without any array clearing.
     */
    private static void buildCellVerticesSparse(Scratch scratch, int blockX, int blockY, int blockZ,
            CellVertexTransform transform, int generation) {
        float[] densities = scratch.densities;
        for (int z = CELL_MIN; z <= CELL_MAX; z++) {
            for (int y = CELL_MIN; y <= CELL_MAX; y++) {
                for (int x = CELL_MIN; x <= CELL_MAX; x++) {
                    int index = cellIndex(x, y, z);
                    if (scratch.requiredCellGenerations[index] != generation) {
                        continue;
                    }
                    int n000 = nodeIndex(x, y, z);
                    boolean firstInside = scratch.inside[n000];
                    if (scratch.inside[nodeIndex(x + 1, y, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y + 1, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y + 1, z)] == firstInside
                            && scratch.inside[nodeIndex(x + 1, y + 1, z + 1)] == firstInside
                            && scratch.inside[nodeIndex(x, y + 1, z + 1)] == firstInside) {
                        // Left unstamped, so vertex() reports it absent.
                        continue;
                    }
                    densities[0] = scratch.nodes[n000];
                    densities[1] = node(scratch, x + 1, y, z);
                    densities[2] = node(scratch, x + 1, y, z + 1);
                    densities[3] = node(scratch, x, y, z + 1);
                    densities[4] = node(scratch, x, y + 1, z);
                    densities[5] = node(scratch, x + 1, y + 1, z);
                    densities[6] = node(scratch, x + 1, y + 1, z + 1);
                    densities[7] = node(scratch, x, y + 1, z + 1);
                    float[] out = scratch.vertices[index];
                    if (!SurfaceNetDensityField.computeSurfaceVertexInto(densities, out)) {
                        continue;
                    }
                    out[0] = blockX + (x + out[0]) * INV_SUBDIVISIONS;
                    out[1] = blockY + (y + out[1]) * INV_SUBDIVISIONS;
                    out[2] = blockZ + (z + out[2]) * INV_SUBDIVISIONS;
                    if (transform != null) {
                        transform.transform(
                                blockX * SUBDIVISIONS + x,
                                blockY * SUBDIVISIONS + y,
                                blockZ * SUBDIVISIONS + z,
                                out);
                    }
                    if (out.length >= FINE_VERTEX_MEMO_DATA_SIZE) {
                        // Reset the memo markers for the freshly built vertex.
                        out[6] = -1.0F;
                        out[7] = -1.0F;
                    }
                    // Stamped only after a successful build, so a failed computation reads as
                    // absent.
                    scratch.presentGenerations[index] = generation;
                }
            }
        }
    }

    private static float node(Scratch scratch, int x, int y, int z) {
        return scratch.nodes[nodeIndex(x, y, z)];
    }

    private static float[] vertex(Scratch scratch, int x, int y, int z) {
        return vertex(scratch, x, y, z, 0);
    }

    /**
     * Returns the cell's vertex, or null when the cell lies outside -1..8 or has none. Generation
     * 0 selects the dense present[] flags, and any other value selects the sparse stamps.
     */
    private static float[] vertex(Scratch scratch, int x, int y, int z, int sparseGeneration) {
        if (x < CELL_MIN || x > CELL_MAX || y < CELL_MIN || y > CELL_MAX
                || z < CELL_MIN || z > CELL_MAX) {
            return null;
        }
        int index = cellIndex(x, y, z);
        boolean present = sparseGeneration == 0
                ? scratch.present[index]
                : scratch.presentGenerations[index] == sparseGeneration;
        return present ? scratch.vertices[index] : null;
    }

    /**
     * Anchor index x + 8y + 64z for anchors 0..7; ownedEdgeIndex(3,2,1) is 83.
     */
    private static int ownedEdgeIndex(int x, int y, int z) {
        return ((z * OWNED_EDGE_DIM + y) * OWNED_EDGE_DIM) + x;
    }

    /**
     * Shifts coordinates so -1 maps to 0; nodeIndex(0,0,0) is (1*11+1)*11+1 = 133.
     */
    private static int nodeIndex(int x, int y, int z) {
        return (((z - NODE_MIN) * NODE_DIM + (y - NODE_MIN)) * NODE_DIM) + (x - NODE_MIN);
    }

    /**
     * cellIndex(-1,-1,-1) is 0 and cellIndex(8,8,8) is 999.
     */
    private static int cellIndex(int x, int y, int z) {
        return (((z - CELL_MIN) * CELL_DIM + (y - CELL_MIN)) * CELL_DIM) + (x - CELL_MIN);
    }

    /**
     * Working arrays for one block, indexed by nodeIndex or cellIndex. They are reused by every
     * call on the owning thread or batch.
     */
    private static final class Scratch {
        private final float[] nodes =
                new float[NODE_DIM * NODE_DIM * NODE_DIM];
        private final boolean[] inside = new boolean[nodes.length];
        /**
         * Per-node provenance, read and written only through OwnerTies or copied by the batch
         * cache.
         */
        private final long[] provenanceAnchors = new long[nodes.length];
        private final int[] provenanceMasks = new int[nodes.length];
        private final boolean[] provenanceOverflowed = new boolean[nodes.length];
        private final OwnerTies ownerTies = new OwnerTies();
        /**
         * One reusable array per cell, whose length is the constructor's vertexDataSize.
         */
        private final float[][] vertices = new float[CELL_DIM * CELL_DIM * CELL_DIM][];
        private final boolean[] present = new boolean[vertices.length];
        private final byte[] ownedEdgeMasks = new byte[OWNED_EDGE_COUNT];
        private final int[] crossingEdgeIndices = new int[OWNED_EDGE_COUNT];
        /**
         * Generation stamps for the sparse path. A slot matches only when it equals the current
         * generation, so stale stamps from earlier blocks need no clearing.
         */
        private final int[] requiredCellGenerations = new int[vertices.length];
        private final int[] requiredNodeGenerations = new int[nodes.length];
        private final int[] presentGenerations = new int[vertices.length];
        private final float[] densities = new float[8];
        private int sparseGeneration;
        private int crossingEdgeCount;

        /**
         * Allocates every vertex array up front: 6 floats for the static scratch, 6 or 13 for the
         * batch.
         */
        private Scratch(int vertexDataSize) {
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = new float[vertexDataSize];
            }
        }

        /**
         * Advances the stamp and keeps it nonzero, since 0 is both the dense marker in vertex()
         * and the arrays' initial value. At MAX_VALUE all stamp arrays are zeroed and counting
         * restarts at 1, so old stamps cannot match after the wrap.
         */
        private int nextSparseGeneration() {
            if (sparseGeneration == Integer.MAX_VALUE) {
                java.util.Arrays.fill(requiredCellGenerations, 0);
                java.util.Arrays.fill(requiredNodeGenerations, 0);
                java.util.Arrays.fill(presentGenerations, 0);
                sparseGeneration = 1;
            } else {
                sparseGeneration++;
                if (sparseGeneration == 0) {
                    sparseGeneration = 1;
                }
            }
            return sparseGeneration;
        }
    }
}
