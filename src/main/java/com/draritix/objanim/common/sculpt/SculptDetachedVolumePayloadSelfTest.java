/*
 * Self-tests for the detached sculpt volume payload codec, run from a plain main method that stops
 * at the first failed check with an AssertionError. Most tests build a fine density crop and a
 * material grid with one slot per block of eight node spans. Each encodes them with
 * encodeScalarTag, then decodes or tampers with the tag. The checks confirm that round trips are
 * exact, that transport padding moves neither occupied bounds nor centers, and that malformed or
 * topologically hostile input decodes to empty. Mesh determinism is checked by hashing the quads
 * SculptVolumeMesher emits. One test reads source text, so the program must run with the project
 * root as working directory.
 */
package com.draritix.objanim.common.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

public final class SculptDetachedVolumePayloadSelfTest {
    /**
     * Fine nodes per axis for most fixtures. Nine nodes make one block, since (9 - 1 + 7) / 8 = 1,
     * so these crops carry exactly one material slot.
     */
    private static final int SIZE = 9;

    private SculptDetachedVolumePayloadSelfTest() {}

    /**
     * Tests run in sequence and share no state, and the success line prints only if none of them
     * threw.
     */
    public static void main(String[] args) throws Exception {
        scalarRoundTripAndTightBounds();
        indexedSurfaceCodecPreservesForeignMaterialSlots();
        visualHaloPaletteDoesNotBecomeStructuralMass();
        blockAlignedCrossBoundaryCropKeepsMaterialSlotsAndCenter();
        malformedPayloadsFailBeforeExpansion();
        quadHashAndWindingAreDeterministic();
        hostileTopologyBudgetIsDeterministic();
        System.out.println("SculptDetachedVolumePayloadSelfTest OK");
    }

    /**
     * Reads source files relative to the working directory and asserts on their text. The payload
     * must expose structuralMaterial with its non-zero-index early return, and each listed
     * consumer must call it rather than treat a palette size of one as a test for uniform body
     * mass.
     */
    private static void visualHaloPaletteDoesNotBecomeStructuralMass() throws Exception {
        Path root = Path.of("src", "main", "java", "com", "draritix", "objanim", "common", "sculpt");
        String payload = Files.readString(root.resolve("SculptDetachedVolumePayload.java"));
        check(payload.contains("public BlockState structuralMaterial()")
                && payload.contains("if (index != 0) return Optional.empty();"),
                "payload no longer separates uniform body ownership from its visual halo");
        for (String file : new String[]{
                "SculptDebrisEntity.java",
                "SculptDetachedOwnershipJournal.java",
                "SculptDetachedPublicationQueue.java"}) {
            String consumer = Files.readString(root.resolve(file));
            check(consumer.contains("payload.structuralMaterial()")
                            && !consumer.contains("payload.palette().size() != 1")
                            && !consumer.contains("payload.palette().size() == 1"),
                    file + " mistook foreign render-halo states for mixed body mass");
        }
    }

    /**
     * Encodes a single-node crop with indexed provenance and checks that both halo slots survive
     * decoding. It then checks that cutting one byte off MaterialIndices makes decoding fail.
     */
    private static void indexedSurfaceCodecPreservesForeignMaterialSlots() {
        byte[] density = singleNodeDensity();
        SculptDetachedSurfaceProvenance indexed = indexedProvenanceFor(SIZE, SIZE, SIZE);
        CompoundTag encoded = SculptDetachedVolumePayload.encodeScalarTag(
                44L, 0, 0, 0, SIZE, SIZE, SIZE, density, new byte[]{0}, 4096, indexed);
        SculptDetachedVolumePayload.ScalarCodecData decoded =
                SculptDetachedVolumePayload.decodeScalarTag(encoded).orElseThrow();
        // The fixture stores slots 1 and 2 at grid cells (5,5,5) and (6,5,5). The test expects
        // them to read back as 0 and 1 at relative blocks (0,0,0) and (1,0,0), and the second of
        // these lies outside the one-block body.
        check(decoded.surfaceProvenance().encodingVersion() == 2
                        && decoded.surfaceProvenance().materialPaletteIndexAtRelativeBlock(0, 0, 0) == 0
                        && decoded.surfaceProvenance().materialPaletteIndexAtRelativeBlock(1, 0, 0) == 1,
                "volume scalar codec filtered indexed halo material slots");
        // Tampering works on a copy, and the altered compound is put back explicitly before
        // decoding.
        CompoundTag malformed = encoded.copy();
        CompoundTag surface = malformed.getCompound("SurfaceProvenance");
        byte[] indices = surface.getByteArray("MaterialIndices");
        surface.putByteArray("MaterialIndices", Arrays.copyOf(indices, indices.length - 1));
        malformed.put("SurfaceProvenance", surface);
        check(SculptDetachedVolumePayload.decodeScalarTag(malformed).isEmpty(),
                "short indexed halo was accepted");
    }

