/*
 * Implements a snow block that can be pressed down: its block state holds the layer count and
 * whether it came from a full snow block, while a ShovelSculptedBlockEntity at the same position
 * holds the original snow state, per-point compression and the amount of snow material. The static
 * helpers convert between vanilla snow states and sculpted states, and derive heights through
 * SnowCompressionMath and SnowOverlayMath. Collision either comes from the original snow state or
 * is empty, depending on the configured SurfaceNetCollisionMode. Random ticks remove or melt the
 * block, heal compression while it snows, and try to hand the position back through
 * SnowMaterialHandler.normalizeFlatSnowOwner.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.snow.SnowMaterialHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowSculptedBlock extends ShovelSculptedBlock {
    /**
     * HEIGHT_STEP is 0.1, so MAX_PRESS_DEPTH works out to 1.0 - 0.1 = 0.9, and snapToStep rounds
     * to multiples of 0.1.
     */
    public static final float HEIGHT_STEP = 1.0F / 10.0F;
    public static final float SNOW_BLOCK_HEIGHT = 1.0F;
    public static final float MAX_PRESS_DEPTH = SNOW_BLOCK_HEIGHT - HEIGHT_STEP;
    public static final float HEAL_STEP = 0.035F;
    /**
     * Set on sculpted states that came from a full snow block; isSnowBlockSource, updateShape,
     * randomTick and restoredStateFor all branch on it.
     */
    public static final BooleanProperty SNOW_BLOCK_SOURCE = BooleanProperty.create("snow_block_source");
    /**
     * Read once when the class loads and reused by every makeStuckInBlock call in entityInside.
     */
    private static final Vec3 SNOW_STUCK_MULTIPLIER = SurfaceNetVisualSnowMovement.stuckMultiplier();

    public SnowSculptedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // One layer and no snow-block source, which matches the fallback of 1 that snowLayers uses
        // for states without a layer count.
        registerDefaultState(stateDefinition.any()
                .setValue(SnowLayerBlock.LAYERS, 1)
                .setValue(SNOW_BLOCK_SOURCE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Both properties must be registered here, or the setValue calls in the constructor would
        // fail because the properties would be absent from the state.
        builder.add(SnowLayerBlock.LAYERS, SNOW_BLOCK_SOURCE);
    }

    public static boolean isVanillaSoftSnow(BlockState state) {
        return state != null && (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK));
    }

    public static boolean isTreadableSnow(BlockState state) {
        if (state == null) return false;
        return isVanillaSoftSnow(state) || state.getBlock() instanceof SnowSculptedBlock;
    }

    /**
     * A sculpted state that lacks the property counts as false rather than throwing.
     */
    public static boolean isSnowBlockSource(BlockState state) {
        if (state == null) return false;
        if (state.is(Blocks.SNOW_BLOCK)) return true;
        return state.getBlock() instanceof SnowSculptedBlock
                && state.hasProperty(SNOW_BLOCK_SOURCE)
                && state.getValue(SNOW_BLOCK_SOURCE);
    }

    /**
     * A full snow block counts as 8 layers; a null state or one without LAYERS falls back to 1,
     * and every result goes through sanitizeLayers.
     */
    public static int snowLayers(BlockState state) {
        if (state != null && state.is(Blocks.SNOW_BLOCK)) return 8;
        int layers = 1;
        if (state != null && state.hasProperty(SnowLayerBlock.LAYERS)) {
            layers = state.getValue(SnowLayerBlock.LAYERS);
        }
        return SnowCompressionMath.sanitizeLayers(layers);
    }

    public static BlockState withLayers(BlockState state, int layers) {
        // A null state, or one without LAYERS, is returned unchanged, so callers can get null
        // back.
        if (state == null || !state.hasProperty(SnowLayerBlock.LAYERS)) return state;
        return state.setValue(SnowLayerBlock.LAYERS, SnowCompressionMath.sanitizeLayers(layers));
    }

    public static BlockState vanillaStateFor(BlockState state) {
        return withLayers(Blocks.SNOW.defaultBlockState(), snowLayers(state));
    }

    /**
     * Copies both the layer count and the source flag from sourceState; for example, a vanilla
     * SNOW_BLOCK source gives 8 layers (after sanitizing) with the flag set to true.
     */
    public static BlockState sculptedStateFor(BlockState sculptedState, BlockState sourceState) {
        BlockState result = withLayers(sculptedState, snowLayers(sourceState));
        if (result == null || !result.hasProperty(SNOW_BLOCK_SOURCE)) return result;
        return result.setValue(SNOW_BLOCK_SOURCE, isSnowBlockSource(sourceState));
    }

    /**
     * A snow-block source becomes a full SNOW_BLOCK again; anything else becomes a vanilla snow
     * layer with the same layer count.
     */
    public static BlockState restoredStateFor(BlockState state) {
        return isSnowBlockSource(state) ? Blocks.SNOW_BLOCK.defaultBlockState() : vanillaStateFor(state);
    }

    public static float snowSurfaceHeight(BlockState state) {
        return SnowCompressionMath.surfaceHeight(snowLayers(state));
    }

    public static float maxCompression(BlockState originalState) {
        return SnowCompressionMath.maxCompression(snowLayers(originalState));
    }

    public static float restingDisplacement(BlockState originalState) {
        return 0.0F;
    }

    public static float visualHeight(BlockState originalState, float compression) {
        return SnowCompressionMath.visibleHeight(snowLayers(originalState), compression);
    }

    /**
     * Passes the world x/z to SnowOverlayMath.visibleThickness, whereas the two-argument overload
     * uses SnowCompressionMath and ignores position.
     */
    public static float visualHeight(BlockState originalState, float compression, double worldX, double worldZ) {
        return SnowOverlayMath.visibleThickness(snowLayers(originalState), compression, worldX, worldZ);
    }

    public static float visualHeightFromDisplacement(BlockState originalState, float compression) {
        return SnowCompressionMath.visibleHeight(snowLayers(originalState), compression);
    }

    public static float snowCollisionHeight(BlockState state) {
        return 0.0F;
    }

    public static float legacyRestingDisplacement(BlockState originalState) {
        return MAX_PRESS_DEPTH;
    }

    /**
     * Example: 0.37 / 0.1 = 3.7, which rounds to 4 and gives about 0.4.
     */
    public static float snapToStep(float value) {
        return Math.round(value / HEIGHT_STEP) * HEIGHT_STEP;
    }

    /**
     * All three must hold: it is raining, the position sees the sky, and the biome's precipitation
     * there is snow.
     */
    public static boolean isSnowingAt(Level level, BlockPos pos) {
        return level.isRaining()
                && level.canSeeSky(pos)
                && level.getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.SNOW;
    }

    /**
     * Any mode other than DISABLED or VANILLA_VOXEL_SHAPE counts as visual-only, and so does a
     * null mode, because the comparisons only test inequality.
     */
    public static boolean usesVisualOnlyCollision() {
        SurfaceNetCollisionMode mode = SmoothTerrainConfigManager.getSurfaceNetCollisionMode();
        return mode != SurfaceNetCollisionMode.DISABLED && mode != SurfaceNetCollisionMode.VANILLA_VOXEL_SHAPE;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // In visual-only modes vanilla movement meets no voxel box here; otherwise collision is
        // that of the original snow state at this position.
        if (usesVisualOnlyCollision()) {
            return Shapes.empty();
        }
        return originalState(level, pos).getCollisionShape(level, pos, context);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState original = originalState(level, pos);
        // The outline is at least 1/16 tall, so the box never collapses to zero height.
        float height = Math.max(1.0F / 16.0F, snowSurfaceHeight(original));
        return Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, height, 1.0D);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        boolean visualOnly = usesVisualOnlyCollision();
        boolean visualFootContact = false;
        // Only players in visual-only modes are tested against the visible snow surface; every
        // other entity relies on its in-block state below.
        if (visualOnly && entity instanceof Player) {
            double supportY = SurfaceNetPlayerCollision.preparedVisualMediumSupportY(entity);
            // In heightfield-only mode, fall back to the player's feet, but only
            // while the player actually touches the ground.
            if (!Double.isFinite(supportY)
                    && SmoothTerrainConfigManager.getSurfaceNetCollisionMode() == SurfaceNetCollisionMode.HEIGHTFIELD_ONLY
                    && (entity.onGround() || entity.verticalCollisionBelow)) {
                // Places the support just below the player's feet by the configured collision
                // epsilon.
                supportY = entity.getBoundingBox().minY - SmoothTerrainConfigManager.getCollisionEpsilon();
            }
            if (Double.isFinite(supportY)) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                // Uses the block entity's stored original when there is one; otherwise it rebuilds
                // a snow layer from this state.
                BlockState original = blockEntity instanceof ShovelSculptedBlockEntity snow
                        ? snow.getSnowOriginalState()
                        : vanillaStateFor(state);
                // Offsets of the entity's centre from the block's corner, used to sample
                // compression at the point under the entity.
                float u = (float) (entity.getX() - pos.getX());
                float v = (float) (entity.getZ() - pos.getZ());
                float compression = blockEntity instanceof ShovelSculptedBlockEntity snow
                        ? snow.getSnowCompression(u, v)
                        : 0.0F;
                double visibleTopY = SnowOverlayMath.visibleTop(
                        pos.getY(),
                        (float) supportY,
                        snowLayers(original),
                        compression,
                        entity.getX(),
                        entity.getZ());
                visualFootContact = SnowOverlayMath.isVisualFootContact(
                        pos.getX(),
                        pos.getY(),
                        pos.getZ(),
                        entity.getX(),
                        entity.getBoundingBox().minY,
                        entity.getZ(),
                        supportY,
                        visibleTopY);
            }
        }
        // A player in a visual-only mode needs visual foot contact; any other entity counts as
        // touching when its in-block state is this block.
        boolean livingContact = visualOnly && entity instanceof Player
                ? visualFootContact
                : entity.getInBlockState().is(this);
        // Non-living entities are always slowed, and living ones only on contact.
        if (!(entity instanceof LivingEntity) || livingContact) {
            entity.makeStuckInBlock(state, SNOW_STUCK_MULTIPLIER);
        }
    }

    /**
     * Priority order: a snow-block source always gives a full SNOW_BLOCK; otherwise the block
     * entity's stored original is used if it is a vanilla snow layer; otherwise a snow layer is
     * built from the live state's layer count.
     */
    static BlockState originalState(BlockGetter level, BlockPos pos) {
        BlockState liveState = level.getBlockState(pos);
        if (isSnowBlockSource(liveState)) return Blocks.SNOW_BLOCK.defaultBlockState();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShovelSculptedBlockEntity snow) {
            BlockState original = snow.getSnowOriginalState();
            if (original != null && original.is(Blocks.SNOW)) {
                return original;
            }
        }
        return vanillaStateFor(level.getBlockState(pos));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs only on the server, for non-creative players, and when a sculpted block entity is
        // present; the stored eighths of snow drop from the block centre with zero velocity before
        // the normal destroy handling.
        if (level instanceof ServerLevel serverLevel && !player.isCreative()
                && level.getBlockEntity(pos) instanceof ShovelSculptedBlockEntity snow) {
            SnowMaterialHandler.dropSnowMass(serverLevel, Vec3.atCenterOf(pos), snow.getSnowMaterialEighths(),
                    Vec3.ZERO);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos) {
        // Snow-block sources never break from neighbour changes; other states turn to air once the
        // original snow layer can no longer survive here.
        if (isSnowBlockSource(state)) return state;
        BlockState original = originalState(level, pos);
        return original.canSurvive(level, pos) ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof ShovelSculptedBlockEntity snow) {
            BlockState original = snow.getSnowOriginalState();
            // The stored original is used only if it is a vanilla snow layer, so that the survival
            // and melting checks below always test snow-layer behaviour.
            if (original == null || !original.is(Blocks.SNOW)) {
                original = vanillaStateFor(state);
            }
            // Snow-block sources skip both removal checks.
            if (!isSnowBlockSource(state)) {
                if (!original.canSurvive(level, pos)) {
                    level.removeBlock(pos, false);
                    return;
                }
                // Block light above 11 melts the snow, as for a vanilla snow layer: the original
                // layer's drops spawn and the block is removed.
                if (level.getBrightness(LightLayer.BLOCK, pos) > 11) {
                    Block.dropResources(original, level, pos);
                    level.removeBlock(pos, false);
                    return;
                }
            }

            // Uncompressed snow may be handed back to its flat owner right away.
            if (snow.getMaxSnowCompression() <= 1.0E-5F
                    && SnowMaterialHandler.normalizeFlatSnowOwner(level, pos, state, snow)) return;
            // Compression only heals while it is snowing here.
            if (!isSnowingAt(level, pos)) return;
            // Each healing tick relaxes compression by HEAL_STEP (0.035); normalization is
            // attempted only when the relax call returns true.
            if (snow.relaxSnowCompression(HEAL_STEP, true)) {
                SnowMaterialHandler.normalizeFlatSnowOwner(level, pos, state, snow);
            }
            // Returning here keeps the fallback below for positions without a block entity.
            return;
        }

        // Without a block entity, fall back to the plain restored snow state.
        level.setBlockAndUpdate(pos, restoredStateFor(state));
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Blocks no light and lets skylight pass straight down, so the snow does not darken the
        // blocks beneath it.
        return 0;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        if (context == null) return false;
        BlockEntity blockEntity = context.getLevel().getBlockEntity(context.getClickedPos());
        // Replaceable only with a sculpted block entity holding at most one eighth of material;
        // for example, 1 allows replacement and 2 does not.
        return blockEntity instanceof ShovelSculptedBlockEntity snow
                && snow.getSnowMaterialEighths() <= 1;
    }
}
