// Stand-in for Minecraft's FriendlyByteBuf (Minecraft is not served here): only what objanim calls.
package net.minecraft.network;

public class FriendlyByteBuf {
}
