// Stand-in for NeoForge's InputEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class Key extends InputEvent {
    }
    public static class MouseButton extends InputEvent {
    }
    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
