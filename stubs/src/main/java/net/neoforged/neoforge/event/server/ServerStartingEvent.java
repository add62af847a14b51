// Stand-in for NeoForge's ServerStartingEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends net.neoforged.bus.api.Event {
    public ServerStartingEvent(MinecraftServer server) { }
}
