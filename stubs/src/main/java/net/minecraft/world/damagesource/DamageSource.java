// Stand-in for Minecraft's DamageSource (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Set<TagKey<DamageType>> tags;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity, Set<TagKey<DamageType>> tags) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.tags = tags;
    }

    public Entity getDirectEntity() { return this.directEntity; }
    public Entity getEntity() { return this.causingEntity; }
    /**
     * Checks only the set passed in; Minecraft asks the damage type's registered tags instead.
     */
    public boolean is(TagKey<DamageType> tag) { return this.tags.contains(tag); }

    @Override
    public String toString() { return "DamageSource (" + this.type.msgId() + ")"; }
}
