/*
 * Mixin accessor that exposes EntityStorage's private simpleRegionStorage field to other code.
 */
package com.draritix.objanim.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface EntityStorageRegionAccessor {
    @Accessor("simpleRegionStorage")
    SimpleRegionStorage objanim$getSimpleRegionStorage();
}
