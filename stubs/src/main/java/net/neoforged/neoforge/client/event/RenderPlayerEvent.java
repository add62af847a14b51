// Stand-in for NeoForge's RenderPlayerEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class RenderPlayerEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderPlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
