/*
 * Exposes three private members of PersistentEntitySectionManager through a mixin accessor
 * interface. It provides an invoker for storeChunkSections, which takes a packed chunk position
 * and an entity consumer, plus getters for the permanent entity storage and the per-chunk
 * load-status map, whose value type is left as a wildcard.
 */
package com.draritix.objanim.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.function.Consumer;

import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor<T extends EntityAccess> {
    /**
     * Returns the boolean result of the vanilla storeChunkSections unchanged.
     */
    @Invoker("storeChunkSections")
    boolean objanim$storeLoadedChunkSections(long chunkPos, Consumer<T> output);

    @Accessor("permanentStorage")
    EntityPersistentStorage<T> objanim$getPermanentStorage();

    @Accessor("chunkLoadStatuses")
    Long2ObjectMap<?> objanim$getChunkLoadStatuses();
}
