// Stand-in for Minecraft's BlockBehaviour (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {
    }
    public static abstract class BlockStateBase {
    }
}