    /**
     * A 17-node X axis spans two blocks, since (17 - 1 + 7) / 8 = 2, so the two-entry material
     * array matches the grid and must come back unchanged.
     */
    private static void blockAlignedCrossBoundaryCropKeepsMaterialSlotsAndCenter() {
        int sx = 17;
        int sy = 9;
        int sz = 9;
        byte[] density = new byte[sx * sy * sz];
        // Nodes at x = 5 and x = 9 on the row y = 4, z = 4; x varies fastest, then y, then z.
        density[(4 * sy + 4) * sx + 5] = (byte) 255;
        density[(4 * sy + 4) * sx + 9] = (byte) 255;
        byte[] twoMaterials = {0, 1};
        CompoundTag tag = SculptDetachedVolumePayload.encodeScalarTag(
                77L, 0, 0, 0, sx, sy, sz, density, twoMaterials, 8192,
                provenanceFor(sx, sy, sz));
        SculptDetachedVolumePayload.ScalarCodecData decoded =
                SculptDetachedVolumePayload.decodeScalarTag(tag).orElseThrow();
        check(decoded.originX() == 0
                        && decoded.sizeX() == 17
                        && Arrays.equals(decoded.blockMaterialsCopy(), twoMaterials),
                "cross-block crop shifted its global lattice/material slots");
        int[] occupied = SculptDetachedVolumePayload.occupiedBounds(
                decoded.densityCopy(), sx, sy, sz);
        // Fine coordinates divide by 8 to give blocks, and the two bounds are summed and divided
        // by 16 to take their midpoint. For nodes 5 and 9 the sum is 14, and also 14 with one node
        // of margin (4 + 10), giving 14 / 16 = 0.875 blocks.
        double occupiedWorldCenterX = (decoded.originX() / 8.0)
                + ((occupied[0] + occupied[3]) / 16.0);
        check(Math.abs(occupiedWorldCenterX - 0.875D) < 1.0e-12D,
                "block-aligned transport padding shifted the rigid-body center");
    }

