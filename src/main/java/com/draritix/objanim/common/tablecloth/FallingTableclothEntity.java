/*
 * An entity with no movement collision that carries a ClothSimulation while the cloth falls. Each
 * server tick it moves the cloth by any entity velocity, steps it, and re-centres itself on it.
 * Once the cloth has settled, the entity replaces itself with a tablecloth block that receives the
 * cloth's colour and final vertex positions. Colour is synced to clients through entity data, and
 * each client steps its own copy of the cloth without the ageing or conversion logic. Colour, age
 * and positions go through save data, and a reloaded cloth resumes stepping.
 */
package com.draritix.objanim.common.tablecloth;

import com.draritix.objanim.common.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class FallingTableclothEntity extends Entity {

    /**
     * Synced dye id, white by default, so client copies know which colour the cloth is.
     */
    private static final EntityDataAccessor<Integer> DATA_COLOR =
        SynchedEntityData.defineId(FallingTableclothEntity.class, EntityDataSerializers.INT);

    private final ClothSimulation simulation;
    /**
     * Counts server ticks only. Conversion waits until after tick 20, and an unsettled entity is
     * removed after tick 600.
     */
    private int ticksExisted = 0;
    private static final int MAX_TICKS = 600;
    private static final int MIN_SETTLE_TICKS = 20;

    public FallingTableclothEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.simulation = new ClothSimulation();
        // The entity's own movement skips block collision; the cloth handles collision per
        // particle.
        this.noPhysics = true;
    }

    public FallingTableclothEntity(Level level, double x, double y, double z, DyeColor color) {
        this((EntityType<?>) ModRegistries.FALLING_TABLECLOTH.get(), level);
        this.setPos(x, y, z);
        this.setColor(color);
        // Unlike the registry constructor, this lays the cloth flat at the spawn point
        // immediately.
        simulation.initializeFlat(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_COLOR, DyeColor.WHITE.getId());
    }

    public void setColor(DyeColor color) {
        this.entityData.set(DATA_COLOR, color.getId());
    }

    public DyeColor getColor() {
        return DyeColor.byId(this.entityData.get(DATA_COLOR));
    }

    public ClothSimulation getSimulation() {
        return simulation;
    }

    @Override
    public void tick() {
        super.tick();

        // An entity made through the registry constructor has an unplaced cloth, which is laid
        // flat at the entity's position on its first tick.
        if (!simulation.isInitialized()) {
            simulation.initializeFlat(this.getX(), this.getY(), this.getZ());
        }

        if (this.level().isClientSide) {
            // Clients only step the cloth; ageing, motion transfer, re-centring and conversion run
            // on the server.
            simulation.simulate(this.level(), this.getX(), this.getY(), this.getZ());
            return;
        }

        ticksExisted++;

        Vec3 motion = this.getDeltaMovement();
        // Entity velocity above about 0.032 per tick (squared 0.001) is added to every free
        // vertex. Adding it to current and previous positions alike moves the cloth rigidly
        // without giving it cloth velocity. The entity velocity then decays by 5% per tick.
        if (motion.lengthSqr() > 0.001) {
            float[] verts = simulation.getVertices();
            for (int i = 0; i < ClothSimulation.VERTEX_COUNT; i++) {
                int idx = i * 7;
                if (verts[idx + 6] > 0) {
                    verts[idx + 0] += (float) motion.x;
                    verts[idx + 1] += (float) motion.y;
                    verts[idx + 2] += (float) motion.z;
                    verts[idx + 3] += (float) motion.x;
                    verts[idx + 4] += (float) motion.y;
                    verts[idx + 5] += (float) motion.z;
                }
            }
            this.setDeltaMovement(motion.scale(0.95));
        }

        simulation.simulate(this.level(), this.getX(), this.getY(), this.getZ());

        // Moving the entity to the centre of the cloth's box keeps its bounding box and saved
        // position over the cloth.
        AABB bounds = simulation.getBounds();
        double centerX = (bounds.minX + bounds.maxX) / 2.0;
        double centerY = (bounds.minY + bounds.maxY) / 2.0;
        double centerZ = (bounds.minZ + bounds.maxZ) / 2.0;
        this.setPos(centerX, centerY, centerZ);

        // A cloth that settles within the first 20 ticks is not converted yet; the check repeats
        // every tick.
        if (ticksExisted > MIN_SETTLE_TICKS && simulation.isSettled()) {
            convertToBlock();
            return;
        }

        if (ticksExisted > MAX_TICKS) {
            this.discard();
        }
    }

    /**
     * Places the block in the cell that holds the cloth's horizontal centre at its lowest point,
     * but only if that cell can be replaced. The entity is discarded either way, so an occupied
     * spot loses the cloth. Flag 3 updates neighbours and sends the change to clients.
     */
    private void convertToBlock() {
        if (this.level().isClientSide) return;

        AABB bounds = simulation.getBounds();
        BlockPos placePos = BlockPos.containing(
            (bounds.minX + bounds.maxX) / 2.0,
            bounds.minY,
            (bounds.minZ + bounds.maxZ) / 2.0
        );

        if (this.level().getBlockState(placePos).canBeReplaced()) {
            this.level().setBlock(
                placePos,
                ModRegistries.TABLECLOTH_BLOCK.get().defaultBlockState(),
                3
            );

            // Colour and positions are copied only if the placed block has a
            // TableclothBlockEntity.
            BlockEntity be = this.level().getBlockEntity(placePos);
            if (be instanceof TableclothBlockEntity tablecloth) {
                tablecloth.setColor(this.getColor());
                tablecloth.setVertexPositions(simulation.serializePositions());
            }
        }

        this.discard();
    }

    /**
     * Keys that are missing keep their current values. After the vertices are restored,
     * resetSettled wakes the cloth, so it keeps simulating from the saved shape instead of staying
     * frozen.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Color")) {
            this.setColor(DyeColor.byId(tag.getInt("Color")));
        }
        if (tag.contains("TicksExisted")) {
            this.ticksExisted = tag.getInt("TicksExisted");
        }
        // A list of the wrong length is ignored by deserializePositions,
        // but settling is still reset.
        if (tag.contains("Vertices", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Vertices", Tag.TAG_FLOAT);
            float[] positions = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                positions[i] = list.getFloat(i);
            }
            simulation.deserializePositions(positions);
            simulation.resetSettled();
        }
    }

    /**
     * Writes all 3072 vertex floats as a list, in the order serializePositions returns, which is
     * the order the reading side rebuilds.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Color", this.getColor().getId());
        tag.putInt("TicksExisted", this.ticksExisted);
        float[] positions = simulation.serializePositions();
        ListTag list = new ListTag();
        for (float f : positions) {
            list.add(FloatTag.valueOf(f));
        }
        tag.put("Vertices", list);
    }

    /**
     * Other entities and players can neither target nor push the cloth.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * A fixed 3 by 1 by 3 box around the entity position, wider than the 2 by 2 cloth lying flat,
     * regardless of the cloth's actual shape.
     */
    @Override
    protected AABB makeBoundingBox() {
        double x = this.getX();
        double y = this.getY();
        double z = this.getZ();
        return new AABB(x - 1.5, y - 0.5, z - 1.5, x + 1.5, y + 0.5, z + 1.5);
    }
}
