// Stand-in for NeoForge's LivingKnockBackEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}
