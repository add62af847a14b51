/*
 * Builds, validates, stores in NBT and answers queries about a bit-packed record of a sculpt's
 * surface cells. The record marks which cells of a padded 3D grid contribute surface, which of
 * those are open above, and, in the newer encoding, a one-based material palette index per cell.
 * Builders visit every grid cell in z, y, x order and ask a CellSource to fill one reused
 * CellSample. A rejected cell, a thrown runtime exception or a grid with no contributor fails the
 * whole build. create and createIndexed check the mask rules, and fromTag routes saved tags to one
 * of them by version, so every instance passes the same checks; instances are immutable and
 * compared by content.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Contributor and open-above masks over a committed sculpt grid padded by {@code MATERIAL_PAD}
 * on every side, optionally with a one-based material palette index per cell. The grid is bounded
 * to at most 18x18x18 cells.
 */
public final class SculptDetachedSurfaceProvenance {
	/**
	 * Encoding written for material-indexed records; fromTag accepts it only when the
	 * MaterialIndices array is present.
	 */
	public static final int VERSION = 2;
	/** Version 1 is the mask encoding without material indices. */
	public static final int LEGACY_VERSION = 1;

	public static final int MATERIAL_RADIUS_HIGH = 3;
	/**
	 * Cells of padding added on each side of the base size, so relative coordinates on an axis run
	 * from -5 to base size + 4.
	 */
	public static final int MATERIAL_PAD = 5;
	public static final int MAX_PAYLOAD_BLOCK_AXIS = 8;
	/**
	 * With the largest base axis of 8, a padded axis holds 8 + 2 * 5 = 18 cells.
	 */
	public static final int MAX_GRID_AXIS = MAX_PAYLOAD_BLOCK_AXIS + 2 * MATERIAL_PAD;
	/**
	 * 18 * 18 * 18 = 5832 cells, the most any grid may have.
	 */
	public static final int MAX_GRID_CELLS = MAX_GRID_AXIS * MAX_GRID_AXIS * MAX_GRID_AXIS;
	/**
	 * One bit per cell rounded up to whole bytes: (5832 + 7) >>> 3 = 729 bytes per mask.
	 */
	public static final int MAX_MASK_BYTES = (MAX_GRID_CELLS + 7) >>> 3;

	/**
	 * These key strings are the saved format; renaming one makes fromTag reject tags written
	 * earlier.
	 */
	private static final String NBT_VERSION = "SurfaceVersion";
	private static final String NBT_BASE_X = "BaseSizeX";
	private static final String NBT_BASE_Y = "BaseSizeY";
	private static final String NBT_BASE_Z = "BaseSizeZ";
	private static final String NBT_CONTRIBUTORS = "Contributors";
	private static final String NBT_OPEN_ABOVE = "OpenAbove";
	private static final String NBT_MATERIAL_INDICES = "MaterialIndices";

	/**
	 * LEGACY_VERSION for records made by create, VERSION for records made by createIndexed; it
	 * feeds equality and the hash.
	 */
	private final int encodingVersion;
	private final int baseSizeX;
	private final int baseSizeY;
	private final int baseSizeZ;
	/**
	 * Padded sizes derived in the constructor as base size + 2 * MATERIAL_PAD.
	 */
	private final int gridSizeX;
	private final int gridSizeY;
	private final int gridSizeZ;
	/**
	 * One bit per grid cell: cell index i lives in bit i & 7 of byte i >>> 3, with indices laid
	 * out as in indexOfRelativeBlock. openAbove uses the same layout, and its set bits are always
	 * a subset of these.
	 */
	private final byte[] contributors;
	private final byte[] openAbove;
	/** Byte 0 means not a contributor; a positive value is its one-based commit palette index. */
	private final byte[] materialIndices;
	/**
	 * Computed once, because all fields are final and the arrays are private copies.
	 */
	private final long contentHash;

