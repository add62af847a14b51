// Stand-in for Minecraft's ClientboundSetEntityMotionPacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
