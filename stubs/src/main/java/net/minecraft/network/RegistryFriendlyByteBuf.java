// Stand-in for Minecraft's RegistryFriendlyByteBuf (Minecraft is not served here): only what objanim calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(io.netty.buffer.ByteBuf source) {
        super(source);
    }
}
