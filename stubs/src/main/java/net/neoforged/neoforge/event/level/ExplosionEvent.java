// Stand-in for NeoForge's ExplosionEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event.level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    public static class Start extends ExplosionEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class Detonate extends ExplosionEvent {
    }
}
