// Stand-in for NeoForge's RegisterShadersEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent extends net.neoforged.bus.api.Event {
}
