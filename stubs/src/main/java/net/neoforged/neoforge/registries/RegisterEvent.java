// Stand-in for NeoForge's RegisterEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent extends net.neoforged.bus.api.Event {
}
