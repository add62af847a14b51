// Stand-in for NeoForge's ViewportEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
    public static class ComputeCameraAngles extends ViewportEvent {
    }
}
