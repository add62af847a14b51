/*
 * Mixin accessor that gives other code a setter for ItemEntity's private age field.
 */
package com.draritix.objanim.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemEntity.class)
public interface ItemEntityAgeAccessor {
    @Accessor("age")
    void objanim$setAge(int age);
}
