// Stand-in for Minecraft's ServerGamePacketListenerImpl (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
}
