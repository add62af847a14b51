/*
 * Places an OBJ model in the world as an entity. The entity can be a decorative prop, or a solid
 * block with optional mesh collision, timed survival-style breaking, open and close toggling for
 * doors, gates and trapdoors, and a chest, hopper or dispenser inventory. Shape, transform and
 * flags live in synced entity data. Each geometry setter calls rebuildDetailedCollision, which
 * transforms the cached mesh, refreshes the bounding box, updates the spatial index and bumps a
 * selection revision; clients redo the same work through onSyncedDataUpdated. Breaking is decided
 * on the server: startBreaking opens a session tied to one player, revision and tool,
 * continueBreaking keeps it alive, and tickBreaking adds damage until the entity is discarded,
 * with findServerBreakTarget reconfirming the player's aim at each step.
 */
package com.draritix.objanim.common.placement;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionLifecycleRegistry;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.sculpt.BlockBreakInterceptor;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Implements Container and MenuProvider itself, so the same object holds the item slots and
 * supplies the menu opened in interact. Container behaviour only matters when isContainerBlock is
 * true for the source item.
 */
public class PlacedModelEntity extends Entity implements Container, MenuProvider
{
    /**
     * Source mesh transformed to this entity's current position, scale and rotation, or null when
     * no mesh is needed or none was loaded. It is derived from synced data and rebuilt in
     * rebuildDetailedCollision rather than saved; makeBoundingBox and raycastSelection read it.
     */
    private transient ObjCollisionInstance objCollisionInstance;
    /**
     * True only while ObjCollisionSpatialIndex.update reported success for the current instance;
     * it is cleared whenever the entity is taken out of the index.
     */
    private transient boolean objCollisionIndexed;
    /**
     * Set while reconfigureCollisionFromSettings writes two synced keys, so onSyncedDataUpdated
     * skips its per-key rebuild and a single rebuild runs after both writes.
     */
    private transient boolean collisionSettingsBatchUpdate;
    // Container inventory
    private NonNullList<ItemStack> inventory = NonNullList.withSize(27, ItemStack.EMPTY);
    /**
     * Slot count kept beside inventory. initializeContainer sets it to 5, 9 or 27, and
     * readAdditionalSaveData may replace it with a saved size.
     */
    private int containerSize = 27;
    
