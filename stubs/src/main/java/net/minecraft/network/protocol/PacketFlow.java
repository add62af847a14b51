// Stand-in for Minecraft's PacketFlow (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isClientbound() { return this == CLIENTBOUND; }
}
