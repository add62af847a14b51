// Stand-in for FML's FMLCommonSetupEvent (FML is not served here): only what objanim calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends net.neoforged.bus.api.Event {
}
