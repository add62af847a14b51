// Stand-in for NeoForge's LevelTickEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.Level;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {
    private final Level level;

    /**
     * haveTime is ignored here; NeoForge keeps it for hasTime.
     */
    protected LevelTickEvent(BooleanSupplier haveTime, Level level) {
        this.level = level;
    }

    public Level getLevel() { return this.level; }

    public static class Pre extends LevelTickEvent {
        public Pre(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(BooleanSupplier haveTime, Level level) { super(haveTime, level); }
    }
}
