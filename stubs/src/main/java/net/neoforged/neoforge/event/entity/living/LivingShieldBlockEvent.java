// Stand-in for NeoForge's LivingShieldBlockEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingShieldBlockEvent extends LivingEvent {
}