    /**
     * Checks an exact round trip of a single-node crop, RLE compression of sparse data, hash
     * sensitivity, and the raw fallback for incompressible density.
     */
    private static void scalarRoundTripAndTightBounds() {
        byte[] density = singleNodeDensity();
        byte[] materials = {0};
        CompoundTag encoded = SculptDetachedVolumePayload.encodeScalarTag(
                41L, 0, 0, 0, SIZE, SIZE, SIZE, density, materials, 4096, provenanceFor(SIZE, SIZE, SIZE));
        // One filled node among 729 must encode as RLE shorter than the raw array.
        check(encoded.getByteArray("DensityRle").length < density.length,
                "RLE did not compress a sparse crop");
        SculptDetachedVolumePayload.ScalarCodecData decoded =
                SculptDetachedVolumePayload.decodeScalarTag(encoded).orElseThrow();
        check(decoded.revision() == 41L
                        && decoded.exactMassUnits() == 4096
                        && Arrays.equals(decoded.densityCopy(), density)
                        && Arrays.equals(decoded.blockMaterialsCopy(), materials)
                        && decoded.surfaceProvenance().equals(provenanceFor(SIZE, SIZE, SIZE)),
                "scalar payload roundtrip changed mass/material/density");
        int[] occupied = SculptDetachedVolumePayload.occupiedBounds(
                decoded.densityCopy(), decoded.sizeX(), decoded.sizeY(), decoded.sizeZ());
        // For the node at 4, the expected bounds are 3 to 5 on X and Y: one node of margin on each
        // side and nothing from the rest of the 9-node crop.
        check(occupied[0] == 3 && occupied[3] == 5 && occupied[1] == 3 && occupied[4] == 5,
                "transport padding leaked into rigid body bounds");

        // Revision and density are varied one at a time while scalarHash keeps every other hash
        // input fixed.
        long firstHash = scalarHash(41L, density);
        check(scalarHash(42L, density) != firstHash, "cache hash does not include payload revision");
        byte[] changed = density.clone();
        changed[index(5, 4, 4)] = (byte) 255;
        check(scalarHash(41L, changed) != firstHash, "cache hash does not include scalar density");

        // Alternating full and empty nodes make every run one node long, so the encoder is
        // expected to store DensityRaw and omit DensityRle.
        byte[] noisy = new byte[SIZE * SIZE * SIZE];
        for (int i = 0; i < noisy.length; i++) noisy[i] = (byte) ((i & 1) == 0 ? 255 : 0);
        CompoundTag raw = SculptDetachedVolumePayload.encodeScalarTag(
                43L, 0, 0, 0, SIZE, SIZE, SIZE, noisy, materials, 4096, provenanceFor(SIZE, SIZE, SIZE));
        check(raw.contains("DensityRaw") && !raw.contains("DensityRle")
                        && Arrays.equals(SculptDetachedVolumePayload.decodeScalarTag(raw)
                        .orElseThrow().densityCopy(), noisy),
                "incompressible volume was expanded to a 3x RLE payload");
    }

    /**
     * Each case copies a valid base tag and changes one field, so a rejection can only come from
     * that field.
     */
    private static void malformedPayloadsFailBeforeExpansion() {
        CompoundTag base = SculptDetachedVolumePayload.encodeScalarTag(
                1L, 0, 0, 0, SIZE, SIZE, SIZE, singleNodeDensity(),
                new byte[]{0}, 4096, provenanceFor(SIZE, SIZE, SIZE));

        CompoundTag huge = base.copy();
        // 65 nodes per axis exceed the 32-node crops treated as maximum elsewhere, and decoding
        // must refuse them.
        huge.putInt("FineSizeX", 65);
        huge.putInt("FineSizeY", 65);
        huge.putInt("FineSizeZ", 65);
        check(SculptDetachedVolumePayload.decodeScalarTag(huge).isEmpty(),
                "oversized decompressed payload was accepted");

        CompoundTag zeroRun = base.copy();
        zeroRun.putByteArray("DensityRle", new byte[]{(byte) 255, 0, 0});
        check(SculptDetachedVolumePayload.decodeScalarTag(zeroRun).isEmpty(),
                "zero-length RLE run was accepted");

        CompoundTag overflowRun = base.copy();
        overflowRun.putByteArray("DensityRle", new byte[]{(byte) 255, (byte) 218, 2});
        check(SculptDetachedVolumePayload.decodeScalarTag(overflowRun).isEmpty(),
                "RLE output overflow was accepted");

        CompoundTag wrongMaterials = base.copy();
        // The 9-node crop has one block, so a two-entry material grid has the wrong length.
        wrongMaterials.putByteArray("BlockMaterials", new byte[]{0, 0});
        check(SculptDetachedVolumePayload.decodeScalarTag(wrongMaterials).isEmpty(),
                "wrong material-grid size was accepted");

        CompoundTag misaligned = base.copy();
        // Shifting the origin by one fine node breaks alignment with the 8-node block lattice.
        misaligned.putInt("FineOriginX", 1);
        check(SculptDetachedVolumePayload.decodeScalarTag(misaligned).isEmpty(),
                "non-block-aligned crop origin was accepted");

        // All-zero density encodes without error but must not decode.
        CompoundTag invisible = SculptDetachedVolumePayload.encodeScalarTag(
                1L, 0, 0, 0, SIZE, SIZE, SIZE, new byte[SIZE * SIZE * SIZE],
                new byte[]{0}, 4096, provenanceFor(SIZE, SIZE, SIZE));
        check(SculptDetachedVolumePayload.decodeScalarTag(invisible).isEmpty(),
                "empty scalar payload was accepted");
    }

