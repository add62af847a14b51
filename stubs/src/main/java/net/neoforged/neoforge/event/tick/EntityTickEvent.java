// Stand-in for NeoForge's EntityTickEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.tick;

public abstract class EntityTickEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public static class Pre extends EntityTickEvent {
    }
    public static class Post extends EntityTickEvent {
    }
}
