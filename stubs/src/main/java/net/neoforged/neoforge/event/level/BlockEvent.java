// Stand-in for NeoForge's BlockEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

public abstract class BlockEvent extends net.neoforged.bus.api.Event {
    public static class BreakEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class EntityPlaceEvent extends BlockEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
