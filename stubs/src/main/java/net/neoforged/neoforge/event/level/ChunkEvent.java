// Stand-in for NeoForge's ChunkEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

public abstract class ChunkEvent extends LevelEvent {
    public static class Load extends ChunkEvent {
    }
    public static class Unload extends ChunkEvent {
    }
}
