// Stand-in for NeoForge's RenderItemInFrameEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RenderItemInFrameEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
