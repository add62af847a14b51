// Stand-in for Minecraft's ViewArea (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

/** No sections are laid out here. */
public class ViewArea {
    private SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) { return null; }
}
