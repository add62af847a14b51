// Stand-in for Minecraft's ArrayVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** Cells of a discrete shape placed on given boundaries: cell i on an axis spans coords[i]..coords[i + 1]. */
public class ArrayVoxelShape extends VoxelShape {
    public ArrayVoxelShape(DiscreteVoxelShape voxels, double[] xs, double[] ys, double[] zs) {
        super(cells(voxels, xs, ys, zs));
    }

    private static List<AABB> cells(DiscreteVoxelShape voxels, double[] xs, double[] ys, double[] zs) {
        if (xs.length != voxels.xSize + 1 || ys.length != voxels.ySize + 1 || zs.length != voxels.zSize + 1) {
            throw new IllegalArgumentException("Need one more boundary than cells on each axis");
        }
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x < voxels.xSize; x++)
            for (int y = 0; y < voxels.ySize; y++)
                for (int z = 0; z < voxels.zSize; z++)
                    if (voxels.isFull(x, y, z)) out.add(new AABB(xs[x], ys[y], zs[z], xs[x + 1], ys[y + 1], zs[z + 1]));
        return out;
    }
}
