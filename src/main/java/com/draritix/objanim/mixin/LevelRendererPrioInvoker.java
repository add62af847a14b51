/*
 * Mixin accessor and invoker on LevelRenderer: one reads the viewArea field, which may be null,
 * and the other calls setSectionDirty with section coordinates and the reRender flag.
 */
package com.draritix.objanim.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LevelRenderer.class)
public interface LevelRendererPrioInvoker {
    @Accessor("viewArea")
    @Nullable ViewArea objanim$getViewArea();

    @Invoker("setSectionDirty")
    void objanim$setSectionDirty(int x, int y, int z, boolean reRender);
}
