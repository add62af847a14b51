// Stand-in for NeoForge's PlayerInteractEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerInteractEvent extends PlayerEvent {
    public static class LeftClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class RightClickBlock extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class RightClickItem extends PlayerInteractEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
