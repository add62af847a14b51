// Stand-in for NeoForge's FMLLoadCompleteEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends net.neoforged.bus.api.Event {
}
