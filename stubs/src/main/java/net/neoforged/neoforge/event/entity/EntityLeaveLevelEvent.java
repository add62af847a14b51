// Stand-in for NeoForge's EntityLeaveLevelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends EntityEvent {
}
