// Stand-in for Minecraft's PacketUtils (Minecraft is not served here): only what objanim calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

/** There is one thread here: packets are always handled on it. */
public class PacketUtils {
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) { }
}
