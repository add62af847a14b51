// Stand-in for NeoForge's AddSectionGeometryEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Records the renderers added for one section, so a host or test can run them. */
public class AddSectionGeometryEvent extends net.neoforged.bus.api.Event {
    public interface AdditionalSectionRenderer { void render(SectionRenderingContext context); }
    public static final class SectionRenderingContext {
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
