// Stand-in for NeoForge's PacketDistributor (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.network;

public final class PacketDistributor {
}
