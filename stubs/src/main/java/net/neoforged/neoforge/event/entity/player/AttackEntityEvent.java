// Stand-in for NeoForge's AttackEntityEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent extends PlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
}
