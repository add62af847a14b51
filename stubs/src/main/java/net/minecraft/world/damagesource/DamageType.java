// Stand-in for Minecraft's DamageType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
