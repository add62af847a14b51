// Stand-in for Minecraft's StreamCodec (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
}
