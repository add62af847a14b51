// Stand-in for Minecraft's BlockBehaviour (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's settings and the behaviour a subclass may override; the defaults are those of a plain full cube. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float friction;
    protected final float speedFactor;
    protected final boolean hasLootTable;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.hasLootTable = properties.hasLootTable;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /**
     * Full opacity (15) follows canOcclude alone, unlike Minecraft, where only a block that is
     * solid render, with a full-cube occlusion shape, gets the top value.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.canOcclude() ? 15 : propagatesSkylightDown(state, level, pos) ? 0 : 1;
    }

    /**
     * Minecraft instead passes skylight through any block whose shape is not a full cube and that
     * holds no fluid; here only the occlusion flag is checked, whatever the shape.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.canOcclude() && state.getFluidState().isEmpty();
    }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    /**
     * The placement context is ignored. Minecraft also refuses replacement when the held item is
     * this block's own item, which this stub never does.
     */
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) { return properties.replaceable; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tick(state, level, pos, random);
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected float getDestroySpeed(BlockState state, BlockGetter level, BlockPos pos) { return properties.destroyTime; }

    public static class Properties {
        float destroyTime;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean dynamicShape;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean liquid;
        boolean isAir;
        boolean hasLootTable = true;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float friction = 0.6F;
        float speedFactor = 1.0F;

        public static Properties of() { return new Properties(); }

        /**
         * The explosion resistance argument is dropped; Minecraft keeps it as the block's blast
         * resistance.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties dynamicShape() {
            dynamicShape = true;
            return this;
        }

        public Properties randomTicks() {
            isRandomlyTicking = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties liquid() {
            liquid = true;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties noLootTable() {
            hasLootTable = false;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties speedFactor(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }
    }

    /** One combination of property values of a block; states of a block are made once, so == compares them. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        Map<Map<Property<?>, Comparable<?>>, BlockState> table = Collections.emptyMap();

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

        public boolean isAir() { return owner.properties.isAir; }

        public boolean liquid() { return owner.properties.liquid; }

        public boolean canOcclude() { return owner.properties.canOcclude; }

        public boolean canBeReplaced() { return owner.properties.replaceable; }

        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        /** Solid for placement and support: not air, not liquid and not passable. */
        public boolean isSolid() { return !isAir() && !liquid() && owner.hasCollision && !canBeReplaced(); }

        /**
         * Only the occlusion flag and the dynamic-shape flag decide this. Minecraft also needs the
         * occlusion shape to be a full cube, so an occluding slab counts as solid render here but
         * not there.
         */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && !owner.properties.dynamicShape; }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor; }

        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.properties.soundType; }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.getDestroySpeed(asState(), level, pos); }

        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
            return owner.useWithoutItem(asState(), level, hitResult.getBlockPos(), player, hitResult);
        }

        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            Comparable<?> current = values.get(property);
            if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (current.equals(value)) return asState();
            Map<Property<?>, Comparable<?>> wanted = new java.util.HashMap<>(values);
            wanted.put(property, value);
            BlockState state = table.get(wanted);
            if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
            return state;
        }

        public Map<Property<?>, Comparable<?>> getValues() { return values; }

        // Hooks the smooth-terrain mixins attach to: no face culling or suffocation here.
        public boolean skipRendering(BlockState neighbor, Direction direction) { return false; }

        public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction direction) { return Shapes.empty(); }

        /**
         * Minecraft by default instead makes a block suffocating when it blocks motion and its
         * collision shape is a full cube.
         */
        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return false; }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                text.append('[');
                String separator = "";
                for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                    text.append(separator).append(entry.getKey().getName()).append('=').append(name(entry.getKey(), entry.getValue()));
                    separator = ",";
                }
                text.append(']');
            }
            return text.toString();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
            return property.getName((T) value);
        }
    }
}
