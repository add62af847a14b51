// Stand-in for Minecraft's ClientboundBlockUpdatePacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockUpdatePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
