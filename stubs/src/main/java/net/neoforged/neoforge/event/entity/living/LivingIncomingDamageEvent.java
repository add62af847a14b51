// Stand-in for NeoForge's LivingIncomingDamageEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}
