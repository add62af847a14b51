package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.config.CollisionSettings;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Tree piece that falls as one entity. Once the piece uses free rigid motion it carries its own
 * pose and swept collision. Collision registration is tracked by indexedRoleKey: -1 means nothing
 * is registered and -2 means registered through indexMovingCollision.
 */
public class FallingBlockClusterEntity extends Entity {
    /**
     * Synced so clients render the same free-body orientation. The angles also seed the motion
     * state when it has to be rebuilt.
     */
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private transient TreePortableDropMotion.State portableMotion;
    private transient TreePieceLifecycle.ClientMovingPoseStamp clientMovingPoseStamp;
    // Cached portable section and the data keys it was resolved for
    private transient FelledTrunkCollisionMesh.Section portableTickSection;
    private transient boolean portableSectionResolved;
    /**
     * Long.MIN_VALUE and the NaN fields below mark "never resolved"; portableSectionResolved is
     * the flag actually checked first.
     */
    private transient long portableSectionRevision = Long.MIN_VALUE;
    private transient long portableSectionSignature;
    private transient int portableSectionVariant;
    private transient float portableSectionFrom = Float.NaN;
    private transient float portableSectionTop = Float.NaN;
    private transient String portableSectionWood = "";

    // State recorded when the collision shape was last indexed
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

    // Switches the piece to free rigid motion once, centering it on its mass center
    private boolean ensurePortablePose() {
        CompoundTag data = getDataTag();
        if (!TreePieceLifecycle.usesFreeRigidMotion(data)) {
            return false;
        }
        // Set before the ready check so vanilla movement never acts on a free-body piece, even
        // when the section is unavailable.
        noPhysics = true;
        if (data.getBoolean("TreePortablePoseReady")) {
            // The motion state is transient. When it is lost after the pose is ready, it is
            // rebuilt from the synced angles and current velocity.
            if (portableMotion == null) {
                portableMotion = TreePortableDropMotion.released(getUUID().getLeastSignificantBits(),
                        getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z,
                        entityData.get(PORTABLE_ANGLE_X), entityData.get(PORTABLE_ANGLE_Y), entityData.get(PORTABLE_ANGLE_Z));
                syncPortableAngles(portableMotion);
            }
            // A sleeping piece that already has pickup collision needs no section this tick.
            if (portableMotion.sleeping() && pickupCollisionInstance != null) {
                return true;
            }
            FelledTrunkCollisionMesh.Section section = portableSection(data);
            portableTickSection = section;
            return section != null && !section.isEmpty();
        }
        FelledTrunkCollisionMesh.Section section = portableSection(data);
        if (section == null || section.isEmpty()) {
            return false;
        }
        // Read again because portableSection may have reconciled and replaced the tag.
        data = getDataTag();
        if (data == null) {
            return false;
        }
        TreePieceMass.Mass measured = pieceMass();
        Vec3 localCenter = TreePieceLifecycle.portableLocalCenter(data);
        // A zero center counts as unset, as does a non-finite one.
        if (!finite(localCenter) || localCenter.equals(Vec3.ZERO)) {
            // Fall back to the measured mass center when no usable center is stored
            localCenter = finite(measured.localCenter()) ? measured.localCenter() : Vec3.ZERO;
        }
        float baseAngle = fallAnimationAngle(data, getAgeTicks(), 0.0F);
        ObjCollisionInstance originalPose = buildCollisionInstance(data, section, baseAngle);
        if (originalPose == null) {
            return false;
        }
        // Moves the center into section coordinates, whose origin is at the cut height.
        Vec3 sectionCenter = new Vec3(localCenter.x, localCenter.y - section.cutY(), localCenter.z);
        Vec3 anchor = originalPose.localPointToWorld(sectionCenter);
        // Falls back to the bounds center, and gives up if that is not finite either.
        if (!finite(anchor)) {
            anchor = originalPose.worldBounds.getCenter();
        }
        if (!finite(anchor)) {
            return false;
        }
        // The entity moves to the world mass center; the former root is kept as an offset
        Vec3 formerRoot = position();
        // Kept before portableMotion is replaced below, so the new state can inherit from it.
        TreePortableDropMotion.State inheritedMotion = portableMotion;
        // Changes go to a copy, and the tag is published once with every key written together.
        CompoundTag initialized = data.copy();
        initialized.putBoolean("TreePortablePoseReady", true);
        // Offsets store the former root relative to the new anchor. For example, a root at (10,
        // 64, 5) with an anchor at (11, 66, 5) gives (-1, -2, 0).
        initialized.putDouble("TreePortableRootOffsetX", formerRoot.x - anchor.x);
        initialized.putDouble("TreePortableRootOffsetY", formerRoot.y - anchor.y);
        initialized.putDouble("TreePortableRootOffsetZ", formerRoot.z - anchor.z);
        initialized.putFloat("TreePortableBaseFallAngle", baseAngle);
        initialized.putDouble("TreePortableCenterX", localCenter.x);
        initialized.putDouble("TreePortableCenterY", localCenter.y);
        initialized.putDouble("TreePortableCenterZ", localCenter.z);
        initialized.putBoolean("TreeToolReady", false);
        initialized.putByte("TreeMotionPhase", (byte) 2);
        clearLandingPlan(initialized);
        publishData(initialized, false, false);
        setPos(anchor);
        // Carry the current velocity into the new rigid motion state
        portableMotion = TreePortableDropMotion.initializePose(getUUID().getLeastSignificantBits(),
                getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z, inheritedMotion);
        syncPortableAngles(portableMotion);
        // Built at zero rotation around the new anchor only to size the bounding box; the box is
        // left unchanged if this fails.
        ObjCollisionInstance centered = buildPortableCollisionInstanceAt(initialized, section, anchor.x, anchor.y,
                anchor.z, 0.0, 0.0, 0.0);
        if (centered != null) {
            setBoundingBox(centered.worldBounds.inflate(1.0E-4));
        }
        portableTickSection = section;
        return true;
    }

