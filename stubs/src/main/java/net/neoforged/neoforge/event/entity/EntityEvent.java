// Stand-in for NeoForge's EntityEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {
}
