// Stand-in for Minecraft's ServerGamePacketListenerImpl (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** The player's connection: what is sent goes to PacketDistributor's sink, as there is no network. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { PacketDistributor.deliver(PacketFlow.CLIENTBOUND, this.player, packet); }
    public int latency() { return 0; }
    public boolean isDisconnected() { return this.disconnected; }
    public void disconnect() { this.disconnected = true; }

    public void handleMovePlayer(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) { }

    private boolean isPlayerCollidingWithAnythingNew(net.minecraft.world.level.LevelReader level, net.minecraft.world.phys.AABB box, double x, double y, double z) { return false; }

    public void teleport(double x, double y, double z, float yRot, float xRot) { this.player.setPos(x, y, z); }
}
