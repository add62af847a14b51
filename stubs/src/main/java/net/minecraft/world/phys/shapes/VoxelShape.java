// Stand-in for Minecraft's VoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape held as a list of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public VoxelShape optimize() { return this; }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }
    /** Lowest coordinate on the axis; positive infinity when empty. */
    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, lo(b, axis));
        return m;
    }
    /** Highest coordinate on the axis; negative infinity when empty. */
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, hi(b, axis));
        return m;
    }
    /** Lowest coordinate on the axis along the line through (primary, secondary) on the next two
     *  axes in cyclic order (X: y, z; Y: z, x; Z: x, y); positive infinity when the line misses. */
    public double min(Direction.Axis axis, double primary, double secondary) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) if (onLine(b, axis, primary, secondary)) m = Math.min(m, lo(b, axis));
        return m;
    }
    /** Highest coordinate on the axis along the same line as {@link #min(Direction.Axis, double, double)}. */
    public double max(Direction.Axis axis, double primary, double secondary) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) if (onLine(b, axis, primary, secondary)) m = Math.max(m, hi(b, axis));
        return m;
    }

    private static boolean onLine(AABB b, Direction.Axis axis, double primary, double secondary) {
        Direction.Axis[] all = Direction.Axis.values();
        Direction.Axis a1 = all[(axis.ordinal() + 1) % 3], a2 = all[(axis.ordinal() + 2) % 3];
        return primary >= lo(b, a1) && primary < hi(b, a1) && secondary >= lo(b, a2) && secondary < hi(b, a2);
    }
    static double lo(AABB b, Direction.Axis axis) { return axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ; }
    static double hi(AABB b, Direction.Axis axis) { return axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ; }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
