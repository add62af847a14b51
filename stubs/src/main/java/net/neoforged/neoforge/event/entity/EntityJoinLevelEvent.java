// Stand-in for NeoForge's EntityJoinLevelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
}
