// Stand-in for Minecraft's Shapes (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    public interface DoubleLineConsumer { void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ); }

    private static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    /** A box; an edge shorter than 1.0E-7 gives the empty shape. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("box: min above max");
        if (maxX - minX < EPSILON || maxY - minY < EPSILON || maxZ - minZ < EPSILON) return EMPTY;
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /**
     * Boxes are only concatenated, so overlapping boxes stay separate, while Minecraft merges the
     * shapes into one optimized voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) boxes.addAll(s.toAabbs());
        return boxes.isEmpty() ? EMPTY : new VoxelShape(boxes);
    }

    /** How far the box may move along the axis, from the wanted distance, before it touches one of
     *  the shapes (given in world coordinates). */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double distance) {
        Direction.Axis[] all = Direction.Axis.values();
        Direction.Axis a1 = all[(axis.ordinal() + 1) % 3], a2 = all[(axis.ordinal() + 2) % 3];
        for (VoxelShape shape : shapes) {
            if (Math.abs(distance) < EPSILON) return 0.0;
            for (AABB b : shape.toAabbs()) {
                if (VoxelShape.hi(b, a1) - EPSILON <= VoxelShape.lo(box, a1) || VoxelShape.lo(b, a1) + EPSILON >= VoxelShape.hi(box, a1)
                        || VoxelShape.hi(b, a2) - EPSILON <= VoxelShape.lo(box, a2) || VoxelShape.lo(b, a2) + EPSILON >= VoxelShape.hi(box, a2)) continue;
                if (distance > 0.0 && VoxelShape.lo(b, axis) >= VoxelShape.hi(box, axis) - EPSILON) {
                    distance = Math.min(distance, VoxelShape.lo(b, axis) - VoxelShape.hi(box, axis));
                } else if (distance < 0.0 && VoxelShape.hi(b, axis) <= VoxelShape.lo(box, axis) + EPSILON) {
                    distance = Math.max(distance, VoxelShape.hi(b, axis) - VoxelShape.lo(box, axis));
                }
            }
        }
        return distance;
    }

    public static VoxelShape create(AABB box) { return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }
}
