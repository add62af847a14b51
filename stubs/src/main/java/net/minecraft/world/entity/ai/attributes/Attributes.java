// Stand-in for Minecraft's Attributes (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
