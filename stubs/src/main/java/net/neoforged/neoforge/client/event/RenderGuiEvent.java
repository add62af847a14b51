// Stand-in for NeoForge's RenderGuiEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderGuiEvent {
    }
    public static class Post extends RenderGuiEvent {
    }
}
