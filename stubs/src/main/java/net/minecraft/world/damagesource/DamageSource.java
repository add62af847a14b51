// Stand-in for Minecraft's DamageSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
