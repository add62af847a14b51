// Stand-in for NeoForge's GameShuttingDownEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event;

public class GameShuttingDownEvent extends net.neoforged.bus.api.Event {
}
