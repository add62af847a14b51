// Stand-in for NeoForge's SoundEngineLoadEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event.sound;

public class SoundEngineLoadEvent extends net.neoforged.bus.api.Event {
}
