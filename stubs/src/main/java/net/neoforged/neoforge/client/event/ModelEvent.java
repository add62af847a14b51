// Stand-in for NeoForge's ModelEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class ModelEvent extends net.neoforged.bus.api.Event {
    public static class BakingCompleted extends ModelEvent {
    }
    public static class ModifyBakingResult extends ModelEvent {
    }
    public static class RegisterAdditional extends ModelEvent {
    }
}
