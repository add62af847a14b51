// Stand-in for Minecraft's CustomPacketPayload (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    public record Type<T extends CustomPacketPayload>(net.minecraft.resources.ResourceLocation id) {
    }
}