	/**
	 * Performs no validation itself; only create and createIndexed call it, after checking their
	 * inputs.
	 */
	private SculptDetachedSurfaceProvenance(int encodingVersion, int baseSizeX, int baseSizeY, int baseSizeZ,
							   byte[] contributors, byte[] openAbove, byte[] materialIndices) {
		this.encodingVersion = encodingVersion;
		this.baseSizeX = baseSizeX;
		this.baseSizeY = baseSizeY;
		this.baseSizeZ = baseSizeZ;
		this.gridSizeX = baseSizeX + 2 * MATERIAL_PAD;
		this.gridSizeY = baseSizeY + 2 * MATERIAL_PAD;
		this.gridSizeZ = baseSizeZ + 2 * MATERIAL_PAD;
		// Copies are taken so a caller cannot change a mask after it has been validated.
		this.contributors = contributors.clone();
		this.openAbove = openAbove.clone();
		this.materialIndices = materialIndices != null ? materialIndices.clone() : null;
		this.contentHash = computeHash();
	}

	/**
	 * Builds a single-material mask. Every contributor sampled from the source must carry the
	 * canonical form of the expected state; any rejected or mismatching cell yields an empty result.
	 */
	public static Optional<SculptDetachedSurfaceProvenance> build(int baseSizeX, int baseSizeY, int baseSizeZ,
														 BlockState expectedState, CellSource source) {
		// Compares whole blocks, not block states: the expected state is reduced to its block's
		// default state, and CellSample.contributor reduces each sample the same way.
		if (validBaseDimensions(baseSizeX, baseSizeY, baseSizeZ) && expectedState != null
				&& !expectedState.isAir() && source != null) {
			BlockState canonicalExpected = canonicalState(expectedState);
			// canonicalState returns null when reading the block throws.
			if (canonicalExpected == null || canonicalExpected.isAir()) return Optional.empty();
			return buildWithMaterialKey(baseSizeX, baseSizeY, baseSizeZ, canonicalExpected, source);
		}
		return Optional.empty();
	}

	/** A validated indexed mask plus the materials of its palette, in palette order. */
	public record IndexedBuild(SculptDetachedSurfaceProvenance provenance,
									  List<BlockState> palette) {}

	/** Test/seam result retaining duplicate-free insertion-order keys as distinct palette entries. */
	record IndexedKeyBuild(SculptDetachedSurfaceProvenance provenance, List<Object> palette) {}

	/**
	 * The palette is capped at 255 because each index is stored one-based in an unsigned byte. The
	 * body state is always palette entry 0, even when no cell uses it.
	 */
	public static Optional<IndexedBuild> buildIndexed(int baseSizeX, int baseSizeY, int baseSizeZ,
											 BlockState bodyState, int maxPaletteSize,
											 CellSource source) {
		if (!validBaseDimensions(baseSizeX, baseSizeY, baseSizeZ) || bodyState == null || bodyState.isAir()
				|| maxPaletteSize < 1 || maxPaletteSize > 0xFF || source == null) return Optional.empty();
		BlockState canonicalBody = canonicalState(bodyState);
		if (canonicalBody == null || canonicalBody.isAir()) return Optional.empty();
		Optional<IndexedKeyBuild> built = buildIndexedWithMaterialKey(
				baseSizeX, baseSizeY, baseSizeZ, canonicalBody, maxPaletteSize, source);
		if (built.isEmpty()) return Optional.empty();

		// Turns the generic keys back into block states; any key that is not a non-air BlockState
		// voids the whole result.
		List<BlockState> palette = new ArrayList<>(built.get().palette().size());
		for (Object key : built.get().palette()) {
			// Every palette key must be a non-air block state.
			if (!(key instanceof BlockState state) || state.isAir()) return Optional.empty();
			palette.add(state);
		}
		return Optional.of(new IndexedBuild(built.get().provenance(), List.copyOf(palette)));
	}

	static Optional<IndexedKeyBuild> buildIndexedForTesting(int baseSizeX, int baseSizeY,
												   int baseSizeZ,
												   Object bodyMaterialKey,
												   int maxPaletteSize,
												   CellSource source) {
		if (bodyMaterialKey == null || source == null) return Optional.empty();
		return buildIndexedWithMaterialKey(
				baseSizeX, baseSizeY, baseSizeZ, bodyMaterialKey, maxPaletteSize, source);
	}

