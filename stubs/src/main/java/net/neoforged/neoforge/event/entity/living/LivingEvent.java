// Stand-in for NeoForge's LivingEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
}