    private void enterPortableRole() {
        clientMovingPoseStamp = null;
        // Returns early when nothing is registered, which avoids a spatial-index removal.
        if (collisionInstance == null && axeCollisionInstance == null
                && collisionSection == null && !collisionSelectable) {
            indexedPoseMutable = false;
            return;
        }
        ObjCollisionSpatialIndex.remove(this);
        clearAxeCollision();
        collisionInstance = null;
        collisionSection = null;
        collisionSelectable = false;
        indexedRoleKey = -1;
        indexedPoseMutable = false;
    }

    private void enterPortableMovingRole() {
        // Already in the moving role with a shape, so the current registration is kept.
        if (indexedRoleKey == -2 && collisionInstance != null && collisionSection != null) {
            return;
        }
        enterPortableRole();
    }

    private boolean indexMovingCollision(ObjCollisionInstance pose, FelledTrunkCollisionMesh.Section section) {
        return indexMovingCollision(pose, section, true);
    }

    private boolean indexMovingCollision(
            ObjCollisionInstance pose, FelledTrunkCollisionMesh.Section section, boolean poseMutable) {
        // Missing input drops any existing registration rather than leaving a stale shape indexed.
        if (pose == null || section == null) {
            if (collisionInstance != null) {
                enterPortableRole();
            }
            return false;
        }
        if (ObjCollisionSpatialIndex.updateMoving(this, pose, CollisionSettings.branchesDetailed(), false, poseMutable)) {
            collisionInstance = pose;
            collisionSection = section;
            collisionSelectable = false;
            // Records the keys that indexFrozenPortableCollision compares to skip rebuilding.
            indexedFromY = getSectionFrom();
            indexedTopY = getTopY();
            indexedRevision = collisionRevision();
            indexedX = getX();
            indexedY = getY();
            indexedZ = getZ();
            indexedRoleKey = -2;
            indexedPoseMutable = poseMutable;
            return true;
        }
        // A rejected update keeps the previously indexed shape
        return false;
    }