	private static Optional<IndexedKeyBuild> buildIndexedWithMaterialKey(
			int baseSizeX, int baseSizeY, int baseSizeZ, Object bodyMaterialKey,
			int maxPaletteSize, CellSource source) {
		int cells = checkedGridCells(baseSizeX, baseSizeY, baseSizeZ);
		if (cells <= 0 || maxPaletteSize < 1 || maxPaletteSize > 0xFF) return Optional.empty();
		// The masks need one bit per cell, while material indices need a full byte per cell.
		byte[] contributors = new byte[(cells + 7) >>> 3];
		byte[] openAbove = new byte[contributors.length];
		byte[] materialIndices = new byte[cells];
		List<Object> palette = new ArrayList<>();
		// Put first so the body material gets zero-based index 0, stored as 1.
		palette.add(bodyMaterialKey);
		boolean anyContributor = false;
		int index = 0;
		// The sample is reused, and reject() runs before every call, so a source that writes
		// nothing leaves the cell rejected.
		CellSample sample = new CellSample();
		try {
			// Runs z outermost and x innermost, the same order as indexOfRelativeBlock. index
			// advances for every cell, including ignored ones, so bit positions match grid
			// coordinates.
			for (int z = -MATERIAL_PAD; z < baseSizeZ + MATERIAL_PAD; z++)
				for (int y = -MATERIAL_PAD; y < baseSizeY + MATERIAL_PAD; y++)
					for (int x = -MATERIAL_PAD; x < baseSizeX + MATERIAL_PAD; x++, index++) {
						sample.reject();
						source.sample(x, y, z, sample);
						if (sample.kind == CellKind.REJECT) return Optional.empty();
						if (sample.kind == CellKind.IGNORED) continue;
						if (sample.materialKey == null) return Optional.empty();
						// Palette lookup uses equals, unlike the single-material path, which
						// compares by reference.
						int paletteIndex = indexOfEqual(palette, sample.materialKey);
						if (paletteIndex < 0) {
							// Example: with maxPaletteSize 2, the body plus one other material
							// fill the palette, and a third distinct material ends the build
							// empty.
							if (palette.size() >= maxPaletteSize) return Optional.empty();
							paletteIndex = palette.size();
							palette.add(sample.materialKey);
						}
						setBit(contributors, index);
						if (sample.openAbove) setBit(openAbove, index);
						// Stored one-based so that 0 can mean "not a contributor". Values above
						// 127 wrap negative as bytes, and readers undo this with & 0xFF.
						materialIndices[index] = (byte) (paletteIndex + 1);
						anyContributor = true;
					}
		} catch (RuntimeException exception) {
			return Optional.empty();
		}
		if (!anyContributor) return Optional.empty();
		// Runs the result back through createIndexed, so built records obey the same rules as
		// loaded ones, and tags them with VERSION.
		Optional<SculptDetachedSurfaceProvenance> provenance = createIndexed(
				baseSizeX, baseSizeY, baseSizeZ, contributors, openAbove, materialIndices, palette.size());
		return provenance.map(value -> new IndexedKeyBuild(value, List.copyOf(palette)));
	}

	/**
	 * Linear scan, bounded by the palette limit of 255 entries; entries are never null, because
	 * null keys end the build first.
	 */
	private static int indexOfEqual(List<Object> values, Object key) {
		for (int index = 0; index < values.size(); index++) if (values.get(index).equals(key)) return index;
		return -1;
	}

	static Optional<SculptDetachedSurfaceProvenance> buildForTesting(int baseSizeX, int baseSizeY,
														   int baseSizeZ,
														   Object expectedMaterialKey,
														   CellSource source) {
		if (expectedMaterialKey == null || source == null) return Optional.empty();
		return buildWithMaterialKey(baseSizeX, baseSizeY, baseSizeZ, expectedMaterialKey, source);
	}

