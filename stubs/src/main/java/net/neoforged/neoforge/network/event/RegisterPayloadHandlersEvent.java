// Stand-in for NeoForge's RegisterPayloadHandlersEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
}
