// Stand-in for Minecraft's ClientGamePacketListener (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