	/**
	 * Single-material build: every contributing cell must carry exactly the expected key, and no
	 * material indices are kept.
	 */
	private static Optional<SculptDetachedSurfaceProvenance> buildWithMaterialKey(
			int baseSizeX, int baseSizeY, int baseSizeZ, Object expectedMaterialKey,
			CellSource source) {
		int cells = checkedGridCells(baseSizeX, baseSizeY, baseSizeZ);
		if (cells <= 0) return Optional.empty();
		byte[] contributors = new byte[(cells + 7) >>> 3];
		byte[] openAbove = new byte[contributors.length];
		boolean anyContributor = false;
		int index = 0;
		CellSample sample = new CellSample();
		try {
			for (int z = -MATERIAL_PAD; z < baseSizeZ + MATERIAL_PAD; z++)
				for (int y = -MATERIAL_PAD; y < baseSizeY + MATERIAL_PAD; y++)
					for (int x = -MATERIAL_PAD; x < baseSizeX + MATERIAL_PAD; x++, index++) {
						sample.reject();
						source.sample(x, y, z, sample);
						if (sample.kind == CellKind.REJECT) return Optional.empty();
						if (sample.kind == CellKind.IGNORED) continue;
						// Checks reference identity, not equals, so a key that is equal but a
						// different instance fails the build.
						if (sample.materialKey == null || sample.materialKey != expectedMaterialKey) {
							return Optional.empty();
						}
						setBit(contributors, index);
						if (sample.openAbove) setBit(openAbove, index);
						anyContributor = true;
					}
		} catch (RuntimeException exception) {
			return Optional.empty();
		}
		return anyContributor
				? create(baseSizeX, baseSizeY, baseSizeZ, contributors, openAbove)
				: Optional.empty();
	}

	/** Low-level wire/NBT constructor. A malformed or unreadable record is ineligible, never partial. */
	public static Optional<SculptDetachedSurfaceProvenance> create(int baseSizeX, int baseSizeY, int baseSizeZ,
														  byte[] contributors, byte[] openAbove) {
		// Rejects bad dimensions, null masks or wrong mask lengths before reading any bits.
		int cells = checkedGridCells(baseSizeX, baseSizeY, baseSizeZ);
		if (cells <= 0 || contributors == null || openAbove == null) return Optional.empty();
		int expectedBytes = (cells + 7) >>> 3;
		if (expectedBytes <= 0 || expectedBytes > MAX_MASK_BYTES
				|| contributors.length != expectedBytes || openAbove.length != expectedBytes) {
			return Optional.empty();
		}
		// Bits past the last cell in the final byte must be clear. Example: base 1x1x1 gives 11^3
		// = 1331 cells and 167 bytes; 1331 & 7 = 3, so tailMask is 0xF8 and the top five bits of
		// byte 166 must be zero.
		int tailBits = cells & 7;
		if (tailBits != 0) {
			int tailMask = ~((1 << tailBits) - 1) & 0xFF;
			if (((contributors[expectedBytes - 1] | openAbove[expectedBytes - 1]) & tailMask) != 0) {
				return Optional.empty();
			}
		}
		boolean anyContributor = false;
		for (int i = 0; i < expectedBytes; i++) {
			int contributor = contributors[i] & 0xFF;
			int open = openAbove[i] & 0xFF;
			// Fails if any open-above bit is set where no contributor bit is set.
			if ((open & ~contributor) != 0) return Optional.empty();
			anyContributor |= contributor != 0;
		}
		if (!anyContributor) return Optional.empty();
		return Optional.of(new SculptDetachedSurfaceProvenance(LEGACY_VERSION, baseSizeX, baseSizeY,
				baseSizeZ, contributors, openAbove, null));
	}

	/** Wire/NBT constructor for a material-indexed mask. */
	public static Optional<SculptDetachedSurfaceProvenance> createIndexed(int baseSizeX, int baseSizeY,
															  int baseSizeZ,
															  byte[] contributors,
															  byte[] openAbove,
															  byte[] materialIndices,
															  int paletteSize) {
		// materialIndices must hold exactly one byte per cell, and the palette size must fit the
		// one-based byte range 1..255.
		int cells = checkedGridCells(baseSizeX, baseSizeY, baseSizeZ);
		if (cells <= 0 || paletteSize < 1 || paletteSize > 0xFF
				|| contributors == null || openAbove == null || materialIndices == null
				|| materialIndices.length != cells) return Optional.empty();
		int expectedBytes = (cells + 7) >>> 3;
		if (contributors.length != expectedBytes || openAbove.length != expectedBytes
				|| expectedBytes <= 0 || expectedBytes > MAX_MASK_BYTES) return Optional.empty();
		int tailBits = cells & 7;
		if (tailBits != 0) {
			int tailMask = ~((1 << tailBits) - 1) & 0xFF;
			if (((contributors[expectedBytes - 1] | openAbove[expectedBytes - 1]) & tailMask) != 0)
				return Optional.empty();
		}

		boolean anyContributor = false;
		for (int index = 0; index < cells; index++) {
			boolean contributor = bit(contributors, index);
			boolean open = bit(openAbove, index);
			int encodedMaterial = materialIndices[index] & 0xFF;
			if (open && !contributor) return Optional.empty();
			// A cell's material byte must be nonzero exactly when it is a contributor, and must
			// not exceed the palette size.
			if (contributor != (encodedMaterial != 0) || encodedMaterial > paletteSize) {
				return Optional.empty();
			}
			anyContributor |= contributor;
		}
		if (!anyContributor) return Optional.empty();
		return Optional.of(new SculptDetachedSurfaceProvenance(VERSION, baseSizeX, baseSizeY, baseSizeZ,
				contributors, openAbove, materialIndices));
	}

