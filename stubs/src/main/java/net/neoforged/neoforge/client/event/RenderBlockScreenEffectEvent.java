// Stand-in for NeoForge's RenderBlockScreenEffectEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RenderBlockScreenEffectEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
