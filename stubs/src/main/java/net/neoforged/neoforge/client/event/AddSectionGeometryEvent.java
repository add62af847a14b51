// Stand-in for NeoForge's AddSectionGeometryEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class AddSectionGeometryEvent extends net.neoforged.bus.api.Event {
    public interface AdditionalSectionRenderer { void render(SectionRenderingContext context); }
    public static final class SectionRenderingContext {
    }
}
