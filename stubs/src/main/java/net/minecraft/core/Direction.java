// Stand-in for Minecraft's Direction (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final Vec3i normal;
    private final int data2d;

    Direction(int x, int y, int z, int data2d) { this.normal = new Vec3i(x, y, z); this.data2d = data2d; }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vec3i getNormal() { return normal; }
    public int get3DDataValue() { return ordinal(); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public Axis getAxis() { return normal.getX() != 0 ? Axis.X : normal.getY() != 0 ? Axis.Y : Axis.Z; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    /**
     * For negative values this stub gives something other than Minecraft. Here -1 floor-mods to 5,
     * EAST, while Minecraft takes the absolute remainder and gives 1, UP.
     */
    public static Direction from3DDataValue(int value) { return values()[Math.floorMod(value, 6)]; }
    /** The horizontal direction a yaw in degrees faces: 0 south, 90 west, 180 north, 270 east. */
    public static Direction fromYRot(double yRot) {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        for (Direction d : values()) if (d.data2d == quarter) return d;
        throw new IllegalStateException();
    }
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float bestDot = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;
        public boolean isHorizontal() { return this != Y; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