	/**
	 * Copies are written so the tag and this instance never share arrays. MaterialIndices is
	 * written only for indexed records.
	 */
	public CompoundTag toTag() {
		CompoundTag tag = new CompoundTag();
		tag.putInt(NBT_VERSION, encodingVersion);
		tag.putInt(NBT_BASE_X, baseSizeX);
		tag.putInt(NBT_BASE_Y, baseSizeY);
		tag.putInt(NBT_BASE_Z, baseSizeZ);
		tag.putByteArray(NBT_CONTRIBUTORS, contributors.clone());
		tag.putByteArray(NBT_OPEN_ABOVE, openAbove.clone());
		if (materialIndices != null) tag.putByteArray(NBT_MATERIAL_INDICES, materialIndices.clone());
		return tag;
	}

	/**
	 * Any missing or wrongly typed required key, or a version other than 1 or 2, gives an empty
	 * result.
	 */
	public static Optional<SculptDetachedSurfaceProvenance> fromTag(CompoundTag tag) {
		if (tag == null || !tag.contains(NBT_VERSION, Tag.TAG_INT)
				|| !tag.contains(NBT_BASE_X, Tag.TAG_INT)
				|| !tag.contains(NBT_BASE_Y, Tag.TAG_INT)
				|| !tag.contains(NBT_BASE_Z, Tag.TAG_INT)
				|| !tag.contains(NBT_CONTRIBUTORS, Tag.TAG_BYTE_ARRAY)
				|| !tag.contains(NBT_OPEN_ABOVE, Tag.TAG_BYTE_ARRAY)) return Optional.empty();
		int version = tag.getInt(NBT_VERSION);
		// Legacy tags are read as masks only, so any MaterialIndices entry in them is not read.
		if (version == LEGACY_VERSION) {
			return create(tag.getInt(NBT_BASE_X), tag.getInt(NBT_BASE_Y), tag.getInt(NBT_BASE_Z),
					tag.getByteArray(NBT_CONTRIBUTORS), tag.getByteArray(NBT_OPEN_ABOVE));
		}
		if (version == VERSION && tag.contains(NBT_MATERIAL_INDICES, Tag.TAG_BYTE_ARRAY)) {
			byte[] indices = tag.getByteArray(NBT_MATERIAL_INDICES);
			// The tag stores no palette size, so the largest stored index stands in for it. This
			// makes the upper-bound check here always pass; callers use validForPaletteSize
			// against the real palette.
			int max = 0;
			for (byte encoded : indices) max = Math.max(max, encoded & 0xFF);
			return createIndexed(tag.getInt(NBT_BASE_X), tag.getInt(NBT_BASE_Y), tag.getInt(NBT_BASE_Z),
					tag.getByteArray(NBT_CONTRIBUTORS), tag.getByteArray(NBT_OPEN_ABOVE),
					indices, max);
		}
		return Optional.empty();
	}

	/**
	 * Coordinates are relative to the base block region: pad cells have negative coordinates or
	 * coordinates at or above the base size. Cells outside the grid report false.
	 */
	public boolean contributorAtRelativeBlock(int x, int y, int z) {
		int index = indexOfRelativeBlock(x, y, z);
		return index >= 0 && bit(contributors, index);
	}

	/**
	 * True for any cell of the padded grid, whether or not it contributes.
	 */
	public boolean containsRelativeBlock(int x, int y, int z) {
		return indexOfRelativeBlock(x, y, z) >= 0;
	}

