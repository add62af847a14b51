// Stand-in for Minecraft's MinecraftServer (Minecraft is not served here): only what objanim calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The integrated server: its levels (an overworld from the start), its players, its command
 * dispatcher and its tick count. The thread that made it is the server thread.
 */
public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final CommandDispatcher<CommandSourceStack> commandDispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> pending = new ArrayDeque<>();
    private final Path worldPath;
    private int tickCount;

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.levels.put(Level.OVERWORLD, this.createLevel(Level.OVERWORLD));
        for (ServerLevel level : this.levels.values()) level.loadStored();
    }

    /** A level of this server; a subclass may give its own. */
    protected ServerLevel createLevel(ResourceKey<Level> dimension) { return new ServerLevel(this, dimension); }

    public ServerLevel overworld() { return this.levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return this.levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return this.levels.values(); }
    public PlayerList getPlayerList() { return this.playerList; }
    public GameRules getGameRules() { return this.gameRules; }
    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return this.commandDispatcher; }
    public int getTickCount() { return this.tickCount; }
    public boolean isDedicatedServer() { return false; }
    public boolean isSameThread() { return Thread.currentThread() == this.serverThread; }
    public Path getWorldPath(LevelResource resource) { return this.worldPath.resolve(resource.getId()).normalize(); }

    /** Runs the task now on the server thread; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (this.isSameThread()) {
            task.run();
        } else {
            synchronized (this.pending) {
                this.pending.add(task);
            }
        }
    }

    /** One server tick: queued tasks, then the tick events around every level's tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        this.tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (Runnable task; (task = this.poll()) != null; ) task.run();
        for (ServerLevel level : this.levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    private Runnable poll() {
        synchronized (this.pending) {
            return this.pending.poll();
        }
    }
}
