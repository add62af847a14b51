// Stand-in for Minecraft's ServerLevel (Minecraft is not served here): only what objanim calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends net.minecraft.world.level.Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.entityManager = this.createEntityManager(this::storedEntitiesIn,
                new SimpleRegionStorage(server.getWorldPath(LevelResource.ROOT).resolve("entities")));
    }

    @Override public MinecraftServer getServer() { return this.server; }
    public ServerChunkCache getChunkSource() { return this.chunkSource; }
    public DimensionDataStorage getDataStorage() { return this.dataStorage; }
    public GameRules getGameRules() { return this.server.getGameRules(); }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /** The block entity's update packet, if it gives one, goes to the players that see the chunk. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = this.getBlockEntity(pos);
        Packet<?> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer player : this.chunkSource.chunkMap.getPlayers(new ChunkPos(pos), false)) player.connection.send(packet);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : this.entities()) if (e instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Puts a joining player into the level's entity list. */
    public void addNewPlayer(ServerPlayer player) { this.addFreshEntity(player); }

    public Entity getEntity(UUID uuid) {
        for (Entity e : this.entities()) if (uuid.equals(e.getUUID())) return e;
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** One game tick: the game time, the due block ticks, then the entities, then the ticking block entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        this.gameTime++;
        this.runBlockTicks();
        this.tickEntities();
        this.tickBlockEntities();
    }

    protected final PersistentEntitySectionManager<Entity> entityManager;

    /** The level's chunk storage over the given region storage; a subclass may give its own. */
    protected ChunkMap createChunkMap(SimpleRegionStorage storage) { return new ChunkMap(this, storage); }

    /** The level's entity manager over the given region storage; a subclass may give its own. */
    protected PersistentEntitySectionManager<Entity> createEntityManager(LongFunction<List<Entity>> entitiesInChunk, SimpleRegionStorage storage) {
        return new PersistentEntitySectionManager<>(entitiesInChunk, new EntityStorage(storage));
    }

    /** The entities a chunk's entity save holds: all but the players. */
    private List<Entity> storedEntitiesIn(long chunkPos) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : this.entities()) {
            if (!(e instanceof ServerPlayer) && !e.isRemoved() && new ChunkPos(e.blockPosition()).toLong() == chunkPos) found.add(e);
        }
        return found;
    }

    /** A starting level takes in what its storage holds: the saved chunks, then the entities, as their chunks load. */
    public void loadStored() {
        this.chunkSource.chunkMap.loadStored();
        for (CompoundTag chunk : new SimpleRegionStorage(this.server.getWorldPath(LevelResource.ROOT).resolve("entities")).readAll()) {
            ListTag entities = chunk.getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                EntityType.loadEntityRecursive(entities.getCompound(i), this, e -> this.addFreshEntity(e) ? e : null);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) { }

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    /** A block tick delay ticks from now; one already waiting for the same block there is kept instead. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (ScheduledTick t : this.scheduledTicks) if (t.pos().equals(pos) && t.block() == block) return;
        this.scheduledTicks.add(new ScheduledTick(pos.immutable(), block, this.gameTime + delay));
    }

    /** Runs each due block tick whose block still stands at its position. */
    private void runBlockTicks() {
        for (ScheduledTick t : List.copyOf(this.scheduledTicks)) {
            if (t.due() > this.gameTime) continue;
            this.scheduledTicks.remove(t);
            BlockState state = this.getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), this.random);
        }
    }
}
