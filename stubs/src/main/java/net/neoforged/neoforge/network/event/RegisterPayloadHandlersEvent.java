// Stand-in for NeoForge's RegisterPayloadHandlersEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event {
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
