// Stand-in for Minecraft's Level (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A level is a map of block states by position (air where nothing is set), the block entities by
 * position, a list of entities and the game time. Every chunk is loaded; a chunk is a view over
 * the same map.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create(System.nanoTime());
    public boolean restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) { return Level.this.getChunk(chunkX, chunkZ); }
    };
    private final Holder<Biome> biome = Holder.direct(new Biome(Biome.Precipitation.RAIN));
    protected long gameTime;
    private float rainLevel;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override public boolean isClientSide() { return this.isClientSide; }
    public ResourceKey<Level> dimension() { return this.dimension; }
    /**
     * Always null here, even when the level is not client side; the game's server level gives its
     * server.
     */
    public MinecraftServer getServer() { return null; }
    public RandomSource getRandom() { return this.random; }
    public long getGameTime() { return this.gameTime; }
    /**
     * The same as game time here; the game keeps a separate day time that can be set on its own.
     */
    public long getDayTime() { return this.gameTime; }
    public WorldBorder getWorldBorder() { return this.worldBorder; }
    public DamageSources damageSources() { return this.damageSources; }
    /**
     * Always null here; the game's levels give their registry access.
     */
    public HolderLookup.Provider registryAccess() { return null; }
    public FeatureFlagSet enabledFeatures() { return this.enabledFeatures; }

    /** The lookup of a registry's entries; the mod reads blocks only, which is what this gives. */
    @SuppressWarnings("unchecked")
    public <T> HolderGetter<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return (HolderGetter<T>) BuiltInRegistries.BLOCK.asLookup();
    }

    public ChunkSource getChunkSource() { return this.chunkSource; }
    public void setRainLevel(float rainLevel) { this.rainLevel = rainLevel; }
    public boolean isRaining() { return this.rainLevel > 0.2F; }
    /**
     * Every position shares one rain biome here, while the game's biomes vary by position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return this.biome; }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : this.entities.values()) if (e instanceof Player player) players.add(player);
        return players;
    }

    // ---- height and chunks ----
    public int getMinBuildHeight() { return -64; }
    /**
     * Fixed at 384 (from -64) for every dimension; the game takes both from the dimension type.
     */
    public int getHeight() { return 384; }
    public int getMaxBuildHeight() { return this.getMinBuildHeight() + this.getHeight(); }
    public int getMinSection() { return this.getMinBuildHeight() >> 4; }
    public int getMaxSection() { return this.getMaxBuildHeight() >> 4; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < this.getMinBuildHeight() || pos.getY() >= this.getMaxBuildHeight(); }
    public boolean isInWorldBounds(BlockPos pos) { return !this.isOutsideBuildHeight(pos) && this.worldBorder.isWithinBounds(pos); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    /**
     * Every position within build height and inside the border counts as loaded, since there is no
     * chunk loading here.
     */
    public boolean isLoaded(BlockPos pos) { return this.isInWorldBounds(pos); }
    public boolean mayInteract(Player player, BlockPos pos) { return this.worldBorder.isWithinBounds(pos); }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return this.chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return this.getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The top of the highest non-air block of the column, or the bottom of the level. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and any non-air block counts, while most of the game's
        // types leave some kinds of block out.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = this.getMaxBuildHeight() - 1; y >= this.getMinBuildHeight(); y--) {
            if (!this.getBlockState(pos.set(x, y, z)).isAir()) return y + 1;
        }
        return this.getMinBuildHeight();
    }

    /** The sky is seen where every block from the position up lets sky light down. */
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos.MutableBlockPos at = pos.mutable(); at.getY() < this.getMaxBuildHeight(); at.move(Direction.UP)) {
            if (!this.getBlockState(at).propagatesSkylightDown(this, at)) return false;
        }
        return true;
    }

    /** Sky light is full where the sky is seen; block light is what was set at the position, else zero. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? (this.canSeeSky(pos) ? 15 : 0) : this.blockLight.getOrDefault(pos, 0);
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = this.isOutsideBuildHeight(pos) ? null : this.blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return this.blockEntities.get(pos); }


    /**
     * Stores the state; on the server the old state's onRemove and the new one's onPlace run around
     * it. The block entity of a changed block goes and the new block's one is made. Flag 2 sends
     * the update (sendBlockUpdated), flag 64 is a piston move. Neighbour updates are not modelled.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (this.isOutsideBuildHeight(pos)) return false;
        BlockState old = this.getBlockState(pos);
        if (old == state) return false;
        BlockPos key = pos.immutable();
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (state.isAir()) this.blocks.remove(key);
        else this.blocks.put(key, state);
        if (!this.isClientSide) old.onRemove(this, key, state, moving);
        if (old.getBlock() != state.getBlock()) {
            this.removeBlockEntity(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) this.setBlockEntity(created);
            }
        } else {
            BlockEntity be = this.blockEntities.get(key);
            if (be != null) be.setBlockState(state);
        }
        if (!this.isClientSide) state.onPlace(this, key, old, moving);
        if ((flags & Block.UPDATE_CLIENTS) != 0) this.sendBlockUpdated(key, old, state, flags);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return this.setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return this.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0)); }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        BlockEntity old = this.blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = this.blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    /**
     * Empty here; the game's server level sends the change to the players watching the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public void blockUpdated(BlockPos pos, Block block) {
    }

    /**
     * No tick is scheduled here, so the block's scheduled tick never runs; the game runs it after
     * the delay.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /**
     * Empty here, as are the particle, break-progress and sound methods below; in the game they
     * show effects or tell clients.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- entities ----
    /** Adds the entity unless an EntityJoinLevelEvent handler cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        this.entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by a removed entity: it leaves the level. */
    public void entityRemoved(Entity entity) {
        if (this.entities.remove(entity.getId(), entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.onRemovedFromLevel();
        }
    }

    public Entity getEntity(int id) { return this.entities.get(id); }
    protected Iterable<Entity> entities() { return List.copyOf(this.entities.values()); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : List.copyOf(this.entities.values())) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return this.getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : this.getEntities(null, box)) {
            if (type.isInstance(e) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return this.getEntitiesOfClass(type, box, e -> true); }

    /** The collision shapes of the blocks the box touches, each moved to its block. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockState state = this.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) continue;
                    for (AABB b : state.getCollisionShape(this, pos).toAabbs()) {
                        shapes.add(Shapes.box(b.minX + x, b.minY + y, b.minZ + z, b.maxX + x, b.maxY + y, b.maxZ + z));
                    }
                }
        return shapes;
    }

    /** Entities are not solid in the stand-in. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) { return List.of(); }

    /** Runs the ticker the block of a block entity gives, if any. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntity(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
            if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    /**
     * Every entity once in added order, each after its old position is kept; removed ones are
     * skipped. The tick events are posted around each tick, as the game does (a cancelled Pre skips it).
     */
    protected void tickEntities() {
        for (Entity e : List.copyOf(this.entities.values())) {
            if (e.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            if (e instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            e.tick();
            if (e instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }

    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(this.blockEntities.values())) {
            if (!be.isRemoved()) this.tickBlockEntity(be);
        }
    }

    private final Map<BlockPos, Integer> blockLight = new HashMap<>();

    /** Sets the block light at a position, as a light source near it would: there is no light engine. */
    public void setBlockLight(BlockPos pos, int light) { this.blockLight.put(pos.immutable(), light); }
}
