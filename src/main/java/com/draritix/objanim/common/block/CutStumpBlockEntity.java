/*
 * Holds the state of a cut tree stump and syncs it to clients: the block it replaced, the ring
 * height of the cut, the fall animation start and yaw, block-offset pieces, and for vrrw trees the
 * model identity plus component topology. Each mutator cleans its input and bumps meshRevision
 * when the cut shape changes. It then re-runs the collision registration with ObjCollisionProvider
 * and ends in setChangedAndNotify, which sends the full NBT to clients. applyVrrwChop first binds
 * the measured topology through reconcileVrrwTopology. Decay is a scheduled block tick 192,000
 * ticks after the cut start, and loading redoes both collision and decay.
 */
package com.draritix.objanim.common.block;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionMeshCache;
import com.draritix.objanim.common.collision.ObjCollisionProfile;
import com.draritix.objanim.common.collision.ObjCollisionProvider;
import com.draritix.objanim.common.compat.VrrwTreeCompat;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import com.draritix.objanim.common.tree.TreeComponentFragments;
import com.draritix.objanim.common.tree.TreeTopologyBindingPolicy;

import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Server-stored state for cut stumps. */
public class CutStumpBlockEntity extends BlockEntity {
    /**
     * NBT keys shared by saveAdditional and loadAdditional, and through getUpdateTag also by the
     * client sync path; renaming one makes older saves load that field as its default.
     */
    private static final String NBT_ORIG = "OrigState";
    private static final String NBT_RINGY = "RingY";
    private static final String NBT_START = "CutStart";
    private static final String NBT_YAW = "FallYaw";
    private static final String NBT_PIECES = "Pieces";
    private static final String NBT_VRRW_TREE = "VrrwTree";
    private static final String NBT_VRRW_WOOD = "VrrwWood";
    private static final String NBT_VRRW_VARIANT = "VrrwVariant";
    private static final String NBT_VRRW_PROCEDURAL = "VrrwProcedural";
    private static final String NBT_VRRW_SCALE = "VrrwScale";
    private static final String NBT_VRRW_TREE_YAW = "TreeYaw";
    private static final String NBT_VRRW_ROOT_COMPONENT = "TreeRootComponent";
    private static final String NBT_VRRW_MESH_SIGNATURE = "TreeMeshSignature";
    private static final String NBT_VRRW_REMOVED_COMPONENTS = "RemovedTreeComponents";
    private static final String NBT_VRRW_ACTIVE_NOTCH = "TreeActiveNotch";
    private static final String NBT_MESH_REVISION = "TreeMeshRevision";
    /**
     * Thresholds for matchesActiveNotch: a hit continues the active notch only if its normal has
     * dot product at least 0.8 with the notch normal (about 37 degrees), lies within 0.1
     * vertically, and lies within 0.35 horizontally (compared squared to avoid a square root).
     */
    private static final double NOTCH_NORMAL_DOT = 0.8;
    private static final double NOTCH_PLANE_EPSILON = 0.1;
    private static final double NOTCH_POSITION_EPSILON_SQUARED = 0.35 * 0.35;

    /**
     * Null until setOriginal, init or initVrrwTree runs, or a load finds the OrigState key;
     * saveAdditional skips the key while it is null.
     */
    private BlockState originalState;
    /**
     * Height of the cut ring in block-local units; completeVrrwChop only ever lowers it, and it is
     * passed to the collision registration.
     */
    private float ringY;

    // Identity of the original VRRWTREES OBJ model kept by the stump, plus the
    // component topology used for collision and chopping.
    private boolean vrrwTree;
    private String vrrwWoodType = "oak";
    private int vrrwVariantId;
    private boolean vrrwProcedural;
    private float vrrwScale = 1f;
    private float vrrwTreeYawRad;
    /**
     * -1 means no root component is bound yet; every setter clamps lower values to -1.
     */
    private int vrrwRootComponent = -1;
    /**
     * 0 means no mesh signature is bound; in that state reconcileVrrwTopology accepts any root
     * component and then stores the measured pair.
     */
    private long vrrwMeshSignature;
    /**
     * Records whether the signature should be written to NBT, so that on load a missing key can be
     * told apart from a stored value.
     */
    private boolean vrrwMeshSignaturePersisted;
    /**
     * Never contains the root component: every setter and the loader skip or clear that bit.
     */
    private final BitSet removedVrrwComponents = new BitSet();
    /**
     * Encoded intervals from TreeComponentFragments, kept with the removed components already
     * stripped out; the empty array means no body topology is stored.
     */
    private int[] vrrwComponentIntervals = new int[0];
    private AxeChoppedBlockEntity.Notch activeVrrwNotch;
    /**
     * Counter bumped on every change to the cut shape, saved and synced with the rest of the NBT.
     */
    private long meshRevision;
    /**
     * Neither flag is written to NBT; onLoad resets the registration flag, and the harvest claim
     * starts false on each new instance.
     */
    private transient boolean vrrwCollisionLifecycleRegistered;
    private transient boolean finalHarvestClaimed;

