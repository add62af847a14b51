// Stand-in for Minecraft's ByteBufCodecs (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.codec;

public interface ByteBufCodecs {
}
