// Stand-in for Minecraft's ServerPlayerGameMode (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return this.gameType; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == this.gameType) return false;
        this.gameType = type;
        // Unlike Minecraft, flying is left unchanged and no abilities or player-info packet is
        // sent.
        this.player.getAbilities().instabuild = type == GameType.CREATIVE;
        this.player.getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        this.player.getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        this.player.getAbilities().invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        return true;
    }
}
