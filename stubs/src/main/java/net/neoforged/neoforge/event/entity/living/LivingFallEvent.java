// Stand-in for NeoForge's LivingFallEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingFallEvent extends LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
}
