// Stand-in for Minecraft's SectionRenderDispatcher (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

/** Sections are not compiled here: rebuilds finish at once with nothing to draw. */
public class SectionRenderDispatcher {
    public void rebuildSectionSync(RenderSection section, RenderRegionCache cache) { }

    public static class RenderSection {
        private final BlockPos origin;

        public RenderSection(BlockPos origin) { this.origin = origin; }

        public BlockPos getOrigin() { return origin; }

        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) { }

        void updateGlobalBlockEntities(Collection<?> blockEntities) { }

        class RebuildTask {
            private final List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers = new ArrayList<>();

            public void cancel() { }

            public CompletableFuture<?> doTask(SectionBufferBuilderPack buffers) { return CompletableFuture.completedFuture(null); }
        }
    }
}