    /**
     * Meshes the same density twice and expects equal hashes, a nonzero quad count and outward
     * winding on every quad. It also expects a new hash after one extra node is filled.
     */
    private static void quadHashAndWindingAreDeterministic() {
        byte[] density = singleNodeDensity();
        MeshDigest first = digest(density);
        MeshDigest second = digest(density);
        check(first.quads > 0 && first.hash == second.hash,
                "quad topology/hash is not deterministic");
        check(first.badWinding == 0, "SculptVolumeMesher winding changed");
        byte[] changed = density.clone();
        changed[index(5, 4, 4)] = (byte) 255;
        MeshDigest modified = digest(changed);
        check(modified.hash != first.hash, "density change reused stale mesh hash");
    }

    /**
     * A 3D checkerboard maximizes exposed faces. With a budget of 16,384 quads, the count is
     * expected to stop at budget plus one, 16,385.
     */
    private static void hostileTopologyBudgetIsDeterministic() {
        int axis = 32; // maximum-size payload
        byte[] checker = new byte[axis * axis * axis];
        for (int z = 0; z < axis; z++)
            for (int y = 0; y < axis; y++)
                for (int x = 0; x < axis; x++)
                    if (((x + y + z) & 1) == 0)
                        checker[(z * axis + y) * axis + x] = (byte) 255;
        int overflow = SculptDetachedVolumePayload.countSurfaceQuads(
                axis, axis, axis, checker, 16_384);
        check(overflow == 16_385,
                "hostile checker topology escaped the bounded early exit");
        // A single central node in the same 32-node volume must pass, so rejection depends on quad
        // count rather than on dimensions.
        byte[] sparse = new byte[checker.length];
        sparse[(axis / 2 * axis + axis / 2) * axis + axis / 2] = (byte) 255;
        int sparseCount = SculptDetachedVolumePayload.countSurfaceQuads(
                axis, axis, axis, sparse, 16_384);
        check(sparseCount > 0 && sparseCount <= 16_384,
                "sparse maximum-size payload was rejected by dimensions instead of topology");
        CompoundTag hostile = SculptDetachedVolumePayload.encodeScalarTag(
                99L, 0, 0, 0, axis, axis, axis, checker,
                new byte[64],
                4096, provenanceFor(axis, axis, axis));
        check(SculptDetachedVolumePayload.decodeScalarTag(hostile).isEmpty(),
                "hostile topology survived the network/NBT decoder");
    }

