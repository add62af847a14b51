/*
 * Exposes ViewArea's getRenderSectionAt: cast a ViewArea to this interface and call
 * objanim$getRenderSectionAt to get the render section containing a block position, or null.
 */
package com.draritix.objanim.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes {@link ViewArea#getRenderSectionAt(BlockPos)}.
 */
@Mixin(ViewArea.class)
public interface ViewAreaRenderSectionInvoker {
    @Invoker("getRenderSectionAt")
    @Nullable
    SectionRenderDispatcher.RenderSection objanim$getRenderSectionAt(BlockPos pos);
}
