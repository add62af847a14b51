/*
 * Mixin accessor that exposes the private entityManager field of ServerLevel, so other code can
 * read the persistent entity section manager through the prefixed getter.
 */
package com.draritix.objanim.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ServerLevelEntityManagerAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> objanim$getEntityManager();
}
