// Stand-in for NeoForge's RenderFrameEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class RenderFrameEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderFrameEvent {
    }
}