    /**
     * Synced keys. The setters here write through them so the client copy follows the server, and
     * onSyncedDataUpdated reacts to the ones that change geometry, the block flag or open state.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_PATH = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_TEXTURE_PATH = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_COLLISION_PROFILE = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_EXACT_SELECTION =
            SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROTATION_Y = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROTATION_X = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ROTATION_Z = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BLOCK = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Break stage shown to clients, kept within 0..10 by setBreakProgress.
     */
    private static final EntityDataAccessor<Integer> DATA_BREAK_PROGRESS = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.INT);
    /**
     * Counter bumped whenever position, geometry, source item or open state changes. Break
     * requests carry the client's value and are refused when it differs, and a bump also ends any
     * session in progress.
     */
    private static final EntityDataAccessor<Integer> DATA_SELECTION_REVISION =
            SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_OPEN = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DOOR = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_FENCE_GATE = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_TRAPDOOR = SynchedEntityData.defineId(PlacedModelEntity.class, EntityDataSerializers.BOOLEAN);
    
    /**
     * Copy of the item used to place the model. It decides container type, opening sounds,
     * hardness and the block state used for break permission checks.
     */
    private ItemStack sourceItem = ItemStack.EMPTY;
    /**
     * Break advances added in the current session; tickBreaking compares the total against
     * maxHealth.
     */
    private float accumulatedDamage = 0.0f;
    private float maxHealth = 10.0f;
    /**
     * Long.MIN_VALUE marks that no signal or advance has been recorded; resetBreakingState
     * restores both ticks to it.
     */
    private long lastBreakSignalTick = Long.MIN_VALUE;
    private long lastBreakAdvanceTick = Long.MIN_VALUE;
    /**
     * UUID of the one player whose break session is active, or null when nobody is breaking.
     * breakingRevision and breakingTool hold the selection revision and main-hand copy captured
     * when that session started.
     */
    private UUID breakingPlayer = null;
    private int breakingRevision = 0;
    private ItemStack breakingTool = ItemStack.EMPTY;
    
    public PlacedModelEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics starts true and gravity is off; setIsBlock and setCollisionProfile later
        // recompute noPhysics from the block flag and the profile.
        this.noPhysics = true;
        this.setNoGravity(true);
    }
    
    public PlacedModelEntity(Level level, double x, double y, double z) {
        // Uses the registered entity type, then positions the entity, which runs the setPos
        // override below.
        this((EntityType<?>) ModRegistries.PLACED_MODEL.get(), level);
        this.setPos(x, y, z);
    }

    /**
     * A position change moves the transformed mesh, so an existing instance is rebuilt, and the
     * rebuild bumps the revision itself. Without an instance only the revision is bumped, which
     * refuses break requests aimed at the old position. The entityData check guards calls made
     * before the synced data exists.
     */
    @Override
    public void setPos(double x, double y, double z)
    {
        super.setPos(x, y, z);
        if (this.entityData != null)
        {
            if (this.objCollisionInstance != null)
            {
                this.rebuildDetailedCollision();
            }
            else
            {
                this.bumpSelectionRevision();
            }
        }
    }
    
    /**
     * Builds collision on both sides. The server also registers with
     * ObjCollisionLifecycleRegistry, undone in onRemovedFromLevel, and applies current settings,
     * which may replace the loaded profile.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        this.rebuildDetailedCollision();
        if (!this.level().isClientSide)
        {
            ObjCollisionLifecycleRegistry.register(this);
            this.reconfigureCollisionFromSettings();
        }

        // Update noPhysics based on current open state after load
        boolean isOpenable = this.isDoor() || this.isFenceGate() || this.isTrapDoor();
        // Open doors, gates and trapdoors pass through entities. The box is recomputed because
        // makeBoundingBox depends on open state, for example a trapdoor grows to full height when
        // open.
        if (isOpenable) {
            boolean open = this.isOpen();
            this.noPhysics = open;
            this.setBoundingBox(this.makeBoundingBox());
        }
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults a fresh entity reports before any setter or save data runs: empty paths,
        // FULL_STATIC, exact selection on, scale 1, no rotation, not a block, closed and not
        // openable.
        builder.define(DATA_MODEL_PATH, "");
        builder.define(DATA_TEXTURE_PATH, "");
        builder.define(DATA_COLLISION_PROFILE, ObjCollisionProfile.FULL_STATIC.networkId());
        builder.define(DATA_EXACT_SELECTION, true);
        builder.define(DATA_SCALE, 1.0f);
        builder.define(DATA_ROTATION_Y, 0.0f);
        builder.define(DATA_ROTATION_X, 0.0f);
        builder.define(DATA_ROTATION_Z, 0.0f);
        builder.define(DATA_IS_BLOCK, false);
        builder.define(DATA_BREAK_PROGRESS, 0);
        builder.define(DATA_SELECTION_REVISION, 0);
        builder.define(DATA_IS_OPEN, false);
        builder.define(DATA_IS_DOOR, false);
        builder.define(DATA_IS_FENCE_GATE, false);
        builder.define(DATA_IS_TRAPDOOR, false);
    }
    
    public String getModelPath() {
        return this.entityData.get(DATA_MODEL_PATH);
    }
    
    public void setModelPath(String path) {
        // Null becomes an empty string. On the server the current profile is re-authorized against
        // the new path before the path is stored, so a profile the path does not permit is
        // replaced first.
        String safePath = path != null ? path : "";
        if (!this.level().isClientSide)
        {
            ObjCollisionProfile authorized = ObjCollisionProfile.authorize(this.level(), safePath,
                    this.getCollisionProfile());
            this.entityData.set(DATA_COLLISION_PROFILE, authorized.networkId());
            // On a dedicated server, a path that ObjCollisionMeshCache reports as an external
            // source also turns exact selection off.
            if (this.level().getServer() != null
                    && this.level().getServer().isDedicatedServer()
                    && ObjCollisionMeshCache.isExternalSource(safePath))
            {
                this.entityData.set(DATA_EXACT_SELECTION, false);
            }
        }
        // Writing a changed value triggers onSyncedDataUpdated. The explicit rebuild after it also
        // covers the case where the path is unchanged, when SynchedEntityData sends no
        // notification.
        this.entityData.set(DATA_MODEL_PATH, safePath);
        this.rebuildDetailedCollision();
    }
    
    public ObjCollisionProfile getCollisionProfile()
    {
        return ObjCollisionProfile.fromNetworkId(this.entityData.get(DATA_COLLISION_PROFILE));
    }

    public void setCollisionProfile(ObjCollisionProfile profile)
    {
        // Null becomes FULL_STATIC. On the server the request is then authorized against the model
        // path, so the stored profile can differ from the argument.
        ObjCollisionProfile safe = profile == null ? ObjCollisionProfile.FULL_STATIC : profile;
        if (!this.level().isClientSide)
        {
            safe = ObjCollisionProfile.authorize(this.level(), this.getModelPath(), safe);
        }
        this.entityData.set(DATA_COLLISION_PROFILE, safe.networkId());
        // Non-block models and the DISABLED profile never take part in entity physics.
        this.noPhysics = !this.isBlock() || safe == ObjCollisionProfile.DISABLED;
        this.rebuildDetailedCollision();
    }

    public boolean usesExactSelectionRaycast()
    {
        return this.entityData.get(DATA_EXACT_SELECTION);
    }

    /**
     * Turning exact selection on can make rebuildDetailedCollision load a mesh even when the
     * profile itself needs none.
     */
    public void setExactSelectionRaycast(boolean exact)
    {
        this.entityData.set(DATA_EXACT_SELECTION, exact);
        this.rebuildDetailedCollision();
    }

    /**
     * Server-side re-read of CollisionSettings. Block models take the profile configured for their
     * block id, other models keep their current one, and either is authorized against the model
     * path. Exact selection follows the global setting in every case.
     */
    public void reconfigureCollisionFromSettings()
    {
        if (this.level().isClientSide || this.isRemoved())
        {
            return;
        }
        ObjCollisionProfile requested = this.isBlock()
                ? CollisionSettings.propsProfileFor(this.collisionSettingsBlockId())
                : this.getCollisionProfile();
        ObjCollisionProfile authorized = ObjCollisionProfile.authorize(this.level(), this.getModelPath(), requested);
        boolean exact = CollisionSettings.exactSelectionRaycast();
        boolean profileChanged = authorized != this.getCollisionProfile();
        boolean exactChanged = exact != this.usesExactSelectionRaycast();
        // Returning early when nothing changed avoids a rebuild, whose revision bump would cancel
        // a break in progress.
        if (!profileChanged && !exactChanged)
        {
            return;
        }
        // The flag is cleared in finally, so an exception while setting data cannot leave
        // onSyncedDataUpdated skipping rebuilds from then on.
        this.collisionSettingsBatchUpdate = true;
        try
        {
            if (profileChanged)
            {
                this.entityData.set(DATA_COLLISION_PROFILE, authorized.networkId());
            }
            if (exactChanged)
            {
                this.entityData.set(DATA_EXACT_SELECTION, exact);
            }
        }
        finally
        {
            this.collisionSettingsBatchUpdate = false;
        }
        this.noPhysics = !this.isBlock() || authorized == ObjCollisionProfile.DISABLED;
        // One rebuild covers both writes made above while the batch flag was set.
        this.rebuildDetailedCollision();
    }

    private String collisionSettingsBlockId()
    {
        // Registry id of the source item's block as text, or an empty string when the item is not
        // a BlockItem or its block has no key.
        if (this.sourceItem.getItem() instanceof BlockItem blockItem)
        {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockItem.getBlock());
            return id == null ? "" : id.toString();
        }
        return "";
    }

    public String getTexturePath() {
        return this.entityData.get(DATA_TEXTURE_PATH);
    }
    
    public void setTexturePath(String path) {
        this.entityData.set(DATA_TEXTURE_PATH, path != null ? path : "");
    }
    
    public float getModelScale() {
        return this.entityData.get(DATA_SCALE);
    }
    
    public void setModelScale(float scale) {
        // Non-finite input becomes 1, then the value is clamped to 0.1..10. For example, 25 stores
        // 10, 0.05 stores 0.1, and NaN stores 1.
        float safe = Float.isFinite(scale) ? scale : 1.0F;
        this.entityData.set(DATA_SCALE, Math.max(0.1f, Math.min(10.0f, safe)));
        this.rebuildDetailedCollision();
    }
    
    public float getRotationY() {
        return this.entityData.get(DATA_ROTATION_Y);
    }
    
    public void setRotationY(float rotation) {
        // Non-finite angles are stored as 0. Finite ones are kept as given, without wrapping;
        // makeBoundingBox reads them as degrees.
        this.entityData.set(DATA_ROTATION_Y, Float.isFinite(rotation) ? rotation : 0.0F);
        this.rebuildDetailedCollision();
    }
    
    public float getRotationX() {
        return this.entityData.get(DATA_ROTATION_X);
    }
    
    public void setRotationX(float rotation) {
        this.entityData.set(DATA_ROTATION_X, Float.isFinite(rotation) ? rotation : 0.0F);
        this.rebuildDetailedCollision();
    }
    
    public float getRotationZ() {
        return this.entityData.get(DATA_ROTATION_Z);
    }
    
    public void setRotationZ(float rotation) {
        this.entityData.set(DATA_ROTATION_Z, Float.isFinite(rotation) ? rotation : 0.0F);
        this.rebuildDetailedCollision();
    }
    
    public void setSourceItem(ItemStack stack) {
        // The stack is copied, then maxHealth is recomputed and the inventory resized, which
        // discards any items already held.
        this.sourceItem = stack.copy();
        this.calculateMaxHealth();
        this.initializeContainer();
        
        // The door, gate and trapdoor flags are only written for block items, so a non-block item
        // leaves the earlier flags as they were.
        if (stack.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            this.entityData.set(DATA_IS_DOOR, block instanceof DoorBlock);
            this.entityData.set(DATA_IS_FENCE_GATE, block instanceof FenceGateBlock);
            this.entityData.set(DATA_IS_TRAPDOOR, block instanceof TrapDoorBlock);
        }
        this.bumpSelectionRevision();
    }
    
    public ItemStack getSourceItem() {
        return this.sourceItem;
    }
    
    public boolean isBlock() {
        return this.entityData.get(DATA_IS_BLOCK);
    }
    
    public void setIsBlock(boolean isBlock) {
        this.entityData.set(DATA_IS_BLOCK, isBlock);
        // noPhysics is recomputed from both the new flag and the current profile, the same rule
        // setCollisionProfile applies.
        this.noPhysics = !isBlock || this.getCollisionProfile() == ObjCollisionProfile.DISABLED;
        this.rebuildDetailedCollision();
    }
    
    public int getBreakProgress() {
        return this.entityData.get(DATA_BREAK_PROGRESS);
    }

    public int getSelectionRevision()
    {
        return this.entityData.get(DATA_SELECTION_REVISION);
    }
    
    private void setBreakProgress(int progress) {
        // Clamped so the displayed stage stays within 0..10.
        this.entityData.set(DATA_BREAK_PROGRESS, Math.max(0, Math.min(10, progress)));
    }
    
    public boolean isOpen() {
        return this.entityData.get(DATA_IS_OPEN);
    }
    
    public void setOpen(boolean open) {
        // Open state drives the box, whether openables pass through entities, and whether detailed
        // collision stays indexed, since wantsDetailedCollision leaves open openables out of the
        // index. The revision bump at the end cancels any break in progress.
        this.entityData.set(DATA_IS_OPEN, open);
        // Update bounding box when door opens/closes
        this.setBoundingBox(this.makeBoundingBox());
        // Update noPhysics when door opens/closes
        if (this.isDoor() || this.isFenceGate() || this.isTrapDoor()) {
            this.noPhysics = open;
        }
        this.refreshDetailedBoundingBox();
        this.syncDetailedCollisionIndex();
        this.bumpSelectionRevision();
    }
    
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The stored profile is authorized and written before setModelPath runs, so that call
        // re-authorizes the saved profile rather than the synced default.
        ObjCollisionProfile storedProfile;
        // Saves without a CollisionProfile key load as FULL_STATIC.
        if (tag.contains("CollisionProfile"))
        {
            storedProfile = ObjCollisionProfile.fromSerialized(tag.getString("CollisionProfile"));
        }
        else
        {
            storedProfile = ObjCollisionProfile.FULL_STATIC;
        }
        storedProfile = ObjCollisionProfile.authorize(this.level(), tag.getString("ModelPath"), storedProfile);
        this.entityData.set(DATA_COLLISION_PROFILE, storedProfile.networkId());
        this.setModelPath(tag.getString("ModelPath"));
        this.setTexturePath(tag.getString("TexturePath"));
        this.setModelScale(tag.getFloat("Scale"));
        this.setRotationY(tag.getFloat("RotationY"));
        this.setRotationX(tag.getFloat("RotationX"));
        this.setRotationZ(tag.getFloat("RotationZ"));
        // setIsBlock runs before the settings override below, which checks the stored flag.
        boolean storedBlock = tag.getBoolean("IsBlock");
        this.setIsBlock(storedBlock);
        // A missing key defaults to true, the same as the synced default.
        boolean exactSelection = tag.contains("ExactSelectionRaycast")
                ? tag.getBoolean("ExactSelectionRaycast")
                : true;
        // On the server, block models ignore the saved profile and selection mode and take the
        // current CollisionSettings values instead.
        if (!this.level().isClientSide && storedBlock)
        {
            this.setCollisionProfile(CollisionSettings.propsProfile());
            exactSelection = CollisionSettings.exactSelectionRaycast();
        }
        this.setExactSelectionRaycast(exactSelection);
        // Missing keys read as false here; the check below re-derives them from the source item
        // when IsDoor is absent.
        this.entityData.set(DATA_IS_DOOR, tag.getBoolean("IsDoor"));
        this.entityData.set(DATA_IS_FENCE_GATE, tag.getBoolean("IsFenceGate"));
        this.entityData.set(DATA_IS_TRAPDOOR, tag.getBoolean("IsTrapDoor"));
        boolean wasOpen = tag.getBoolean("IsOpen");
        this.entityData.set(DATA_IS_OPEN, wasOpen);
        
        if (tag.contains("SourceItem")) {
            this.sourceItem = ItemStack.parseOptional(this.level().registryAccess(), tag.getCompound("SourceItem"));
            if (this.sourceItem.getItem() instanceof BlockItem blockItem) {
                Block block = blockItem.getBlock();
                // If booleans weren't saved, derive them again
                if (!tag.contains("IsDoor")) {
                    this.entityData.set(DATA_IS_DOOR, block instanceof DoorBlock);
                    this.entityData.set(DATA_IS_FENCE_GATE, block instanceof FenceGateBlock);
                    this.entityData.set(DATA_IS_TRAPDOOR, block instanceof TrapDoorBlock);
                }
            }
        }
        
        // Sizes the inventory from the source item first. A saved Inventory tag then replaces it
        // at the saved ContainerSize; without one, the container stays empty at the item's default
        // size.
        this.initializeContainer();

        if (tag.contains("Inventory")) {
            this.containerSize = tag.getInt("ContainerSize");
            this.inventory = NonNullList.withSize(this.containerSize, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag.getCompound("Inventory"), this.inventory, this.level().registryAccess());
        }
        
        // Runs after sourceItem and the block flag are restored, since both feed the hardness
        // lookup.
        this.calculateMaxHealth();
        
        // If door was open, make it non-collidable for physics
        if (wasOpen && (this.isDoor() || this.isFenceGate() || this.isTrapDoor())) {
            this.noPhysics = true;
            this.setBoundingBox(this.makeBoundingBox());
        }
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Mirrors readAdditionalSaveData key for key; the collision profile is written by
        // serialized name, not by network id.
        tag.putString("ModelPath", this.getModelPath());
        tag.putString("TexturePath", this.getTexturePath());
        tag.putString("CollisionProfile", this.getCollisionProfile().serializedName());
        tag.putBoolean("ExactSelectionRaycast", this.usesExactSelectionRaycast());
        tag.putFloat("Scale", this.getModelScale());
        tag.putFloat("RotationY", this.getRotationY());
        tag.putFloat("RotationX", this.getRotationX());
        tag.putFloat("RotationZ", this.getRotationZ());
        tag.putBoolean("IsBlock", this.isBlock());
        tag.putBoolean("IsOpen", this.isOpen());
        tag.putBoolean("IsDoor", this.isDoor());
        tag.putBoolean("IsFenceGate", this.isFenceGate());
        tag.putBoolean("IsTrapDoor", this.isTrapDoor());
        
        // An empty source item is left out, so on load the SourceItem branch is skipped.
        if (this.sourceItem != null && !this.sourceItem.isEmpty()) {
            tag.put("SourceItem", this.sourceItem.save(this.level().registryAccess()));
        }
        
        // Save container inventory
        if (this.isContainerBlock() && !this.isEmpty()) {
            tag.putInt("ContainerSize", this.containerSize);
            CompoundTag invTag = new CompoundTag();
            ContainerHelper.saveAllItems(invTag, this.inventory, this.level().registryAccess());
            tag.put("Inventory", invTag);
        }
    }
    
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the server acts. A player's attack removes a non-block model at once, while block
        // models return false here and break only through startBreaking and tickBreaking. Other
        // damage sources do nothing.
        if (this.level().isClientSide) return false;
        
        // Prevent projectiles from damaging the model
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile) {
            return false;
        }
        if (source.getEntity() instanceof Player player) {
            if (!this.isBlock()) {
                // Non-block models can be removed by player
                this.discard();
                return true;
            }
            return false;
        }
        return false;
    }
    
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the main hand acts, so the off-hand pass of the same click does not repeat the
        // action.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // Handle container/openable blocks with right-click
        if (this.isContainerBlock()) {
            if (!this.level().isClientSide && player instanceof ServerPlayer serverPlayer) {
                // Play open sound
                this.playInteractionSound(true);
                // Set open state for visual feedback
                this.setOpen(true);
                // Open container GUI
                serverPlayer.openMenu(this);
            }
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        
        // Handle openable blocks (doors, chests, barrels, etc.)
        if (this.isOpenableBlock()) {
            if (!this.level().isClientSide) {
                // Toggle open state
                boolean newOpen = !this.isOpen();
                this.setOpen(newOpen);
                // Play sound
                this.playInteractionSound(newOpen);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        
        return InteractionResult.PASS;
    }
    
    public boolean isOpenableBlock() {
        // True for the stored door, gate and trapdoor flags, or for chest, barrel, shulker box and
        // ender chest source blocks.
        if (this.isDoor() || this.isFenceGate() || this.isTrapDoor()) {
            return true;
        }
        if (this.sourceItem != null && !this.sourceItem.isEmpty() && this.sourceItem.getItem() instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            if (block instanceof net.minecraft.world.level.block.ChestBlock) return true;
            if (block instanceof net.minecraft.world.level.block.BarrelBlock) return true;
            if (block instanceof net.minecraft.world.level.block.ShulkerBoxBlock) return true;
            if (block instanceof net.minecraft.world.level.block.EnderChestBlock) return true;
        }
        return false;
    }
    
    private void playInteractionSound(boolean opening) {
        // Picks an open or close sound by block class, with the iron door and iron trapdoor
        // matched by identity for their own sounds. A block matching none of the classes plays
        // nothing.
        if (this.sourceItem == null || this.sourceItem.isEmpty()) return;
        if (!(this.sourceItem.getItem() instanceof BlockItem blockItem)) return;
        
        Block block = blockItem.getBlock();
        net.minecraft.sounds.SoundEvent sound = null;
        
        if (block instanceof net.minecraft.world.level.block.DoorBlock) {
            if (block == net.minecraft.world.level.block.Blocks.IRON_DOOR) {
                sound = opening ? net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN : net.minecraft.sounds.SoundEvents.IRON_DOOR_CLOSE;
            } else {
                sound = opening ? net.minecraft.sounds.SoundEvents.WOODEN_DOOR_OPEN : net.minecraft.sounds.SoundEvents.WOODEN_DOOR_CLOSE;
            }
        } else if (block instanceof net.minecraft.world.level.block.TrapDoorBlock) {
            if (block == net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR) {
                sound = opening ? net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN : net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE;
            } else {
                sound = opening ? net.minecraft.sounds.SoundEvents.WOODEN_TRAPDOOR_OPEN : net.minecraft.sounds.SoundEvents.WOODEN_TRAPDOOR_CLOSE;
            }
        } else if (block instanceof net.minecraft.world.level.block.FenceGateBlock) {
            sound = opening ? net.minecraft.sounds.SoundEvents.FENCE_GATE_OPEN : net.minecraft.sounds.SoundEvents.FENCE_GATE_CLOSE;
        } else if (block instanceof net.minecraft.world.level.block.ChestBlock ||
                   block instanceof net.minecraft.world.level.block.EnderChestBlock) {
            sound = opening ? net.minecraft.sounds.SoundEvents.CHEST_OPEN : net.minecraft.sounds.SoundEvents.CHEST_CLOSE;
        } else if (block instanceof net.minecraft.world.level.block.BarrelBlock) {
            sound = opening ? net.minecraft.sounds.SoundEvents.BARREL_OPEN : net.minecraft.sounds.SoundEvents.BARREL_CLOSE;
        } else if (block instanceof net.minecraft.world.level.block.ShulkerBoxBlock) {
            sound = opening ? net.minecraft.sounds.SoundEvents.SHULKER_BOX_OPEN : net.minecraft.sounds.SoundEvents.SHULKER_BOX_CLOSE;
        }
        
        if (sound != null) {
            // A null player means the sound is sent to every nearby player, including the one who
            // interacted.
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), 
                    sound, net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        }
    }
    
    /**
     * maxHealth counts break advances. Hardness 1.5 gives 30 and hardness 3 gives 60. 10 and above
     * is capped at 200, and 0 or negative gives 5. Non-block models get 1.0.
     */
    private void calculateMaxHealth() {
        if (!this.isBlock()) {
            this.maxHealth = 1.0f;
            return;
        }
        
        float hardness = 1.5f; // Default stone hardness
        if (this.sourceItem != null && !this.sourceItem.isEmpty() && this.sourceItem.getItem() instanceof BlockItem blockItem) {
            net.minecraft.world.level.block.state.BlockState state = blockItem.getBlock().defaultBlockState();
            // Destroy speed comes from the block's default state, evaluated at this entity's block
            // position.
            hardness = state.getDestroySpeed(this.level(), this.blockPosition());
        } else {
            // Try to get from modelPath if sourceItem is empty
            try {
                // Without a block item, the model path is tried as a block id. A path that does
                // not parse throws, and the default hardness is kept.
                net.minecraft.resources.ResourceLocation loc = net.minecraft.resources.ResourceLocation.parse(this.getModelPath());
                net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(loc);
                if (block != null) {
                    hardness = block.defaultBlockState().getDestroySpeed(this.level(), this.blockPosition());
                }
            } catch (Exception ignored) {
            }
        }
        
        // Handle unbreakable blocks and invalid destroy speeds
        if (hardness <= 0.0f) {
            // Instant-break or negative (unbreakable) destroy speeds
            this.maxHealth = 5.0f;
        } else if (hardness >= 50.0f) {
            // Very hard blocks are capped
            this.maxHealth = 200.0f;
        } else {
            // Normal breakable blocks
            this.maxHealth = Math.min(200.0f, hardness * 20);
        }
    }
    
    public void startBreaking(net.minecraft.server.level.ServerPlayer player, int clientSelectionRevision) {
        // Server-only entry point for a break request. It carries the selection revision the
        // client saw, so a request made against an older shape or position is refused.
        if (this.level().isClientSide || player == null) {
            return;
        }
        long tick = this.level().getGameTime();

        // A session by the same player with the same revision and a fresh heartbeat is only kept
        // alive. While any other session is still fresh, the request is ignored. A stale session
        // is cleared before a new one may start.
        if (this.breakingPlayer != null) {
            if (this.breakingPlayer.equals(player.getUUID())
                    && this.breakingRevision == clientSelectionRevision
                    && PlacedModelBreakSecurity.heartbeatFresh(tick, this.lastBreakSignalTick)) {
                this.lastBreakSignalTick = tick;
                return;
            }
            if (PlacedModelBreakSecurity.heartbeatFresh(tick, this.lastBreakSignalTick)) {
                return;
            }
            this.resetBreakingState();
        }

        // The client's revision must match the current one and the player must pass every
        // permission check before the attack event is posted.
        if (clientSelectionRevision != this.getSelectionRevision() || !this.canPlayerBreak(player)) {
            return;
        }
        // Posting the attack event lets listeners cancel the start.
        var attackEvent = new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(player, this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(attackEvent);
        if (attackEvent.isCanceled()) {
            return;
        }
        // Revision, removal, permission and aim are checked again, because listeners run arbitrary
        // code and may have changed any of them.
        if (clientSelectionRevision != this.getSelectionRevision()
                || this.isRemoved()
                || !this.canPlayerBreak(player)
                || findServerBreakTarget(player) != this) {
            return;
        }

        // The tool is copied so tickBreaking can require the same item and components in hand on
        // every advance.
        this.breakingPlayer = player.getUUID();
        this.breakingRevision = clientSelectionRevision;
        this.breakingTool = player.getMainHandItem().copy();
        this.lastBreakSignalTick = tick;
        this.lastBreakAdvanceTick = tick;
        this.accumulatedDamage = 0;
        this.setBreakProgress(0);
    }
    
    public void continueBreaking(net.minecraft.server.level.ServerPlayer player, int clientSelectionRevision) {
        // Heartbeat from the session's player. A matching revision with a fresh heartbeat
        // refreshes it; a wrong revision or stale heartbeat from that player ends the session.
        // Calls from other players are ignored, so they cannot cancel someone else's break.
        if (this.level().isClientSide || player == null || this.breakingPlayer == null) {
            return;
        }
        long tick = this.level().getGameTime();
        if (this.breakingPlayer.equals(player.getUUID())
                && this.breakingRevision == clientSelectionRevision
                && PlacedModelBreakSecurity.heartbeatFresh(tick, this.lastBreakSignalTick)) {
            this.lastBreakSignalTick = tick;
        } else if (this.breakingPlayer.equals(player.getUUID())) {
            this.resetBreakingState();
        }
    }
    
    public void stopBreaking(Player player) {
        if (this.level().isClientSide) return;
        
        // Only the player who owns the session can stop it.
        if (this.breakingPlayer != null && this.breakingPlayer.equals(player.getUUID())) {
            this.resetBreakingState();
        }
    }

    public boolean canPlayerBreak(net.minecraft.server.level.ServerPlayer player)
    {
        // Server-side check that mirrors the rules for breaking a real block of the model's
        // permission state at this entity's block position. The player must be alive, present in
        // this level, not spectating, sleeping or using an item, and the model must be a block.
        if (player == null || this.level().isClientSide || this.isRemoved()
                || !this.isBlock() || player.level() != this.level() || player.isRemoved()
                || !player.isAlive() || player.isSpectator() || player.isSleeping()
                || player.isUsingItem()) {
            return false;
        }
        BlockState state = this.getBreakPermissionState();
        if (state == null) {
            return false;
        }
        BlockPos pos = this.blockPosition();
        // mayInteract applies the level's own interaction limits at this position.
        if (!player.mayInteract(this.level(), pos)) {
            return false;
        }
        // Hardness comes from the permission state; mayBreakHardness decides using it together
        // with the creative flag.
        float destroySpeed = state.getDestroySpeed(this.level(), pos);
        if (!PlacedModelBreakSecurity.mayBreakHardness(destroySpeed, player.isCreative())) {
            return false;
        }
        ItemStack tool = player.getMainHandItem();
        // An empty hand passes here. A held item must be enabled in this level's feature set and
        // must accept attacking this state.
        if (!tool.isEmpty() && (!tool.isItemEnabled(this.level().enabledFeatures())
                || !tool.getItem().canAttackBlock(state, this.level(), pos, player))) {
            return false;
        }
        if (state.getBlock() instanceof net.minecraft.world.level.block.GameMasterBlock
                && !player.canUseGameMasterBlocks()) {
            return false;
        }
        GameType gameType = player.gameMode.getGameModeForPlayer();
        // When the game mode restricts block actions, breaking is allowed only in a
        // placing-restricted mode, for a player who may not build, holding a non-empty tool whose
        // adventure-mode break predicate accepts the state.
        if (player.blockActionRestricted(this.level(), pos, gameType)) {
            if (!gameType.isBlockPlacingRestricted() || player.mayBuild() || tool.isEmpty()) {
                return false;
            }
            // This BlockInWorld reports the model's state instead of the block really at pos, so
            // the predicate tests the model.
            BlockInWorld virtualBlock = new BlockInWorld(this.level(), pos, false) {
                public BlockState getState() {
                    return state;
                }
            };
            if (!tool.canBreakBlockInAdventureMode(virtualBlock)) {
                return false;
            }
        }
        return true;
    }

    private BlockState getBreakPermissionState() {
        // Block state used for every break permission check: the source block item's default
        // state, or else the model path parsed as a block id.
        if (this.sourceItem != null && this.sourceItem.getItem() instanceof BlockItem blockItem) {
            return blockItem.getBlock().defaultBlockState();
        }
        try {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.parse(this.getModelPath());
            net.minecraft.world.level.block.Block block = BuiltInRegistries.BLOCK.get(id);
            // BuiltInRegistries.BLOCK.get resolves unknown ids to air, so an unknown id and a path
            // naming air both give null, as does a path that fails to parse.
            return block == null || block == net.minecraft.world.level.block.Blocks.AIR
                    ? null
                    : block.defaultBlockState();
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    
    private void tickBreaking() {
        // Runs each server tick for block models. A stale heartbeat ends the session, and
        // mayAdvance limits how often damage is added.
        if (this.breakingPlayer == null || !(this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return;
        }
        long tick = this.level().getGameTime();
        if (!PlacedModelBreakSecurity.heartbeatFresh(tick, this.lastBreakSignalTick)) {
            this.resetBreakingState();
            return;
        }
        if (!PlacedModelBreakSecurity.mayAdvance(tick, this.lastBreakAdvanceTick)) {
            return;
        }
        Entity actor = serverLevel.getEntity(this.breakingPlayer);
        // Before each advance the player must still be online under the same UUID, the revision
        // must be unchanged, the same tool must be held, permission must hold, and the player's
        // aim must still pick this entity.
        if (!(actor instanceof net.minecraft.server.level.ServerPlayer player)
                || this.breakingRevision != this.getSelectionRevision()
                || !ItemStack.isSameItemSameComponents(this.breakingTool, player.getMainHandItem())
                || !this.canPlayerBreak(player)
                || findServerBreakTarget(player) != this) {
            this.resetBreakingState();
            return;
        }
        this.lastBreakAdvanceTick = tick;
        this.accumulatedDamage += 1.0f;
        
        // Progress is the damaged fraction in tenths, truncated. With maxHealth 30, 15 points give
        // (15/30)*10 = 5, and 29 points give 9 until the 30th reaches 10.
        int progress = (int)((accumulatedDamage / maxHealth) * 10);
        this.setBreakProgress(Math.min(10, progress));
        
        // Below full damage the session just continues. At full damage the break event decides
        // below.
        if (this.accumulatedDamage < this.maxHealth) {
            return;
        }

        // Session identity is captured before the break event is posted, so any change listeners
        // make to it is detected below.
        UUID actorId = this.breakingPlayer;
        int sessionRevision = this.breakingRevision;
        if (!this.postBreakPermission(player)) {
            this.resetBreakingState();
            return;
        }
        // Every condition is checked again after the event. If listeners already removed the
        // entity, nothing is reset.
        if (this.isRemoved()
                || this.level().getEntity(this.getId()) != this
                || this.breakingPlayer == null
                || !this.breakingPlayer.equals(actorId)
                || this.breakingRevision != sessionRevision
                || this.getSelectionRevision() != sessionRevision
                || !ItemStack.isSameItemSameComponents(this.breakingTool, player.getMainHandItem())
                || !this.canPlayerBreak(player)
                || findServerBreakTarget(player) != this) {
            if (!this.isRemoved()) {
                this.resetBreakingState();
            }
            return;
        }

        this.level().playSound(null, this.blockPosition(),
            net.minecraft.sounds.SoundEvents.STONE_BREAK,
            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);

        // discard uses a destroying removal reason, so the remove override drops any container
        // contents.
        this.discard();
    }

    private boolean postBreakPermission(net.minecraft.server.level.ServerPlayer player)
    {
        // Posts the block break event for the permission state at this position, inside the
        // BlockBreakInterceptor wrapper. The break goes ahead only when no listener cancelled the
        // event; a null state refuses.
        BlockState state = this.getBreakPermissionState();
        if (state == null) {
            return false;
        }
        net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event =
                new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(
                        this.level(), this.blockPosition(), state, player);
        BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(
                event, () -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event));
        return !event.isCanceled();
    }

    private void resetBreakingState() {
        // Returns every session field to its idle value and shows progress 0, so a later
        // startBreaking begins from nothing.
        this.breakingPlayer = null;
        this.breakingRevision = 0;
        this.breakingTool = ItemStack.EMPTY;
        this.lastBreakSignalTick = Long.MIN_VALUE;
        this.lastBreakAdvanceTick = Long.MIN_VALUE;
        this.accumulatedDamage = 0;
        this.setBreakProgress(0);
    }
    
    @Override
    public boolean isPickable() {
        // Being pickable lets players target the entity for interact and for the break requests.
        return true; // Allow interaction/attacking
    }
    
    @Override
    public boolean isPushable() {
        return false; // Entities can't push us
    }
    
    @Override
    public void push(Entity entity) {
        // Pushes are ignored in every state; the early return for open openables ends in the same
        // no-op.
        if (this.isOpen() && (this.isDoor() || this.isFenceGate() || this.isTrapDoor())) {
            return;
        }
        // Don't call super to avoid any movement interference
    }
    
    @Override
    public void push(double x, double y, double z) {
        // Don't call super to avoid any movement interference
    }
    
    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        // Runs on both sides whenever a synced value changes, so clients rebuild their own mesh
        // instance and noPhysics from received data.
        super.onSyncedDataUpdated(key);
        // Rebuild collision when model, profile, selection mode, scale or rotation changes
        if (DATA_MODEL_PATH.equals(key) || DATA_COLLISION_PROFILE.equals(key)
                || DATA_EXACT_SELECTION.equals(key)
                || DATA_SCALE.equals(key)
                || DATA_ROTATION_Y.equals(key) || DATA_ROTATION_X.equals(key) || DATA_ROTATION_Z.equals(key)) {
            // A profile change also decides physics, by the same rule as setCollisionProfile.
            if (DATA_COLLISION_PROFILE.equals(key)) {
                this.noPhysics = !this.isBlock() || this.getCollisionProfile() == ObjCollisionProfile.DISABLED;
            }
            // Skipped during a settings batch; reconfigureCollisionFromSettings rebuilds once
            // after both writes.
            if (!this.collisionSettingsBatchUpdate)
            {
                this.rebuildDetailedCollision();
            }
        }
        // The block flag changes both physics and the coordinate space the mesh is placed in, so
        // it always rebuilds.
        if (DATA_IS_BLOCK.equals(key)) {
            this.noPhysics = !this.isBlock() || this.getCollisionProfile() == ObjCollisionProfile.DISABLED;
            this.rebuildDetailedCollision();
        }
        // Update bounding box and noPhysics when open state changes
        if (DATA_IS_OPEN.equals(key) || DATA_IS_DOOR.equals(key) || DATA_IS_FENCE_GATE.equals(key) || DATA_IS_TRAPDOOR.equals(key)) {
            // Open and openable flags do not change the mesh, so only the box and the index are
            // refreshed.
            boolean open = this.isOpen();
            boolean isOpenable = this.isDoor() || this.isFenceGate() || this.isTrapDoor();
            if (isOpenable) {
                // All openable models become pass-through when open
                this.noPhysics = open;
            }
            this.refreshDetailedBoundingBox();
            this.syncDetailedCollisionIndex();
        }
    }
    
    @Override
    public boolean canBeCollidedWith() {
        // Solid only for block models with collision enabled, and not while a door, gate or
        // trapdoor is open.
        if (!this.isBlock() || this.getCollisionProfile() == ObjCollisionProfile.DISABLED) {
            return false;
        }
        // Doors, fence gates, and trapdoors when open are non-collidable for physics
        boolean isOpenable = this.isDoor() || this.isFenceGate() || this.isTrapDoor();
        boolean open = this.isOpen();
        if (open && isOpenable) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean canCollideWith(Entity other) {
        // Same rule as canBeCollidedWith, applied to pairs with other entities.
        if (!this.isBlock() || this.getCollisionProfile() == ObjCollisionProfile.DISABLED) {
            return false;
        }
        // Doors, fence gates, and trapdoors when open don't collide with physics entities
        if (this.isOpen() && (this.isDoor() || this.isFenceGate() || this.isTrapDoor())) {
            return false;
        }
        return true;
    }
    
    public boolean isDoor() {
        return this.entityData.get(DATA_IS_DOOR);
    }
    
    public boolean isFenceGate() {
        return this.entityData.get(DATA_IS_FENCE_GATE);
    }
    
    public boolean isTrapDoor() {
        return this.entityData.get(DATA_IS_TRAPDOOR);
    }
    
    @Override
    protected AABB makeBoundingBox() {
        // A transformed mesh supplies its own world bounds and takes priority over the shapes
        // below.
        ObjCollisionInstance detailed = this.objCollisionInstance;
        if (detailed != null) return detailed.worldBounds;

        // Fallback boxes stand on the entity's Y and are centred on X and Z, with every size
        // scaled.
        float scale = this.getModelScale();
        
        // Special handling for openable models - adjust bounding box based on open state
        if (this.isDoor()) {
            // At scale 1 a door box is 1 wide, 0.1875 thick and 2 tall.
            float thickness = 0.1875F * scale;
            float height = 2.0F * scale; // Doors are 2 blocks tall
            
            float rotY = this.getRotationY();
            // -90 gives ((-90 % 360) + 360) % 360 = 270, which falls outside both ranges below, so
            // the door is thin along X.
            rotY = ((rotY % 360) + 360) % 360; // Normalize to 0-360
            boolean rotated = (rotY >= 315 || rotY < 45) || (rotY >= 135 && rotY < 225);
            
            if (rotated) {
                // Near 0°/180° - thin along Z, wide along X
                return new AABB(
                    this.getX() - 0.5 * scale, this.getY(), this.getZ() - thickness/2.0F,
                    this.getX() + 0.5 * scale, this.getY() + height, this.getZ() + thickness/2.0F
                );
            } else {
                // Near 90°/270° - thin along X, wide along Z
                return new AABB(
                    this.getX() - thickness/2.0F, this.getY(), this.getZ() - 0.5 * scale,
                    this.getX() + thickness/2.0F, this.getY() + height, this.getZ() + 0.5 * scale
                );
            }
        } else if (this.isFenceGate()) {
            // At scale 1 a gate box is 1 wide, 0.125 thick and 1.5 tall.
            float thickness = 0.125F * scale;
            float height = 1.5F * scale; // Fence gates are 1.5 blocks tall
            
            float rotY = this.getRotationY();
            rotY = ((rotY % 360) + 360) % 360; // Normalize to 0-360
            boolean rotated = (rotY >= 315 || rotY < 45) || (rotY >= 135 && rotY < 225);
            
            if (rotated) {
                // Near 0°/180° - thin along Z, wide along X
                return new AABB(
                    this.getX() - 0.5 * scale, this.getY(), this.getZ() - thickness/2.0F,
                    this.getX() + 0.5 * scale, this.getY() + height, this.getZ() + thickness/2.0F
                );
            } else {
                // Near 90°/270° - thin along X, wide along Z
                return new AABB(
                    this.getX() - thickness/2.0F, this.getY(), this.getZ() - 0.5 * scale,
                    this.getX() + thickness/2.0F, this.getY() + height, this.getZ() + 0.5 * scale
                );
            }
        } else if (this.isTrapDoor()) {
            // A closed trapdoor is a 0.1875-high slab and an open one fills a full cube; open
            // state does not change the box of doors or gates.
            float thickness = 0.1875F * scale;
            // Trapdoors are horizontal
            if (this.isOpen()) {
                // Open trapdoor extends upward
                return new AABB(
                    this.getX() - 0.5 * scale, this.getY(), this.getZ() - 0.5 * scale,
                    this.getX() + 0.5 * scale, this.getY() + scale, this.getZ() + 0.5 * scale
                );
            } else {
                // Closed trapdoor is flat
                return new AABB(
                    this.getX() - 0.5 * scale, this.getY(), this.getZ() - 0.5 * scale,
                    this.getX() + 0.5 * scale, this.getY() + thickness, this.getZ() + 0.5 * scale
                );
            }
        }
        
        // Default: full size box for regular models
        float halfSize = 0.5F * scale;
        // At scale 2 the box spans 2 blocks on X and Z, from Y to Y+2.
        return new AABB(
            this.getX() - halfSize, this.getY(), this.getZ() - halfSize,
            this.getX() + halfSize, this.getY() + scale, this.getZ() + halfSize
        );
    }
    
    @Override
    public void tick() {
        super.tick();
        // Breaking advances only on the server and only for block models.
        if (!this.level().isClientSide && this.isBlock()) {
            this.tickBreaking();
        }
        
        // Hopper tick logic (server side only)
        if (!this.level().isClientSide && this.isHopper()) {
            // Every hopper model tests the same game time, so all of them move items on the same
            // ticks.
            if (this.level().getGameTime() % 8 == 0) { // 8 ticks = 0.4 seconds (vanilla hopper speed ~0.4s per item)
                this.transferHopperItems();
            }
        }
    }

    public ObjCollisionInstance getObjCollisionInstance()
    {
        return this.objCollisionInstance;
    }

    public boolean hasDetailedObjCollision()
    {
        // True only when detailed collision applies now and the instance is in the spatial index.
        return this.wantsDetailedCollision() && this.objCollisionIndexed;
    }

    public ObjCollisionRaycaster.Hit raycastSelection(Vec3 from, Vec3 to)
    {
        // With an instance, the mesh is tested, exact or coarser according to the selection flag.
        ObjCollisionInstance instance = this.objCollisionInstance;
        if (instance != null)
        {
            return ObjCollisionRaycaster.raycast(instance, from, to, this.usesExactSelectionRaycast());
        }
        // Without an instance, the bounding box is clipped and the point wrapped in a Hit whose t
        // is its fraction along from..to; its other fields are null, zero vectors and -1. A miss
        // returns null.
        return this.getBoundingBox().clip(from, to)
                .map(hit -> new ObjCollisionRaycaster.Hit(null, segmentT(from, to, hit), hit, Vec3.ZERO, Vec3.ZERO, -1))
                .orElse(null);
    }

    public static PlacedModelEntity findServerBreakTarget(ServerPlayer player)
    {
        // The server's own answer to which placed model a player aims at. It casts a ray from the
        // eye along the look vector out to the entity interaction range and takes the nearest
        // model hit.
        if (player == null || player.isRemoved() || !player.isAlive() || player.isSpectator())
        {
            return null;
        }
        if (!(player.level() instanceof ServerLevel level))
        {
            return null;
        }
        double reach = player.entityInteractionRange();
        Vec3 from = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Non-finite positions, a non-positive reach or a near-zero look vector give no target.
        if (!Double.isFinite(reach) || reach <= 0.0D || !finite(from) || !finite(look)
                || look.lengthSqr() < 1.0E-12D)
        {
            return null;
        }
        look = look.normalize();
        // For reach 3 and look (1,0,0) the segment ends 3 blocks along X, and a hit 1.5 blocks out
        // has t 0.5.
        Vec3 to = from.add(look.scale(reach));
        if (!finite(to))
        {
            return null;
        }
        // The search covers the segment's box grown by 1 on every side.
        AABB search = new AABB(from, to).inflate(1.0D);
        PlacedModelEntity best = null;
        double bestT = Double.POSITIVE_INFINITY;
        boolean ambiguous = false;
        // Only live, pickable placed models count, and each hit fraction must pass
        // validHitFraction. A strictly nearer hit replaces the best and clears the tie flag; an
        // equal one marks a tie.
        for (Entity candidate : level.getEntities(player, search))
        {
            if (candidate instanceof PlacedModelEntity placed
                    && !placed.isRemoved()
                    && placed.isPickable())
            {
                ObjCollisionRaycaster.Hit hit = placed.raycastSelection(from, to);
                if (hit == null || !PlacedModelBreakSecurity.validHitFraction(hit.t()))
                {
                    continue;
                }
                if (best == null || PlacedModelBreakSecurity.strictlyNearer(hit.t(), bestT))
                {
                    best = placed;
                    bestT = hit.t();
                    ambiguous = false;
                }
                else if (PlacedModelBreakSecurity.sameHitDistance(hit.t(), bestT))
                {
                    ambiguous = true;
                }
            }
        }
        // A tie for nearest gives no target, so one request cannot resolve to two models.
        if (best == null || ambiguous)
        {
            return null;
        }
        // COLLIDER with Fluid.NONE stops at block collision shapes and passes through fluids. A
        // miss counts as infinitely far.
        BlockHitResult obstruction = level.clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double blockT = obstruction.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY
                : segmentT(from, to, obstruction.getLocation());
        return PlacedModelBreakSecurity.unobstructed(bestT, blockT) ? best : null;
    }

    private static boolean finite(Vec3 value)
    {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    private static double segmentT(Vec3 from, Vec3 to, Vec3 hit)
    {
        // Projects the hit onto from..to and returns its fraction clamped to 0..1. From (0,0,0),
        // to (0,0,4) and hit (0,0,1) give 4/16 = 0.25; a segment of near-zero length returns 0.
        Vec3 direction = to.subtract(from);
        double lengthSqr = direction.lengthSqr();
        if (lengthSqr < 1.0E-12D)
        {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, hit.subtract(from).dot(direction) / lengthSqr));
    }

    private void rebuildDetailedCollision()
    {
        if (this.entityData == null)
        {
            return;
        }

        String path = this.getModelPath();
        ObjCollisionProfile profile = this.getCollisionProfile();
        // A mesh is loaded only when the profile uses the detailed bind pose or exact selection is
        // on. TREE_TRUNK_STATIC loads its own mesh; every other profile loads the FULL_STATIC
        // mesh.
        boolean needsMesh = profile.usesDetailedBindPose() || this.usesExactSelectionRaycast();
        ObjCollisionProfile meshProfile = profile == ObjCollisionProfile.TREE_TRUNK_STATIC
                ? profile
                : ObjCollisionProfile.FULL_STATIC;
        ObjCollisionMesh mesh = needsMesh ? ObjCollisionMeshCache.getOrLoad(path, meshProfile) : null;
        // A null or empty mesh leaves no instance, so the box fallbacks apply. Block models are
        // placed from a block corner and others are centred.
        this.objCollisionInstance = mesh == null || mesh.isEmpty()
                ? null
                : ObjCollisionInstance.transformed(
                        mesh,
                        this.getX(),
                        this.getY(),
                        this.getZ(),
                        this.getModelScale(),
                        this.getRotationY(),
                        this.getRotationX(),
                        this.getRotationZ(),
                        this.isBlock()
                                ? ObjCollisionInstance.CoordinateSpace.ENTITY_BLOCK_CORNER
                                : ObjCollisionInstance.CoordinateSpace.CENTERED_OBJ);
        // The instance is set before the box is refreshed, since makeBoundingBox reads it, and
        // before indexing. The revision bump then invalidates requests made against the old shape.
        this.refreshDetailedBoundingBox();
        this.syncDetailedCollisionIndex();
        this.bumpSelectionRevision();
    }

    private void bumpSelectionRevision()
    {
        // Revisions advance only on the server and reach clients through synced data. Any active
        // break session ends, so a changed shape cannot be broken by a request aimed at the old
        // one.
        if (this.entityData == null || this.level().isClientSide)
        {
            return;
        }
        int next = PlacedModelBreakSecurity.nextRevision(this.entityData.get(DATA_SELECTION_REVISION));
        this.entityData.set(DATA_SELECTION_REVISION, next);
        if (this.breakingPlayer != null)
        {
            this.resetBreakingState();
        }
    }

    private void refreshDetailedBoundingBox()
    {
        // Skipped until synced data exists, since makeBoundingBox reads it.
        if (this.entityData != null)
        {
            this.setBoundingBox(this.makeBoundingBox());
        }
    }

    private boolean wantsDetailedCollision()
    {
        // Indexed collision needs a block model with a mesh instance and a bind-pose profile, and
        // never applies to an open door, gate or trapdoor.
        if (!this.isBlock() || this.objCollisionInstance == null || !this.getCollisionProfile().usesDetailedBindPose())
        {
            return false;
        }
        return !this.isOpen() || (!this.isDoor() && !this.isFenceGate() && !this.isTrapDoor());
    }

    private void syncDetailedCollisionIndex()
    {
        if (this.level() == null)
        {
            return;
        }
        // The indexed flag takes the result of update, so hasDetailedObjCollision reflects whether
        // indexing succeeded.
        if (this.wantsDetailedCollision())
        {
            this.objCollisionIndexed =
                    ObjCollisionSpatialIndex.update(this, this.objCollisionInstance);
        }
        else
        {
            ObjCollisionSpatialIndex.remove(this);
            this.objCollisionIndexed = false;
        }
    }

    // Container methods
    @Override
    public int getContainerSize() {
        return this.containerSize;
    }
    
    @Override
    public boolean isEmpty() {
        // addAdditionalSaveData uses this to skip saving an inventory with no items.
        for (ItemStack stack : this.inventory) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }
    
    @Override
    public ItemStack getItem(int slot) {
        // Out-of-range slots read as empty instead of throwing.
        return slot >= 0 && slot < this.inventory.size() ? this.inventory.get(slot) : ItemStack.EMPTY;
    }
    
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(this.inventory, slot, amount);
        if (!result.isEmpty()) {
            this.setChanged();
        }
        return result;
    }
    
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack out of the slot without calling setChanged.
        ItemStack stack = this.inventory.get(slot);
        this.inventory.set(slot, ItemStack.EMPTY);
        return stack;
    }
    
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.inventory.size()) {
            this.inventory.set(slot, stack);
            // The stack is stored first and then trimmed in place, so the slot holds the trimmed
            // object itself.
            if (!stack.isEmpty() && stack.getCount() > this.getMaxStackSize()) {
                stack.setCount(this.getMaxStackSize());
            }
            this.setChanged();
        }
    }
    
    @Override
    public void setChanged() {
    }
    
    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the menu stays valid only while the player is within 8 blocks of the
        // entity.
        return !isRemoved() && player.distanceToSqr(this) <= 64.0;
    }
    
    @Override
    public void stopOpen(Player player) {
        // Closing the menu plays the close sound and clears the open flag set in interact.
        if (!this.level().isClientSide && this.isContainerBlock() && this.isOpen()) {
            this.playInteractionSound(false);
            this.setOpen(false);
        }
    }
    
    @Override
    public void clearContent() {
        this.inventory.clear();
    }
    
    @Override
    public Component getDisplayName() {
        // Return the item's display name
        if (this.sourceItem != null && !this.sourceItem.isEmpty()) {
            // The menu title is the placed item's name, or the vanilla chest title when there is
            // no item.
            return this.sourceItem.getHoverName();
        }
        return Component.translatable("container.chest");
    }
    
    // MenuProvider method
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        // Determine container type based on source item and return appropriate menu
        if (this.isHopper()) {
            // The menu must match the sizes from initializeContainer: the hopper menu takes 5
            // slots, the dispenser menu 9, and the three-row chest 27.
            return new HopperMenu(containerId, playerInv, this);
        } else if (this.isDispenser()) {
            return new DispenserMenu(containerId, playerInv, this);
        } else {
            // Default to chest (3 rows = 27 slots)
            return ChestMenu.threeRows(containerId, playerInv, this);
        }
    }
    
    // Helper to check if this model should have a container
    public boolean isContainerBlock() {
        // Chests, barrels, shulker boxes, hoppers, dispensers and droppers hold items. Doors,
        // gates, trapdoors and ender chests do not.
        if (this.sourceItem == null || this.sourceItem.isEmpty()) return false;
        if (!(this.sourceItem.getItem() instanceof BlockItem blockItem)) return false;
        
        Block block = blockItem.getBlock();
        return block instanceof net.minecraft.world.level.block.ChestBlock ||
               block instanceof net.minecraft.world.level.block.BarrelBlock ||
               block instanceof net.minecraft.world.level.block.ShulkerBoxBlock ||
               block instanceof net.minecraft.world.level.block.HopperBlock ||
               block instanceof net.minecraft.world.level.block.DispenserBlock ||
               block instanceof net.minecraft.world.level.block.DropperBlock;
    }
    
    // Check if this is a hopper
    public boolean isHopper() {
        if (this.sourceItem == null || this.sourceItem.isEmpty()) return false;
        if (!(this.sourceItem.getItem() instanceof BlockItem blockItem)) return false;
        return blockItem.getBlock() instanceof net.minecraft.world.level.block.HopperBlock;
    }
    
    // Check if this is a dispenser
    public boolean isDispenser() {
        if (this.sourceItem == null || this.sourceItem.isEmpty()) return false;
        if (!(this.sourceItem.getItem() instanceof BlockItem blockItem)) return false;
        Block block = blockItem.getBlock();
        return block instanceof net.minecraft.world.level.block.DispenserBlock ||
               block instanceof net.minecraft.world.level.block.DropperBlock;
    }
    
    // Initialize container based on source item
    public void initializeContainer() {
        // Replaces the list, dropping any held items. Models without a block item keep the 27-slot
        // default from the field.
        if (this.sourceItem == null || this.sourceItem.isEmpty()) return;
        if (!(this.sourceItem.getItem() instanceof BlockItem blockItem)) return;
        
        Block block = blockItem.getBlock();
        if (block instanceof net.minecraft.world.level.block.HopperBlock) {
            this.containerSize = 5;
            this.inventory = NonNullList.withSize(5, ItemStack.EMPTY);
        } else if (block instanceof net.minecraft.world.level.block.DispenserBlock ||
                   block instanceof net.minecraft.world.level.block.DropperBlock) {
            this.containerSize = 9;
            this.inventory = NonNullList.withSize(9, ItemStack.EMPTY);
        } else {
            // Default: chest/barrel/shulker (27 slots)
            this.containerSize = 27;
            this.inventory = NonNullList.withSize(27, ItemStack.EMPTY);
        }
    }
    
    // Simple hopper automation - called every 8 ticks
    private void transferHopperItems() {
        // Pull items from above (chests, barrels, etc.)
        pullItemsFromAbove();
        
        // Push items to the output direction
        if (!this.isEmpty()) {
            // Pushing runs whenever some slot holds an item, including one pulled during this same
            // call.
            pushItemsToOutput();
        }
    }
    
    private void pullItemsFromAbove() {
        // Check for containers above
        AABB aboveBox = new AABB(
            this.getX() - 0.5, this.getY() + 0.5, this.getZ() - 0.5,
            this.getX() + 0.5, this.getY() + 1.5, this.getZ() + 0.5
        );
        
        // Try to find model containers above using entity search
        for (Entity entity : this.level().getEntities(this, aboveBox)) {
            if (entity instanceof PlacedModelEntity container) {
                if (container.isContainerBlock()) {
                    // Pulling stops after the first container model that gives up an item.
                    // Otherwise a block entity container directly above is tried, then dropped
                    // items in the same box.
                    if (pullItemFrom(container)) return; // Stop after pulling one item
                }
            }
        }
        
        // Then try a regular block entity container above
        BlockPos abovePos = this.blockPosition().above();
        if (this.level().getBlockEntity(abovePos) instanceof Container sourceContainer) {
            pullItemFrom(sourceContainer);
        }
        
        // Try to pull item entities above (dropped items)
        for (Entity entity : this.level().getEntities(this, aboveBox)) {
            if (entity instanceof net.minecraft.world.entity.item.ItemEntity itemEntity) {
                if (!itemEntity.getItem().isEmpty()) {
                    // Try to add to hopper
                    ItemStack stack = itemEntity.getItem();
                    for (int i = 0; i < this.getContainerSize(); i++) {
                        ItemStack slotStack = this.getItem(i);
                        if (slotStack.isEmpty()) {
                            // split(1) moves one item out of the entity's stack, and the entity is
                            // discarded once its stack is empty.
                            this.setItem(i, stack.split(1));
                            if (stack.isEmpty()) {
                                itemEntity.discard();
                            }
                            return;
                        } else if (ItemStack.isSameItemSameComponents(slotStack, stack)) {
                            if (slotStack.getCount() < slotStack.getMaxStackSize()) {
                                slotStack.grow(1);
                                stack.shrink(1);
                                if (stack.isEmpty()) {
                                    itemEntity.discard();
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void pushItemsToOutput() {
        // Get the direction the hopper is facing from its rotation
        float rotY = this.getRotationY();
        // Minecraft rotation: 0 = South, 90 = West, 180 = North, 270 = East
        // Output goes opposite to the direction given by the rotation
        Direction outputDir = Direction.fromYRot(rotY).getOpposite();
        
        // Find container in output direction (below hopper or in facing direction)
        AABB outputBox = new AABB(
            this.getX() - 0.5 + outputDir.getStepX(), this.getY() - 1.0, this.getZ() - 0.5 + outputDir.getStepZ(),
            this.getX() + 0.5 + outputDir.getStepX(), this.getY() + 0.5, this.getZ() + 0.5 + outputDir.getStepZ()
        );
        
        // First try model containers in output direction
        for (Entity entity : this.level().getEntities(this, outputBox)) {
            if (entity instanceof PlacedModelEntity container) {
                if (container.isContainerBlock()) {
                    // At most one item moves per call: the first container model that accepts one
                    // ends the search.
                    if (transferItemTo(container)) return;
                }
            }
        }
        
        // Then try the block entity below
        BlockPos outputPos = this.blockPosition().below();
        // The block entity below is tried before the one in the output direction.
        if (this.level().getBlockEntity(outputPos) instanceof Container targetContainer) {
            if (transferItemTo(targetContainer)) return;
        }
        
        // Also try the output direction
        BlockPos facingPos = this.blockPosition().relative(outputDir);
        if (this.level().getBlockEntity(facingPos) instanceof Container targetContainer) {
            transferItemTo(targetContainer);
        }
    }
    
    private boolean pullItemFrom(Container source) {
        // For each non-empty source slot in order, hopper slots are scanned for the first empty
        // slot or matching stack below its limit. One item moves, and the method returns true; it
        // returns false when nothing fits anywhere.
        for (int i = 0; i < source.getContainerSize(); i++) {
            ItemStack sourceStack = source.getItem(i);
            if (!sourceStack.isEmpty()) {
                // Try to pull 1 item
                ItemStack toPull = sourceStack.copy();
                toPull.setCount(1);
                
                // Find slot in hopper
                for (int j = 0; j < this.getContainerSize(); j++) {
                    ItemStack hopperStack = this.getItem(j);
                    if (hopperStack.isEmpty()) {
                        // An empty slot receives a fresh one-item copy, while a matching stack
                        // grows in place.
                        this.setItem(j, toPull);
                        sourceStack.shrink(1);
                        source.setChanged();
                        return true;
                    } else if (ItemStack.isSameItemSameComponents(hopperStack, toPull)) {
                        if (hopperStack.getCount() < hopperStack.getMaxStackSize()) {
                            hopperStack.grow(1);
                            sourceStack.shrink(1);
                            source.setChanged();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    private boolean transferItemTo(Container target) {
        // Mirror of pullItemFrom in the other direction: the first of this hopper's items that
        // finds room in the target moves one unit, and the result reports whether anything moved.
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (!stack.isEmpty()) {
                ItemStack toInsert = stack.copy();
                toInsert.setCount(1);
                
                // Find slot in target container
                for (int j = 0; j < target.getContainerSize(); j++) {
                    ItemStack targetStack = target.getItem(j);
                    if (targetStack.isEmpty()) {
                        target.setItem(j, toInsert);
                        stack.shrink(1);
                        this.setChanged();
                        return true;
                    } else if (ItemStack.isSameItemSameComponents(targetStack, toInsert)) {
                        if (targetStack.getCount() < targetStack.getMaxStackSize()) {
                            targetStack.grow(1);
                            stack.shrink(1);
                            target.setChanged();
                            this.setChanged();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    private void transferItemToContainer(Container target) {
        // Same single-item move as transferItemTo, with its result discarded.
        transferItemTo(target);
    }
    
    /**
     * Runs whenever the entity leaves its level, on both sides: on every removal (super.remove
     * ends here) and on a chunk unload, which does not go through remove.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // The entity leaves both the lifecycle registry and the spatial index, and the indexed
        // flag is cleared so hasDetailedObjCollision reports false afterwards.
        ObjCollisionLifecycleRegistry.unregister(this);
        ObjCollisionSpatialIndex.remove(this);
        this.objCollisionIndexed = false;
    }
    
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Contents drop only on the server for destroying reasons; unloading keeps them for
        // saving. Collision is unregistered in onRemovedFromLevel.
        // Drop all inventory items when container is destroyed
        if (!this.level().isClientSide && reason.shouldDestroy() && this.isContainerBlock()) {
            // Each stack is copied into its own item entity at the model's position with the
            // default pickup delay; clearContent then empties the slots.
            for (ItemStack stack : this.inventory) {
                if (!stack.isEmpty()) {
                    ItemEntity itemEntity = new ItemEntity(this.level(), this.getX(), this.getY(), this.getZ(), stack.copy());
                    itemEntity.setDefaultPickUpDelay();
                    this.level().addFreshEntity(itemEntity);
                }
            }
            this.clearContent();
        }
        super.remove(reason);
    }
}
