// Stand-in for NeoForge's ScreenEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class ScreenEvent extends net.neoforged.bus.api.Event {
    public static class Closing extends ScreenEvent {
    }
    public static abstract class Init extends ScreenEvent {
    }
    public static abstract class Render extends ScreenEvent {
    }
}
