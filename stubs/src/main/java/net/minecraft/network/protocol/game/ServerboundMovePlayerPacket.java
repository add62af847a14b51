// Stand-in for Minecraft's ServerboundMovePlayerPacket (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
    protected final boolean hasPos;

    public ServerboundMovePlayerPacket(boolean hasPos) {
        this.hasPos = hasPos;
    }

    public boolean hasPosition() {
        return hasPos;
    }
}
