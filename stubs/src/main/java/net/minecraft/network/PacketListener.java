// Stand-in for Minecraft's PacketListener (Minecraft is not served here): only what objanim calls.
package net.minecraft.network;

public interface PacketListener {
}
