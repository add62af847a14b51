// Stand-in for NeoForge's LivingIncomingDamageEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Amounts sit on this event here; NeoForge keeps them in a damage container.
 */
public class LivingIncomingDamageEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final DamageSource source;
    private float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() { return this.source; }
    public float getAmount() { return this.amount; }
    public void setAmount(float amount) { this.amount = amount; }
}
