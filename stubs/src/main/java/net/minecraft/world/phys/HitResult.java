// Stand-in for Minecraft's HitResult (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY; }
}
