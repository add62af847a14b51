// Stand-in for NeoForge's IPayloadHandler (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
