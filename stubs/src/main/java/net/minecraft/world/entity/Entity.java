// Stand-in for Minecraft's Entity (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create(System.nanoTime());
    protected final SynchedEntityData entityData;
    private double x, y, z;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean onGround;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;
    public boolean noPhysics, hurtMarked, hasImpulse;
    public float fallDistance;
    public float walkDist, walkDistO;
    public int tickCount;
    private RemovalReason removalReason;
    private boolean invisible, silent, noGravity, invulnerable, sprinting, shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return this.destroy; }
        public boolean shouldSave() { return !this.destroy; }
    }

    // ---- identity and level ----
    public EntityType<?> getType() { return this.type; }
    public Level level() { return this.level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return this.level == null ? null : this.level.getServer(); }
    public int getId() { return this.id; }
    public UUID getUUID() { return this.uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public DamageSources damageSources() { return this.level.damageSources(); }
    /**
     * A literal of the description key, untranslated, and custom names are never used, unlike
     * Minecraft.
     */
    public Component getName() { return Component.literal(this.type == null ? getClass().getSimpleName() : this.type.getDescriptionId()); }
    public Component getDisplayName() { return this.getName(); }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // ---- position, rotation, motion ----
    public double getX() { return this.x; }
    public double getY() { return this.y; }
    public double getZ() { return this.z; }
    public Vec3 position() { return new Vec3(this.x, this.y, this.z); }
    public BlockPos blockPosition() { return BlockPos.containing(this.x, this.y, this.z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, this.xo, this.x), Mth.lerp(partialTick, this.yo, this.y), Mth.lerp(partialTick, this.zo, this.z));
    }

    public void setPos(double x, double y, double z) {
        this.setPosRaw(x, y, z);
        this.setBoundingBox(this.makeBoundingBox());
    }

    public void setPos(Vec3 pos) { this.setPos(pos.x, pos.y, pos.z); }
    public void setPosRaw(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.xo = this.xOld = x; this.yo = this.yOld = y; this.zo = this.zOld = z;
        this.setYRot(yRot); this.setXRot(xRot);
        this.yRotO = yRot; this.xRotO = xRot;
    }

    public void setOldPosAndRot() {
        this.xo = this.xOld = this.x; this.yo = this.yOld = this.y; this.zo = this.zOld = this.z;
        this.yRotO = this.yRot; this.xRotO = this.xRot;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.setPos(x, y, z);
        this.setRot(yRot, xRot);
    }

    public float getYRot() { return this.yRot; }
    public float getXRot() { return this.xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { this.yRot = yRot % 360.0F; this.xRot = xRot % 360.0F; }

    public Vec3 getLookAngle() { return this.getViewVector(1.0F); }

    /**
     * Ignores the partial tick; Minecraft interpolates from the old rotation when it is below 1.
     */
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(this.xRot, this.yRot); }

    public Direction getDirection() { return Direction.fromYRot(this.yRot); }
    public float getEyeHeight() { return this.getBbHeight() * 0.85F; }
    public double getEyeY() { return this.y + this.getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(this.x, this.getEyeY(), this.z); }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = this.getPosition(partialTick);
        return new Vec3(p.x, p.y + this.getEyeHeight(), p.z);
    }

    public Vec3 getDeltaMovement() { return this.deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    public void push(double x, double y, double z) {
        this.setDeltaMovement(this.deltaMovement.add(x, y, z));
        this.hasImpulse = true;
    }

    /**
     * Empty here; Minecraft pushes the two apart horizontally unless they share a vehicle or
     * either has noPhysics.
     */
    public void push(Entity entity) {
    }

    /**
     * Moves by the collided movement (a noPhysics entity just translates); the collision flags and
     * the ground state follow from it, and the motion stops along each blocked axis.
     */
    public void move(MoverType type, Vec3 movement) {
        // The mover type is ignored; unlike Minecraft, fall distance, stuck-in-block slowdown and
        // block stepping effects are not handled.
        Vec3 moved = this.noPhysics ? movement : this.collide(movement);
        this.setPos(this.x + moved.x, this.y + moved.y, this.z + moved.z);
        if (this.noPhysics) return;
        boolean blockedX = movement.x != moved.x, blockedZ = movement.z != moved.z;
        this.horizontalCollision = blockedX || blockedZ;
        this.verticalCollision = movement.y != moved.y;
        this.verticalCollisionBelow = this.verticalCollision && movement.y < 0.0;
        this.setOnGroundWithMovement(this.verticalCollisionBelow, moved);
        Vec3 motion = this.deltaMovement;
        // Vertical motion stops on any vertical hit; Minecraft lets the block below decide, so
        // slime and beds can bounce it.
        this.setDeltaMovement(blockedX ? 0.0 : motion.x, this.verticalCollision ? 0.0 : motion.y, blockedZ ? 0.0 : motion.z);
    }

    /** The movement clipped against the given shapes and the level's block collisions. */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        // Minecraft also adds the world border's shape when the entity is inside and close to it;
        // here it is left out.
        List<VoxelShape> all = new ArrayList<>(shapes);
        level.getBlockCollisions(entity, box.expandTowards(movement)).forEach(all::add);
        return collideWithShapes(movement, box, all);
    }

    public boolean onGround() { return this.onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) { this.onGround = onGround; }
    public void resetFallDistance() { this.fallDistance = 0.0F; }
    public float maxUpStep() { return 0.0F; }
    protected double getDefaultGravity() { return 0.0; }
    public double getGravity() { return this.noGravity ? 0.0 : this.getDefaultGravity(); }
    /**
     * The multiplier is dropped; Minecraft keeps it to scale the next moves.
     */
    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) { this.fallDistance = 0.0F; }

    public BlockState getInBlockState() { return this.level.getBlockState(this.blockPosition()); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return this.distanceToSqr(other.x, other.y, other.z); }

    // ---- size and bounding box ----
    public float getBbWidth() { return this.type == null ? 0.0F : this.type.getWidth(); }
    public float getBbHeight() { return this.type == null ? 0.0F : this.type.getHeight(); }

    protected AABB makeBoundingBox() {
        double w = this.getBbWidth() / 2.0;
        return new AABB(this.x - w, this.y, this.z - w, this.x + w, this.y + this.getBbHeight(), this.z + w);
    }

    public AABB getBoundingBox() { return this.bb; }
    public void setBoundingBox(AABB box) { this.bb = box; }
    public AABB getBoundingBoxForCulling() { return this.getBoundingBox(); }
    public void refreshDimensions() { this.setBoundingBox(this.makeBoundingBox()); }
    public static double getViewScale() { return 1.0; }
    /**
     * A fixed 64-block range; Minecraft scales it by the box's average side, so side 2 renders to
     * 128 blocks.
     */
    public boolean shouldRenderAtSqrDistance(double distanceSqr) { return distanceSqr < 4096.0 * getViewScale(); }

    // ---- life cycle ----
    /** The base tick: an entity that fell 64 blocks below the level goes. */
    public void tick() {
        // Only the below-level check of Minecraft's base tick: no fire, fluid or portal work, and
        // old rotation and walk distance are not copied.
        if (this.level != null && this.y < this.level.getMinBuildHeight() - 64) this.discard();
    }

    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }

    public boolean isRemoved() { return this.removalReason != null; }
    public boolean isAlive() { return !this.isRemoved(); }
    public void remove(RemovalReason reason) { this.setRemoved(reason); }
    public void discard() { this.remove(RemovalReason.DISCARDED); }

    public void setRemoved(RemovalReason reason) {
        // Unlike Minecraft, removal never dismounts riders, nor ends this entity's own ride when
        // the reason destroys it.
        if (this.removalReason == null) {
            this.removalReason = reason;
            if (this.level != null) this.level.entityRemoved(this);
        }
    }

    public boolean hurt(DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public void playerTouch(Player player) {
    }

    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !this.isPassengerOfSameVehicle(other); }
    public boolean isPushedByFluid() { return true; }
    public boolean shouldBeSaved() { return this.removalReason == null || this.removalReason.shouldSave(); }
    public boolean canChangeDimensions(Level from, Level to) { return this.isAlive(); }
    public boolean isSpectator() { return false; }
    public boolean isControlledByLocalInstance() { return false; }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }

    // ---- flags ----
    public boolean isInvisible() { return this.invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return this.invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSprinting() { return this.sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return false; }
    public boolean isVisuallySwimming() { return false; }
    public boolean isShiftKeyDown() { return this.shiftKeyDown; }
    public boolean isCrouching() { return this.pose == Pose.CROUCHING; }
    public boolean isDiscrete() { return this.isCrouching(); }
    public Pose getPose() { return this.pose; }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(this.passengers); }
    public boolean isPassenger() { return this.vehicle != null; }
    protected boolean canAddPassenger(Entity passenger) { return this.passengers.isEmpty(); }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Unlike Minecraft, a forced re-mount of the current vehicle succeeds, and nothing refuses
        // mounting an entity that rides this one.
        if (vehicle == this || (!force && !vehicle.canAddPassenger(this))) return false;
        this.stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
            this.vehicle = null;
        }
    }

    /**
     * Compares direct vehicles only; Minecraft compares root vehicles, so there a rider and its
     * own mount also match.
     */
    private boolean isPassengerOfSameVehicle(Entity other) { return this.vehicle != null && this.vehicle == other.vehicle; }

    // ---- saving ----
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public boolean save(CompoundTag tag) {
        if (this.isRemoved() && !this.shouldBeSaved()) return false;
        // Minecraft returns false for a passenger or a type with no key or not saveable; here a
        // null key is written as the text null.
        tag.putString("id", String.valueOf(EntityType.getKey(this.type)));
        this.saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Minecraft also saves fall distance, fire, air, flags such as Silent and NoGravity, tags,
        // passengers and data attachments.
        tag.put("Pos", doubles(this.x, this.y, this.z));
        tag.put("Motion", doubles(this.deltaMovement.x, this.deltaMovement.y, this.deltaMovement.z));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.valueOf(this.yRot));
        rotation.add(net.minecraft.nbt.FloatTag.valueOf(this.xRot));
        tag.put("Rotation", rotation);
        tag.putBoolean("OnGround", this.onGround);
        tag.putUUID("UUID", this.uuid);
        if (this.persistentData != null) tag.put("NeoForgeData", this.persistentData.copy());
        this.addAdditionalSaveData(tag);
        return tag;
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double value : values) list.add(net.minecraft.nbt.DoubleTag.valueOf(value));
        return list;
    }

    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag motion = tag.getList("Motion", net.minecraft.nbt.Tag.TAG_DOUBLE);
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        net.minecraft.nbt.ListTag rotation = tag.getList("Rotation", net.minecraft.nbt.Tag.TAG_FLOAT);
        // Taken as stored; Minecraft zeroes motion components above 10 in size and refuses
        // non-finite positions.
        this.setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        this.moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rotation.getFloat(0), rotation.getFloat(1));
        this.onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) this.persistentData = tag.getCompound("NeoForgeData");
        this.readAdditionalSaveData(tag);
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) this.persistentData = new CompoundTag();
        return this.persistentData;
    }

    // ---- data attachments ----
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> t = type.get();
        return (T) this.attachments.computeIfAbsent(t, k -> t.createDefault());
    }

    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return this.attachments.containsKey(type.get()); }

    @SuppressWarnings("unchecked")
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return (T) this.attachments.remove(type.get()); }

    // Set by entities that stop block placement in their space.
    protected boolean blocksBuilding;

    // The movement steps the collision mixins wrap; the stand-in has no step-up.
    private Vec3 collide(Vec3 movement) {
        if (movement.lengthSqr() == 0.0) return movement;
        AABB box = this.getBoundingBox();
        return collideBoundingBox(this, movement, box, this.level, this.level.getEntityCollisions(this, box.expandTowards(movement)));
    }

    /** Y first, then the longer horizontal axis before the shorter, each from the box the ones before moved. */
    private static Vec3 collideWithShapes(Vec3 movement, AABB box, List<VoxelShape> shapes) {
        double y = Shapes.collide(Direction.Axis.Y, box, shapes, movement.y);
        box = box.move(0.0, y, 0.0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double z = zFirst ? Shapes.collide(Direction.Axis.Z, box, shapes, movement.z) : movement.z;
        double x = Shapes.collide(Direction.Axis.X, box.move(0.0, 0.0, zFirst ? z : 0.0), shapes, movement.x);
        if (!zFirst) z = Shapes.collide(Direction.Axis.Z, box.move(x, 0.0, 0.0), shapes, movement.z);
        return new Vec3(x, y, z);
    }
    private static float[] collectCandidateStepUpHeights(AABB box, List<VoxelShape> shapes, float maxUpStep, float stepHeight) { return new float[0]; }
}
