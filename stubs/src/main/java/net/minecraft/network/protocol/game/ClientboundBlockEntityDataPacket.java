// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
