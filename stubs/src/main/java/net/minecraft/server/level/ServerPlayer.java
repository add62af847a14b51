// Stand-in for Minecraft's ServerPlayer (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
