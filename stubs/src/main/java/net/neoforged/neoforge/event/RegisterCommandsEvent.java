// Stand-in for NeoForge's RegisterCommandsEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {
}
