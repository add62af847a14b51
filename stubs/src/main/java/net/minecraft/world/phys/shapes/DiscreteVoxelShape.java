// Stand-in for Minecraft's DiscreteVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int xSize, ySize, zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize; this.ySize = ySize; this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);
}
