// Stand-in for NeoForge's ItemEntityPickupEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class ItemEntityPickupEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends ItemEntityPickupEvent {
    }
    public static class Post extends ItemEntityPickupEvent {
    }
}
