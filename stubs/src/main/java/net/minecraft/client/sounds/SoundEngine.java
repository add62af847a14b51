// Stand-in for Minecraft's SoundEngine (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.sounds;

public class SoundEngine {
}
