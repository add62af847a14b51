// Stand-in for NeoForge's LevelTickEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.tick;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends LevelTickEvent {
    }
    public static class Post extends LevelTickEvent {
    }
}
