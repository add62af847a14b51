// Stand-in for NeoForge's EntityEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return this.entity; }
}
