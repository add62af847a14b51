// Stand-in for NeoForge's LivingKnockBackEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingKnockBackEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private float strength;

    public LivingKnockBackEvent(LivingEntity entity, float strength) {
        super(entity);
        this.strength = strength;
    }

    public float getStrength() { return this.strength; }
    public void setStrength(float strength) { this.strength = strength; }
}
