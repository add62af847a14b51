// Stand-in for NeoForge's LivingFallEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingFallEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final float distance, damageMultiplier;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
        this.damageMultiplier = damageMultiplier;
    }

    public float getDistance() { return this.distance; }
    public float getDamageMultiplier() { return this.damageMultiplier; }
}
