// Stand-in for NeoForge's ClientTickEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {
    public static class Post extends ClientTickEvent {
    }
}
