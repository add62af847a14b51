// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent extends net.neoforged.bus.api.Event {
}
