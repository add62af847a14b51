/*
 * Holds an immutable, validated snapshot of a detached sculpted volume. It stores a grid of
 * unsigned density bytes with eight fine nodes per block, a block-state palette, one palette index
 * per block, a mass value and surface provenance. Instances come only from create, which checks
 * caller data, or from fromTag, which decodes NBT through decodeScalarTag and then reads the
 * palette. Both reject a grid with no node at or above 128, and a grid whose quad count from
 * countSurfaceQuads is zero or above the per-payload cap. toTag writes the same scalar layout
 * through encodeScalarTag and appends the palette list, while the constructor derives block sizes,
 * padded occupied bounds and a content hash once.
 */
package com.draritix.objanim.common.sculpt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SculptDetachedVolumePayload {
    /**
     * Written into every tag and required by both decoders; it is also mixed first into the
     * content hash.
     */
    public static final int VERSION = 2;
    /**
     * 65 nodes give 64 fine steps, which at eight steps per block span eight blocks, matching the
     * 8 x 8 x 8 block cap below.
     */
    public static final int MAX_AXIS_NODES = 65;
    /**
     * 32,768 equals 32 x 32 x 32; validDimensions applies it to the node product, so three axes of
     * 65 nodes (274,625) are rejected even though each axis passes on its own.
     */
    public static final int MAX_DENSITY_NODES = 32_768;
    public static final int MAX_PALETTE_SIZE = 32;
    public static final int MAX_MATERIAL_BLOCKS = 8 * 8 * 8;
    public static final int MAX_SURFACE_QUADS_PER_PAYLOAD = 16_384;
    public static final int MAX_TOTAL_RETAINED_SURFACE_QUADS = 262_144;
    public static final int MAX_TRACKED_PAYLOADS = 256;
    public static final int MAX_EXACT_MASS_UNITS = 2_097_152;

    /**
     * Each RLE run takes three bytes: the value, then the run length's low byte and high byte.
     */
    private static final int RUN_STRIDE = 3;
    /**
     * Worst-case encoded size, with one run per node.
     */
    private static final int MAX_RLE_BYTES = MAX_DENSITY_NODES * RUN_STRIDE;
    private static final String NBT_VERSION = "VolumeVersion";
    private static final String NBT_REVISION = "VolumeRevision";
    private static final String NBT_ORIGIN_X = "FineOriginX";
    private static final String NBT_ORIGIN_Y = "FineOriginY";
    private static final String NBT_ORIGIN_Z = "FineOriginZ";
    private static final String NBT_SIZE_X = "FineSizeX";
    private static final String NBT_SIZE_Y = "FineSizeY";
    private static final String NBT_SIZE_Z = "FineSizeZ";
    private static final String NBT_DENSITY_RLE = "DensityRle";
    private static final String NBT_DENSITY_RAW = "DensityRaw";
    private static final String NBT_PALETTE = "MaterialPalette";
    private static final String NBT_MATERIALS = "BlockMaterials";
    private static final String NBT_MASS = "ExactMassUnits";
    private static final String NBT_SURFACE_PROVENANCE = "SurfaceProvenance";

    private final long revision;
    private final int originX;
    private final int originY;
    private final int originZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int blockSizeX;
    private final int blockSizeY;
    private final int blockSizeZ;
    /**
     * Occupied bounds are node indices of density at or above 128, widened by one node on each
     * side and clamped to the grid; see occupiedBounds.
     */
    private final int occupiedMinX;
    private final int occupiedMinY;
    private final int occupiedMinZ;
    private final int occupiedMaxX;
    private final int occupiedMaxY;
    private final int occupiedMaxZ;
    /**
     * One unsigned byte per node, stored x fastest, then y, then z.
     */
    private final byte[] density;
    private final List<BlockState> palette;
    private final byte[] blockMaterials;
    private final SculptDetachedSurfaceProvenance surfaceProvenance;
    private final int surfaceQuadCount;
    private final int exactMassUnits;
    /**
     * Computed once at construction from every stored input except the derived block sizes, bounds
     * and quad count.
     */
    private final long contentHash;

    private SculptDetachedVolumePayload(
            long revision,
            int originX,
            int originY,
            int originZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            byte[] density,
            List<BlockState> palette,
            byte[] blockMaterials,
            int exactMassUnits,
            SculptDetachedSurfaceProvenance surfaceProvenance,
            int surfaceQuadCount) {
        this.revision = revision;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.blockSizeX = blocksForNodes(sizeX);
        this.blockSizeY = blocksForNodes(sizeY);
        this.blockSizeZ = blocksForNodes(sizeZ);
        // The density is cloned before occupiedBounds reads it, so the bounds and hash describe
        // the stored copy rather than an array the caller may still change.
        this.density = density.clone();
        int[] occupied = occupiedBounds(this.density, sizeX, sizeY, sizeZ);
        this.occupiedMinX = occupied[0];
        this.occupiedMinY = occupied[1];
        this.occupiedMinZ = occupied[2];
        this.occupiedMaxX = occupied[3];
        this.occupiedMaxY = occupied[4];
        this.occupiedMaxZ = occupied[5];
        this.palette = List.copyOf(palette);
        this.blockMaterials = blockMaterials.clone();
        this.surfaceProvenance = surfaceProvenance;
        this.surfaceQuadCount = surfaceQuadCount;
        this.exactMassUnits = exactMassUnits;
        // Must stay last: computeHash reads palette, blockMaterials and surfaceProvenance, which
        // are assigned above.
        this.contentHash = computeHash();
    }

    /**
     * Returns empty rather than throwing on any invalid input. The grid must pass validDimensions,
     * and origins must be multiples of 8 (floorMod accepts -8 but rejects -4, which gives 4).
     * Array lengths must match the node and block counts, and the palette must hold 1 to 32
     * distinct non-air states, exactly one when the provenance has no indexed materials. The
     * provenance base size must equal the derived block grid, and mass must lie in
     * 1..MAX_EXACT_MASS_UNITS.
     */
    public static Optional<SculptDetachedVolumePayload> create(
            long revision,
            int originX,
            int originY,
            int originZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            byte[] density,
            List<BlockState> palette,
            byte[] blockMaterials,
            int exactMassUnits,
            SculptDetachedSurfaceProvenance surfaceProvenance) {
        if (!validDimensions(sizeX, sizeY, sizeZ)
                || density == null
                || Math.floorMod(originX, 8) != 0
                || Math.floorMod(originY, 8) != 0
                || Math.floorMod(originZ, 8) != 0
                || density.length != checkedProduct(sizeX, sizeY, sizeZ)
                || palette == null
                || palette.isEmpty()
                || palette.size() > MAX_PALETTE_SIZE
                || palette.stream().anyMatch(state -> state == null || state.isAir())
                || blockMaterials == null
                || blockMaterials.length != checkedMaterialCount(sizeX, sizeY, sizeZ)
                || surfaceProvenance == null
                || surfaceProvenance.baseSizeX() != blocksForNodes(sizeX)
                || surfaceProvenance.baseSizeY() != blocksForNodes(sizeY)
                || surfaceProvenance.baseSizeZ() != blocksForNodes(sizeZ)
                || !surfaceProvenance.hasIndexedMaterials() && palette.size() != 1
                || !surfaceProvenance.validForPaletteSize(palette.size())
                || exactMassUnits <= 0
                || exactMassUnits > MAX_EXACT_MASS_UNITS) {
            return Optional.empty();
        }
        // Pairwise duplicate check; it is quadratic, but the palette holds at most 32 entries.
        for (int i = 0; i < palette.size(); i++) {
            for (int j = 0; j < i; j++) {
                if (palette.get(i).equals(palette.get(j))) {
                    return Optional.empty();
                }
            }
        }
        // Every block must reference the structural material (palette index 0).
        for (byte index : blockMaterials) {
            if (index != 0) return Optional.empty();
        }
        boolean visible = false;
        // Density is read unsigned, and a node counts as filled at 128 or more, the same threshold
        // occupiedBounds uses.
        for (byte value : density) {
            if ((value & 0xFF) >= 128) {
                visible = true;
                break;
            }
        }
        if (!visible) return Optional.empty();
        // Counting stops at the first block that would push the total past the cap, so an
        // oversized surface is not counted to the end.
        int surfaceQuads = countSurfaceQuads(
                sizeX,
                sizeY,
                sizeZ,
                density,
                MAX_SURFACE_QUADS_PER_PAYLOAD);
        // countSurfaceQuads returns -1 for invalid arguments and limit + 1 once the cap is passed;
        // both, and a surface with no quads, are rejected here.
        if (surfaceQuads <= 0 || surfaceQuads > MAX_SURFACE_QUADS_PER_PAYLOAD) {
            return Optional.empty();
        }
        // The computed count is passed in, so the constructor never runs the mesher again.
        return Optional.of(new SculptDetachedVolumePayload(
                revision, originX, originY, originZ, sizeX, sizeY, sizeZ, density,
                palette, blockMaterials, exactMassUnits, surfaceProvenance, surfaceQuads));
    }

    /**
     * The palette is written as a list of block-state compounds after the scalar fields, in
     * palette order, which fromTag keeps because index 0 is the structural material.
     */
    public CompoundTag toTag() {
        CompoundTag tag = encodeScalarTag(
                revision,
                originX,
                originY,
                originZ,
                sizeX,
                sizeY,
                sizeZ,
                density,
                blockMaterials,
                exactMassUnits,
                surfaceProvenance);
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) paletteTag.add(NbtUtils.writeBlockState(state));
        tag.put(NBT_PALETTE, paletteTag);
        return tag;
    }

    /**
     * Decodes a tag written by toTag, resolving palette states through the given block lookup.
     * Scalar fields are validated first by decodeScalarTag, which also recounts surface quads from
     * the decoded density. The palette is then checked as in create, and any RuntimeException
     * while reading a state yields empty instead of propagating.
     */
    public static Optional<SculptDetachedVolumePayload> fromTag(CompoundTag tag, HolderGetter<Block> blocks) {
        if (tag == null || blocks == null || tag.getInt(NBT_VERSION) != VERSION
                || !tag.contains(NBT_PALETTE, Tag.TAG_LIST)) {
            return Optional.empty();
        }
        Optional<ScalarCodecData> decodedScalar = decodeScalarTag(tag);
        if (decodedScalar.isEmpty()) return Optional.empty();
        ScalarCodecData scalar = decodedScalar.get();
        ListTag paletteTag = tag.getList(NBT_PALETTE, Tag.TAG_COMPOUND);
        if (paletteTag.isEmpty()
                || paletteTag.size() > MAX_PALETTE_SIZE
                || !scalar.surfaceProvenance().hasIndexedMaterials() && paletteTag.size() != 1) {
            return Optional.empty();
        }
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        try {
            for (int i = 0; i < paletteTag.size(); i++) {
                BlockState state = NbtUtils.readBlockState(blocks, paletteTag.getCompound(i));
                // Air is rejected both by the state test and by block identity.
                if (state == null || state.isAir() || state.getBlock() == Blocks.AIR) {
                    return Optional.empty();
                }
                for (BlockState previous : palette) {
                    if (previous.equals(state)) return Optional.empty();
                }
                palette.add(state);
            }
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
        // blockMaterialsUnsafe returns the held array without a copy; the payload constructor
        // clones it anyway.
        byte[] materials = scalar.blockMaterialsUnsafe();
        for (byte material : materials) {
            if (material != 0) return Optional.empty();
        }
        if (!scalar.surfaceProvenance().validForPaletteSize(palette.size())) {
            return Optional.empty();
        }
        return Optional.of(new SculptDetachedVolumePayload(
                scalar.revision(),
                scalar.originX(),
                scalar.originY(),
                scalar.originZ(),
                scalar.sizeX(),
                scalar.sizeY(),
                scalar.sizeZ(),
                scalar.densityUnsafe(),
                palette,
                materials,
                scalar.exactMassUnits(),
                scalar.surfaceProvenance(),
                scalar.surfaceQuadCount()));
    }

    /**
     * Validates and decodes every field except the palette, returning empty on the first failure.
     * A missing int key reads as 0, so missing sizes fail validDimensions while missing origins
     * decode as 0, which is aligned. A missing revision reads as 0L.
     */
    static Optional<ScalarCodecData> decodeScalarTag(CompoundTag tag) {
        if (tag == null
                || tag.getInt(NBT_VERSION) != VERSION
                || !tag.contains(NBT_MATERIALS, Tag.TAG_BYTE_ARRAY)
                || !tag.contains(NBT_SURFACE_PROVENANCE, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        boolean hasRle = tag.contains(NBT_DENSITY_RLE, Tag.TAG_BYTE_ARRAY);
        boolean hasRaw = tag.contains(NBT_DENSITY_RAW, Tag.TAG_BYTE_ARRAY);
        // Exactly one density form must be present; having neither or both is rejected.
        if (hasRle == hasRaw) return Optional.empty();
        int originX = tag.getInt(NBT_ORIGIN_X);
        int originY = tag.getInt(NBT_ORIGIN_Y);
        int originZ = tag.getInt(NBT_ORIGIN_Z);
        if (Math.floorMod(originX, 8) != 0
                || Math.floorMod(originY, 8) != 0
                || Math.floorMod(originZ, 8) != 0) {
            return Optional.empty();
        }
        int sizeX = tag.getInt(NBT_SIZE_X);
        int sizeY = tag.getInt(NBT_SIZE_Y);
        int sizeZ = tag.getInt(NBT_SIZE_Z);
        if (!validDimensions(sizeX, sizeY, sizeZ)) return Optional.empty();
        int densityCount = checkedProduct(sizeX, sizeY, sizeZ);
        if (densityCount <= 0 || densityCount > MAX_DENSITY_NODES) return Optional.empty();
        byte[] density;
        if (hasRle) {
            byte[] encoded = tag.getByteArray(NBT_DENSITY_RLE);
            // The encoded form must be non-empty, a whole number of three-byte runs, and no larger
            // than one run per node.
            if (encoded.length == 0 || encoded.length > MAX_RLE_BYTES
                    || encoded.length % RUN_STRIDE != 0) {
                return Optional.empty();
            }
            density = decodeRle(encoded, densityCount);
            if (density == null) return Optional.empty();
        } else {
            byte[] raw = tag.getByteArray(NBT_DENSITY_RAW);
            // Raw density must match the node count exactly; the clone keeps the decoded density
            // separate from whatever array the tag returns.
            if (raw.length != densityCount || raw.length > MAX_DENSITY_NODES) {
                return Optional.empty();
            }
            density = raw.clone();
        }
        boolean visible = false;
        for (byte value : density) {
            if ((value & 0xFF) >= 128) {
                visible = true;
                break;
            }
        }
        if (!visible) return Optional.empty();
        int surfaceQuads = countSurfaceQuads(
                sizeX,
                sizeY,
                sizeZ,
                density,
                MAX_SURFACE_QUADS_PER_PAYLOAD);
        if (surfaceQuads <= 0 || surfaceQuads > MAX_SURFACE_QUADS_PER_PAYLOAD) {
            return Optional.empty();
        }
        // The material count is derived from node sizes: for 17 x 9 x 2 nodes it is 2 x 1 x 1 = 2
        // bytes.
        int materialCount = checkedMaterialCount(sizeX, sizeY, sizeZ);
        byte[] materials = tag.getByteArray(NBT_MATERIALS);
        if (materialCount <= 0
                || materialCount > MAX_MATERIAL_BLOCKS
                || materials.length != materialCount) {
            return Optional.empty();
        }
        int mass = tag.getInt(NBT_MASS);
        if (mass <= 0 || mass > MAX_EXACT_MASS_UNITS) return Optional.empty();
        // The provenance must decode and its base size must equal the block grid, the same rule
        // create applies.
        Optional<SculptDetachedSurfaceProvenance> provenance =
                SculptDetachedSurfaceProvenance.fromTag(tag.getCompound(NBT_SURFACE_PROVENANCE));
        if (provenance.isEmpty()
                || provenance.get().baseSizeX() != blocksForNodes(sizeX)
                || provenance.get().baseSizeY() != blocksForNodes(sizeY)
                || provenance.get().baseSizeZ() != blocksForNodes(sizeZ)) {
            return Optional.empty();
        }
        return Optional.of(new ScalarCodecData(
                tag.getLong(NBT_REVISION),
                originX,
                originY,
                originZ,
                sizeX,
                sizeY,
                sizeZ,
                density,
                materials,
                mass,
                provenance.get(),
                surfaceQuads));
    }

    /**
     * Writes the version, revision, origin, node sizes, density, materials and mass. Density is
     * stored run-length encoded only when that is strictly shorter than raw: 4,096 zero bytes
     * become one 3-byte run, while [5, 5, 5, 0] encodes to 6 bytes and is stored raw. A null
     * provenance leaves its key out, and decodeScalarTag returns empty for a tag without it.
     */
    static CompoundTag encodeScalarTag(
            long revision,
            int originX,
            int originY,
            int originZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            byte[] density,
            byte[] blockMaterials,
            int exactMassUnits,
            SculptDetachedSurfaceProvenance surfaceProvenance) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(NBT_VERSION, VERSION);
        tag.putLong(NBT_REVISION, revision);
        tag.putInt(NBT_ORIGIN_X, originX);
        tag.putInt(NBT_ORIGIN_Y, originY);
        tag.putInt(NBT_ORIGIN_Z, originZ);
        tag.putInt(NBT_SIZE_X, sizeX);
        tag.putInt(NBT_SIZE_Y, sizeY);
        tag.putInt(NBT_SIZE_Z, sizeZ);
        byte[] encoded = encodeRle(density);
        if (encoded.length < density.length) {
            tag.putByteArray(NBT_DENSITY_RLE, encoded);
        } else {
            tag.putByteArray(NBT_DENSITY_RAW, density.clone());
        }
        tag.putByteArray(NBT_MATERIALS, blockMaterials.clone());
        tag.putInt(NBT_MASS, exactMassUnits);
        if (surfaceProvenance != null) {
            tag.put(NBT_SURFACE_PROVENANCE, surfaceProvenance.toTag());
        }
        return tag;
    }

    /**
     * Holds the scalar fields that decodeScalarTag has validated until fromTag adds the palette.
     * Its constructor clones both arrays. The package-private densityCopy and blockMaterialsCopy
     * clone again, while densityUnsafe and blockMaterialsUnsafe, reachable only from the enclosing
     * class, return the held arrays.
     */
    static final class ScalarCodecData {
        private final long revision;
        private final int originX;
        private final int originY;
        private final int originZ;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        private final byte[] density;
        private final byte[] blockMaterials;
        private final int exactMassUnits;
        private final SculptDetachedSurfaceProvenance surfaceProvenance;
        private final int surfaceQuadCount;

        private ScalarCodecData(
                long revision,
                int originX,
                int originY,
                int originZ,
                int sizeX,
                int sizeY,
                int sizeZ,
                byte[] density,
                byte[] blockMaterials,
                int exactMassUnits,
                SculptDetachedSurfaceProvenance surfaceProvenance,
                int surfaceQuadCount) {
            this.revision = revision;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.density = density.clone();
            this.blockMaterials = blockMaterials.clone();
            this.exactMassUnits = exactMassUnits;
            this.surfaceProvenance = surfaceProvenance;
            this.surfaceQuadCount = surfaceQuadCount;
        }

        long revision() { return revision; }
        int originX() { return originX; }
        int originY() { return originY; }
        int originZ() { return originZ; }
        int sizeX() { return sizeX; }
        int sizeY() { return sizeY; }
        int sizeZ() { return sizeZ; }
        byte[] densityCopy() { return density.clone(); }
        byte[] blockMaterialsCopy() { return blockMaterials.clone(); }
        int exactMassUnits() { return exactMassUnits; }
        SculptDetachedSurfaceProvenance surfaceProvenance() { return surfaceProvenance; }
        int surfaceQuadCount() { return surfaceQuadCount; }
        private byte[] densityUnsafe() { return density; }
        private byte[] blockMaterialsUnsafe() { return blockMaterials; }
    }

    /**
     * Splits the array into runs of equal bytes, each written as the value followed by its length
     * as two little-endian bytes. [7, 7, 0] becomes 07 02 00 00 01 00. Runs are capped at 0xFFFF,
     * so 70,000 equal bytes would become a run of 65,535 and one of 4,465; an empty input gives an
     * empty output.
     */
    private static byte[] encodeRle(byte[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                Math.min(values.length, 1024));
        int start = 0;
        while (start < values.length) {
            byte value = values[start];
            int count = 1;
            while (start + count < values.length
                    && values[start + count] == value
                    && count < 0xFFFF) {
                count++;
            }
            out.write(value);
            out.write(count & 0xFF);
            out.write((count >>> 8) & 0xFF);
            start += count;
        }
        return out.toByteArray();
    }

    /**
     * Returns null unless the runs fill exactly expectedCount bytes. A zero-length run is
     * rejected, and output > expectedCount - count tests for overrun without overflowing output +
     * count. The caller ensures the length is a multiple of RUN_STRIDE, so reading i + 1 and i + 2
     * stays inside the array.
     */
    private static byte[] decodeRle(byte[] encoded, int expectedCount) {
        if (expectedCount <= 0 || expectedCount > MAX_DENSITY_NODES) return null;
        byte[] decoded = new byte[expectedCount];
        int output = 0;
        for (int i = 0; i < encoded.length; i += RUN_STRIDE) {
            // Little-endian length: bytes 0x10 then 0x01 give 16 + 256 = 272.
            int count = (encoded[i + 1] & 0xFF) | ((encoded[i + 2] & 0xFF) << 8);
            if (count <= 0 || output > expectedCount - count) return null;
            Arrays.fill(decoded, output, output + count, encoded[i]);
            output += count;
        }
        return output == expectedCount ? decoded : null;
    }

    /**
     * Each axis needs 2 to 65 nodes; within those ranges the products cannot overflow, so the node
     * and block caps decide the rest. For example, 33 x 33 x 30 nodes gives 32,670 nodes and 4 x 4
     * x 4 = 64 blocks, which passes.
     */
    private static boolean validDimensions(int x, int y, int z) {
        return x >= 2 && y >= 2 && z >= 2
                && x <= MAX_AXIS_NODES && y <= MAX_AXIS_NODES && z <= MAX_AXIS_NODES
                && checkedProduct(x, y, z) <= MAX_DENSITY_NODES
                && checkedMaterialCount(x, y, z) <= MAX_MATERIAL_BLOCKS;
    }

    /**
     * Multiplies in long arithmetic and returns -1 when the result is not positive or does not fit
     * an int, so a length compared against it never matches a bad product.
     */
    private static int checkedProduct(int x, int y, int z) {
        long value = (long) x * y * z;
        return value > 0L && value <= Integer.MAX_VALUE ? (int) value : -1;
    }

    private static int checkedMaterialCount(int nodeX, int nodeY, int nodeZ) {
        long value = (long) blocksForNodes(nodeX) * blocksForNodes(nodeY) * blocksForNodes(nodeZ);
        return value > 0L && value <= Integer.MAX_VALUE ? (int) value : -1;
    }

    /**
     * Number of blocks a node axis covers: the nodes - 1 steps divided by 8, rounded up, with a
     * minimum of 1. 2 or 9 nodes give 1 block, 10 nodes give 2, and 65 nodes give 8.
     */
    private static int blocksForNodes(int nodes) {
        return Math.max(1, (nodes - 1 + 8 - 1) / 8);
    }

    /**
     * Sums the counts SculptVolumeMesher.emitBlock returns for each block of the grid and discards
     * the quads themselves. Returns -1 for invalid arguments, and returns limit + 1 as soon as a
     * block reports a negative count or would push the total past limit. limit must be below
     * Integer.MAX_VALUE so that limit + 1 cannot overflow.
     */
    static int countSurfaceQuads(
            int sizeX,
            int sizeY,
            int sizeZ,
            byte[] density,
            int limit) {
        if (!validDimensions(sizeX, sizeY, sizeZ)
                || density == null
                || density.length != checkedProduct(sizeX, sizeY, sizeZ)
                || limit <= 0
                || limit >= Integer.MAX_VALUE) {
            return -1;
        }
        int blockX = blocksForNodes(sizeX);
        int blockY = blocksForNodes(sizeY);
        int blockZ = blocksForNodes(sizeZ);
        SculptVolumeMesher.DensitySampler sampler =
                (x, y, z) -> {
                    // The sampler takes block-local coordinates: multiplying by 8 and rounding
                    // picks the nearest node, so 0.5 maps to node 4, and any node outside the grid
                    // reads as 0.
                    int nx = (int) Math.round(x * 8.0);
                    int ny = (int) Math.round(y * 8.0);
                    int nz = (int) Math.round(z * 8.0);
                    if (nx < 0
                            || ny < 0
                            || nz < 0
                            || nx >= sizeX
                            || ny >= sizeY
                            || nz >= sizeZ) {
                        return 0.0f;
                    }
                    // Same x-fastest layout as the density field; the unsigned byte is scaled to
                    // 0..1.
                    return (density[(nz * sizeY + ny) * sizeX + nx] & 255) / 255.0f;
                };
        SculptVolumeMesher.QuadConsumer discard = (a, b, c, d, material) -> {
        };
        int quads = 0;
        for (int z = 0; z < blockZ; z++) {
            for (int y = 0; y < blockY; y++) {
                for (int x = 0; x < blockX; x++) {
                    int emitted = SculptVolumeMesher.emitBlock(x, y, z, sampler, discard);
                    // Written as quads > limit - emitted so the sum is tested without overflow.
                    if (emitted < 0 || quads > limit - emitted) return limit + 1;
                    quads += emitted;
                }
            }
        }
        return quads;
    }

    /**
     * Scans every node for density of at least 128 and returns {minX, minY, minZ, maxX, maxY,
     * maxZ}, each widened by one node and clamped to the grid. A single filled node at x = 0 gives
     * min 0 and max 1. With no filled node, each minimum ends at size - 1 and each maximum at 0;
     * both factories reject such grids before construction.
     */
    static int[] occupiedBounds(byte[] density, int sizeX, int sizeY, int sizeZ) {
        int minX = sizeX;
        int minY = sizeY;
        int minZ = sizeZ;
        int maxX = -1;
        int maxY = -1;
        int maxZ = -1;
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    if ((density[(z * sizeY + y) * sizeX + x] & 255) < 128) continue;
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                }
            }
        }
        return new int[] {
                Math.max(0, minX - 1), Math.max(0, minY - 1), Math.max(0, minZ - 1),
                Math.min(sizeX - 1, maxX + 1), Math.min(sizeY - 1, maxY + 1), Math.min(sizeZ - 1, maxZ + 1)
        };
    }

    /**
     * Extends the scalar hash with each palette state's id from Block.getId in palette order, then
     * with the provenance hash, so reordering the palette changes the result.
     */
    private long computeHash() {
        long hash = computeScalarHash(
                revision,
                originX,
                originY,
                originZ,
                sizeX,
                sizeY,
                sizeZ,
                density,
                blockMaterials,
                exactMassUnits);
        for (BlockState state : palette) hash = mix(hash, Block.getId(state));
        hash = mix(hash, surfaceProvenance.contentHash());
        return hash;
    }

    /**
     * Uses the 64-bit FNV offset basis and prime, but mixes whole values per step rather than
     * single bytes. Density and materials are mixed as unsigned bytes after the fixed fields, so
     * the hash depends on array order.
     */
    static long computeScalarHash(
            long revision,
            int originX,
            int originY,
            int originZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            byte[] density,
            byte[] blockMaterials,
            int exactMassUnits) {
        long hash = 0xCBF29CE484222325L;
        hash = mix(hash, VERSION);
        hash = mix(hash, revision);
        hash = mix(hash, originX);
        hash = mix(hash, originY);
        hash = mix(hash, originZ);
        hash = mix(hash, sizeX);
        hash = mix(hash, sizeY);
        hash = mix(hash, sizeZ);
        hash = mix(hash, exactMassUnits);
        for (byte value : density) hash = mix(hash, value & 0xFFL);
        for (byte material : blockMaterials) hash = mix(hash, material & 0xFFL);
        return hash;
    }

    /**
     * One FNV-1a style step: xor, then multiply, wrapping on overflow.
     */
    private static long mix(long hash, long value) {
        hash ^= value;
        return hash * 0x100000001B3L;
    }

    public long revision() { return revision; }
    public long contentHash() { return contentHash; }
    public int originX() { return originX; }
    public int originY() { return originY; }
    public int originZ() { return originZ; }
    public int sizeX() { return sizeX; }
    public int sizeY() { return sizeY; }
    public int sizeZ() { return sizeZ; }
    public int blockSizeX() { return blockSizeX; }
    public int blockSizeY() { return blockSizeY; }
    public int blockSizeZ() { return blockSizeZ; }
    public int occupiedMinX() { return occupiedMinX; }
    public int occupiedMinY() { return occupiedMinY; }
    public int occupiedMinZ() { return occupiedMinZ; }
    public int occupiedMaxX() { return occupiedMaxX; }
    public int occupiedMaxY() { return occupiedMaxY; }
    public int occupiedMaxZ() { return occupiedMaxZ; }
    /**
     * Node indices divided by 8 give block units, and halving their sum gives the midpoint, so
     * bounds 3 and 13 give a center of 16 / 16 = 1.0.
     */
    public double occupiedCenterX() { return (occupiedMinX + occupiedMaxX) / 16.0; }
    public double occupiedCenterY() { return (occupiedMinY + occupiedMaxY) / 16.0; }
    public double occupiedCenterZ() { return (occupiedMinZ + occupiedMaxZ) / 16.0; }
    /**
     * Half the padded span in block units, never below 1/16: bounds 3 and 13 give 10 / 16 = 0.625.
     */
    public double occupiedHalfX() {
        return Math.max(1.0 / 16.0, (occupiedMaxX - occupiedMinX) / 16.0);
    }
    public double occupiedHalfY() {
        return Math.max(1.0 / 16.0, (occupiedMaxY - occupiedMinY) / 16.0);
    }
    public double occupiedHalfZ() {
        return Math.max(1.0 / 16.0, (occupiedMaxZ - occupiedMinZ) / 16.0);
    }
    public int exactMassUnits() { return exactMassUnits; }
    public byte[] densityCopy() { return density.clone(); }
    /**
     * The palette is an unmodifiable copy made in the constructor, so it is returned directly.
     */
    public List<BlockState> palette() { return palette; }
    /**
     * Palette index 0; both factories require a non-empty palette.
     */
    public BlockState structuralMaterial() { return palette.getFirst(); }
    public byte[] blockMaterialsCopy() { return blockMaterials.clone(); }
    public SculptDetachedSurfaceProvenance surfaceProvenance() { return surfaceProvenance; }
    public int surfaceEncodingVersion() { return surfaceProvenance.encodingVersion(); }
    public boolean hasIndexedSurfaceProvenance() { return surfaceProvenance.hasIndexedMaterials(); }
    public int surfacePaletteSize() { return palette.size(); }
    public int surfaceQuadCount() { return surfaceQuadCount; }

    /**
     * Returns the unsigned density 0..255, or 0 for any coordinate outside the node grid.
     */
    public int density(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return 0;
        return density[(z * sizeY + y) * sizeX + x] & 0xFF;
    }

    /**
     * Block-local coordinates are scaled by 8, rounded to the nearest node, and normalized to
     * 0..1; x = 0.3 gives 2.4, which rounds to node 2.
     */
    public float sampleLocal(double x, double y, double z) {
        int nx = (int) Math.round(x * 8.0);
        int ny = (int) Math.round(y * 8.0);
        int nz = (int) Math.round(z * 8.0);
        return density(nx, ny, nz) / 255.0f;
    }

    /**
     * Interpolates the eight nodes around the scaled point, first along x, then y, then z, and
     * normalizes the result to 0..1. Nodes outside the grid read 0 through density, so values fall
     * off toward the edges. For x = 0.3 the fine position is 2.4, so x0 = 2 and tx = 0.4;
     * Math.floor keeps negative coordinates in the lower cell.
     */
    public float sampleTrilinearLocal(double x, double y, double z) {
        double fineX = x * 8.0;
        double fineY = y * 8.0;
        double fineZ = z * 8.0;
        int x0 = (int) Math.floor(fineX);
        int y0 = (int) Math.floor(fineY);
        int z0 = (int) Math.floor(fineZ);
        double tx = fineX - x0;
        double ty = fineY - y0;
        double tz = fineZ - z0;
        double c000 = density(x0, y0, z0);
        double c100 = density(x0 + 1, y0, z0);
        double c010 = density(x0, y0 + 1, z0);
        double c110 = density(x0 + 1, y0 + 1, z0);
        double c001 = density(x0, y0, z0 + 1);
        double c101 = density(x0 + 1, y0, z0 + 1);
        double c011 = density(x0, y0 + 1, z0 + 1);
        double c111 = density(x0 + 1, y0 + 1, z0 + 1);
        double x00 = c000 + (c100 - c000) * tx;
        double x10 = c010 + (c110 - c010) * tx;
        double x01 = c001 + (c101 - c001) * tx;
        double x11 = c011 + (c111 - c011) * tx;
        double y0Value = x00 + (x10 - x00) * ty;
        double y1Value = x01 + (x11 - x01) * ty;
        return (float) ((y0Value + (y1Value - y0Value) * tz) / 255.0);
    }

    /**
     * Coordinates are clamped into the block grid, so any out-of-range position returns the
     * material of the nearest edge block. Indices are read unsigned, and both factories admit only
     * index 0, so this resolves to the structural material.
     */
    public BlockState materialAtBlock(int x, int y, int z) {
        int bx = Math.max(0, Math.min(blockSizeX - 1, x));
        int by = Math.max(0, Math.min(blockSizeY - 1, y));
        int bz = Math.max(0, Math.min(blockSizeZ - 1, z));
        int paletteIndex = blockMaterials[(bz * blockSizeY + by) * blockSizeX + bx] & 255;
        return palette.get(paletteIndex);
    }
}
