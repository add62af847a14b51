// Stand-in for Minecraft's SoundEngine (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.sounds;

/** Plays nothing; keeps the executor the mod reaches through its accessor mixin. */
public class SoundEngine {
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
}
