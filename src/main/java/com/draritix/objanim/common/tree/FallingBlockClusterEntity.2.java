package com.draritix.objanim.common.tree;

import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.block.CutStumpBlockEntity;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.config.CollisionSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z = SynchedEntityData.defineId(
            FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);

    private transient TreePortableDropMotion.State portableMotion;
    private transient float portablePreviousAngleX;
    private transient float portablePreviousAngleY;
    private transient float portablePreviousAngleZ;
    private transient float portableClientAngleX;
    private transient float portableClientAngleY;
    private transient float portableClientAngleZ;
    private transient boolean portableClientPosePrimed;
    private transient long clientMovingDataEpoch;
    private transient TreePieceLifecycle.ClientMovingPoseStamp clientMovingPoseStamp;
    private transient TreeBoundaryRetryPolicy.State portableBoundaryRetry = TreeBoundaryRetryPolicy.ready();
    private transient FelledTrunkCollisionMesh.Section portableTickSection;
    private transient TreeDiagnosticTrace.State treeDiagnosticTrace;

    private record PersistedRecoveryProbe(TreePieceLifecycle.PersistedRecoveryProbeState state,
            @Nullable BlockPos stumpRoot) {}

    private transient int indexedRoleKey = -1;
    private transient ObjCollisionInstance collisionInstance;
    private transient FelledTrunkCollisionMesh.Section collisionSection;

    /**
     * Searches the 3x3 column neighbourhood at the persisted root Y for a cut stump matching this
     * piece's saved data. It returns the single best-scoring stump, or none when inputs are
     * invalid, nothing matches, or the best score is tied.
     */
    private PersistedRecoveryProbe probePersistedRecoveryStump(CompoundTag data) {
        double estimateX = getX() + data.getDouble("TreePortableRootOffsetX");
        double estimateZ = getZ() + data.getDouble("TreePortableRootOffsetZ");
        double contactX = data.getDouble("TreeContactX");
        double contactY = data.getDouble("TreeContactY");
        double contactZ = data.getDouble("TreeContactZ");
        double rootYExact = TreePieceLifecycle.persistedOwnStumpRootY(data);
        // Math.round maps NaN to 0 and infinities to the long limits, so non-finite offsets or
        // contacts are rejected here as a proven non-match rather than probing a wrong position.
        if (!Double.isFinite(estimateX) || !Double.isFinite(estimateZ)
                || !Double.isFinite(contactX) || !Double.isFinite(contactY) || !Double.isFinite(contactZ)
                || !Double.isFinite(rootYExact)) {
            return new PersistedRecoveryProbe(TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH, null);
        }
        long roundedX = Math.round(estimateX);
        long roundedY = Math.round(rootYExact);
        long roundedZ = Math.round(estimateZ);
        // The X and Z limits stop one short of the int range because the 3x3 search below adds -1
        // to 1 to these values before casting, so (int) roundedX + dx never overflows. Y gets no
        // offset and may use the full int range. The root Y must also be a whole block within
        // 0.001, or the stump cannot be the piece's own.
        if (roundedX < -2147483647L || roundedX > 2147483646L
                || roundedY < Integer.MIN_VALUE || roundedY > Integer.MAX_VALUE
                || roundedZ < -2147483647L || roundedZ > 2147483646L
                || Math.abs(rootYExact - roundedY) > 0.001) {
            return new PersistedRecoveryProbe(TreePieceLifecycle.PersistedRecoveryProbeState.PROVEN_NO_MATCH, null);
        }
        // A missing or non-finite scale falls back to 1.0, giving a contact reach of 1.5. A scale
        // of 0.5 gives 0.75, which is raised to 1.25. A scale of 3 gives 4.5, which is capped at
        // 3.0.
        float rawScale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                ? data.getFloat("VrrwScale")
                : 1.0F;
        if (!Float.isFinite(rawScale)) {
            rawScale = 1.0F;
        }
        // Contact tolerance grows with the piece's scale, clamped to a finite range.
        double contactReach = Math.max(1.25, Math.min(3.0, Math.abs(rawScale) * 1.5));
        BlockPos match = null;
        double bestScore = Double.POSITIVE_INFINITY;
        boolean unavailableCandidate = false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            BlockPos candidate = new BlockPos((int) roundedX + dx, (int) roundedY, (int) roundedZ + dz);
            if (Math.abs(contactX - candidate.getX()) > contactReach
                    || Math.abs(contactZ - candidate.getZ()) > contactReach) continue;
            // An unloaded chunk is recorded as unavailable instead of skipped. The probe then
            // cannot report a proven non-match while part of the neighbourhood is unseen.
            if (!level().hasChunkAt(candidate)) {
                unavailableCandidate = true;
                continue;
            }
            if (!level().getBlockState(candidate).is((Block) ModRegistries.CUT_STUMP_BLOCK.get())) continue;
            // A stump block without its block entity also counts as unavailable, not as a
            // mismatch.
            if (!(level().getBlockEntity(candidate) instanceof CutStumpBlockEntity stump)) {
                unavailableCandidate = true;
                continue;
            }
            if (!TreePieceLifecycle.matchesPersistedRecoveryStump(data,
                    stump.getVrrwWoodType(), stump.getVrrwVariantId(),
                    stump.isVrrwProcedural(), stump.getVrrwScale(),
                    stump.getRingY(), stump.getVrrwRootComponent(),
                    stump.getVrrwMeshSignature())) continue;
            double estimateDx = candidate.getX() - estimateX;
            double estimateDz = candidate.getZ() - estimateZ;
            double contactDx = candidate.getX() - contactX;
            double contactDz = candidate.getZ() - contactZ;
            // Distance to the estimated root dominates, and the contact point adds a quarter
            // weight. For a candidate 1 block off the estimate in X with the contact 2 blocks away
            // in Z, the score is 1 + 0.25 * 4 = 2.
            double score = estimateDx * estimateDx + estimateDz * estimateDz
                    + 0.25 * (contactDx * contactDx + contactDz * contactDz);
            // Scores within 1.0e-6 of the best count as a tie and clear the match, so two equally
            // good stumps yield no root. A later candidate with a strictly lower score can still
            // set a match.
            if (score + 1.0e-6 < bestScore) {
                bestScore = score;
                match = candidate;
            } else if (Math.abs(score - bestScore) <= 1.0e-6) {
                match = null;
            }
        }
        // The state combines whether a unique match was found with whether any candidate could not
        // be inspected.
        TreePieceLifecycle.PersistedRecoveryProbeState state = TreePieceLifecycle.persistedRecoveryProbeState(
                match != null, unavailableCandidate);
        return new PersistedRecoveryProbe(state, match);
    }

    private void tickPortableClientPose() {
        float angleX = entityData.get(PORTABLE_ANGLE_X);
        float angleY = entityData.get(PORTABLE_ANGLE_Y);
        float angleZ = entityData.get(PORTABLE_ANGLE_Z);
        // On the first sync the previous angles equal the current ones, so interpolation does not
        // start from zero.
        if (!portableClientPosePrimed) {
            portablePreviousAngleX = angleX;
            portablePreviousAngleY = angleY;
            portablePreviousAngleZ = angleZ;
            portableClientPosePrimed = true;
        } else {
            portablePreviousAngleX = portableClientAngleX;
            portablePreviousAngleY = portableClientAngleY;
            portablePreviousAngleZ = portableClientAngleZ;
        }
        portableClientAngleX = angleX;
        portableClientAngleY = angleY;
        portableClientAngleZ = angleZ;
        refreshClientMovingTreeCollisionPose();
    }

    private void refreshClientMovingTreeCollisionPose() {
        // Runs only on the client, and only for a live piece that has not settled.
        if (!level().isClientSide || isRemoved() || isSettled()) return;
        CompoundTag data = getDataTag();
        // Synced angles are used only for free rigid motion once the pose-ready flag is set.
        // Otherwise the pose is built with zero angles.
        boolean synchronizedPose = TreePieceLifecycle.usesFreeRigidMotion(data)
                && data != null && data.getBoolean("TreePortablePoseReady");
        float angleX = synchronizedPose ? entityData.get(PORTABLE_ANGLE_X) : 0.0F;
        float angleY = synchronizedPose ? entityData.get(PORTABLE_ANGLE_Y) : 0.0F;
        float angleZ = synchronizedPose ? entityData.get(PORTABLE_ANGLE_Z) : 0.0F;
        TreePieceLifecycle.ClientMovingPoseStamp stamp = TreePieceLifecycle.clientMovingPoseStamp(
                clientMovingDataEpoch, collisionRevision(), getAgeTicks(),
                getX(), getY(), getZ(), angleX, angleY, angleZ, synchronizedPose,
                CollisionSettings.branchesDetailed());
        // A stored stamp is reused only while the role key is -2 and both collision handles still
        // exist.
        boolean movingHandlePresent = indexedRoleKey == -2
                && collisionInstance != null && collisionSection != null;
        if (TreePieceLifecycle.reuseClientMovingPose(clientMovingPoseStamp, stamp, movingHandlePresent)) return;
        FelledTrunkCollisionMesh.Section section = portableSection(data);
        data = getDataTag();
        ObjCollisionInstance pose = section == null || data == null
                ? null : currentMovingTreeCollisionPose(data, section);
        boolean fallbackPose = !synchronizedPose && data != null && !isSettled();
        if (!TreePieceLifecycle.shouldPublishClientMovingPose(synchronizedPose,
                fallbackPose, section != null && data != null, pose != null)) {
            enterPortableRole();
            // Clearing the stamp makes the next call rebuild instead of reusing a pose that was
            // never published.
            clientMovingPoseStamp = null;
            return;
        }
        setBoundingBox(pose.worldBounds.inflate(1.0e-4));
        enterPortableMovingRole();
        // The stamp is kept only when indexing succeeded, so a failed index forces a full rebuild
        // on the next tick.
        clientMovingPoseStamp = indexMovingCollision(pose, section) ? stamp : null;
    }

    private void tickPortableDrop() {
        CompoundTag data = getDataTag();
        if (!TreePieceLifecycle.usesFreeRigidMotion(data)) {
            TreeMovingBudget.release(this);
            enterPortableRole();
            return;
        }
        // Movement is driven by the sweep in this method, so vanilla physics stays off for the
        // whole tick.
        noPhysics = true;
        TreePortableDropMotion.State knownState = portableMotion;
        // A sleeping piece skips the boundary, budget and sweep checks entirely.
        if (knownState != null && knownState.sleeping()) {
            if (!ensurePortablePose()) {
                TreeMovingBudget.release(this);
                enterPortableRole();
                return;
            }
            finishSleepingPortableTick();
            return;
        }
        TreeBoundaryRetryPolicy.Attempt boundaryAttempt = TreeBoundaryRetryPolicy.tick(
                portableBoundaryRetry, false);
        portableBoundaryRetry = boundaryAttempt.state();
        // During boundary cooldown the moving budget is released and the last frozen collision
        // stays indexed.
        if (!boundaryAttempt.retryCollision()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.BOUNDARY_COOLDOWN, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            if (knownState != null && portableTickSection != null) {
                indexFrozenPortableCollision(data, portableTickSection, knownState);
            }
            return;
        }
        if (!TreeMovingBudget.tryAcquire(this)) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.MOVING_BUDGET, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            // When the exact pose must be held, a budget miss retries after one tick instead of
            // waiting out the normal cooldown.
            if (boundaryAttempt.holdExactPose()) {
                portableBoundaryRetry = TreeBoundaryRetryPolicy.State.waiting(1);
            }
            if (knownState != null && portableTickSection != null) {
                indexFrozenPortableCollision(data, portableTickSection, knownState);
            }
            return;
        }
        if (!ensurePortablePose()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.LOCAL_STATE_WAIT, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            enterPortableRole();
            return;
        }
        TreePortableDropMotion.State state = portableMotion;
        if (state == null) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.LOCAL_STATE_WAIT, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            return;
        }
        if (state.sleeping()) {
            finishSleepingPortableTick();
            return;
        }
        data = getDataTag();
        FelledTrunkCollisionMesh.Section section = portableTickSection;
        if (section == null) section = portableSection(data);
        if (section == null || section.isEmpty()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.MISSING_SECTION, -1, -1, -1, -1,
                    boundaryAttempt.state().ticksUntilRetry());
            TreeMovingBudget.release(this);
            enterPortableRole();
            // noPhysics is set again after enterPortableRole so it holds on this exit path,
            // whatever that call sets.
            noPhysics = true;
            return;
        }
        if (!section.freeBodyContactsComplete()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.CONTACTS_INCOMPLETE,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), section.componentCount(), 192,
                    boundaryAttempt.state().ticksUntilRetry());
            // Hold the frozen pose until the full contact set of the section is available.
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        TreePortableDropMotion.Velocity attempted = TreePortableDropMotion.velocityForMove(state);
        // Resolving with no contact gives the unobstructed end angles, which bound how far the
        // sweep must rotate this tick.
        TreePortableDropMotion.State airborne = TreePortableDropMotion.resolve(
                state, attempted, TreePortableDropMotion.Contact.NONE);
        int primarySweepSteps = portableSweepSubsteps(data, section,
                state.angleX(), state.angleY(), state.angleZ(),
                airborne.angleX(), airborne.angleY(), airborne.angleZ());
        int sweepCredits = TreeSweepWorkBudget.primaryPoseSegmentCredits(
                section.freeBodySweepSampleCount(), primarySweepSteps);
        // Zero credits means the sweep cannot fit the work cap. The piece freezes and waits like
        // an unloaded boundary.
        if (sweepCredits == 0) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.CCD_CAP,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits,
                    boundaryAttempt.state().ticksUntilRetry());
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        if (!TreeSweepWorkBudget.tryReservePrimary(this, sweepCredits)) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.SWEEP_BUDGET,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits,
                    boundaryAttempt.state().ticksUntilRetry());
            // Retry on the next tick when the exact pose must be held.
            if (boundaryAttempt.holdExactPose()) {
                portableBoundaryRetry = TreeBoundaryRetryPolicy.State.waiting(1);
            }
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        enterPortableMovingRole();
        PortableMove move = resolvePortableMotion(data, section,
                attempted, airborne.angleX(), airborne.angleY(), airborne.angleZ(),
                primarySweepSteps);
        // A dense-contact continue resolves the boundary but leaves the piece frozen in place for
        // this tick.
        if (move.denseContinue()) {
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    TreeDiagnosticTrace.Gate.DENSE_CONTINUE,
                    section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
            portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        if (move.waiting() || move.pose() == null) {
            // A sweep-backend wait is traced separately from a local pose wait. Both clear sweep
            // progress and freeze the piece.
            TreeDiagnosticTrace.Gate waitGate = move == PortableMove.SWEEP_WAITING
                    ? TreeDiagnosticTrace.Gate.SWEEP_BACKEND_WAIT
                    : TreeDiagnosticTrace.Gate.LOCAL_POSE_WAIT;
            treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                    waitGate, section.freeBodyContactSampleCount(),
                    section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 20);
            clearPortableSweepProgress();
            portableBoundaryRetry = TreeBoundaryRetryPolicy.unloaded();
            indexFrozenPortableCollision(data, section, state);
            TreeMovingBudget.release(this);
            return;
        }
        clearPortableSweepProgress();
        boolean treeFracturePlanningClaimed = false;
        int remainingTreeBreaks = TreePieceLifecycle.remainingImpactBreakBudget(data);
        // Fracture planning is claimed only when a tree was hit and impact breaks remain.
        if (move.treeContact() != null && remainingTreeBreaks > 0) {
            treeFracturePlanningClaimed = claimTreePlanningBudget();
            if (TreeContactFracturePolicy.waitsForPlanner(true, remainingTreeBreaks,
                    treeFracturePlanningClaimed)) {
                treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                        TreeDiagnosticTrace.Gate.FRACTURE_PLANNER,
                        section.freeBodyContactSampleCount(),
                        section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
                indexFrozenPortableCollision(data, section, state);
                return;
            }
        }
        treeDiagnosticTrace = TreeDiagnosticTrace.gate(this, treeDiagnosticTrace,
                TreeDiagnosticTrace.Gate.NONE, section.freeBodyContactSampleCount(),
                section.freeBodySweepSampleCount(), primarySweepSteps, sweepCredits, 0);
        portableBoundaryRetry = TreeBoundaryRetryPolicy.resolved();
        // Position and bounds take the swept anchor and pose before the motion state is resolved
        // from the contact.
        setPos(move.anchor());
        setBoundingBox(move.pose().worldBounds.inflate(1.0e-4));
        TreePortableDropMotion.State next = TreePortableDropMotion.resolve(state,
                move.resolvedVelocity(), move.contact(), move.motionFraction());
        TreeSupportStability.Decision supportDecision = null;
        // Sliding along the support applies only on ground with no horizontal block. A missing
        // contact normal falls back to one derived from the pose.
        if (move.contact().onGround()
                && !move.contact().blockedX() && !move.contact().blockedZ()) {
            Vec3 normal = move.contactNormal();
            if (normal == null) normal = portableSupportNormal(move.pose());
            if (normal != null) {
                next = TreePortableDropMotion.accelerateAlongSupport(
                        next, normal.x, normal.y, normal.z);
            }
        }
        if (move.contact().onGround()) {
            double scale = data.contains("VrrwScale", Tag.TAG_FLOAT)
                    ? data.getFloat("VrrwScale") : 1.0;
            double contactRadius = TreeSupportStability.contactRadius(
                    section.mesh().maxX - section.mesh().minX,
                    section.mesh().maxY - section.mesh().minY,
                    section.mesh().maxZ - section.mesh().minZ, scale);
            // The UUID's low bits give each piece its own fixed value for the stability
            // evaluation.
            TreeSupportStability.Decision support = TreeSupportStability.evaluate(
                    move.supportPatch(), move.anchor(), contactRadius,
                    getUUID().getLeastSignificantBits());
            supportDecision = support;
            if (!support.stable()) {
                // The world torque axis is converted into the piece's local frame before it is
                // applied to the motion state.
                Vec3 localAxis = move.pose().worldVectorToLocal(support.worldTorqueAxis());
                next = TreePortableDropMotion.applySupportTorque(next, localAxis,
                        support.instability(), move.motionFraction());
            }
        }
        portableMotion = next;
        syncPortableAngles(next);
        setDeltaMovement(next.velocityX(), next.velocityY(), next.velocityZ());
        PortablePoseSweep diagnosticContact = move.diagnosticContact();
        // The component is -1 when there is no contact or its sample index is out of the section's
        // range.
        int diagnosticComponent = diagnosticContact == null
                || diagnosticContact.sampleIndex() < 0
                || diagnosticContact.sampleIndex() >= section.freeBodyContactSampleCount()
                ? -1 : section.freeBodyContactSample(diagnosticContact.sampleIndex())
                .component();
        treeDiagnosticTrace = TreeDiagnosticTrace.contact(this, treeDiagnosticTrace,
                diagnosticContact == null ? null : diagnosticContact.source(),
                diagnosticContact == null ? -1 : diagnosticContact.sampleIndex(),
                diagnosticComponent,
                diagnosticContact == null ? 1.0 : diagnosticContact.fraction(),
                diagnosticContact == null ? null : diagnosticContact.contactPoint(),
                diagnosticContact == null ? null : diagnosticContact.normal(),
                diagnosticContact == null ? 0.0 : diagnosticContact.approachSpeed(),
                move.contact(), move.motionFraction(), move.supportPatch(),
                supportDecision, state, next);
        PortablePoseSweep treeContact = move.treeContact();
        // The sample index is range-checked before looking up the contacted component.
        if (treeContact != null && treeContact.sampleIndex() >= 0
                && treeContact.sampleIndex() < section.freeBodyContactSampleCount()) {
            int contactComponent = section.freeBodyContactSample(
                    treeContact.sampleIndex()).component();
            Vec3 releaseVelocity = new Vec3(next.velocityX(), next.velocityY(), next.velocityZ());
            if (tryResolveDirectTreeContactFracture(section, contactComponent,
                    treeContact.contactPoint(), treeContact.normal(),
                    treeContact.approachSpeed(), move.motionFraction(),
                    TreeContactFracturePolicy.Event.FREE_RIGID, releaseVelocity,
                    portableBodyAngularVelocity(next), treeFracturePlanningClaimed)) {
                // If the separated pose cannot be indexed right away, queue its rigid initialization.
                if (!isRemoved() && !preindexSeparatedRigidPose()) {
                    TreeRigidInitializationQueue.request(this);
                }
                return;
            }
        }
        // A piece that has gone to sleep settles. Otherwise its new moving collision is indexed.
        if (next.sleeping()) settlePortableDrop();
        else indexMovingCollision(move.pose(), section);
    }

    private void finishSleepingPortableTick() {
        TreeMovingBudget.release(this);
        // Settling runs when the piece is not yet settled, or when it still uses free rigid
        // motion.
        if (!isSettled() || TreePieceLifecycle.usesFreeRigidMotion(getDataTag())) {
            settlePortableDrop();
        }
    }

    private boolean claimTreePlanningBudget() {
        // Only a server level can claim planning budget, so this is always false on the client.
        return level() instanceof ServerLevel serverLevel
            && TreePlanningBudget.tryClaim(serverLevel, getUUID());
    }
}
