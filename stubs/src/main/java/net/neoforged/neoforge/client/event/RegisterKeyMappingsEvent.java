// Stand-in for NeoForge's RegisterKeyMappingsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
}
