// Stand-in for NeoForge's LevelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) { this.level = level; }

    public LevelAccessor getLevel() { return this.level; }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }
}
