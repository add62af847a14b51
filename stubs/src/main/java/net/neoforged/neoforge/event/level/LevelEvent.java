// Stand-in for NeoForge's LevelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
    public static class Load extends LevelEvent {
    }
    public static class Unload extends LevelEvent {
    }
}
