// Stand-in for Minecraft's SoundEvents (Minecraft is not served here): only what objanim calls.
package net.minecraft.sounds;

public class SoundEvents {
}
