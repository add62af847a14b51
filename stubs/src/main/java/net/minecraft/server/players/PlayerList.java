// Stand-in for Minecraft's PlayerList (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { }

    public List<ServerPlayer> getPlayers() { return List.copyOf(this.players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : this.players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** The player joins: listed, put into its level, and PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        this.players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** PlayerLoggedOutEvent is posted, then the player leaves its level and the list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.connection.disconnect();
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        this.players.remove(player);
    }
}
