// Stand-in for NeoForge's ServerAboutToStartEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends net.neoforged.bus.api.Event {
    public ServerAboutToStartEvent(MinecraftServer server) { }
}
