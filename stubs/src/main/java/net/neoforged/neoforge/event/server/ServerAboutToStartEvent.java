// Stand-in for NeoForge's ServerAboutToStartEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent extends net.neoforged.bus.api.Event {
}
