// Stand-in for NeoForge's LivingShieldBlockEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A shield block: whether it blocks, and how much of the damage it takes away. */
public class LivingShieldBlockEvent extends LivingEvent {
    private final DamageSource source;
    private final float originalBlockedDamage;
    private float blockedDamage;
    private final boolean blocked;

    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float originalBlockedDamage, boolean blocked) {
        super(blocker);
        this.source = source;
        this.originalBlockedDamage = originalBlockedDamage;
        this.blockedDamage = originalBlockedDamage;
        this.blocked = blocked;
    }

    public DamageSource getDamageSource() { return this.source; }
    public float getOriginalBlockedDamage() { return this.originalBlockedDamage; }
    public void setBlockedDamage(float blockedDamage) { this.blockedDamage = blockedDamage; }
    public boolean getBlocked() { return this.blocked; }
}
