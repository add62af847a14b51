// Stand-in for NeoForge's AddSectionGeometryEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Records the renderers added for one section, so a host or test can run them. */
public class AddSectionGeometryEvent extends net.neoforged.bus.api.Event {
    public interface AdditionalSectionRenderer { void render(SectionRenderingContext context); }
    /** The buffers, block region and pose of one section compile, as the host hands them to a renderer. */
    public static final class SectionRenderingContext {
        private final Function<RenderType, VertexConsumer> buffers;
        private final BlockAndTintGetter region;
        private final PoseStack poseStack;

        public SectionRenderingContext(Function<RenderType, VertexConsumer> buffers, BlockAndTintGetter region,
                                       PoseStack poseStack) {
            this.buffers = buffers;
            this.region = region;
            this.poseStack = poseStack;
        }

        public VertexConsumer getOrCreateChunkBuffer(RenderType renderType) { return buffers.apply(renderType); }

        public BlockAndTintGetter getRegion() { return region; }

        public PoseStack getPoseStack() { return poseStack; }
    }

    private final BlockPos sectionOrigin;
    private final Level level;
    private final List<AdditionalSectionRenderer> renderers = new ArrayList<>();

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }

    public BlockPos getSectionOrigin() { return sectionOrigin; }

    public Level getLevel() { return level; }

    public void addRenderer(AdditionalSectionRenderer renderer) { renderers.add(renderer); }

    public List<AdditionalSectionRenderer> getAdditionalRenderers() { return renderers; }
}
