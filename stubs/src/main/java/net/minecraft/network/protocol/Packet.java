// Stand-in for Minecraft's Packet (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
