// Stand-in for Minecraft's SectionPos (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public static final int SECTION_SIZE = 16;
    // Packing: 22 bits of x (bits 42-63), 22 bits of z (bits 20-41), 20 bits of y (bits 0-19).
    private static final long XZ_MASK = (1L << 22) - 1L, Y_MASK = (1L << 20) - 1L;

    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) {
        return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int sectionToBlockCoord(int section) { return section << 4; }

    public static long asLong(int x, int y, int z) { return (x & XZ_MASK) << 42 | (z & XZ_MASK) << 20 | (y & Y_MASK); }
    public static int x(long packed) { return (int) (packed >> 42); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public int y() { return getY(); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }

    public static SectionPos of(long packed) { return of(x(packed), y(packed), z(packed)); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int blockToSectionCoord(double coord) { return (int) Math.floor(coord) >> 4; }
    public int x() { return getX(); }
    public int z() { return getZ(); }
    public SectionPos offset(int dx, int dy, int dz) { return of(getX() + dx, getY() + dy, getZ() + dz); }
}
