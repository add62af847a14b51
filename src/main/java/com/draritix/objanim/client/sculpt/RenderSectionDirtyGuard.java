package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.world.LoadedChunkAccess;
import com.draritix.objanim.mixin.LevelRendererPrioInvoker;
import com.draritix.objanim.mixin.ViewAreaRenderSectionInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Client-side gate for marking vanilla render sections dirty. A section is only marked when it lies inside the
 * level's section range, its chunk is fully loaded, and the client's {@code ViewArea} maps a render section whose
 * origin matches the expected section origin exactly; otherwise nothing is marked and {@code false} is returned.
 *
 * <p>{@code important} sections are marked through the prioritised invoker; all others use the ordinary
 * {@code LevelRenderer#setSectionDirty(int,int,int)}.
 */
final class RenderSectionDirtyGuard {
private RenderSectionDirtyGuard() {
    }

    static boolean markIfMapped(Minecraft minecraft, int sectionX, int sectionY, int sectionZ,
                                boolean important) {
        // The max section is exclusive. Unloaded chunks are rejected before the ViewArea is
        // touched.
        if (minecraft == null || minecraft.level == null || minecraft.levelRenderer == null
                || sectionY < minecraft.level.getMinSection() || sectionY >= minecraft.level.getMaxSection()
                || !LoadedChunkAccess.hasFullChunk(minecraft.level, sectionX, sectionZ)) return false;
        ViewArea viewArea = ((LevelRendererPrioInvoker) minecraft.levelRenderer).objanim$getViewArea();
        if (viewArea == null) return false;
        // Section to block origin is a multiply by 16: section 3 gives 48, section -2 gives -32.
        int sectionOriginX = SectionPos.sectionToBlockCoord(sectionX);
        int sectionOriginY = SectionPos.sectionToBlockCoord(sectionY);
        int sectionOriginZ = SectionPos.sectionToBlockCoord(sectionZ);
        // The mapped section may hold a different position than the one asked for.
        SectionRenderDispatcher.RenderSection section = ((ViewAreaRenderSectionInvoker) viewArea)
                .objanim$getRenderSectionAt(new BlockPos(sectionOriginX, sectionOriginY, sectionOriginZ));
        if (section == null) return false;
        BlockPos holderOrigin = section.getOrigin();
        // Only an exact origin match is marked, so a section standing for another position is
        // never dirtied.
        if (!RenderSectionTargetPolicy.originMatches(holderOrigin.getX(), holderOrigin.getY(), holderOrigin.getZ(),
                sectionOriginX, sectionOriginY, sectionOriginZ)) return false;
        // Important sections go through the invoker with the priority flag set to true.
        if (important) ((LevelRendererPrioInvoker) minecraft.levelRenderer)
                .objanim$setSectionDirty(sectionX, sectionY, sectionZ, true);
        else minecraft.levelRenderer.setSectionDirty(sectionX, sectionY, sectionZ);
        return true;
    }
}