    /**
     * Folds each emitted quad into a 64-bit hash using the FNV-1a offset basis and prime, mixing
     * whole ints instead of bytes. One-element arrays hold the counters because the lambda cannot
     * assign captured locals.
     */
    private static MeshDigest digest(byte[] density) {
        long[] hash = {0xcbf29ce484222325L};
        int[] quads = {0};
        int[] badWinding = {0};
        SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z) -> sample(density, x, y, z),
                (v0, v1, v2, v3, face) -> {
                    quads[0]++;
                    hash[0] = mix(hash[0], face.ordinal());
                    // The first six floats of each of the four vertices enter the hash in emission
                    // order, so reordered vertices or changed values change the hash.
                    for (float[] vertex : new float[][]{v0, v1, v2, v3})
                        for (int i = 0; i < 6; i++)
                            hash[0] = mix(hash[0], Float.floatToRawIntBits(vertex[i]));
                    // The cross product of edges v0→v1 and v0→v2 gives the quad normal. Its dot
                    // product with the face's step direction must not be negative beyond a small
                    // tolerance.
                    double ux = v1[0] - v0[0], uy = v1[1] - v0[1], uz = v1[2] - v0[2];
                    double vx = v2[0] - v0[0], vy = v2[1] - v0[1], vz = v2[2] - v0[2];
                    double nx = uy * vz - uz * vy;
                    double ny = uz * vx - ux * vz;
                    double nz = ux * vy - uy * vx;
                    double outward = nx * face.getStepX()
                            + ny * face.getStepY()
                            + nz * face.getStepZ();
                    if (outward < -1.0e-8D) badWinding[0]++;
                });
        return new MeshDigest(hash[0], quads[0], badWinding[0]);
    }

    /**
     * Maps mesher coordinates in blocks to fine nodes at 8 per block, rounding to the nearest
     * node: 0.5 becomes node 4. Points outside the 9-node crop read as empty.
     */
    private static float sample(byte[] density, double x, double y, double z) {
        int ix = (int) Math.round(x * 8.0D);
        int iy = (int) Math.round(y * 8.0D);
        int iz = (int) Math.round(z * 8.0D);
        if (ix < 0 || iy < 0 || iz < 0 || ix >= SIZE || iy >= SIZE || iz >= SIZE) return 0.0F;
        return (density[index(ix, iy, iz)] & 0xFF) / 255.0F;
    }

    /**
     * Fixes origin, size, the single material and a mass of 4096, so only revision and density
     * vary.
     */
    private static long scalarHash(long revision, byte[] density) {
        return SculptDetachedVolumePayload.computeScalarHash(
                revision, 0, 0, 0, SIZE, SIZE, SIZE, density, new byte[]{0}, 4096);
    }

    /**
     * Builds a minimal provenance. Blocks per axis come from the node count, and the grid adds 10
     * cells per axis. Cells are packed one bit each, eight per byte, with only cell 0 set, and a
     * second mask of the same length is left empty.
     */
    private static SculptDetachedSurfaceProvenance provenanceFor(int sizeX, int sizeY, int sizeZ) {
        int blocksX = Math.max(1, (sizeX - 1 + 7) / 8);
        int blocksY = Math.max(1, (sizeY - 1 + 7) / 8);
        int blocksZ = Math.max(1, (sizeZ - 1 + 7) / 8);
        int gridX = blocksX + 10;
        int gridY = blocksY + 10;
        int gridZ = blocksZ + 10;
        // Example: 9 nodes give 1 block, an 11 × 11 × 11 grid of 1331 cells, and (1331 + 7) >>> 3
        // = 167 bytes.
        byte[] contributors = new byte[(gridX * gridY * gridZ + 7) >>> 3];
        contributors[0] = (byte) 1;
        return SculptDetachedSurfaceProvenance.create(
                blocksX, blocksY, blocksZ,
                contributors, new byte[contributors.length]).orElseThrow();
    }

    /**
     * Works like provenanceFor but adds one material-index byte per cell and a palette count of
     * two. Two X-adjacent cells at grid (5,5,5) and (6,5,5) are marked as contributors with
     * indices 1 and 2, and only the second is set in the open-above mask.
     */
    private static SculptDetachedSurfaceProvenance indexedProvenanceFor(
            int sizeX, int sizeY, int sizeZ) {
        int blocksX = Math.max(1, (sizeX - 1 + 7) / 8);
        int blocksY = Math.max(1, (sizeY - 1 + 7) / 8);
        int blocksZ = Math.max(1, (sizeZ - 1 + 7) / 8);
        int gridX = blocksX + 10;
        int gridY = blocksY + 10;
        int gridZ = blocksZ + 10;
        int cells = gridX * gridY * gridZ;
        byte[] contributors = new byte[(cells + 7) >>> 3];
        byte[] openAbove = new byte[contributors.length];
        byte[] indices = new byte[cells];
        int first = (5 * gridY + 5) * gridX + 5;
        int second = first + 1;
        contributors[first >>> 3] |= (byte) (1 << (first & 7));
        contributors[second >>> 3] |= (byte) (1 << (second & 7));
        openAbove[second >>> 3] |= (byte) (1 << (second & 7));
        indices[first] = 1;
        indices[second] = 2;
        return SculptDetachedSurfaceProvenance.createIndexed(
                blocksX, blocksY, blocksZ, contributors, openAbove, indices, 2)
                .orElseThrow();
    }

    /**
     * One full node at the center (4,4,4) of the 9-node cube, with all other nodes empty.
     */
    private static byte[] singleNodeDensity() {
        byte[] density = new byte[SIZE * SIZE * SIZE];
        density[index(4, 4, 4)] = (byte) 255;
        return density;
    }

    private static int index(int x, int y, int z) { return (z * SIZE + y) * SIZE + x; }
    private static long mix(long hash, long value) { return (hash ^ value) * 0x100000001b3L; }
    private record MeshDigest(long hash, int quads, int badWinding) {}
    /**
     * Throws directly, so failures are reported even when JVM assertions are disabled.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
