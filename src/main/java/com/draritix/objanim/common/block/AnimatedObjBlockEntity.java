/*
 * Holds an OBJ model path, a texture path, an optional source block id, a collision profile and
 * the animation data for one placed block, and keeps all of them in NBT. The same NBT serves as
 * the client sync payload, because getUpdateTag and onDataPacket route through saveAdditional and
 * loadAdditional. On the server, the collision profile is requested from CollisionSettings using
 * the effective block id, passed through ObjCollisionProfile.authorize, and turned into a
 * collision instance by rebuildCollisionInstance, which also updates the spatial index. onLoad
 * registers with the lifecycle registry and setRemoved unregisters. The render culling box is
 * derived from the model's bounds and cached per path and position.
 */
package com.draritix.objanim.common.block;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.collision.ObjCollisionLifecycleRegistry;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.config.CollisionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class AnimatedObjBlockEntity extends BlockEntity {
    /**
     * These key names are the stored and network format read back in loadAdditional; renaming one
     * makes tags written earlier load as empty or default values.
     */
    private static final String NBT_MODEL = "ModelPath";
    private static final String NBT_TEXTURE = "TexturePath";
    private static final String NBT_ACTIVITY = "Activity";
    private static final String NBT_COLLISION_PROFILE = "CollisionProfile";
    private static final String NBT_SOURCE_BLOCK = "SourceBlockId";

    private String modelPath = "";
    private String texturePath = "";
    /**
     * Always kept in canonical ResourceLocation form or blank; blank makes
     * collisionSettingsBlockId fall back to this block's own registry id.
     */
    private String sourceBlockId = "";
    /**
     * Only a starting value; the setters, load and rebuild always replace it with the result of
     * ObjCollisionProfile.authorize.
     */
    private ObjCollisionProfile collisionProfile = ObjCollisionProfile.FULL_STATIC;
    private final OBJEntityData data = new OBJEntityData();
    public int clientTickCounter = 0;

    private AABB cachedRenderAABB = null;

    public AnimatedObjBlockEntity(BlockPos pos, BlockState state) {
        // The activity is set before any load, so loadAdditional keeps "idle" when the tag carries
        // no activity or an empty one.
        super(ModRegistries.ANIMATED_OBJ_BE.get(), pos, state);
        // Default activity
        this.data.setActivity("idle");
    }

    public OBJEntityData getData() {
        return data;
    }

    public String getModelPath() {
        return modelPath;
    }

    /**
     * Passes the current profile as the request, but on the server that request is replaced by the
     * settings profile anyway.
     */
    public void setModelPath(String path) {
        setModelAndCollisionProfile(path, collisionProfile);
    }

    public ObjCollisionProfile getCollisionProfile() {
        return collisionProfile;
    }

    public void setCollisionProfile(ObjCollisionProfile profile) {
        setModelAndCollisionProfile(modelPath, profile);
    }

    public void reconfigureCollisionFromSettings() {
        // Only the server resolves settings, and a removed entity must not re-register collision.
        if (level == null || level.isClientSide || isRemoved()) return;
        ObjCollisionProfile requested = CollisionSettings.propsProfileFor(collisionSettingsBlockId());
        ObjCollisionProfile authorized = ObjCollisionProfile.authorize(level, modelPath, requested);
        // Skipping an unchanged profile avoids reloading the mesh and sending a block update to
        // clients for nothing.
        if (authorized == collisionProfile) {
            return;
        }
        collisionProfile = authorized;
        rebuildCollisionInstance();
        setChangedAndNotify();
    }

    public void setModelAndCollisionProfile(String path, ObjCollisionProfile profile) {
        this.modelPath = path == null ? "" : path;
        ObjCollisionProfile requested = profile == null ? ObjCollisionProfile.FULL_STATIC : profile;
        // On the server the caller's profile is discarded: setCollisionProfile(X) ends up with the
        // settings profile for the block id, not X, so the argument only matters on the client or
        // before a level is attached.
        if (level != null && !level.isClientSide) {
            requested = CollisionSettings.propsProfileFor(collisionSettingsBlockId());
        }
        this.collisionProfile = ObjCollisionProfile.authorize(level, this.modelPath, requested);
        this.cachedRenderAABB = null;
        rebuildCollisionInstance();
        setChangedAndNotify();
    }

    public String getTexturePath() {
        return texturePath;
    }

    public void setTexturePath(String path) {
        this.texturePath = path == null ? "" : path;
        setChangedAndNotify();
    }

    public String getSourceBlockId() {
        return sourceBlockId;
    }

    public void setSourceBlockId(String blockId) {
        // Normalizes input: "stone" parses to "minecraft:stone", and an unparseable or null id
        // becomes "".
        ResourceLocation parsed = ResourceLocation.tryParse(blockId == null ? "" : blockId);
        String canonical = parsed == null ? "" : parsed.toString();
        // The comparison uses the canonical form, so re-setting the same block under another
        // spelling triggers no reconfiguration or update.
        if (canonical.equals(this.sourceBlockId)) return;

        this.sourceBlockId = canonical;
        if (level != null && !level.isClientSide) {
            // Collision settings are looked up by this id, so a new id can change the profile; the
            // notify below still runs when the profile is unchanged.
            reconfigureCollisionFromSettings();
        }
        setChangedAndNotify();
    }

    private String collisionSettingsBlockId() {
        if (!sourceBlockId.isBlank()) return sourceBlockId;
        // Used when no source block was recorded; a missing registry key yields "", which is then
        // what CollisionSettings is asked about.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock());
        return id == null ? "" : id.toString();
    }

    private void setChangedAndNotify() {
        // setChanged marks the chunk for saving on both sides, but only the server pushes the new
        // state out.
        setChanged();
        if (level != null && !level.isClientSide) {
            // UPDATE_ALL both notifies neighbours and sends the change to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.blockEntityChanged(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Null paths are written as "", so loading always yields non-null strings.
        tag.putString(NBT_MODEL, modelPath == null ? "" : modelPath);
        tag.putString(NBT_TEXTURE, texturePath == null ? "" : texturePath);
        // Only the current activity and its keyframes are written; other activities held in data
        // are not part of the tag.
        tag.putString(NBT_ACTIVITY, data.getCurrentActivity());
        tag.putString(NBT_COLLISION_PROFILE, collisionProfile.serializedName());
        // Omitted when blank; loadAdditional reads a missing key back as "".
        if (!sourceBlockId.isBlank()) {
            tag.putString(NBT_SOURCE_BLOCK, sourceBlockId);
        }

        // Save keyframes if present
        List<com.draritix.objanim.common.Keyframe> list = data.getCurrentKeyframes();
        if (list != null) {
            net.minecraft.nbt.ListTag arr = new net.minecraft.nbt.ListTag();
            for (com.draritix.objanim.common.Keyframe k : list) {
                CompoundTag kt = new CompoundTag();
                kt.putFloat("rx", k.rotationX);
                kt.putFloat("ry", k.rotationY);
                kt.putFloat("rz", k.rotationZ);
                kt.putFloat("ox", k.offsetX);
                kt.putFloat("oy", k.offsetY);
                kt.putFloat("oz", k.offsetZ);
                // sound fields
                if (k.soundPath != null && !k.soundPath.isEmpty()) kt.putString("soundPath", k.soundPath);
                if (k.soundChance != null) kt.putFloat("soundChance", k.soundChance);
                if (k.soundMode != null && !k.soundMode.isBlank()) kt.putString("soundMode", k.soundMode);
                arr.add(kt);
            }
            tag.put("Keyframes", arr);
        }

        // Save per-part animations if present
        try {
            Map<String, List<com.draritix.objanim.common.Keyframe>> parts = data.getCurrentPartAnimations();
            if (parts != null && !parts.isEmpty()) {
                CompoundTag partsTag = new CompoundTag();
                for (Map.Entry<String, List<com.draritix.objanim.common.Keyframe>> e : parts.entrySet()) {
                    String part = e.getKey(); List<com.draritix.objanim.common.Keyframe> lst = e.getValue();
                    // Parts with a null name or no keyframes are skipped, so a part never appears
                    // in the tag with an empty list.
                    if (part == null || lst == null || lst.isEmpty()) continue;
                    net.minecraft.nbt.ListTag arrP = new net.minecraft.nbt.ListTag();
                    for (com.draritix.objanim.common.Keyframe k : lst) {
                        CompoundTag kt = new CompoundTag();
                        kt.putFloat("rx", k.rotationX);
                        kt.putFloat("ry", k.rotationY);
                        kt.putFloat("rz", k.rotationZ);
                        kt.putFloat("ox", k.offsetX);
                        kt.putFloat("oy", k.offsetY);
                        kt.putFloat("oz", k.offsetZ);
                        if (k.soundPath != null && !k.soundPath.isEmpty()) kt.putString("soundPath", k.soundPath);
                        if (k.soundChance != null) kt.putFloat("soundChance", k.soundChance);
                        if (k.soundMode != null && !k.soundMode.isBlank()) kt.putString("soundMode", k.soundMode);
                        arrP.add(kt);
                    }
                    partsTag.put(part, arrP);
                }
                // No empty compound is written; loadAdditional then treats the missing key as
                // having no parts.
                if (!partsTag.isEmpty()) tag.put("PartKeyframes", partsTag);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        modelPath = tag.getString(NBT_MODEL);
        texturePath = tag.getString(NBT_TEXTURE);
        // Stored ids are canonicalized again so a hand-edited tag still satisfies the
        // canonical-form rule of the field.
        sourceBlockId = tag.contains(NBT_SOURCE_BLOCK) ? canonicalBlockId(tag.getString(NBT_SOURCE_BLOCK)) : "";
        ObjCollisionProfile storedProfile = tag.contains(NBT_COLLISION_PROFILE)
            ? ObjCollisionProfile.fromSerialized(tag.getString(NBT_COLLISION_PROFILE))
            : ObjCollisionProfile.FULL_STATIC;
        // The stored profile is only a request; authorize decides using whatever level is attached
        // at this point, and rebuildCollisionInstance authorizes again once a level exists.
        collisionProfile = ObjCollisionProfile.authorize(level, modelPath, storedProfile);
        String act = tag.getString(NBT_ACTIVITY);
        if (act != null && !act.isEmpty()) data.setActivity(act);

        // Load keyframes if present
        if (tag.contains("Keyframes")) {
            net.minecraft.nbt.ListTag arr = tag.getList("Keyframes", Tag.TAG_COMPOUND);
            List<com.draritix.objanim.common.Keyframe> frames = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                CompoundTag kt = arr.getCompound(i);
                com.draritix.objanim.common.Keyframe k = new com.draritix.objanim.common.Keyframe();
                k.rotationX = kt.getFloat("rx");
                k.rotationY = kt.getFloat("ry");
                k.rotationZ = kt.getFloat("rz");
                k.offsetX = kt.getFloat("ox");
                k.offsetY = kt.getFloat("oy");
                k.offsetZ = kt.getFloat("oz");
                // sound fields
                if (kt.contains("soundPath")) k.soundPath = kt.getString("soundPath");
                if (kt.contains("soundChance")) k.soundChance = kt.getFloat("soundChance");
                if (kt.contains("soundMode")) k.soundMode = kt.getString("soundMode");
                frames.add(k);
            }
            data.clearAndAddKeyframes(data.getCurrentActivity(), frames);
        }

        // Load per-part animations if present; parts of the current activity missing from the tag are cleared
        CompoundTag loadedParts = tag.getCompound("PartKeyframes");
        Map<String, List<com.draritix.objanim.common.Keyframe>> existingParts = data.getCurrentPartAnimations();
        if (existingParts != null) {
            // Iterates over a copy of the keys because clearAndAddPartKeyframes writes into the
            // same part map.
            for (String part : new ArrayList<>(existingParts.keySet())) {
                if (part != null && !loadedParts.contains(part)) {
                    data.clearAndAddPartKeyframes(data.getCurrentActivity(), part, new ArrayList<>());
                }
            }
        }
        if (tag.contains("PartKeyframes")) {
            CompoundTag partsTag = tag.getCompound("PartKeyframes");
            for (String part : partsTag.getAllKeys()) {
                net.minecraft.nbt.ListTag arrP = partsTag.getList(part, Tag.TAG_COMPOUND);
                List<com.draritix.objanim.common.Keyframe> list = new ArrayList<>();
                for (int i = 0; i < arrP.size(); i++) {
                    CompoundTag kt = arrP.getCompound(i);
                    com.draritix.objanim.common.Keyframe k = new com.draritix.objanim.common.Keyframe();
                    k.rotationX = kt.getFloat("rx");
                    k.rotationY = kt.getFloat("ry");
                    k.rotationZ = kt.getFloat("rz");
                    k.offsetX = kt.getFloat("ox");
                    k.offsetY = kt.getFloat("oy");
                    k.offsetZ = kt.getFloat("oz");
                    if (kt.contains("soundPath")) k.soundPath = kt.getString("soundPath");
                    if (kt.contains("soundChance")) k.soundChance = kt.getFloat("soundChance");
                    if (kt.contains("soundMode")) k.soundMode = kt.getString("soundMode");
                    list.add(k);
                }
                // Each listed part replaces its previous keyframes wholesale for the current
                // activity, including when its list in the tag is empty.
                data.clearAndAddPartKeyframes(data.getCurrentActivity(), part, list);
            }
        }

        // Runs on every load and sync packet; it returns early while level is null, and onLoad
        // repeats it once the level is attached.
        rebuildCollisionInstance();
    }

    private static String canonicalBlockId(String value) {
        ResourceLocation parsed = ResourceLocation.tryParse(value == null ? "" : value);
        return parsed == null ? "" : parsed.toString();
    }

    @Override
    public void onLoad() {
        // Collision is rebuilt on both sides; the server also registers for lifecycle tracking and
        // re-reads settings, which may differ from those in effect when the tag was saved.
        super.onLoad();
        rebuildCollisionInstance();
        if (level != null && !level.isClientSide) {
            ObjCollisionLifecycleRegistry.register(this);
            reconfigureCollisionFromSettings();
        }
    }

    @Override
    public void setRemoved() {
        // Unregistering before super.setRemoved means reconfigureCollisionFromSettings also stops
        // acting once isRemoved is true.
        ObjCollisionLifecycleRegistry.unregister(this);
        ObjCollisionSpatialIndex.remove(this);
        super.setRemoved();
    }

    public com.draritix.objanim.common.collision.ObjCollisionInstance getObjCollisionInstance() {
        return collisionInstance;
    }

    private transient com.draritix.objanim.common.collision.ObjCollisionInstance collisionInstance;

    private void rebuildCollisionInstance() {
        if (level == null) return;
        // Re-authorizes first, since the profile may have been set before a level was available.
        collisionProfile = ObjCollisionProfile.authorize(level, modelPath, collisionProfile);
        var mesh = ObjCollisionMeshCache.getOrLoad(modelPath, collisionProfile);
        // An empty mesh gives no instance; the spatial index is still updated with null, which
        // keeps a stale entry from lingering after a model change.
        collisionInstance = mesh.isEmpty() ? null : com.draritix.objanim.common.collision.ObjCollisionInstance.animatedBlock(
            mesh, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
        ObjCollisionSpatialIndex.update(this, collisionInstance);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so clients receive exactly what
        // saveAdditional writes.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection connection, net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider provider) {
        // A packet without a tag changes nothing; otherwise the client applies it as a full load,
        // including the part-clearing rule.
        CompoundTag tag = pkt.getTag();
        if (tag != null) loadAdditional(tag, provider);
    }

    // Cache to avoid reloading model file every render
    private AABB cachedRenderBox;
    private String cachedRenderBoxPath;
    private BlockPos cachedRenderBoxPos;

    /**
     * The cache is keyed on model path and position only; for a block at x=10 with model
     * minX=-1.0, minX becomes 10 + 0.5 - 1.0 = 9.5, since model bounds are relative to the block
     * centre.
     */
    public AABB getRenderBoundingBox() {
        // Expand culling bounds based on loaded model bounds (fall back to block AABB)
        String path = getModelPath();
        if (cachedRenderBox != null && java.util.Objects.equals(path, cachedRenderBoxPath) && worldPosition.equals(cachedRenderBoxPos)) {
            return cachedRenderBox;
        }

        AABB box;
        try {
            if (path == null || path.isEmpty()) {
                box = new AABB(getBlockPos());
            } else {
                // ResourceLocation.parse throws on a malformed path, and that lands in the catch
                // below as a single-block box.
                ResourceLocation rl = ResourceLocation.parse(path);
                com.draritix.objanim.common.OBJModel model = com.draritix.objanim.common.OBJLoader.loadWithMTLOrFallback(rl);
                com.draritix.objanim.common.OBJModel.Bounds b = model != null ? model.getOverallBounds() : null;
                if (b == null || !b.isValid()) {
                    box = new AABB(getBlockPos());
                } else {
                    // World-space bounds = world block center + model bounds offsets
                    double minX = worldPosition.getX() + 0.5 + b.minX;
                    double minY = worldPosition.getY() + 0.5 + b.minY;
                    double minZ = worldPosition.getZ() + 0.5 + b.minZ;
                    double maxX = worldPosition.getX() + 0.5 + b.maxX;
                    double maxY = worldPosition.getY() + 0.5 + b.maxY;
                    double maxZ = worldPosition.getZ() + 0.5 + b.maxZ;
                    box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
                }
            }
        } catch (Throwable t) {
            // Failures are cached like successes, so a broken model is not reloaded every frame
            // until its path or position changes.
            box = new AABB(getBlockPos());
        }

        cachedRenderBox = box;
        cachedRenderBoxPath = path;
        // Stored as an immutable copy so later changes to a mutable position cannot silently match
        // the cache key.
        cachedRenderBoxPos = worldPosition.immutable();
        return box;
    }
}
