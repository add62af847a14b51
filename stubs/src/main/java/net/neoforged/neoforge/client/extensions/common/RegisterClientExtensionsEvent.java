// Stand-in for NeoForge's RegisterClientExtensionsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent extends net.neoforged.bus.api.Event {
}
