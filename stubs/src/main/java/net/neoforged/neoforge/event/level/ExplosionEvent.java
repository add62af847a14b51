// Stand-in for NeoForge's ExplosionEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return this.level; }
    public Explosion getExplosion() { return this.explosion; }

    public static class Detonate extends ExplosionEvent {
        /**
         * The entities list is dropped in this stub; NeoForge's Detonate returns it from
         * getAffectedEntities.
         */
        public Detonate(Level level, Explosion explosion, List<Entity> entities) { super(level, explosion); }

        public List<BlockPos> getAffectedBlocks() { return this.getExplosion().getToBlow(); }
    }
}
