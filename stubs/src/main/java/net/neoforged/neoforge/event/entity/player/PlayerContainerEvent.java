// Stand-in for NeoForge's PlayerContainerEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerContainerEvent extends PlayerEvent {
    public static class Open extends PlayerContainerEvent {
    }
    public static class Close extends PlayerContainerEvent {
    }
}
