// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