    // Thời điểm (gameTime) bắt đầu cắt; dùng để tính thời gian phân rã
    private long cutStartGameTime = 0L;

    // Hướng rơi yaw cho client render
    private float fallYawRad = 0f; // radian quanh trục Y thế giới

    // Các mảnh lưu bằng block offset (dx, dy, dz)
    private final java.util.List<Piece> pieces = new java.util.ArrayList<>();

    // Số lần đã chém vào rãnh; reset khi hạ vết cắt.
    private transient int chopHits;

    public CutStumpBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.CUT_STUMP_BE.get(), pos, state);
    }

    /** Set trạng thái block gốc. */
    public void setOriginal(BlockState state) {
        // Unlike init, this only swaps the stored block and leaves ring, topology and collision
        // registration as they are.
        this.originalState = state;
        setChangedAndNotify();
    }

    /** Lấy trạng thái block gốc. */
    public BlockState getOriginal() {
        return originalState;
    }

    public BlockState getOriginalState() {
        return originalState;
    }

    /** Khởi tạo stump thường: set gốc + độ cao vết chém. */
    public void init(BlockState original, float ringY) {
        this.originalState = original;
        this.ringY = ringY;
        this.vrrwTree = false;
        this.vrrwWoodType = "oak";
        this.vrrwVariantId = 0;
        this.vrrwProcedural = false;
        this.vrrwScale = 1f;
        this.vrrwTreeYawRad = 0f;
        resetVrrwCutState();
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        ensureDecayScheduled();
        setChangedAndNotify();
    }

    /** Initializes the stump as a VRRWTREES tree. */
    public void initVrrwTree(BlockState original, float ringY, String wood, int variant,
                             boolean procedural, float scale) {
        initVrrwTree(original, ringY, wood, variant, procedural, scale, 0f);
    }

    /** Initializes the stump as a VRRWTREES tree with the given tree yaw. */
    public void initVrrwTree(BlockState original, float ringY, String wood, int variant,
                             boolean procedural, float scale, float treeYawRad) {
        initVrrwTree(original, ringY, wood, variant, procedural, scale, treeYawRad,
                -1, 0L, null, null);
    }

    /** Also captures the root component, mesh signature and removed components. */
    public void initVrrwTree(BlockState original, float ringY, String wood, int variant,
                             boolean procedural, float scale, float treeYawRad,
                             int rootComponent, long meshSignature,
                             int[] removedComponents) {
        initVrrwTree(original, ringY, wood, variant, procedural, scale, treeYawRad,
                rootComponent, meshSignature, removedComponents, null);
    }

    /**
     * Captures the root component, its component intervals, and every removed
     * component as one stump state.
     */
    public void initVrrwTree(BlockState original, float ringY, String wood, int variant,
                             boolean procedural, float scale, float treeYawRad,
                             int rootComponent, long meshSignature,
                             int[] removedComponents, int[] componentIntervals) {
        this.originalState = original;
        // A NaN or infinite ring falls back to mid-block height 0.5, and a non-positive or
        // non-finite scale is clamped to 0.01 or reset to 1.
        this.ringY = Float.isFinite(ringY) ? ringY : 0.5f;
        this.vrrwTree = true;
        this.vrrwWoodType = wood == null || wood.isBlank() ? "oak" : wood;
        // floorMod keeps the variant within 0..7 even for negative input: -1 becomes 7 and 9
        // becomes 1.
        this.vrrwVariantId = Math.floorMod(variant, 8);
        this.vrrwProcedural = procedural;
        this.vrrwScale = Float.isFinite(scale) ? Math.max(0.01f, scale) : 1f;
        this.vrrwTreeYawRad = Float.isFinite(treeYawRad) ? treeYawRad : 0f;
        this.vrrwRootComponent = Math.max(-1, rootComponent);
        this.vrrwMeshSignature = meshSignature;
        // A zero signature is not persisted, so the stump stays unbound until
        // reconcileVrrwTopology measures one.
        this.vrrwMeshSignaturePersisted = meshSignature != 0;
        this.removedVrrwComponents.clear();
        if (removedComponents != null) {
            for (int component : removedComponents) {
                // Negative ids and the root component are dropped, so the trunk that holds the
                // stump can never be marked removed.
                if (component >= 0 && component != this.vrrwRootComponent) {
                    this.removedVrrwComponents.set(component);
                }
            }
        }
        // Durable body topology persists even when no removed component or notch exists.
        this.vrrwComponentIntervals =
                TreeComponentFragments.normalizeEncoded(componentIntervals);
        // Round-trips the normalized intervals through a scratch tag so TreeComponentFragments can
        // strip the intervals of removed components before they are stored.
        CompoundTag normalizedFragments = new CompoundTag();
        TreeComponentFragments.setEncoded(normalizedFragments, this.vrrwComponentIntervals);
        TreeComponentFragments.remove(normalizedFragments,
                removedVrrwComponents.stream().toArray());
        this.vrrwComponentIntervals =
                TreeComponentFragments.encoded(normalizedFragments);
        // A fresh tree starts with no notch in progress.
        this.activeVrrwNotch = null;
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        ensureDecayScheduled();
        setChangedAndNotify();
    }

    public boolean isVrrwTree() {
        return vrrwTree;
    }

    public String getVrrwWoodType() {
        return vrrwWoodType;
    }

    public int getVrrwVariantId() {
        return vrrwVariantId;
    }

    public boolean isVrrwProcedural() {
        return vrrwProcedural;
    }

    public float getVrrwScale() {
        return vrrwScale;
    }

    public float getVrrwTreeYawRad() {
        return vrrwTreeYawRad;
    }

    public int getVrrwRootComponent() {
        return vrrwRootComponent;
    }

    public long getVrrwMeshSignature() {
        return vrrwMeshSignature;
    }

    public int[] getRemovedVrrwComponents() {
        // Returns a new array built from the BitSet, in ascending order, so callers cannot change
        // the stored set.
        return removedVrrwComponents.stream().toArray();
    }

    public int[] getVrrwComponentIntervals() {
        // Cloned for the same reason: the stored array is handed to the collision provider and
        // saved as it is.
        return vrrwComponentIntervals.clone();
    }

    public AxeChoppedBlockEntity.Notch getActiveVrrwNotch() {
        return activeVrrwNotch;
    }

    public AxeChoppedBlockEntity.Notch getVrrwNotch() {
        return activeVrrwNotch;
    }

    public long getMeshRevision() {
        return meshRevision;
    }

    /** Claims the final harvest once; returns false if it is already claimed. */
    public boolean claimFinalHarvest() {
        if (finalHarvestClaimed) {
            return false;
        }
        finalHarvestClaimed = true;
        return true;
    }

    /** Releases the final harvest claim. */
    public void releaseFinalHarvestClaim() {
        finalHarvestClaimed = false;
    }

    /** Restores a saved state after a failed harvest. */
    public void restoreAfterFailedHarvest(CompoundTag snapshot,
                                          HolderLookup.Provider provider) {
        // The claim is dropped before the reload, and the collision registration and decay tick
        // are reapplied afterwards because loadAdditional itself changes neither.
        finalHarvestClaimed = false;
        loadAdditional(snapshot, provider);
        reconcileVrrwCollisionLifecycle();
        ensureDecayScheduled();
        setChangedAndNotify();
    }

    /**
     * Checks, without changing state, whether a harvest can be measured against
     * the given root component and mesh signature.
     */
    public boolean canMeasureVrrwHarvestAgainst(int rootComponent, long meshSignature) {
        // Procedural trees, unmeasured roots and zero signatures are never measurable.
        if (!vrrwTree || vrrwProcedural || rootComponent < 0 || meshSignature == 0L) {
            return false;
        }
        if (!TreeTopologyBindingPolicy.accepts(vrrwMeshSignature, meshSignature,
                !removedVrrwComponents.isEmpty(), false,
                vrrwComponentIntervals.length > 0, vrrwRootComponent,
                topologyAddressedNotch())) {
            return false;
        }
        // An unbound stump (signature 0) accepts any root; a bound one needs the same root
        // component.
        return vrrwMeshSignature == 0L || vrrwRootComponent == rootComponent;
    }

    public void setRemovedVrrwComponents(int[] components) {
        // Built into a separate set first so that an unchanged request returns early, without a
        // revision bump, collision re-registration or block update.
        final BitSet replacement = new BitSet();
        if (components != null) {
            for (int component : components) {
                if (component >= 0 && component != vrrwRootComponent) {
                    replacement.set(component);
                }
            }
        }
        if (replacement.equals(removedVrrwComponents)) {
            return;
        }
        removedVrrwComponents.clear();
        removedVrrwComponents.or(replacement);
        // Removing components also strips their intervals, using the same scratch-tag round trip
        // as initVrrwTree.
        CompoundTag normalizedFragments = new CompoundTag();
        TreeComponentFragments.setEncoded(normalizedFragments,
                vrrwComponentIntervals);
        TreeComponentFragments.remove(normalizedFragments,
                removedVrrwComponents.stream().toArray());
        vrrwComponentIntervals =
                TreeComponentFragments.encoded(normalizedFragments);
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
    }

    /**
     * Binds the measured component/signature to this stump; returns false and drops
     * the collision registration if it does not match the stored topology.
     */
    public boolean reconcileVrrwTopology(int rootComponent, long meshSignature) {
        // An invalid measurement unregisters the collision and reports failure, so applyVrrwChop
        // makes no notch.
        if (rootComponent < 0 || meshSignature == 0L) {
            invalidateVrrwCollisionLifecycle();
            return false;
        }
        final boolean topologyAccepted = TreeTopologyBindingPolicy.accepts(
                vrrwMeshSignature, meshSignature, !removedVrrwComponents.isEmpty(),
                false,
                vrrwComponentIntervals.length > 0, vrrwRootComponent,
                topologyAddressedNotch());
        // While the stored signature is 0 any measured root is allowed; once bound, the root must
        // match exactly.
        final boolean rootAccepted = vrrwMeshSignature == 0L
                || vrrwRootComponent == rootComponent;
        if (!topologyAccepted || !rootAccepted) {
            invalidateVrrwCollisionLifecycle();
            return false;
        }
        // An exact match changes nothing; it only re-registers collision if the registration was
        // lost, for example after invalidation.
        if (vrrwMeshSignature == meshSignature && vrrwRootComponent == rootComponent) {
            if (!vrrwCollisionLifecycleRegistered) {
                reconcileVrrwCollisionLifecycle();
            }
            return true;
        }
        // First binding, or a new signature the policy accepted: store the pair, mark it for
        // saving and rebuild the collision.
        vrrwRootComponent = rootComponent;
        vrrwMeshSignature = meshSignature;
        vrrwMeshSignaturePersisted = true;
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
        return true;
    }

    /** Component addressed by the active notch, 0 for a signature-only notch, or -1. */
    private int topologyAddressedNotch() {
        // Example: a notch with componentId 3 yields 3; componentId -1 with a nonzero signature
        // yields 0; no notch, or neither id nor signature, yields -1.
        if (activeVrrwNotch == null) return -1;
        if (activeVrrwNotch.componentId >= 0) return activeVrrwNotch.componentId;
        return activeVrrwNotch.meshSignature != 0L ? 0 : -1;
    }

    /**
     * Applies one chop to the active notch, starting a new notch when the hit
     * does not continue the current one.
     */
    public AxeChoppedBlockEntity.ChopOutcome applyVrrwChop(
            Direction face, Vec3 localHit, Vec3 localNormal,
            int rootComponent, long meshSignature) {
        // Binding runs first, so a chop against a mismatched topology returns an outcome with no
        // notch and not completed, and changes nothing else.
        if (!reconcileVrrwTopology(rootComponent, meshSignature)) {
            return new AxeChoppedBlockEntity.ChopOutcome(null, false);
        }
        // A missing or non-finite hit falls back to block centre at ring height; a bad normal
        // falls back to the unit vector of the clicked face.
        final Vec3 hit = finiteVec(localHit, new Vec3(0.5, ringY, 0.5));
        final Vec3 incomingNormal =
                unitOr(localNormal, new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()));
        // A hit that does not continue the current notch replaces it, and the old notch's progress
        // is lost.
        if (!matchesActiveNotch(activeVrrwNotch, hit, incomingNormal,
                rootComponent, meshSignature)) {
            activeVrrwNotch = new AxeChoppedBlockEntity.Notch(face, hit,
                    incomingNormal, new Vec3(0, 1, 0), rootComponent, meshSignature);
        }
        // Notch.applyChop reports whether this hit completed the notch; the caller then passes
        // that notch to completeVrrwChop.
        final boolean completed = activeVrrwNotch.applyChop();
        bumpMeshRevision();
        setChangedAndNotify();
        return new AxeChoppedBlockEntity.ChopOutcome(activeVrrwNotch, completed);
    }

    /** Lowers the ring to a completed active notch. */
    public boolean completeVrrwChop(AxeChoppedBlockEntity.Notch completed, float lowerRingY) {
        if (completed == null || completed != activeVrrwNotch
                || completed.ringProgress < 8
                || !Float.isFinite(lowerRingY) || lowerRingY < 0f || lowerRingY >= ringY
                || Float.floatToIntBits(completed.hitY) != Float.floatToIntBits(lowerRingY)) {
            return false;
        }
        // Clears the hit counter, drops the finished notch, moves the ring down, and re-registers
        // collision at the new height.
        chopHits = 0;
        activeVrrwNotch = null;
        ringY = lowerRingY;
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
        return true;
    }

    // A hit close to the active notch, on the same component and facing the same
    // way, continues that notch instead of starting a new one.
    private static boolean matchesActiveNotch(AxeChoppedBlockEntity.Notch notch, Vec3 hit, Vec3 face,
                                              int componentId, long meshSignature) {
        if (notch == null || notch.componentId != componentId || notch.meshSignature != meshSignature) {
            return false;
        }
        final Vec3 oldHit = notch.localHit();
        // Worked example: old hit (0.5, 0.6, 0.5), new hit (0.7, 0.65, 0.7): dy 0.05 is within
        // 0.1, and dx²+dz² is 0.08, within 0.1225, so the normal test decides.
        if (Math.abs(hit.y - oldHit.y) > NOTCH_PLANE_EPSILON) {
            return false;
        }
        final double dx = hit.x - oldHit.x;
        final double dz = hit.z - oldHit.z;
        if (dx * dx + dz * dz
                > NOTCH_POSITION_EPSILON_SQUARED) {
            return false;
        }
        return face.dot(notch.localNormal()) >= NOTCH_NORMAL_DOT;
    }

    /**
     * Returns the vector itself when all three parts are finite, otherwise the fallback as given.
     */
    private static Vec3 finiteVec(Vec3 v, Vec3 fallback) {
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z)
                ? v : fallback;
    }

    /**
     * Normalizes to unit length, first trying the value, then the fallback, then straight up
     * (0,1,0); for example (0,3,4) becomes (0,0.6,0.8), and a zero normal on the UP face becomes
     * (0,1,0).
     */
    private static Vec3 unitOr(Vec3 v, Vec3 fallback) {
        final Vec3 value = finiteVec(v, fallback);
        final double len2 = value.lengthSqr();
        final Vec3 base = Double.isFinite(len2) && len2 > 1e-12 ? value : fallback;
        final double baseLen2 = base.lengthSqr();
        if (baseLen2 <= 1e-12) return new Vec3(0, 1, 0);
        return base.scale(1.0 / Math.sqrt(baseLen2));
    }

    /**
     * Unbinds the topology and clears all cut progress, but leaves wood, variant, scale and yaw to
     * the caller.
     */
    private void resetVrrwCutState() {
        vrrwRootComponent = -1;
        vrrwMeshSignature = 0L;
        vrrwMeshSignaturePersisted = false;
        removedVrrwComponents.clear();
        vrrwComponentIntervals = new int[0];
        activeVrrwNotch = null;
    }

    private void bumpMeshRevision() {
        // Wraps from Long.MAX_VALUE back to 1, so the revision stays positive and each wrap still
        // differs from the value before it.
        meshRevision = meshRevision == Long.MAX_VALUE ? 1L : meshRevision + 1L;
    }

    /** Thời điểm bắt đầu animation (game time). */
    public long getCutStartGameTime() {
        return cutStartGameTime;
    }

    /** Hướng rơi yaw để client render. */
    public float getFallYawRad() {
        return fallYawRad;
    }

    /** Danh sách mảnh gỗ (dx,dy,dz + BlockState). */
    public List<Piece> getPieces() {
        // A read-only view; replace the contents through setPieces.
        return Collections.unmodifiableList(pieces);
    }

    public void setAnimation(long startGameTime, float yawRad) {
        this.cutStartGameTime = startGameTime;
        this.fallYawRad = yawRad;
        // Decay is measured from this start time, so setting it reschedules the tick with the new
        // remaining time.
        ensureDecayScheduled();
        setChangedAndNotify();
    }

    public void setPieces(List<Piece> newPieces) {
        // A null list clears the pieces; the records are copied in by reference.
        pieces.clear();
        if (newPieces != null)
            pieces.addAll(newPieces);
        setChangedAndNotify();
    }

    /** Cập nhật vị trí cắt (độ cao). */
    public void setRingY(float y) {
        // A non-finite value keeps the current ring, and a bit-identical value returns early with
        // no revision bump or update.
        final float next = Float.isFinite(y) ? y : this.ringY;
        if (Float.floatToIntBits(next) == Float.floatToIntBits(ringY)) return;
        this.ringY = next;
        // Moving the ring discards any notch in progress, since its hit height no longer matches.
        activeVrrwNotch = null;
        bumpMeshRevision();
        reconcileVrrwCollisionLifecycle();
        setChangedAndNotify();
    }

    /** Lấy độ cao vết cắt để vẽ ring. */
    public float getRingY() {
        return ringY;
    }

    public int addChopHit() {
        // Pre-increment, so the first hit after a reset returns 1; the count is not saved.
        return ++chopHits;
    }

    /** Hạ một đoạn: reset số lần chém và cập nhật ringY. */
    public void lowerTo(float y) {
        // The counter is cleared even when setRingY ignores the value.
        this.chopHits = 0;
        setRingY(y);
    }

    private void reconcileVrrwCollisionLifecycle() {
        // Without a level nothing is registered; onLoad calls this again once the level is set.
        if (level == null) return;
        if (!vrrwTree || vrrwProcedural) {
            // A plain stump always clears any entry at this position; a procedural tree only
            // clears one it registered itself.
            if (vrrwCollisionLifecycleRegistered || !vrrwTree) {
                ObjCollisionProvider.removeCutStump(level, worldPosition);
            }
            vrrwCollisionLifecycleRegistered = false;
            return;
        }
        // Collision uses the OBJ model path for the stored wood and variant; with no path the
        // registration is dropped.
        final String modelPath = VrrwTreeCompat.objModelPath(
                vrrwWoodType, vrrwVariantId, false);
        if (modelPath == null || modelPath.isBlank()) {
            invalidateVrrwCollisionLifecycle();
            return;
        }
        final ObjCollisionMesh source = ObjCollisionMeshCache.getOrLoad(
                modelPath, ObjCollisionProfile.TREE_TRUNK_STATIC);
        // Registers only when the loaded mesh has components and its geometry signature and root
        // component equal the bound pair; an unbound stump (signature 0 or root -1) is
        // unregistered.
        if (source == null || source.isEmpty() || source.components.isEmpty()
                || vrrwMeshSignature == 0L || vrrwRootComponent < 0
                || source.componentGeometrySignature() != vrrwMeshSignature
                || source.rootComponent() != vrrwRootComponent) {
            invalidateVrrwCollisionLifecycle();
            return;
        }
        // The registration carries scale, yaw, ring height, removed components and intervals, so
        // it is redone after every change to any of them.
        ObjCollisionProvider.registerCutStump(level, worldPosition, modelPath,
                vrrwScale, vrrwTreeYawRad, false, ringY, getRemovedVrrwComponents(),
                getVrrwComponentIntervals());
        vrrwCollisionLifecycleRegistered = true;
    }

    private void invalidateVrrwCollisionLifecycle() {
        if (level != null) {
            ObjCollisionProvider.removeCutStump(level, worldPosition);
        }
        vrrwCollisionLifecycleRegistered = false;
    }

    /** Schedules decay 192,000 ticks after the cut start time. */
    void ensureDecayScheduled() {
        // Only a server level schedules ticks; on the client, or before a level is set, this does
        // nothing.
        if (!(level instanceof ServerLevel server))
            return;
        long now = server.getGameTime();
        // Ensure start time is set for fresh stumps to avoid immediate decay
        if (this.cutStartGameTime <= 0L) {
            // A missing start (0 or less) becomes the current time, at least 1, so a fresh stump
            // gets the full 192,000 ticks rather than decaying at once.
            this.cutStartGameTime = Math.max(1L, now);
            setChanged();
        }
        long elapsed = Math.max(0, now - this.cutStartGameTime);
        // Example: started at 1,000 and now 51,000 gives elapsed 50,000 and remaining 142,000;
        // once 192,000 or more have passed it is scheduled for the next tick.
        long remaining = Math.max(1L, 192_000L - elapsed);
        server.scheduleTick(this.worldPosition, this.getBlockState().getBlock(), (int) Math.min(Integer.MAX_VALUE, remaining));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The flag is cleared first, so a registration left over from an earlier life of this
        // object is redone rather than trusted.
        vrrwCollisionLifecycleRegistered = false;
        reconcileVrrwCollisionLifecycle();
        ensureDecayScheduled();
    }

    @Override
    public void setRemoved() {
        // Unregisters whenever this is a vrrw tree, or a registration is known, before the block
        // entity is detached.
        if (level != null && (vrrwTree || vrrwCollisionLifecycleRegistered)) {
            ObjCollisionProvider.removeCutStump(level, worldPosition);
        }
        vrrwCollisionLifecycleRegistered = false;
        super.setRemoved();
    }

    private void setChangedAndNotify() {
        setChanged();
        if (level != null) {
            BlockState st = getBlockState();
            // Passing the same state as old and new sends no block change, only the block entity
            // update packet built by getUpdatePacket.
            level.sendBlockUpdated(getBlockPos(), st, st, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (originalState != null) {
            tag.put(NBT_ORIG, NbtUtils.writeBlockState(originalState));
        }
        tag.putFloat(NBT_RINGY, ringY);
        tag.putLong(NBT_START, cutStartGameTime);
        tag.putFloat(NBT_YAW, fallYawRad);
        tag.putLong(NBT_MESH_REVISION, meshRevision);

        // VRRWTREES identity is saved separately from the pieces list.
        tag.putBoolean(NBT_VRRW_TREE, vrrwTree);
        if (vrrwTree) {
            tag.putString(NBT_VRRW_WOOD, vrrwWoodType);
            tag.putInt(NBT_VRRW_VARIANT, vrrwVariantId);
            tag.putBoolean(NBT_VRRW_PROCEDURAL, vrrwProcedural);
            tag.putFloat(NBT_VRRW_SCALE, vrrwScale);
            tag.putFloat(NBT_VRRW_TREE_YAW, vrrwTreeYawRad);
            // Unbound or empty topology fields are left out, and loadAdditional reads a missing
            // key back as its unbound default.
            if (vrrwRootComponent >= 0) {
                tag.putInt(NBT_VRRW_ROOT_COMPONENT, vrrwRootComponent);
            }
            if (vrrwMeshSignaturePersisted) {
                tag.putLong(NBT_VRRW_MESH_SIGNATURE, vrrwMeshSignature);
            }
            if (!removedVrrwComponents.isEmpty()) {
                tag.putLongArray(NBT_VRRW_REMOVED_COMPONENTS,
                        removedVrrwComponents.toLongArray());
            }
            if (vrrwComponentIntervals.length > 0) {
                tag.putIntArray("TreeComponentIntervals",
                        vrrwComponentIntervals);
            }
            if (activeVrrwNotch != null) {
                tag.put(NBT_VRRW_ACTIVE_NOTCH, activeVrrwNotch.toNBT());
            }
        }

        // Each piece is one compound with its offset and block state; an empty list is still
        // written.
        ListTag list = new ListTag();
        for (Piece p : pieces) {
            CompoundTag pt = new CompoundTag();
            pt.putInt("dx", p.dx);
            pt.putInt("dy", p.dy);
            pt.putInt("dz", p.dz);
            pt.put("st", NbtUtils.writeBlockState(p.state));
            list.add(pt);
        }
        tag.put(NBT_PIECES, list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains(NBT_ORIG)) {
            originalState = NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(),
                    tag.getCompound(NBT_ORIG));
        }
        // Missing keys read back as 0, so a tag without RingY gives a ring at the block bottom.
        ringY = tag.getFloat(NBT_RINGY);
        cutStartGameTime = tag.getLong(NBT_START);
        fallYawRad = tag.getFloat(NBT_YAW);
        // A tag without a revision bumps the current one instead of resetting it, so a load still
        // counts as a shape change.
        meshRevision = tag.contains(NBT_MESH_REVISION, Tag.TAG_LONG)
                ? Math.max(0L, tag.getLong(NBT_MESH_REVISION))
                : (meshRevision == Long.MAX_VALUE ? 1L : meshRevision + 1L);

        vrrwTree = tag.getBoolean(NBT_VRRW_TREE);
        vrrwWoodType = vrrwTree && tag.contains(NBT_VRRW_WOOD)
                ? tag.getString(NBT_VRRW_WOOD) : "oak";
        vrrwVariantId = vrrwTree
                ? Math.floorMod(tag.getInt(NBT_VRRW_VARIANT), 8) : 0;
        vrrwProcedural = vrrwTree && tag.getBoolean(NBT_VRRW_PROCEDURAL);
        final float loadedScale = vrrwTree && tag.contains(NBT_VRRW_SCALE)
                ? tag.getFloat(NBT_VRRW_SCALE) : 1f;
        vrrwScale = Float.isFinite(loadedScale) ? Math.max(0.01f, loadedScale) : 1f;
        final float loadedYaw = vrrwTree && tag.contains(NBT_VRRW_TREE_YAW)
                ? tag.getFloat(NBT_VRRW_TREE_YAW) : 0f;
        vrrwTreeYawRad = Float.isFinite(loadedYaw) ? loadedYaw : 0f;
        vrrwRootComponent = vrrwTree && tag.contains(NBT_VRRW_ROOT_COMPONENT)
                ? Math.max(-1, tag.getInt(NBT_VRRW_ROOT_COMPONENT)) : -1;
        vrrwMeshSignaturePersisted = vrrwTree
                && tag.contains(NBT_VRRW_MESH_SIGNATURE, Tag.TAG_LONG);
        vrrwMeshSignature = vrrwMeshSignaturePersisted
                ? tag.getLong(NBT_VRRW_MESH_SIGNATURE) : 0L;
        removedVrrwComponents.clear();
        // The stored long array is the BitSet's own layout, and the root bit is cleared again in
        // case the saved set contains it.
        if (vrrwTree && tag.contains(NBT_VRRW_REMOVED_COMPONENTS, Tag.TAG_LONG_ARRAY)) {
            // BitSet.valueOf copies the NBT-provided long array.
            removedVrrwComponents.or(
                    BitSet.valueOf(tag.getLongArray(NBT_VRRW_REMOVED_COMPONENTS)));
            if (vrrwRootComponent >= 0) {
                removedVrrwComponents.clear(vrrwRootComponent);
            }
        }
        vrrwComponentIntervals = vrrwTree
                && tag.contains("TreeComponentIntervals", Tag.TAG_INT_ARRAY)
                ? TreeComponentFragments.normalizeEncoded(
                        tag.getIntArray("TreeComponentIntervals"))
                : new int[0];
        // Drop intervals that belong to removed components.
        CompoundTag migratedFragments = new CompoundTag();
        TreeComponentFragments.setEncoded(migratedFragments,
                vrrwComponentIntervals);
        TreeComponentFragments.remove(migratedFragments,
                removedVrrwComponents.stream().toArray());
        vrrwComponentIntervals =
                TreeComponentFragments.encoded(migratedFragments);
        activeVrrwNotch = vrrwTree && tag.contains(NBT_VRRW_ACTIVE_NOTCH, Tag.TAG_COMPOUND)
                ? AxeChoppedBlockEntity.Notch.fromNBT(tag.getCompound(NBT_VRRW_ACTIVE_NOTCH)) : null;
        // A restored notch is discarded if it names a component other than the bound root, or
        // carries a different signature from the bound one.
        if (activeVrrwNotch != null
                && activeVrrwNotch.componentId >= 0
                && ((vrrwRootComponent >= 0 && activeVrrwNotch.componentId != vrrwRootComponent)
                || (vrrwMeshSignature != 0L
                && activeVrrwNotch.meshSignature != vrrwMeshSignature))) {
            activeVrrwNotch = null;
        }

        // Pieces are always rebuilt from the tag, so an update without the list clears them.
        pieces.clear();
        if (tag.contains(NBT_PIECES, Tag.TAG_LIST)) {
            ListTag list = tag.getList(NBT_PIECES, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag pt = list.getCompound(i);
                int dx = pt.getInt("dx");
                int dy = pt.getInt("dy");
                int dz = pt.getInt("dz");
                BlockState st = NbtUtils.readBlockState(
                        BuiltInRegistries.BLOCK.asLookup(),
                        pt.getCompound("st"));
                pieces.add(new Piece(dx, dy, dz, st));
            }
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        // Runs when the client gets the full tag on chunk load; the collision registration is
        // rebuilt from the new state.
        loadAdditional(tag, provider);
        reconcileVrrwCollisionLifecycle();
    }

    @Override
    public void onDataPacket(net.minecraft.network.Connection net,
            net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket pkt,
            HolderLookup.Provider provider) {
        // Later updates from setChangedAndNotify arrive here; a packet without a tag changes
        // nothing.
        CompoundTag tag = pkt.getTag();
        if (tag != null) {
            loadAdditional(tag, provider);
            reconcileVrrwCollisionLifecycle();
        }
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // The update tag carries the full saved state, pieces included, so clients see everything
        // saveAdditional writes.
        CompoundTag tag = super.getUpdateTag(provider);
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Mảnh gỗ với offset (dx, dy, dz) và BlockState. */
    public record Piece(int dx, int dy, int dz, BlockState state) {
    }
}
