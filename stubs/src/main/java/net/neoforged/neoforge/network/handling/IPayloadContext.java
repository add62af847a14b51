// Stand-in for NeoForge's IPayloadContext (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