	public boolean openAboveAtRelativeBlock(int x, int y, int z) {
		int index = indexOfRelativeBlock(x, y, z);
		return index >= 0 && bit(openAbove, index);
	}

	/** @return a zero-based commit palette entry, or -1 when the one-based byte is empty/unindexed. */
	public int materialPaletteIndexAtRelativeBlock(int x, int y, int z) {
		int index = indexOfRelativeBlock(x, y, z);
		if (index < 0 || materialIndices == null) return -1;
		int encoded = materialIndices[index] & 0xFF;
		return encoded == 0 ? -1 : encoded - 1;
	}

	public boolean hasIndexedMaterials() {
		return materialIndices != null;
	}

	/**
	 * Records without indices accept any size from 1 to 255. Indexed records accept a size only if
	 * no stored index exceeds it.
	 */
	public boolean validForPaletteSize(int paletteSize) {
		if (paletteSize < 1 || paletteSize > 0xFF) return false;
		if (materialIndices == null) return paletteSize >= 1;
		for (byte encoded : materialIndices) if ((encoded & 0xFF) > paletteSize) return false;
		return true;
	}

	/**
	 * Example: in a 1x1x1 base the grid is 11 per axis, so relative (0,0,0) maps to grid (5,5,5)
	 * and index (5*11 + 5)*11 + 5 = 665.
	 */
	private int indexOfRelativeBlock(int x, int y, int z) {
		int gx = x + MATERIAL_PAD;
		int gy = y + MATERIAL_PAD;
		int gz = z + MATERIAL_PAD;
		if (gx < 0 || gy < 0 || gz < 0 || gx >= gridSizeX || gy >= gridSizeY || gz >= gridSizeZ) {
			return -1;
		}
		return (gz * gridSizeY + gy) * gridSizeX + gx;
	}

	private static boolean validBaseDimensions(int x, int y, int z) {
		return x >= 1 && y >= 1 && z >= 1
				&& x <= MAX_PAYLOAD_BLOCK_AXIS
				&& y <= MAX_PAYLOAD_BLOCK_AXIS
				&& z <= MAX_PAYLOAD_BLOCK_AXIS;
	}

	/**
	 * Returns -1 for invalid base sizes. Since base sizes are already limited to 8, the product is
	 * at most 5832, and the long math and range check only guard that bound.
	 */
	private static int checkedGridCells(int x, int y, int z) {
		if (!validBaseDimensions(x, y, z)) return -1;
		long cells = (long) (x + 2 * MATERIAL_PAD) * (y + 2 * MATERIAL_PAD)
				* (z + 2 * MATERIAL_PAD);
		return cells > 0L && cells <= MAX_GRID_CELLS ? (int) cells : -1;
	}

	/**
	 * Null and air pass through unchanged; if resolving the block throws, the result is null.
	 */
	private static BlockState canonicalState(BlockState state) {
		if (state == null || state.isAir()) return state;
		try {
			return state.getBlock().defaultBlockState();
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/** True for a non-grass dirt- or mud-like block directly below a grass-like overlay block. */
	public static boolean isCoveredPlainDirtByGrass(BlockState state, BlockState above) {
		BlockState canonical = canonicalState(state);
		BlockState canonicalAbove = canonicalState(above);
		return canonical != null && !canonical.isAir()
				&& isCoveredPlainDirtByGrassId(canonical.getBlock().getDescriptionId(),
				isGrassOverlay(canonical), isGrassOverlay(canonicalAbove));
	}

	static boolean isCoveredPlainDirtByGrassId(String stateDescriptionId,
													boolean stateIsGrass,
													boolean aboveIsGrass) {
		// Matches by substring of the block's description id, so any id containing "dirt" or "mud"
		// qualifies unless the block is itself one of the overlay blocks.
		return stateDescriptionId != null && !stateIsGrass && aboveIsGrass
				&& (stateDescriptionId.contains("dirt") || stateDescriptionId.contains("mud"));
	}

	/**
	 * The overlay set is fixed to exactly these four blocks.
	 */
	private static boolean isGrassOverlay(BlockState state) {
		return state != null && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM)
				|| state.is(Blocks.PODZOL) || state.is(Blocks.MOSS_BLOCK));
	}

	/**
	 * Example: index 10 sets bit 2 of byte 1.
	 */
	private static void setBit(byte[] mask, int index) {
		mask[index >>> 3] |= (byte) (1 << (index & 7));
	}

