// Stand-in for Minecraft's ServerPlayer (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override public MinecraftServer getServer() { return this.server; }
    public ServerLevel serverLevel() { return (ServerLevel) this.level(); }
    @Override public boolean isCreative() { return this.gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return this.gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean hasDisconnected() { return this.connection.isDisconnected(); }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public boolean hasPermissions(int level) { return this.permissionLevel >= level; }
    public boolean canUseGameMasterBlocks() { return this.getAbilities().instabuild && this.hasPermissions(2); }

    /**
     * Always true here; Minecraft's check also applies spawn protection.
     */
    public boolean mayInteract(Level level, BlockPos pos) { return true; }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType type) {
        return type.isBlockPlacingRestricted() && (type == GameType.SPECTATOR || !this.mayBuild());
    }

    /** The chunks within ten of the player's chunk. */
    public ChunkTrackingView getChunkTrackingView() {
        // A fixed ten-chunk square here; Minecraft follows the view distance.
        int cx = this.blockPosition().getX() >> 4, cz = this.blockPosition().getZ() >> 4;
        return (x, z) -> Math.abs(x - cx) <= 10 && Math.abs(z - cz) <= 10;
    }

    /**
     * This only sets the menu; Minecraft's openMenu also closes the open container and sends an
     * open-screen packet.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        this.containerCounter = this.containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(this.containerCounter, this.getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        return OptionalInt.of(this.containerCounter);
    }
}
