// Stand-in for NeoForge's RenderHandEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
}
