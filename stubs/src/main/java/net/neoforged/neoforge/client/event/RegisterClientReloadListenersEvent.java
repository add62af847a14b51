// Stand-in for NeoForge's RegisterClientReloadListenersEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event {
}
