// Stand-in for Minecraft's EmptyBlockGetter (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;
}