    private void indexFrozenPortableCollision(
            CompoundTag data, FelledTrunkCollisionMesh.Section section, TreePortableDropMotion.State state) {
        long revision = collisionRevision();
        // Skips rebuilding only for an immutable pose of the same section and revision at exactly
        // the same position. The NaN initial positions never compare equal, so the first call
        // always builds.
        if (collisionInstance != null
                && collisionSection == section
                && indexedRoleKey == -2
                && indexedRevision == revision
                && !indexedPoseMutable
                && indexedX == getX()
                && indexedY == getY()
                && indexedZ == getZ()) {
            return;
        }
        ObjCollisionInstance pose = buildPortableCollisionInstanceAt(data, section, getX(), getY(), getZ(),
                state.angleX(), state.angleY(), state.angleZ());
        if (pose != null) {
            setBoundingBox(pose.worldBounds.inflate(1.0E-4));
            // Registered as immutable so that later frozen ticks can hit the skip check above.
            indexMovingCollision(pose, section, false);
        }
    }

    // Reuses the cached section while the keys it was resolved for are unchanged
    @Nullable
    private FelledTrunkCollisionMesh.Section portableSection(@Nullable CompoundTag data) {
        // Only non-procedural tree pieces have a portable section.
        if (data == null || !data.getBoolean("VrrwTree")
                || data.getBoolean("VrrwProcedural")) {
            return null;
        }
        // Settled pieces get a section only while they still use free rigid motion.
        if (isSettled() && !TreePieceLifecycle.usesFreeRigidMotion(data)) {
            return null;
        }
        long revision = data.getLong("TreeCollisionRevision");
        long signature = data.getLong("TreeMeshSignature");
        int variant = data.getInt("VrrwVariant");
        float from = getSectionFrom();
        float top = getTopY();
        String wood = data.getString("VrrwWood");
        // Cache key is revision, mesh signature, variant, section range and wood. A change to any
        // of them forces a new resolution.
        if (!portableSectionResolved
                || portableSectionRevision != revision
                || portableSectionSignature != signature
                || portableSectionVariant != variant
                || Float.floatToIntBits(portableSectionFrom) != Float.floatToIntBits(from)
                || Float.floatToIntBits(portableSectionTop) != Float.floatToIntBits(top)
                || !portableSectionWood.equals(wood)) {
            // Reconciling may replace the data tag, so the keys are read again and the cache is
            // stored from the refreshed tag.
            FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
            data = getDataTag();
            FelledTrunkCollisionMesh.Section resolved = null;
            if (canonical != null && !canonical.isEmpty() && data != null) {
                resolved = FelledTrunkCollisionMesh.getAxeSection(
                        data.getString("VrrwWood"),
                        data.getInt("VrrwVariant"),
                        false, getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                        getVrrwIncludedComponents(), TreeComponentFragments.encoded(data));
            }
            cachePortableSection(data, resolved);
            return resolved;
        }
        // May be null. A failed resolution with a present tag is cached too, so it is not retried
        // until a key changes.
        return portableTickSection;
    }

    private void cachePortableSection(@Nullable CompoundTag data, @Nullable FelledTrunkCollisionMesh.Section section) {
        portableTickSection = section;
        // With no tag the cache stays unresolved, so the next call tries again.
        portableSectionResolved = data != null;
        portableSectionRevision = data == null ? Long.MIN_VALUE : data.getLong("TreeCollisionRevision");
        portableSectionSignature = data == null ? 0L : data.getLong("TreeMeshSignature");
        portableSectionVariant = data == null ? 0 : data.getInt("VrrwVariant");
        portableSectionFrom = data == null ? Float.NaN : getSectionFrom();
        portableSectionTop = data == null ? Float.NaN : getTopY();
        portableSectionWood = data == null ? "" : data.getString("VrrwWood");
    }

    private void clearPortableSectionCache() {
        clearPortableSweepProgress();
        portableTickSection = null;
        portableSectionResolved = false;
        portableSectionRevision = Long.MIN_VALUE;
        portableSectionSignature = 0L;
        portableSectionVariant = 0;
        portableSectionFrom = Float.NaN;
        portableSectionTop = Float.NaN;
        portableSectionWood = "";
    }

