// Stand-in for Minecraft's LightLayer (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK;
}
