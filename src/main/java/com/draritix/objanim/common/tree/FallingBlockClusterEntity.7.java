package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjMeshComponents;
import com.draritix.objanim.common.collision.TreeComponentConnectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.INT);
    /**
     * The synced angles seed the portable motion when a hinge is released.
     */
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_X =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Y =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> PORTABLE_ANGLE_Z =
            SynchedEntityData.defineId(FallingBlockClusterEntity.class, EntityDataSerializers.FLOAT);
    private transient TreePortableDropMotion.State portableMotion;

    /**
     * ALREADY_RESOLVED means there is no tag or the flag was already set. DEFERRED means no
     * planning budget was available and the flag is untouched. RESOLVED means the flag is set and
     * nothing was detached. SPLIT means at least one piece was detached.
     */
    private enum ImpactBreakState {
        ALREADY_RESOLVED,
        DEFERRED,
        RESOLVED,
        SPLIT
    }

    private ImpactBreakState resolveImpactBreakOnce() {
        CompoundTag source = getDataTag();
        if (source == null || source.getBoolean("TreeImpactResolved")) {
            return ImpactBreakState.ALREADY_RESOLVED;
        }
        if (!claimTreePlanningBudget()) return ImpactBreakState.DEFERRED;
        // The resolved flag is published before any planning, so every later early return still
        // leaves it set and the break runs at most once per piece. DEFERRED returns before this
        // and leaves the flag unset, so a later call can retry.
        CompoundTag settled = source.copy();
        settled.putBoolean("TreeImpactResolved", true);
        publishData(settled, false, false);
        source = settled;
        // The stored budget is clamped to 0..2. For example, a stored 5 gives 2 and a stored -3
        // gives 0.
        int remaining = Math.max(0, Math.min(2, source.getInt("TreeImpactBreakBudget")));
        if (remaining == 0) return ImpactBreakState.RESOLVED;
        if (!source.getBoolean("TreeContactValid") || source.getBoolean("VrrwProcedural")) {
            return ImpactBreakState.RESOLVED;
        }
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        if (canonical == null || canonical.isEmpty()) return ImpactBreakState.RESOLVED;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                source.getString("VrrwWood"), source.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(source));
        if (section == null || section.isEmpty()) return ImpactBreakState.RESOLVED;
        TreePieceMass.Mass whole = TreePieceMass.pieceMass(source, getSectionFrom(), getTopY());
        // The negated comparison also rejects a NaN volume.
        if (!(whole.woodVolume() > 0.0F)) return ImpactBreakState.RESOLVED;
        ObjCollisionInstance baseIndexed = buildCollisionInstance(
                source, section, TreePieceLifecycle.fallStartAngle(source));
        ObjCollisionInstance impactIndexed = buildCollisionInstance(
                source, section, fallTargetAngle(source));
        if (baseIndexed == null || impactIndexed == null) return ImpactBreakState.RESOLVED;

        TreeComponentConnectivity.Graph connectivity =
                TreeComponentConnectivity.forMesh(canonical.mesh());
        int componentCount = connectivity.componentCount();
        int rootComponent = canonical.rootComponent();
        BitSet owned = new BitSet(componentCount);
        for (int component = 0; component < componentCount; component++) {
            if (ownsVrrwComponent(component)) owned.set(component);
        }
        Vec3 contactPoint = new Vec3(source.getDouble("TreeContactX"),
                source.getDouble("TreeContactY"), source.getDouble("TreeContactZ"));
        Vec3 contactNormal = unitContactNormal(new Vec3(
                source.getDouble("TreeContactNormalX"),
                source.getDouble("TreeContactNormalY"),
                source.getDouble("TreeContactNormalZ")));
        // Mass centers are shifted down by cutY to match the section-local frame used by the
        // collision instances. For example, a center at y 3.0 with cutY 1.0 becomes 2.0.
        Vec3 centerLocal = new Vec3(whole.localCenter().x,
                whole.localCenter().y - section.cutY(), whole.localCenter().z);
        HingeImpactKinematics impact = hingeImpactKinematics(
                source, section, baseIndexed, impactIndexed, centerLocal,
                contactPoint, contactNormal);
        int contactComponent = source.getInt("TreeContactComponent");
        boolean persistedCollisionOwnsContact = hasPersistedTreeContactSource(source);
        // For a unit normal this is its component along world up.
        double contactDot = contactNormal.y;
        double currentScale = source.contains("VrrwScale")
                ? source.getFloat("VrrwScale") : 1.0F;
        // A missing or non-finite scale becomes 1.0, and any other scale is raised to at least
        // 0.01.
        currentScale = Float.isFinite((float) currentScale)
                ? Math.max(0.01, currentScale) : 1.0;
        Vec3 hingeToSystem = fallPivot(source);
        ArrayList<TreeRigidMotionPlanner.BreakCandidate> candidates = new ArrayList<>();
        for (int component = 0; component < componentCount; component++) {
            int parent = connectivity.parent(component);
            // Only an attachment between two owned components can break. The root, components
            // without a parent, and components with an unowned parent are skipped.
            if (component == rootComponent || parent < 0 || !owned.get(component)
                    || !owned.get(parent)) continue;
            int[] movingSet = ownedSubtree(connectivity, owned, component);
            // Arrays.binarySearch assumes movingSet is sorted ascending. A moving set that carries
            // the root is never detached.
            if (movingSet.length == 0
                    || Arrays.binarySearch(movingSet, rootComponent) >= 0) continue;
            boolean containsContact = Arrays.binarySearch(movingSet, contactComponent) >= 0;
            TreePieceMass.Mass moving = TreePieceMass.componentGroupMass(source, movingSet);
            if (!(moving.woodVolume() > 0.0F)) continue;
            // Small groups are only tested when they contain the contact component.
            if (moving.woodVolume() < 0.2F && !containsContact) continue;
            ObjMeshComponents.Component joint = canonical.component(component);
            if (joint == null) continue;
            // The squared-radius value is floored at 0.0015. Area is π times that value times
            // scale squared; for example, 0.01 at scale 2 gives about 0.126.
            double radius = Math.max(0.0015, joint.meanRadiusSquared());
            double areaMeters = Math.PI * radius * currentScale * currentScale;
            Vec3 movingLocal = new Vec3(moving.localCenter().x,
                    moving.localCenter().y - section.cutY(),
                    moving.localCenter().z);
            Vec3 movingWorldAtImpact = impactIndexed.localPointToWorld(movingLocal);
            double moveArm = moving.localCenter().distanceTo(hingeToSystem) * currentScale;
            Vec3 jointCenter = new Vec3(joint.centerX(), joint.centerY(), joint.centerZ());
            double remainingSupportArm =
                    whole.localCenter().distanceTo(jointCenter) * currentScale;
            // The contact group gets a fixed 1.75. Any other group gets 1/(1+d*0.25), where d is
            // its distance to the contact point. For example, d = 4 gives 0.5, so this value stays
            // in (0, 1].
            double closestContact = containsContact ? 1.75
                    : 1.0 / (1.0 + Math.sqrt(
                    movingWorldAtImpact.distanceToSqr(contactPoint)) * 0.25);
            // Deterministic per-entity, per-attachment jitter of the failure score.
            double obviousMaterialJitter = 0.9 + 0.2
                    * deterministicUnit(getUUID().getLeastSignificantBits(), component);
            double score = TreeRigidMotionPlanner.impactFailureScore(
                    whole.woodVolume(), moving.woodVolume(), impact.fallHeight(),
                    impact.angleTravel(), impact.normalSpeed(), moveArm,
                    remainingSupportArm, areaMeters,
                    closestContact, obviousMaterialJitter, containsContact);
            // With a persisted tree contact source the contact policy may reject
            // the candidate or replace its failure score.
            if (persistedCollisionOwnsContact) {
                TreeContactFracturePolicy.Decision contact =
                        TreeContactFracturePolicy.evaluateHingeCandidate(
                                true, component, contactComponent, rootComponent,
                                owned.get(parent), whole.woodVolume(), moving.woodVolume(),
                                areaMeters, impact.normalSpeed(), contactDot, score);
                if (!contact.fractures()) continue;
                score = contact.failureScore();
            }
            candidates.add(new TreeRigidMotionPlanner.BreakCandidate(
                    component, movingSet, score));
        }
        int split = 0;
        for (TreeRigidMotionPlanner.BreakCandidate candidate
                : TreeRigidMotionPlanner.selectBreaks(candidates, rootComponent, remaining, 1.1)) {
            TreePieceMass.Mass detachedMass =
                    TreePieceMass.componentGroupMass(source, candidate.components());
            Vec3 launchVelocity =
                    impactReleaseVelocity(source, section, impactIndexed, detachedMass);
            Vec3 finalAngularVelocity =
                    TreePieceLifecycle.finalHingeLocalAngularVelocity(source, fallTicks(source));
            FallingBlockClusterEntity detached = detachVrrwComponentsToPiece(
                    candidate.components(), null, launchVelocity, finalAngularVelocity);
            if (detached != null) split++;
        }
        if (split == 0) return ImpactBreakState.RESOLVED;
        // Detaching can rewrite this entity's data tag or remove the entity, so the tag is read
        // again instead of reusing source.
        CompoundTag current = getDataTag();
        if (current == null || isRemoved()) return ImpactBreakState.RESOLVED;
        // The surviving piece continues its hinge from the contact angle with the
        // retained impact speed and the unused break budget.
        float retainedAngle = fallTargetAngle(source);
        CompoundTag continued = current.copy();
        double contactSpeed = TreeHingeMotion.retainedImpactSpeed(impact.angularSpeed());
        // The surviving piece keeps the budget that went unused. With remaining 2 and one split, 1
        // break is left for a later impact.
        TreePieceLifecycle.beginPostImpactHinge(
                continued, retainedAngle, remaining - split, contactSpeed);
        continued.remove("TreeHingeContactRetryAt");
        publishData(continued, false, false);
        // The synced age restarts so the continued hinge counts from the split.
        entityData.set(AGE, 0);
        // If the pose cannot be indexed right away, initialization is queued. The result is SPLIT
        // either way.
        if (preindexSeparatedRigidPose()) return ImpactBreakState.SPLIT;
        TreeRigidInitializationQueue.request(this);
        return ImpactBreakState.SPLIT;
    }

    /**
     * This detaches at most one piece, the owned subtree under the contact component. Any
     * non-finite input, a negative normalSpeed, no break budget or a procedural piece rejects it
     * before planning. budgetAlreadyClaimed skips the planning-budget claim.
     */
    private boolean tryResolveDirectTreeContactFracture(
            FelledTrunkCollisionMesh.Section section, int contactComponent,
            @Nullable Vec3 contactPoint, @Nullable Vec3 contactNormal,
            double normalSpeed, double remainingFraction,
            TreeContactFracturePolicy.Event event,
            Vec3 finalLinearVelocity, @Nullable Vec3 finalAngularVelocity,
            boolean budgetAlreadyClaimed) {
        CompoundTag source = getDataTag();
        if (source == null || section == null || section.isEmpty()
                || !finite(contactPoint) || !finite(contactNormal)
                || !Double.isFinite(normalSpeed) || normalSpeed < 0.0
                || !Double.isFinite(remainingFraction)
                || TreePieceLifecycle.remainingImpactBreakBudget(source) <= 0
                || source.getBoolean("VrrwProcedural")) return false;
        if (!budgetAlreadyClaimed && !claimTreePlanningBudget()) return false;

        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        // reconcileCanonicalState may republish the tag, so the later reads use the fresh copy.
        CompoundTag current = getDataTag();
        if (current == null || canonical == null || canonical.isEmpty()) return false;
        source = current;
        TreeComponentConnectivity.Graph connectivity =
                TreeComponentConnectivity.forMesh(canonical.mesh());
        int componentCount = connectivity.componentCount();
        int rootComponent = canonical.rootComponent();
        // The contact component must be in range, must not be the root, and it and its parent must
        // both be owned.
        if (contactComponent < 0 || contactComponent >= componentCount
                || contactComponent == rootComponent
                || !ownsVrrwComponent(contactComponent)) return false;
        int parent = connectivity.parent(contactComponent);
        if (parent < 0 || !ownsVrrwComponent(parent)) return false;
        BitSet owned = new BitSet(componentCount);
        for (int component = 0; component < componentCount; component++) {
            if (ownsVrrwComponent(component)) owned.set(component);
        }
        int[] movingSet = ownedSubtree(connectivity, owned, contactComponent);
        if (movingSet.length == 0
                || Arrays.binarySearch(movingSet, rootComponent) >= 0) return false;

        TreePieceMass.Mass whole = TreePieceMass.pieceMass(
                source, getSectionFrom(), getTopY());
        TreePieceMass.Mass moved = TreePieceMass.componentGroupMass(source, movingSet);
        ObjMeshComponents.Component jointComponent = canonical.component(contactComponent);
        if (!(whole.woodVolume() > 0.0F) || !(moved.woodVolume() > 0.0F)
                || jointComponent == null) return false;

        // Tag type 5 is a float tag. Here the scale's magnitude is used before the 0.01 floor.
        float currentScale = source.contains("VrrwScale", 5)
                ? source.getFloat("VrrwScale") : 1.0F;
        double scale = Float.isFinite(currentScale)
                ? Math.max(0.01, Math.abs(currentScale)) : 1.0;
        double areaMeters = Math.PI
                * Math.max(0.0015, jointComponent.meanRadiusSquared())
                * scale * scale;
        // The arm here runs between the moving center and the whole piece's center, and it is
        // floored at 0.25.
        double moveArm = Math.max(0.25,
                moved.localCenter().distanceTo(whole.localCenter()) * scale);
        Vec3 jointCenter = new Vec3(jointComponent.centerX(),
                jointComponent.centerY(), jointComponent.centerZ());
        double remainingSupportArm =
                whole.localCenter().distanceTo(jointCenter) * scale;
        double velocityToward = Math.max(0.0, normalSpeed);
        double equivalentHeight = TreeImpactFracture.equivalentFallHeight(velocityToward);
        double angularSpeed = finite(finalAngularVelocity)
                ? finalAngularVelocity.length() : 0.0;
        // For example, a speed of 2.0 with a fraction of 0.5 gives 1.0. Travel is capped at π.
        double angleTravel = Math.min(Math.PI,
                Math.max(0.0, angularSpeed) * Math.max(0.0, remainingFraction));
        // No jitter is applied (1.0), and the moved group always counts as containing the contact.
        double baseScore = TreeRigidMotionPlanner.impactFailureScore(
                whole.woodVolume(), moved.woodVolume(), equivalentHeight,
                angleTravel, velocityToward, moveArm, remainingSupportArm,
                areaMeters, 1.75, 1.0, true);
        TreeContactFracturePolicy.Decision decision =
                TreeContactFracturePolicy.evaluate(
                        event, true, true, false, true,
                        whole.woodVolume(), moved.woodVolume(), areaMeters,
                        normalSpeed, contactNormal.y, remainingFraction, baseScore);
        if (!decision.fractures()) return false;

        FallingBlockClusterEntity moving = detachVrrwComponentsToPiece(
                movingSet, null, finiteVec(finalLinearVelocity, Vec3.ZERO),
                finalAngularVelocity, true);
        return moving != null;
    }

    /**
     * The spin is rotated into the body frame using only the Y and Z angles. At zero angles the
     * result equals (spinX, spinY, spinZ). A null or non-finite input gives zero.
     */
    private static Vec3 portableBodyAngularVelocity(
            TreePortableDropMotion.State motion) {
        if (motion == null) return Vec3.ZERO;
        double sineHeading = Math.sin(motion.angleY());
        double cosineHeading = Math.cos(motion.angleY());
        double sineRoll = Math.sin(motion.angleZ());
        double cosineRoll = Math.cos(motion.angleZ());
        return finiteVec(new Vec3(
                cosineHeading * cosineRoll * motion.spinX() + sineRoll * motion.spinY(),
                -cosineHeading * sineRoll * motion.spinX() + cosineRoll * motion.spinY(),
                sineHeading * motion.spinX() + motion.spinZ()), Vec3.ZERO);
    }

    /**
     * fallHeight is how far the mass center drops between the start pose and the impact pose.
     * normalSpeed is the contact point's movement over the last tick before contact, projected
     * onto the inward normal. Only motion into the surface counts, in blocks per tick.
     * angularSpeed is the angle change over that same tick.
     */
    private HingeImpactKinematics hingeImpactKinematics(
            CompoundTag source, FelledTrunkCollisionMesh.Section section,
            ObjCollisionInstance baseIndexed, ObjCollisionInstance impactIndexed,
            Vec3 impactCenterLocal, Vec3 contactPoint, Vec3 outwardNormal) {
        if (source == null || section == null || baseIndexed == null
                || impactIndexed == null || !finite(impactCenterLocal)
                || !finite(contactPoint) || !finite(outwardNormal)) {
            return HingeImpactKinematics.ZERO;
        }
        double fallHeight = baseIndexed.localPointToWorld(impactCenterLocal).y
                - impactIndexed.localPointToWorld(impactCenterLocal).y;
        if (!Double.isFinite(fallHeight)) fallHeight = 0.0;
        fallHeight = Math.max(0.0, fallHeight);

        int ticks = hingeMotionTicks(source);
        double impactAngle = fallTargetAngle(source);
        // Sample the pose one tick before contact to estimate the contact point's speed.
        int finalTick = Math.max(0, ticks - 1);
        double previousAngle = fallAnimationAngle(source, finalTick, 0.0F);
        ObjCollisionInstance previousIndexed =
                buildCollisionInstance(source, section, previousAngle);
        double normalSpeed = 0.0;
        if (previousIndexed != null) {
            // The contact point is expressed in the impact pose's local frame and then carried
            // back to the previous pose. Their difference is the forced displacement.
            Vec3 localContact = impactIndexed.worldPointToLocal(contactPoint);
            Vec3 previousWorldContact = previousIndexed.localPointToWorld(localContact);
            Vec3 forcedDisplacement = contactPoint.subtract(previousWorldContact);
            if (finite(forcedDisplacement)) {
                normalSpeed = Math.max(0.0, -forcedDisplacement.dot(outwardNormal));
            }
        }
        if (!Double.isFinite(normalSpeed)) normalSpeed = 0.0;

        double angleTravel = Math.max(0.0, impactAngle - TreePieceLifecycle.fallStartAngle(source));
        double angularSpeed = Math.max(0.0, impactAngle - previousAngle);
        return new HingeImpactKinematics(
                fallHeight, angleTravel, normalSpeed, angularSpeed);
    }

    private record HingeImpactKinematics(
            double fallHeight, double angleTravel, double normalSpeed, double angularSpeed) {
        private static final HingeImpactKinematics ZERO =
                new HingeImpactKinematics(0.0, 0.0, 0.0, 0.0);

        /**
         * Every instance, including ZERO, holds finite, non-negative values, because NaN, infinity
         * and negatives become 0.
         */
        private HingeImpactKinematics {
            fallHeight = finiteNonNegative(fallHeight);
            angleTravel = finiteNonNegative(angleTravel);
            normalSpeed = finiteNonNegative(normalSpeed);
            angularSpeed = finiteNonNegative(angularSpeed);
        }

        private static double finiteNonNegative(double value) {
            return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
        }
    }

    /**
     * The released mass center's displacement over the last tick before contact is used as its
     * velocity per tick. Any missing input or non-finite result gives zero.
     */
    private Vec3 impactReleaseVelocity(
            CompoundTag source, FelledTrunkCollisionMesh.Section section,
            ObjCollisionInstance impactIndexed, TreePieceMass.Mass releasedMass) {
        if (source == null || section == null || impactIndexed == null
                || releasedMass == null || !finite(releasedMass.localCenter())) {
            return Vec3.ZERO;
        }
        int ticks = hingeMotionTicks(source);
        double previousAngle = fallAnimationAngle(source, Math.max(0, ticks - 1), 0.0F);
        ObjCollisionInstance previousIndexed =
                buildCollisionInstance(source, section, previousAngle);
        if (previousIndexed == null) return Vec3.ZERO;
        Vec3 centerLocal = new Vec3(releasedMass.localCenter().x,
                releasedMass.localCenter().y - section.cutY(), releasedMass.localCenter().z);
        Vec3 delta = impactIndexed.localPointToWorld(centerLocal)
                .subtract(previousIndexed.localPointToWorld(centerLocal));
        return finite(delta) ? delta : Vec3.ZERO;
    }

    /**
     * This switches a finished hinge to free rigid motion, carrying the hinge's final velocities.
     * The rigid tag is published before the motion is seeded. The portable motion starts from the
     * current synced angles so the orientation does not jump.
     */
    private boolean releaseCompletedHingeToRigid(CompoundTag source) {
        if (source == null || source.getBoolean("VrrwProcedural")) return false;
        FelledTrunkCollisionMesh.Canonical canonical = reconcileCanonicalState();
        CompoundTag current = getDataTag();
        if (current == null || canonical == null || canonical.isEmpty()) return false;
        source = current;
        FelledTrunkCollisionMesh.Section section = FelledTrunkCollisionMesh.getAxeSection(
                source.getString("VrrwWood"), source.getInt("VrrwVariant"), false,
                getSectionFrom(), getTopY(), getRemovedTreeComponents(),
                getVrrwIncludedComponents(), TreeComponentFragments.encoded(source));
        if (section == null || section.isEmpty()) return false;

        ObjCollisionInstance contactIndexed =
                buildCollisionInstance(source, section, fallTargetAngle(source));
        if (contactIndexed == null) return false;
        TreePieceMass.Mass whole = TreePieceMass.pieceMass(source, getSectionFrom(), getTopY());
        Vec3 linearVelocity = impactReleaseVelocity(source, section, contactIndexed, whole);
        Vec3 angularVelocity = TreePieceLifecycle.finalHingeLocalAngularVelocity(
                source, fallTicks(source));

        CompoundTag rigid = source.copy();
        TreePieceLifecycle.beginFreeRigidMotionAfterHinge(rigid);
        clearLandingPlan(rigid);
        // Hand the hinge's final velocities to the portable body integrator.
        publishData(rigid, false, false);
        setDeltaMovement(linearVelocity);
        portableMotion = TreePortableDropMotion.releasedWithBodyAngularVelocity(
                linearVelocity.x, linearVelocity.y, linearVelocity.z,
                entityData.get(PORTABLE_ANGLE_X), entityData.get(PORTABLE_ANGLE_Y),
                entityData.get(PORTABLE_ANGLE_Z), angularVelocity.x, angularVelocity.y,
                angularVelocity.z);
        syncPortableAngles(portableMotion);
        // Index the collision pose at the release instant.
        preindexSeparatedRigidPose();
        return true;
    }

}