    // Sweeps the attempted move; on ground contact pivots about the support, otherwise slides along the contact tangent
    private PortableMove resolvePortableMotion(
            CompoundTag data, FelledTrunkCollisionMesh.Section section,
            TreePortableDropMotion.Velocity attempted,
            double angleX, double angleY, double angleZ, int primarySweepSteps) {
        Vec3 start = position();
        TreePortableDropMotion.State state = portableMotion;
        // LOCAL_WAITING means a local pose could not be built. SWEEP_WAITING comes from the sweep
        // itself, and DENSE_CONTINUE is passed through unchanged.
        if (state == null) {
            return PortableMove.LOCAL_WAITING;
        }
        ObjCollisionInstance startPose = buildPortableCollisionInstanceAt(
                data, section, start.x, start.y, start.z, state.angleX(), state.angleY(), state.angleZ());
        if (startPose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        Vec3 full = start.add(attempted.x(), attempted.y(), attempted.z());
        ObjCollisionInstance desiredPose = buildPortableCollisionInstanceAt(
                data, section, full.x, full.y, full.z, angleX, angleY, angleZ);
        if (desiredPose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        PortablePoseSweep primary = sweepPortablePose(data, section, start, full,
                state.angleX(), state.angleY(), state.angleZ(), angleX, angleY, angleZ,
                startPose, desiredPose, primarySweepSteps, true);
        if (primary.denseContinue()) {
            return PortableMove.DENSE_CONTINUE;
        }
        if (primary.waiting()) {
            return PortableMove.SWEEP_WAITING;
        }
        // No contact, so the full attempted move is taken with fraction 1.0.
        if (!primary.hit()) {
            return new PortableMove(full, desiredPose, attempted, TreePortableDropMotion.Contact.NONE, null,
                    TreeSupportStability.SupportPatch.NONE, null, null, false, false, 1.0);
        }
        // The position and the angles are both interpolated by the same clipped fraction, so the
        // pose at the contact stays consistent.
        double safeFraction = clippedSweepFraction(primary.fraction());
        Vec3 anchor = new Vec3(lerp(start.x, full.x, safeFraction),
                lerp(start.y, full.y, safeFraction), lerp(start.z, full.z, safeFraction));
        double resolvedX = interpolateAngle(state.angleX(), angleX, safeFraction);
        double resolvedY = interpolateAngle(state.angleY(), angleY, safeFraction);
        double resolvedZ = interpolateAngle(state.angleZ(), angleZ, safeFraction);
        ObjCollisionInstance pose = buildPortableCollisionInstanceAt(
                data, section, anchor.x, anchor.y, anchor.z, resolvedX, resolvedY, resolvedZ);
        if (pose == null) {
            return PortableMove.LOCAL_WAITING;
        }
        Vec3 unitNormal = unitContactNormal(primary.normal());
        TreePortableDropMotion.Contact contact = portableContact(
                unitNormal, primary.to().subtract(primary.from()));
        contact = TreePortableDropMotion.mergeCoincidentSupport(
                contact, primary.fraction(), primary.supportFraction());
        Vec3 primarySupportNormal = primary.hasCoincidentSupport()
                ? unitContactNormal(primary.supportNormal()) : null;
        // A ground contact that stopped short of the full move pivots about the support point.
        // Non-ground contacts slide instead, and a near-complete ground move keeps the primary
        // result.
        if (contact.onGround() && safeFraction < 0.999999) {
            FelledTrunkCollisionMesh.Section.ContactSample support = section.freeBodyContactSample(
                    TreePortableDropMotion.supportSampleForPivot(
                            primary.sampleIndex(), primary.supportSampleIndex(), contact));
            Vec3 safeSupport = pose.localPointToWorld(support.localPoint());
            Vec3 desiredSupport = desiredPose.localPointToWorld(support.localPoint());
            // The anchor is chosen so that the support sample stays fixed in the world while the
            // body turns to the target angles.
            Vec3 pivotAnchor = TreePortableDropMotion.anchorForFixedSupport(full, safeSupport, desiredSupport);
            ObjCollisionInstance pivotPose = buildPortableCollisionInstanceAt(
                    data, section, pivotAnchor.x, pivotAnchor.y, pivotAnchor.z, angleX, angleY, angleZ);
            if (pivotPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            int secondarySweepSteps = portableSweepSubsteps(
                    data, section, resolvedX, resolvedY, resolvedZ, angleX, angleY, angleZ);
            // The secondary sweep must take at least one step and no more steps than the primary
            // sweep was allowed.
            if (secondarySweepSteps <= 0 || secondarySweepSteps > primarySweepSteps) {
                return PortableMove.LOCAL_WAITING;
            }
            int responseCredits = TreeSweepWorkBudget.responsePoseSegmentCredits(
                    section.freeBodySweepSampleCount(), secondarySweepSteps);
            // When the response budget is exhausted, or the secondary sweep would need a dense
            // continuation, the primary contact result is used instead.
            if (!TreeSweepWorkBudget.tryReserveResponse(this, responseCredits)) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        primarySupportNormal, unitNormal, primary, safeFraction);
            }
            PortablePoseSweep secondary = sweepPortablePose(data, section, anchor, pivotAnchor,
                    resolvedX, resolvedY, resolvedZ, angleX, angleY, angleZ, pose, pivotPose,
                    secondarySweepSteps, false);
            if (secondary.denseContinue()) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        primarySupportNormal, unitNormal, primary, safeFraction);
            }
            if (secondary.waiting()) {
                return PortableMove.SWEEP_WAITING;
            }
            if (!secondary.hit()) {
                return new PortableMove(pivotAnchor, pivotPose, velocityBetween(start, pivotAnchor), contact,
                        primarySupportNormal != null ? primarySupportNormal : unitNormal, primary.supportPatch(),
                        primary, treeFractureContact(primary, null), false, false, 1.0);
            }
            double pivotFraction = clippedSweepFraction(secondary.fraction());
            Vec3 pivotResolvedAnchor = new Vec3(
                    lerp(anchor.x, pivotAnchor.x, pivotFraction),
                    lerp(anchor.y, pivotAnchor.y, pivotFraction),
                    lerp(anchor.z, pivotAnchor.z, pivotFraction));
            double pivotResolvedX = interpolateAngle(resolvedX, angleX, pivotFraction);
            double pivotResolvedY = interpolateAngle(resolvedY, angleY, pivotFraction);
            double pivotResolvedZ = interpolateAngle(resolvedZ, angleZ, pivotFraction);
            ObjCollisionInstance pivotResolvedPose = buildPortableCollisionInstanceAt(
                    data, section, pivotResolvedAnchor.x, pivotResolvedAnchor.y, pivotResolvedAnchor.z,
                    pivotResolvedX, pivotResolvedY, pivotResolvedZ);
            if (pivotResolvedPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            Vec3 secondaryNormal = unitContactNormal(secondary.normal());
            TreePortableDropMotion.Contact secondaryContact = portableContact(
                    secondaryNormal, secondary.to().subtract(secondary.from()));
            secondaryContact = TreePortableDropMotion.mergeCoincidentSupport(
                    secondaryContact, secondary.fraction(), secondary.supportFraction());
            TreePortableDropMotion.Contact combined = combineContact(contact, secondaryContact);
            Vec3 secondarySupportNormal = secondary.hasCoincidentSupport()
                    ? unitContactNormal(secondary.supportNormal()) : null;
            // The primary coincident-support normal takes precedence in the pivot case.
            Vec3 supportNormal = primarySupportNormal != null ? primarySupportNormal : secondarySupportNormal;
            // This is the fraction of the whole move completed. For example, a safe fraction of
            // 0.4 followed by a pivot fraction of 0.5 gives 0.4 + 0.6 * 0.5 = 0.7.
            double totalFraction = safeFraction
                    + (1.0 - safeFraction) * pivotFraction;
            TreeSupportStability.SupportPatch supportPatch = primary.supportPatch().merge(secondary.supportPatch());
            return new PortableMove(pivotResolvedAnchor, pivotResolvedPose,
                    velocityBetween(start, pivotResolvedAnchor), combined, supportNormal, supportPatch, primary,
                    treeFractureContact(primary, secondary), false, false, totalFraction);
        }
        // Sliding keeps the angles at the contact, so only translation along the contact tangent
        // remains.
        if (!contact.onGround()) {
            Vec3 remaining = full.subtract(anchor);
            Vec3 tangent = TreePortableDropMotion.projectRemainingOntoContactTangent(remaining, unitNormal);
            Vec3 tangentAnchor = anchor.add(tangent);
            ObjCollisionInstance tangentPose = buildPortableCollisionInstanceAt(
                    data, section, tangentAnchor.x, tangentAnchor.y, tangentAnchor.z,
                    resolvedX, resolvedY, resolvedZ);
            if (tangentPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            int secondarySweepSteps = portableSweepSubsteps(
                    data, section, resolvedX, resolvedY, resolvedZ, resolvedX, resolvedY, resolvedZ);
            // With no rotation the tangent sweep must need exactly one substep; any other count
            // waits.
            if (secondarySweepSteps != 1 || secondarySweepSteps > primarySweepSteps) {
                return PortableMove.LOCAL_WAITING;
            }
            int responseCredits = TreeSweepWorkBudget.responsePoseSegmentCredits(
                    section.freeBodySweepSampleCount(), secondarySweepSteps);
            if (!TreeSweepWorkBudget.tryReserveResponse(this, responseCredits)) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        null, unitNormal, primary, safeFraction);
            }
            PortablePoseSweep secondary = sweepPortablePose(data, section, anchor, tangentAnchor,
                    resolvedX, resolvedY, resolvedZ, resolvedX, resolvedY, resolvedZ,
                    pose, tangentPose, secondarySweepSteps, false);
            if (secondary.denseContinue()) {
                return resolvedPrimaryContact(start, anchor, pose, contact,
                        null, unitNormal, primary, safeFraction);
            }
            if (secondary.waiting()) {
                return PortableMove.SWEEP_WAITING;
            }
            if (!secondary.hit()) {
                // The reported fraction stays the primary one even when the slide completes.
                return new PortableMove(tangentAnchor, tangentPose, velocityBetween(start, tangentAnchor), contact,
                        unitNormal, primary.supportPatch(), primary, treeFractureContact(primary, null), false,
                        false, safeFraction);
            }
            double tangentFraction = clippedSweepFraction(secondary.fraction());
            Vec3 resolvedAnchor = new Vec3(
                    lerp(anchor.x, tangentAnchor.x, tangentFraction),
                    lerp(anchor.y, tangentAnchor.y, tangentFraction),
                    lerp(anchor.z, tangentAnchor.z, tangentFraction));
            ObjCollisionInstance resolvedPose = buildPortableCollisionInstanceAt(
                    data, section, resolvedAnchor.x, resolvedAnchor.y, resolvedAnchor.z,
                    resolvedX, resolvedY, resolvedZ);
            if (resolvedPose == null) {
                return PortableMove.LOCAL_WAITING;
            }
            Vec3 secondaryNormal = unitContactNormal(secondary.normal());
            TreePortableDropMotion.Contact secondaryContact = portableContact(
                    secondaryNormal, secondary.to().subtract(secondary.from()));
            secondaryContact = TreePortableDropMotion.mergeCoincidentSupport(
                    secondaryContact, secondary.fraction(), secondary.supportFraction());
            TreePortableDropMotion.Contact combined = combineContact(contact, secondaryContact);
            Vec3 secondarySupportNormal = secondary.hasCoincidentSupport()
                    ? unitContactNormal(secondary.supportNormal()) : null;
            // Unlike the pivot case, the secondary support normal takes precedence here.
            Vec3 contactNormal = secondarySupportNormal != null ? secondarySupportNormal : unitNormal;
            TreeSupportStability.SupportPatch supportPatch = primary.supportPatch().merge(secondary.supportPatch());
            return new PortableMove(resolvedAnchor, resolvedPose, velocityBetween(start, resolvedAnchor), combined,
                    contactNormal, supportPatch, primary, treeFractureContact(primary, secondary), false, false,
                    safeFraction);
        }
        // Reached only by a ground contact that covered nearly the whole move.
        Vec3 contactNormal = contact.onGround() && primarySupportNormal != null
                ? primarySupportNormal : unitNormal;
        return new PortableMove(anchor, pose, velocityBetween(start, anchor), contact, contactNormal,
                primary.supportPatch(), primary, treeFractureContact(primary, null), false, false, safeFraction);
    }
}
