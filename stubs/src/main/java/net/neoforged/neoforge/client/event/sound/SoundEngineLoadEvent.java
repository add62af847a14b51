// Stand-in for NeoForge's SoundEngineLoadEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.sounds.SoundEngine;

public class SoundEngineLoadEvent extends net.neoforged.bus.api.Event {
    private final SoundEngine engine;

    public SoundEngineLoadEvent(SoundEngine engine) { this.engine = engine; }

    public SoundEngine getEngine() { return engine; }
}