	private static boolean bit(byte[] mask, int index) {
		return (mask[index >>> 3] & (1 << (index & 7))) != 0;
	}

	/**
	 * Mixes the version, the three base sizes and every byte of each array into one 64-bit value
	 * with XOR-then-multiply steps. Integer fields are mixed as whole values, not byte by byte.
	 */
	private long computeHash() {
		long hash = 0xCBF29CE484222325L;
		hash = mix(hash, encodingVersion);
		hash = mix(hash, baseSizeX); hash = mix(hash, baseSizeY); hash = mix(hash, baseSizeZ);
		for (byte byteValue : contributors) hash = mix(hash, byteValue & 0xFFL);
		for (byte byteValue : openAbove) hash = mix(hash, byteValue & 0xFFL);
		if (materialIndices != null) {
			for (byte byteValue : materialIndices) hash = mix(hash, byteValue & 0xFFL);
		}
		return hash;
	}

	private static long mix(long hash, long value) {
		return (hash ^ value) * 0x100000001B3L;
	}

	public int baseSizeX() { return baseSizeX; }
	public int baseSizeY() { return baseSizeY; }
	public int baseSizeZ() { return baseSizeZ; }
	public int gridSizeX() { return gridSizeX; }
	public int gridSizeY() { return gridSizeY; }
	public int gridSizeZ() { return gridSizeZ; }
	/**
	 * Counts set bits; validated masks have clear tail bits, so the count equals the number of
	 * contributing cells.
	 */
	public int contributorCount() {
		int count = 0; for (byte value : contributors) count += Integer.bitCount(value & 0xFF); return count;
	}
	public long contentHash() { return contentHash; }
	public int encodingVersion() { return encodingVersion; }
	byte[] contributorMaskCopy() { return contributors.clone(); }
	byte[] openAboveMaskCopy() { return openAbove.clone(); }

	/**
	 * Compares the same fields that feed contentHash; the grid sizes follow from the base sizes
	 * and need no separate check.
	 */
	@Override public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof SculptDetachedSurfaceProvenance value)) return false;
		return baseSizeX == value.baseSizeX && baseSizeY == value.baseSizeY
				&& baseSizeZ == value.baseSizeZ && encodingVersion == value.encodingVersion
				&& Arrays.equals(contributors, value.contributors)
				&& Arrays.equals(openAbove, value.openAbove)
				&& Arrays.equals(materialIndices, value.materialIndices);
	}

	/**
	 * Folds the precomputed 64-bit hash into an int, so no array is rescanned on each call.
	 */
	@Override public int hashCode() { return Long.hashCode(contentHash); }

	public enum CellKind { IGNORED, CONTRIBUTOR, REJECT }

	/**
	 * A mutable output slot that a CellSource fills once per cell; it starts as REJECT, and
	 * whichever setter is called last decides the cell's kind.
	 */
	public static final class CellSample {
		private CellKind kind = CellKind.REJECT;
		private Object materialKey;
		private boolean openAbove;

		public void ignored() { kind = CellKind.IGNORED; materialKey = null; openAbove = false; }
		/**
		 * Throws for null, air or unresolvable states instead of returning a status; the builders
		 * catch the exception and fail the whole build.
		 */
		public void contributor(BlockState state, boolean openAbove) {
			if (state == null || state.isAir()) {
				throw new IllegalArgumentException("Invalid detached material contributor");
			}
			BlockState canonical = canonicalState(state);
			if (canonical == null || canonical.isAir()) {
				throw new IllegalArgumentException("Invalid detached canonical material");
			}
			kind = CellKind.CONTRIBUTOR; materialKey = canonical; this.openAbove = openAbove;
		}
		/** Sets a raw, non-canonical material key; used by tests. */
		void contributorKey(Object materialKey, boolean openAbove) {
			if (materialKey == null) throw new IllegalArgumentException("Missing test material key");
			kind = CellKind.CONTRIBUTOR; this.materialKey = materialKey; this.openAbove = openAbove;
		}
		public void reject() { kind = CellKind.REJECT; materialKey = null; openAbove = false; }
	}

	@FunctionalInterface
	public interface CellSource {
		void sample(int localX, int localY, int localZ, CellSample output);
	}
}
