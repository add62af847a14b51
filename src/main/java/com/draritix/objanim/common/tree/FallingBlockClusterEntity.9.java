package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionRaycaster;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.config.CollisionSettings;
import com.draritix.objanim.common.sculpt.AxeChoppedBlockEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tree piece entity that hinges down, settles onto the ground and then serves as physical,
 * selectable, heavy-tool or pickup collision, depending on its role and lifecycle state.
 */
public class FallingBlockClusterEntity extends Entity {

    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.INT);

    /**
     * Synchronized Euler angles of a portable piece, used when no local portable
     * motion state is available.
     */
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private transient TreePortableDropMotion.State portableMotion;

    private transient TreePieceLifecycle.ClientMovingPoseStamp clientMovingPoseStamp;

    private transient TreeDiagnosticTrace.State treeDiagnosticTrace;

    /**
     * Plans a straight vertical drop onto the ground once the hinge motion has finished. Each
     * failure leaves a retry stamp, so the full plan runs at most once per 20 ticks.
     */
    private void planDetachedLanding(int age) {
        CompoundTag data = getDataTag();
        // Nothing to plan while the piece is still hinging or after it has settled.
        if (data == null || age < hingeMotionTicks(data) || isSettled()) {
            return;
        }
        long gameTime = level().getGameTime();
        if (data.contains("DetachedLandingRetryAt", Tag.TAG_LONG)
                && gameTime < data.getLong("DetachedLandingRetryAt")) return;
        // Planning is rationed across trees. When the budget is refused the piece simply tries
        // again next tick, without a retry stamp.
        if (!claimTreePlanningBudget()) return;
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        // Reconciling the canonical state may publish a new data tag, so the tag is read again
        // before the section is built.
        data = getDataTag();
        if (data == null) return;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        ObjCollisionInstance finalPose = buildCollisionInstance(data, section);
        if (finalPose == null) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        Vec3[] supports = finalPose.lowestWorldSupportSamples(6);
        if (supports.length == 0) {
            waitForDetachedLanding(data, gameTime);
            return;
        }
        // Ground is sampled only when every support lies in a loaded chunk; otherwise the plan
        // waits. Flooring before the shift keeps negative coordinates right: x = -0.5 floors to
        // -1, giving chunk -1, where a plain cast would give chunk 0.
        for (Vec3 point : supports) {
            int chunkX = (int) Math.floor(point.x) >> 4;
            int chunkZ = (int) Math.floor(point.z) >> 4;
            if (!level().hasChunk(chunkX, chunkZ)) {
                waitForDetachedLanding(data, gameTime);
                return;
            }
        }
        // The sampling batch must always be ended, even when a sample throws.
        Object batch = TreeLandingSupport.begin(level());
        double highestGroundDrop = Double.NEGATIVE_INFINITY;
        double lowestSample = Double.POSITIVE_INFINITY;
        try {
            for (Vec3 point : supports) {
                lowestSample = Math.min(lowestSample, point.y);
                double support = TreeLandingSupport.sampleGround(level(), batch,
                        point.x, point.z, point.y);
                if (Double.isFinite(support)) {
                    // The drop for each sample is ground minus sample height, and the largest drop
                    // wins because that is where contact happens first. Samples at y 70 and 68
                    // over ground at 64 and 66 give drops of -6 and -2, so the piece moves down by
                    // 2.
                    highestGroundDrop = Math.max(highestGroundDrop, support - point.y);
                }
            }
        } finally {
            TreeLandingSupport.end(batch);
        }
        // If no sample found finite ground, the piece drops so that its lowest sample reaches the
        // world's minimum build height.
        if (!Double.isFinite(highestGroundDrop)) {
            highestGroundDrop = level().getMinBuildHeight() - lowestSample;
        }

        double startX = getX();
        double startY = getY();
        double startZ = getZ();
        double targetY = startY + highestGroundDrop;
        // A drop of no more than 0.0001 blocks finishes in one tick; any other drop takes 40
        // ticks.
        int duration = Math.abs(highestGroundDrop) <= 0.0001
                ? 1 : 40;
        // The plan only changes Y. The target X and Z repeat the start, and the data is copied and
        // republished instead of edited in place.
        CompoundTag planned = data.copy();
        planned.putDouble("DetachedLandingStartX", startX);
        planned.putDouble("DetachedLandingStartY", startY);
        planned.putDouble("DetachedLandingStartZ", startZ);
        planned.putDouble("DetachedLandingTargetX", startX);
        planned.putDouble("DetachedLandingTargetY", targetY);
        planned.putDouble("DetachedLandingTargetZ", startZ);
        planned.putInt("DetachedLandingStartAge", age);
        planned.putInt("DetachedLandingDuration", duration);
        planned.remove("DetachedLandingRetryAt");
        TreePieceLifecycle.markLandingPlanned(planned);
        publishData(planned, false, false);
    }

    /**
     * Pushes the next planning attempt 20 ticks ahead and publishes motion phase 1. A null tag is
     * ignored.
     */
    private void waitForDetachedLanding(@Nullable CompoundTag data, long gameTime) {
        if (data == null) return;
        CompoundTag waiting = data.copy();
        waiting.putLong("DetachedLandingRetryAt", gameTime + 20L);
        waiting.putByte("TreeMotionPhase", (byte) 1);
        publishData(waiting, false, false);
    }

    private void finishDetachedLanding(CompoundTag data, int age, int indexRole) {
        setPos(data.getDouble("DetachedLandingTargetX"),
                data.getDouble("DetachedLandingTargetY"),
                data.getDouble("DetachedLandingTargetZ"));
        markSettled(age, indexRole);
    }

    /**
     * Settling republishes the data as settled, moves AGE past the end of any landing plan and
     * indexes collision for the given role.
     */
    private void markSettled(int age, int indexRole) {
        CompoundTag data = getDataTag();
        if (data == null) return;
        CompoundTag settled = data.copy();
        TreePieceLifecycle.markSettled(settled);
        publishData(settled, false, false);
        // For example, a plan starting at age 100 with duration 40 ends at 140. If settling
        // happens at age 120, AGE becomes 141, not 121.
        entityData.set(AGE, Math.max(age + 1, landingEndAge(settled, age) + 1));
        indexCollision(indexRole);
        treeDiagnosticTrace = TreeDiagnosticTrace.settled(this, treeDiagnosticTrace,
                "hinge_landing_or_roll", null);
    }

    /**
     * A landing plan counts only when all eight fields exist with the expected tag types. A
     * partial plan is treated as no plan.
     */
    private static boolean hasLandingPlan(@Nullable CompoundTag data) {
        return data != null
                && data.contains("DetachedLandingStartX", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartY", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartZ", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetX", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetY", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingTargetZ", Tag.TAG_DOUBLE)
                && data.contains("DetachedLandingStartAge", Tag.TAG_INT)
                && data.contains("DetachedLandingDuration", Tag.TAG_INT);
    }

    /**
     * The duration is clamped to at least 1, so the end age always comes after the start age.
     */
    private static int landingEndAge(@Nullable CompoundTag data, int fallbackAge) {
        if (!hasLandingPlan(data)) return fallbackAge;
        return data.getInt("DetachedLandingStartAge")
                + Math.max(1, data.getInt("DetachedLandingDuration"));
    }

    /**
     * The inherited pose age is whichever finishes later, the hinge motion or the slope roll.
     */
    private static int inheritedPoseAge(@Nullable CompoundTag data) {
        int hingeEndAge = hingeMotionTicks(data);
        return Math.max(hingeEndAge, TreeSlopeRollPose.endAge(data, hingeEndAge));
    }

    /**
     * Indexes the settled collision of this piece. Bit 1 of the role key makes it
     * physical, bit 2 makes it selectable; portable drops only get a pickup instance.
     */
    private void indexCollision(int indexRole) {
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (!isSettled()) {
            clearIndexedCollision();
            clearAxeCollision();
            return;
        }
        // These stamps are written before any early return, so they record the last attempt even
        // when no collision gets installed.
        long revision = collisionRevision();
        indexedFromY = getSectionFrom();
        indexedTopY = getTopY();
        indexedRevision = revision;
        indexedRoleKey = indexRole;
        indexedPoseMutable = false;
        indexedX = getX();
        indexedY = getY();
        indexedZ = getZ();
        CompoundTag data = getDataTag();
        // A role key of 3 gives terrain plus selection. A role key of 0 gives neither.
        boolean terrain = (indexRole & 1) != 0;
        boolean selection = (indexRole & 2) != 0;
        // Procedural trees and non-tree pieces never get indexed collision.
        if (data == null || canonical == null || canonical.isEmpty()
                || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            clearIndexedCollision();
            return;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            clearIndexedCollision();
            return;
        }
        ObjCollisionInstance instance = buildCollisionInstance(data, section);
        if (instance == null) {
            clearIndexedCollision();
            clearAxeCollision();
            return;
        }
        AABB placed = instance.worldBounds;
        // The entity bounds follow the placed mesh, padded by 0.125 blocks on every side.
        setBoundingBox(placed.inflate(0.125));
        // A portable drop is indexed only as a pickup target. Its role bits are ignored, and it
        // has no terrain, selection or heavy-tool collision.
        if (TreePieceLifecycle.isPortableDrop(data)) {
            ObjCollisionSpatialIndex.updatePortable(this, instance);
            collisionInstance = null;
            collisionSection = null;
            collisionSelectable = false;
            clearAxeCollision();
            pickupCollisionInstance = instance;
            return;
        }
        pickupCollisionInstance = null;
        indexedPoseMutable = false;
        if (ObjCollisionSpatialIndex.update(this, instance, terrain, selection)) {
            collisionInstance = instance;
            collisionSection = section;
            collisionSelectable = selection;
        } else {
            // When the spatial index rejects the instance, this entity's terrain and selection
            // references are dropped.
            clearIndexedCollision();
        }
        // Refresh the cached heavy-tool collision for this revision and pose.
        installAxeCollision(instance, section, indexedFromY, indexedTopY, revision);
    }

    private ObjCollisionInstance buildCollisionInstance(CompoundTag data,
            FelledTrunkCollisionMesh.Section section) {
        return buildCollisionInstance(data, section, fallTargetAngle(data));
    }

    /**
     * Collision transform for the current pose: the portable pose once it is ready,
     * otherwise the fall transform at the given angle with the persisted slope roll.
     */
    private ObjCollisionInstance buildCollisionInstance(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, double angle) {
        if (data != null && data.getBoolean("TreePortablePoseReady")) {
            TreePortableDropMotion.State portable = portableMotion;
            double angleX = portable == null ? entityData.get(PORTABLE_ANGLE_X) : portable.angleX();
            double angleY = portable == null ? entityData.get(PORTABLE_ANGLE_Y) : portable.angleY();
            double angleZ = portable == null ? entityData.get(PORTABLE_ANGLE_Z) : portable.angleZ();
            return buildPortableCollisionInstanceAt(
                    data, section, getX(), getY(), getZ(), angleX, angleY, angleZ);
        }
        // The slope-roll position is used only while no landing is needed or planned. Otherwise
        // the entity's own position is the root.
        Vec3 root = TreeSlopeRollPose.present(data) && !TreePieceLifecycle.needsLanding(data)
                && !hasLandingPlan(data)
                ? TreeSlopeRollPose.position(data, getAgeTicks(), 0.0F) : position();
        ObjCollisionInstance base = buildBaseCollisionInstanceAt(
                data, section, angle, root.x, root.y, root.z);
        return applyPersistedSlopeRotation(data, section, base, getAgeTicks(), 0.0F);
    }

    /**
     * Hinge transform around the fall pivot. The persisted slope roll is layered on
     * top by {@link #applyPersistedSlopeRotation}.
     */
    private ObjCollisionInstance buildBaseCollisionInstanceAt(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, double angle,
            double rootX, double rootY, double rootZ) {
        // A missing scale means 1. NaN or infinite scale also falls back to 1, and any finite
        // scale is raised to at least 0.01.
        float scale = data.contains("VrrwScale") ? data.getFloat("VrrwScale") : 1.0F;
        double physicsScale = Float.isFinite(scale) ? Math.max(0.01F, scale) : 1.0;
        boolean alongX = fallAroundX(data);
        double yaw = treeYaw(data);
        Vec3 pivot = fallPivot(data);
        // The pivot is rotated by the tree yaw and then scaled. X and Z are offset by 0.5 to reach
        // the block center, so the hinge stays fixed in world space.
        Vec3 rotatedPivot = rotateY(pivot, yaw);
        return ObjCollisionInstance.felledTrunk(
                section.mesh(),
                rootX + 0.5 + rotatedPivot.x * physicsScale,
                rootY + rotatedPivot.y * physicsScale,
                rootZ + 0.5 + rotatedPivot.z * physicsScale,
                physicsScale, data.getFloat("Yaw"), angle, alongX,
                -pivot.x, section.cutY() - pivot.y, -pivot.z, yaw);
    }

    /**
     * Portable transform for a caller-supplied anchor and Euler angles, applied
     * around the portable local center.
     */
    private ObjCollisionInstance buildPortableCollisionInstanceAt(
            CompoundTag data, FelledTrunkCollisionMesh.Section section,
            double anchorX, double anchorY, double anchorZ,
            double angleX, double angleY, double angleZ) {
        if (data == null || section == null || section.isEmpty()
                || !data.getBoolean("TreePortablePoseReady")) return null;
        // Root offsets come in through finiteTagDouble.
        double rootX = anchorX + finiteTagDouble(data, "TreePortableRootOffsetX");
        double rootY = anchorY + finiteTagDouble(data, "TreePortableRootOffsetY");
        double rootZ = anchorZ + finiteTagDouble(data, "TreePortableRootOffsetZ");
        // If no base fall angle was stored, the current fall target angle is used.
        double angle = data.contains("TreePortableBaseFallAngle", Tag.TAG_FLOAT)
                ? data.getFloat("TreePortableBaseFallAngle")
                : fallTargetAngle(data);
        ObjCollisionInstance base = buildBaseCollisionInstanceAt(
                data, section, angle, rootX, rootY, rootZ);
        if (base == null) return null;
        base = applyPersistedSlopeRotation(data, section, base, getAgeTicks(), 0.0F);
        if (base == null) return null;
        Vec3 center = TreePieceLifecycle.portableLocalCenter(data);
        // The center is shifted by the section's cut height because the instance's local frame
        // starts at the cut.
        return base.withLocalEulerRotation(center.x, center.y - section.cutY(), center.z,
                angleX, angleY, angleZ);
    }

    @Nullable
    private static ObjCollisionInstance applyPersistedSlopeRotation(CompoundTag data,
            FelledTrunkCollisionMesh.Section section, @Nullable ObjCollisionInstance base,
            int ageTicks, float partialTick) {
        // A null base, or data without a slope roll, passes through unchanged.
        if (base == null || !TreeSlopeRollPose.present(data)) return base;
        Vec3 center = TreeSlopeRollPose.localCenter(data);
        Vec3 axis = TreeSlopeRollPose.localAxis(data);
        double angle = TreeSlopeRollPose.angle(data, ageTicks, partialTick);
        return base.withLocalAxisAngleRotation(center.x, center.y - section.cutY(),
                center.z, axis.x, axis.y, axis.z, angle);
    }

    /**
     * This does not touch the heavy-tool cache. Callers that also need it gone call
     * clearAxeCollision separately.
     */
    private void clearIndexedCollision() {
        clientMovingPoseStamp = null;
        ObjCollisionSpatialIndex.remove(this);
        collisionInstance = null;
        collisionSection = null;
        collisionSelectable = false;
        pickupCollisionInstance = null;
        indexedPoseMutable = false;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Pending initialization and the movement budget are released before removal so neither
        // keeps a reference to this entity.
        TreeRigidInitializationQueue.cancel(this);
        TreeMovingBudget.release(this);
        clearIndexedCollision();
        clearAxeCollision();
        // NaN and -1 mark the piece as never indexed. NaN never compares equal, so no stale stamp
        // can match.
        indexedFromY = Float.NaN;
        indexedTopY = Float.NaN;
        indexedRevision = -1L;
        indexedRoleKey = -1;
        super.remove(reason);
    }

    private transient float indexedFromY = Float.NaN;

    private transient float indexedTopY = Float.NaN;

    private transient long indexedRevision = -1L;

    private transient double indexedX = Double.NaN;

    private transient double indexedY = Double.NaN;

    private transient double indexedZ = Double.NaN;

    private transient boolean indexedPoseMutable;

    private transient int indexedRoleKey = -1;

    private transient ObjCollisionInstance collisionInstance;

    private transient FelledTrunkCollisionMesh.Section collisionSection;

    private transient boolean collisionSelectable;

    private transient ObjCollisionInstance pickupCollisionInstance;

    private transient ObjCollisionInstance axeCollisionInstance;

    private transient FelledTrunkCollisionMesh.Section axeCollisionSection;

    private transient TreePieceLifecycle.SettledAxePoseStamp axePoseStamp;

    private transient long pieceMassRevision = -1L;

    private transient TreePieceMass.Mass cachedPieceMass;

    static final String NBT_FROM_Y = "FromY";

    static final String NBT_TOP_Y = "TopY";

    private static final String NBT_FELLED_AT = "FelledAt";

    private static final String NBT_CUT_AT = "CutAt";

    private static final String NBT_CUT_ANGLE = "CutAngle";

    private static final String NBT_CUT_HITS = "CutHits";

    public static final double MAX_TRUNK_REACH = 26.0;

    public ObjCollisionInstance getObjCollisionInstance() {
        return collisionInstance;
    }

    /** Returns the collision instance only when it is selectable and exact tree selection raycasts are enabled. */
    public ObjCollisionInstance getSelectionCollisionInstance() {
        return collisionSelectable && CollisionSettings.exactTreeSelectionRaycast()
                ? collisionInstance : null;
    }

    /** Returns the heavy-tool collision instance, rebuilding it when the pose stamp changed. */
    public ObjCollisionInstance getAxeCollisionInstance() {
        // Only the piece that currently owns the heavy-tool role, on a non-procedural tree,
        // exposes heavy-tool collision.
        CompoundTag data = getDataTag();
        if (data == null
                || !TreePieceLifecycle.ownsHeavyToolRole(data, getAgeTicks(), settledAge())
                || !data.getBoolean("VrrwTree") || data.getBoolean("VrrwProcedural")) {
            return null;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) return null;
        long revision = collisionRevision();
        float from = getSectionFrom();
        float top = getTopY();
        TreePieceLifecycle.SettledAxePoseStamp poseStamp = TreePieceLifecycle.settledAxePoseStamp(
                from, top, revision, getX(), getY(), getZ());
        // The cached instance is reused while section range, revision and position are all
        // unchanged.
        if (axeCollisionInstance != null && axeCollisionSection != null
                && poseStamp.equals(axePoseStamp)) {
            return axeCollisionInstance;
        }
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                data.getString("VrrwWood"), data.getInt("VrrwVariant"), false,
                from, top, getRemovedTreeComponents(), getVrrwIncludedComponents(),
                TreeComponentFragments.encoded(data));
        if (section == null || section.isEmpty()) {
            clearAxeCollision();
            return null;
        }
        // The tag is read again because reconciling may have republished it.
        ObjCollisionInstance instance = buildCollisionInstance(getDataTag(), section);
        if (instance == null) {
            clearAxeCollision();
            return null;
        }
        // The bounds follow the heavy-tool mesh only after settling, so moving pieces keep their
        // own bounds.
        if (isSettled()) setBoundingBox(instance.worldBounds.inflate(0.125));
        installAxeCollision(instance, section, from, top, revision);
        return instance;
    }

    private void installAxeCollision(ObjCollisionInstance instance,
            FelledTrunkCollisionMesh.Section section, float from, float top, long revision) {
        axeCollisionInstance = instance;
        axeCollisionSection = section;
        axePoseStamp = TreePieceLifecycle.settledAxePoseStamp(
                from, top, revision, getX(), getY(), getZ());
    }

    /** Returns the pickup collision of a settled portable piece, indexing it on demand. */
    @Nullable
    public ObjCollisionInstance getPortablePickupCollisionInstance() {
        CompoundTag data = getDataTag();
        if (!isSettled() || !TreePieceLifecycle.isPortableDrop(data)) return null;
        // Role 0 is enough here because the portable branch of indexCollision ignores the role
        // bits.
        if (pickupCollisionInstance == null) indexCollision(0);
        return pickupCollisionInstance;
    }

    public boolean isPortableTreePiece() {
        return TreePieceLifecycle.isPortableDrop(getDataTag());
    }

    /** Canonical descriptor of an axe hit on a mesh component. */
    public record CanonicalAxeHit(int componentId, long meshSignature, int rootComponent,
                                  Vec3 localPosition, Vec3 localNormal, Vec3 componentAxis,
                                  Vec3 worldPosition, FelledTrunkCollisionMesh.Surface surface) {
    }

    /** Maps a hit on the cached axe collision to its canonical source component. */
    public CanonicalAxeHit resolveCanonicalAxeHit(ObjCollisionRaycaster.Hit hit) {
        // Only hits on the current cached heavy-tool instance can be resolved. A hit from an older
        // instance returns null.
        if (hit == null || axeCollisionSection == null || axeCollisionInstance == null
                || hit.instance() != axeCollisionInstance) return null;
        Vec3 localPosition = axeCollisionSection.canonicalAxeLocalPosition(
                hit.triangle(), hit.localPosition());
        if (localPosition == null) return null;
        int componentId = axeCollisionSection.canonicalComponent(hit.triangle(), hit.localPosition());
        ObjMeshComponents.Component component = axeCollisionSection.component(componentId);
        // Components this piece does not own are rejected.
        if (component == null || !ownsVrrwComponent(componentId)) return null;
        Vec3 localNormal = axeCollisionInstance.worldVectorToLocal(hit.normal());
        // The root component always uses the vertical axis. Non-finite or zero vectors fall back
        // to +X for the normal and +Y for the axis.
        Vec3 axis = componentId == axeCollisionSection.rootComponent()
                ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(component.axisX(), component.axisY(), component.axisZ());
        return new CanonicalAxeHit(componentId, axeCollisionSection.meshSignature(),
                axeCollisionSection.rootComponent(), finiteVec(localPosition, Vec3.ZERO),
                unitOr(localNormal, new Vec3(1.0, 0.0, 0.0)), unitOr(axis, new Vec3(0.0, 1.0, 0.0)),
                hit.position(), axeCollisionSection.surface(hit.triangle()));
    }

    /** Canonical section backing the current heavy-tool instance. */
    @Nullable
    public FelledTrunkCollisionMesh.Section getAxeCollisionSection() {
        return axeCollisionSection;
    }

    public record AxeOutcome(AxeChoppedBlockEntity.Notch notch, boolean completed) {};
}
