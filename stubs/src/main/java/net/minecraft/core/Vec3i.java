// Stand-in for Minecraft's Vec3i (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class Vec3i {
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.getX() == getX() && v.getY() == getY() && v.getZ() == getZ();
    }
    /**
     * Weights x by 961 and z by 1, reversed from Minecraft's Vec3i.
     */
    @Override public int hashCode() { return 31 * (31 * getX() + getY()) + getZ(); }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}"; }
}
