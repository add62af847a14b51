// Stand-in for Minecraft's Mob (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isAggressive() { return this.aggressive; }
}
