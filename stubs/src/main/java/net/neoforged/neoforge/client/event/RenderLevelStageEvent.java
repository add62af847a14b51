// Stand-in for NeoForge's RenderLevelStageEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    public static class Stage {
    }
}
