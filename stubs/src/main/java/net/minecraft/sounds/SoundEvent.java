// Stand-in for Minecraft's SoundEvent (Minecraft is not served here): only what objanim calls.
package net.minecraft.sounds;

public class SoundEvent {
}
