// Stand-in for NeoForge's RenderHighlightEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class RenderHighlightEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    public static class Block extends RenderHighlightEvent {
    }
}
