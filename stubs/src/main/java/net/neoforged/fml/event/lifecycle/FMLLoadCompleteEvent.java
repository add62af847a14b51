// Stand-in for FML's FMLLoadCompleteEvent (FML is not served here): only what objanim calls.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends net.neoforged.bus.api.Event {
}
