// Stand-in for Minecraft's BlockPos (Minecraft is not served here): only what objanim calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static class MutableBlockPos extends BlockPos {
    }
}
