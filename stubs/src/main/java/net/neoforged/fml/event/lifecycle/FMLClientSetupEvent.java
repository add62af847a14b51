// Stand-in for NeoForge's FMLClientSetupEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends net.neoforged.bus.api.Event {
}
