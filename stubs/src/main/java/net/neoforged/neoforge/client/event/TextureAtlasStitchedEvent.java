// Stand-in for NeoForge's TextureAtlasStitchedEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class TextureAtlasStitchedEvent extends net.neoforged.bus.api.Event {
}
