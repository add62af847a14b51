// Stand-in for Minecraft's ClipContext (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING; }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER; }
}
