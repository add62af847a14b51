// Stand-in for Minecraft's BitSetDiscreteVoxelShape (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        storage = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) { return (x * ySize + y) * zSize + z; }
    public void fill(int x, int y, int z) { storage.set(index(x, y, z)); }
    @Override public boolean isFull(int x, int y, int z) { return storage.get(index(x, y, z)); }
}
