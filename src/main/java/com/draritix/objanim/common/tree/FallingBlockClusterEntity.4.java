package com.draritix.objanim.common.tree;
import com.draritix.objanim.common.collision.FelledTrunkCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionInstance;
import com.draritix.objanim.common.collision.ObjCollisionMesh;
import com.draritix.objanim.common.collision.ObjCollisionSpatialIndex;
import com.draritix.objanim.common.sculpt.SurfaceNetCollisionCache;

import java.util.ArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FallingBlockClusterEntity extends Entity {
	/**
	 * Holds the start pose, the intermediate poses and the end pose, so a sweep may use at most 16
	 * substeps.
	 */
	private static final int PORTABLE_CCD_POSE_CAPACITY = 17;
	private final transient ObjCollisionInstance[] portableCcdPoseScratch =
		new ObjCollisionInstance[PORTABLE_CCD_POSE_CAPACITY];
	private final transient ArrayList<ObjCollisionSpatialIndex.RigidCollisionCandidate>
		portableDenseCandidateScratch = new ArrayList<>(16);
	private final transient PortableSweepAccumulator portableMovingPeerAccumulator =
		new PortableSweepAccumulator();
	private transient PortableSweepProgress portableSweepProgress;
	private transient PortableSweepCompleted portableSweepCompleted;
	/**
	 * MIN_VALUE never equals a game time, so the first budget check always resets the counters.
	 */
	private transient long portableDenseBudgetTick = Long.MIN_VALUE;
	private transient int portableDenseHandleVisitsThisTick;
	private transient int portableExactBvhRaysThisTick;
	private transient int portableMovingPeerHandleVisitsThisTick;
	private transient int portableMovingPeerBvhRaysThisTick;
	private transient boolean portableDensePageAdmittedThisTick;

	/**
	 * Any change in revision, mesh, endpoints, angles or step count makes this a different sweep,
	 * so its progress and cache do not carry over.
	 */
	private record PortableSweepKey(long collisionRevision,
									ObjCollisionMesh mesh,
									Vec3 fromAnchor,
									Vec3 toAnchor,
									double fromAngleX,
									double fromAngleY,
									double fromAngleZ,
									double toAngleX,
									double toAngleY,
									double toAngleZ,
									int steps) {
	}

	private static final class PortableSweepProgress {
		final PortableSweepKey key;
		final PortableSweepAccumulator accumulator = new PortableSweepAccumulator();
		ObjCollisionSpatialIndex.RigidCollisionScanCursor cursor =
			ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
		boolean terrainComplete;

		PortableSweepProgress(PortableSweepKey key) {
			this.key = key;
		}

		void restart() {
			// Start the whole scan over: new cursor, terrain pass again, empty accumulator.
			cursor = ObjCollisionSpatialIndex.RigidCollisionScanCursor.start();
			terrainComplete = false;
			accumulator.reset();
		}
	}

	private record PortableSweepCompleted(PortableSweepKey key,
										  long indexRevision,
										  PortablePoseSweep staticResult) {
	}

	private static PortableMove resolvedPrimaryContact(Vec3 start,
													   Vec3 anchor,
													   ObjCollisionInstance pose,
													   TreePortableDropMotion.Contact contact,
													   @Nullable Vec3 supportNormal,
													   Vec3 contactNormal,
													   PortablePoseSweep primary,
													   double safeFraction) {
		// A support normal from below takes precedence over the contact normal.
		Vec3 resolvedNormal = supportNormal != null ? supportNormal : contactNormal;
		return new PortableMove(
			anchor,
			pose,
			velocityBetween(start, anchor),
			contact,
			resolvedNormal,
			primary.supportPatch(),
			primary,
			treeFractureContact(primary, null),
			false,
			false,
			safeFraction
		);
	}

	/**
	 * Prefers the primary sweep when both sweeps hit a tree source.
	 */
	@Nullable
	private static PortablePoseSweep treeFractureContact(@Nullable PortablePoseSweep primary,
														 @Nullable PortablePoseSweep secondary) {
		if (primary != null && primary.hit() && isTreeContactSource(primary.source())) {
			return primary;
		}
		return secondary != null && secondary.hit() && isTreeContactSource(secondary.source())
			? secondary : null;
	}

	private PortablePoseSweep sweepPortablePose(CompoundTag data,
												FelledTrunkCollisionMesh.Section section,
												Vec3 fromAnchor,
												Vec3 toAnchor,
												double fromAngleX,
												double fromAngleY,
												double fromAngleZ,
												double toAngleX,
												double toAngleY,
												double toAngleZ,
												ObjCollisionInstance fromPose,
												ObjCollisionInstance toPose,
												int precomputedSteps,
												boolean primarySweep) {
		if (data == null || section == null || fromPose == null || toPose == null
			|| !finite(fromAnchor) || !finite(toAnchor)) {
			return PortablePoseSweep.WAITING;
		}
		// atan2(sin, cos) wraps each delta into [-π, π], so the sweep turns the short way. For
		// example, going from 3.0 to -3.0 gives about +0.283 rather than -6.0.
		double deltaX = Math.atan2(Math.sin(toAngleX - fromAngleX), Math.cos(toAngleX - fromAngleX));
		double deltaY = Math.atan2(Math.sin(toAngleY - fromAngleY), Math.cos(toAngleY - fromAngleY));
		double deltaZ = Math.atan2(Math.sin(toAngleZ - fromAngleZ), Math.cos(toAngleZ - fromAngleZ));
		int exactSteps = TreeLandingSupport.rotationalCcdSubsteps(
			portableRotationRadius(data, section),
			deltaX,
			deltaY,
			deltaZ
		);
		int steps = precomputedSteps;
		// Steps must equal the count recomputed from the angles and stay below the scratch
		// capacity, since slots 0 through steps are written. Any mismatch yields WAITING before
		// the scratch array is touched.
		if (steps <= 0 || steps != exactSteps || steps >= portableCcdPoseScratch.length) {
			return PortablePoseSweep.WAITING;
		}
		PortableSweepKey key = new PortableSweepKey(
			data.getLong("TreeCollisionRevision"),
			section.mesh(),
			fromAnchor,
			toAnchor,
			fromAngleX,
			fromAngleY,
			fromAngleZ,
			toAngleX,
			toAngleY,
			toAngleZ,
			steps
		);
		TreeLandingSupport.SegmentSweepBatch sweepBatch = null;
		try {
			portableCcdPoseScratch[0] = fromPose;
			AABB sweepEnvelope = fromPose.worldBounds;
			for (int step = 1; step < steps; step++) {
				// Only the interior poses are built here. With 4 steps they sit at 0.25, 0.5 and
				// 0.75, and the two ends are the supplied poses.
				double progress = (double) step / steps;
				ObjCollisionInstance pose = buildPortableCollisionInstanceAt(
					data,
					section,
					lerp(fromAnchor.x, toAnchor.x, progress),
					lerp(fromAnchor.y, toAnchor.y, progress),
					lerp(fromAnchor.z, toAnchor.z, progress),
					fromAngleX + deltaX * progress,
					fromAngleY + deltaY * progress,
					fromAngleZ + deltaZ * progress
				);
				if (pose == null) {
					return PortablePoseSweep.WAITING;
				}
				portableCcdPoseScratch[step] = pose;
				sweepEnvelope = TreeLandingSupport.includeEnvelope(sweepEnvelope, pose.worldBounds);
			}
			portableCcdPoseScratch[steps] = toPose;
			// Pads the sweep envelope by 1/64 of a block before the paged terrain sweep.
			sweepEnvelope = TreeLandingSupport.includeEnvelope(sweepEnvelope, toPose.worldBounds)
				.inflate(0.015625);
			sweepBatch = TreeLandingSupport.beginPagedSegmentSweep(level(), sweepEnvelope, this);
			if (!sweepBatch.ready()) {
				clearPortableSweepProgress();
				return PortablePoseSweep.WAITING;
			}
			// Returning DENSE_CONTINUE here keeps portableSweepProgress, so a later call resumes
			// where this one stopped.
			if (!ensurePortableDensePageBudget()) {
				return PortablePoseSweep.DENSE_CONTINUE;
			}
			int poseSegments = section.freeBodySweepSampleCount() * steps;
			AABB rigidQuery = sweepEnvelope.inflate(0.0001);
			// Moving peers are queried again on every call and are never cached. Only the static
			// terrain and rigid result is stored in portableSweepCompleted.
			PortablePoseSweep movingPeerResult = scanPortableMovingPeers(
				section,
				steps,
				poseSegments,
				rigidQuery
			);
			if (movingPeerResult.denseContinue()) {
				return movingPeerResult;
			}
			long currentIndexRevision = ObjCollisionSpatialIndex.rigidCollisionMutationRevision(level());
			// A finished static scan is reused only for an identical key and an unchanged rigid
			// index revision. Otherwise both the cache and any partial progress are dropped.
			if (primarySweep && portableSweepCompleted != null) {
				if (portableSweepCompleted.key().equals(key)
					&& portableSweepCompleted.indexRevision() == currentIndexRevision) {
					return combinePortableSweeps(portableSweepCompleted.staticResult(), movingPeerResult);
				}
				portableSweepCompleted = null;
				portableSweepProgress = null;
			}
			PortableSweepProgress progress = portableSweepProgress;
			if (progress == null || !progress.key.equals(key)) {
				progress = new PortableSweepProgress(key);
				portableSweepProgress = progress;
			}
			// The terrain pass runs once per sweep; rigid candidate pages resume across calls.
			if (!progress.terrainComplete) {
				if (!scanPortableTerrain(section, steps, sweepBatch, progress.accumulator)) {
					clearPortableSweepProgress();
					return PortablePoseSweep.WAITING;
				}
				progress.terrainComplete = true;
			}
			while (true) {
				// 256 handle visits per tick are shared by every sweep this entity runs in the
				// same tick.
				if (portableDenseHandleVisitsThisTick >= 256) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				int pageCapacity = TreeSweepWorkBudget.denseCandidatePageCapacity(
					3072 - portableExactBvhRaysThisTick,
					poseSegments
				);
				if (pageCapacity <= 0) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				portableDenseCandidateScratch.clear();
				ObjCollisionSpatialIndex.RigidCollisionCandidatePage page =
					ObjCollisionSpatialIndex.queryRigidCollisionCandidates(
						level(),
						rigidQuery,
						this,
						pageCapacity,
						progress.cursor,
						256 - portableDenseHandleVisitsThisTick,
						portableDenseCandidateScratch
					);
				portableDenseHandleVisitsThisTick += page.handleVisits();
				// A restarted cursor invalidates everything gathered so far, terrain hits
				// included, along with any cached result. Visits were already charged above.
				if (page.restarted()) {
					progress.restart();
					portableSweepCompleted = null;
					portableDenseCandidateScratch.clear();
					return PortablePoseSweep.DENSE_CONTINUE;
				}
				progress.cursor = page.continuation();
				for (int index = 0; index < portableDenseCandidateScratch.size(); index++) {
					portableExactBvhRaysThisTick += scanPortableRigidCandidate(
						section,
						steps,
						portableDenseCandidateScratch.get(index),
						progress.accumulator
					);
				}
				portableDenseCandidateScratch.clear();
				// Page capacity is sized from the remaining ray budget, but a page can still
				// overshoot it. Going past 3072 drops all progress, so the next call starts this
				// sweep over.
				if (portableExactBvhRaysThisTick > 3072) {
					clearPortableSweepProgress();
					return PortablePoseSweep.WAITING;
				}
				if (page.complete()) {
					PortablePoseSweep staticResult = progress.accumulator.finish();
					// The revision recorded is the one the cursor scanned against, so a mutation
					// during the scan is detected on the next comparison.
					long completedRevision = progress.cursor.indexRevision();
					portableSweepProgress = null;
					if (primarySweep) {
						portableSweepCompleted =
							new PortableSweepCompleted(key, completedRevision, staticResult);
					}
					return combinePortableSweeps(staticResult, movingPeerResult);
				}
				// The scratch list was just cleared, so another page is fetched only when this one
				// visited at least one handle. This avoids looping without progress.
				if (!(page.handleVisits() > 0 || !portableDenseCandidateScratch.isEmpty())) {
					return PortablePoseSweep.DENSE_CONTINUE;
				}
			}
		} finally {
			TreeLandingSupport.endSegmentSweep(sweepBatch);
			portableDenseCandidateScratch.clear();
			// This runs on every return path inside the try. It ends the batch and releases the
			// pose references; steps is already known to be within 1 to 16 here.
			for (int index = 0; index <= steps; index++) {
				portableCcdPoseScratch[index] = null;
			}
		}
	}

	private boolean scanPortableTerrain(FelledTrunkCollisionMesh.Section section,
										int steps,
										TreeLandingSupport.SegmentSweepBatch sweepBatch,
										PortableSweepAccumulator accumulator) {
		// Each step pairs pose step-1 with pose step, so one pass covers sampleCount × steps
		// segments, matching poseSegments.
		for (int step = 1; step <= steps; step++) {
			ObjCollisionInstance fromPose = portableCcdPoseScratch[step - 1];
			ObjCollisionInstance toPose = portableCcdPoseScratch[step];
			for (int activeIndex = 0; activeIndex < section.freeBodySweepSampleCount(); activeIndex++) {
				int sampleIndex = section.freeBodySweepSampleSourceIndex(activeIndex);
				FelledTrunkCollisionMesh.Section.ContactSample sample =
					section.freeBodySweepSample(activeIndex);
				Vec3 from = fromPose.localPointToWorld(sample.localPoint());
				Vec3 to = toPose.localPointToWorld(sample.localPoint());
				TreeLandingSupport.SegmentSweep terrainSweep =
					TreeLandingSupport.sweepPagedTerrainSegment(sweepBatch, from, to);
				// An unloaded segment aborts the whole terrain pass. The caller then discards
				// progress and waits.
				if (terrainSweep.state() == TreeLandingSupport.SweepState.UNLOADED) {
					return false;
				}
				if (terrainSweep.hitTerrain()) {
					// Hits are recorded under the sample's source index, not its position in the
					// active list.
					accumulator.accept(step, steps, sampleIndex, from, to, terrainSweep.hit());
				}
			}
		}
		return true;
	}

	private int scanPortableRigidCandidate(FelledTrunkCollisionMesh.Section section,
										   int steps,
										   ObjCollisionSpatialIndex.RigidCollisionCandidate candidate,
										   PortableSweepAccumulator accumulator) {
		int exactBvhRays = 0;
		for (int step = 1; step <= steps; step++) {
			ObjCollisionInstance fromPose = portableCcdPoseScratch[step - 1];
			ObjCollisionInstance toPose = portableCcdPoseScratch[step];
			for (int activeIndex = 0; activeIndex < section.freeBodySweepSampleCount(); activeIndex++) {
				int sampleIndex = section.freeBodySweepSampleSourceIndex(activeIndex);
				FelledTrunkCollisionMesh.Section.ContactSample sample =
					section.freeBodySweepSample(activeIndex);
				Vec3 from = fromPose.localPointToWorld(sample.localPoint());
				Vec3 to = toPose.localPointToWorld(sample.localPoint());
				TreeLandingSupport.ExactCandidateSweep candidateSweep =
					TreeLandingSupport.sweepRigidCandidate(candidate, from, to);
				// Only rays that actually probed a BVH count against the exact-ray budgets.
				if (candidateSweep.bvhProbed()) {
					exactBvhRays++;
				}
				if (candidateSweep.hit() != null) {
					accumulator.accept(step, steps, sampleIndex, from, to, candidateSweep.hit());
				}
			}
		}
		return exactBvhRays;
	}

	private PortablePoseSweep scanPortableMovingPeers(FelledTrunkCollisionMesh.Section section,
													  int steps,
													  int poseSegments,
													  AABB rigidQuery) {
		portableMovingPeerAccumulator.reset();
		int remainingVisits = 528 - portableMovingPeerHandleVisitsThisTick;
		if (remainingVisits <= 0) {
			return PortablePoseSweep.DENSE_CONTINUE;
		}
		portableDenseCandidateScratch.clear();
		ObjCollisionSpatialIndex.MovingRigidCollisionPage moving =
			ObjCollisionSpatialIndex.queryMovingRigidCollisionCandidates(
				level(),
				rigidQuery,
				this,
				8,
				remainingVisits,
				portableDenseCandidateScratch
			);
		portableMovingPeerHandleVisitsThisTick += moving.handleVisits();
		// An incomplete moving-peer page is not resumed, because the next call repeats the query
		// from the beginning.
		if (!moving.complete()) {
			portableDenseCandidateScratch.clear();
			return PortablePoseSweep.DENSE_CONTINUE;
		}
		for (int index = 0; index < portableDenseCandidateScratch.size(); index++) {
			// Checks that one more candidate's worst case (poseSegments rays) still fits under
			// 24576 before scanning it. Written as a subtraction so the sum cannot overflow. With
			// 8 samples and 16 steps, poseSegments is 128, so scanning continues only while at
			// most 24448 rays are used.
			if (poseSegments <= 0
				|| portableMovingPeerBvhRaysThisTick > 24576 - poseSegments) {
				portableDenseCandidateScratch.clear();
				return PortablePoseSweep.DENSE_CONTINUE;
			}
			portableMovingPeerBvhRaysThisTick += scanPortableRigidCandidate(
				section,
				steps,
				portableDenseCandidateScratch.get(index),
				portableMovingPeerAccumulator
			);
		}
		portableDenseCandidateScratch.clear();
		return portableMovingPeerAccumulator.finish();
	}

	/**
	 * The earlier fraction wins. Fractions within 1e-12 are treated as equal, and the lower source
	 * priority then wins. Support from either sweep counts only within 2e-4 after the winning
	 * fraction; if both qualify, the smaller support fraction is used, with ties going to static.
	 */
	private static PortablePoseSweep combinePortableSweeps(PortablePoseSweep staticSweep,
														   PortablePoseSweep movingSweep) {
		boolean hasStatic = staticSweep != null && staticSweep.hit();
		boolean hasMoving = movingSweep != null && movingSweep.hit();
		if (!hasStatic) {
			return hasMoving ? movingSweep : PortablePoseSweep.CLEAR;
		}
		if (!hasMoving) {
			return staticSweep;
		}
		PortablePoseSweep earliest;
		boolean movingFirst = movingSweep.fraction() < staticSweep.fraction() - 1.0E-12;
		boolean equalFirst = !movingFirst
			&& Math.abs(movingSweep.fraction() - staticSweep.fraction()) <= 1.0E-12;
		if (movingFirst || (equalFirst && PortableSweepAccumulator.sourcePriority(
			movingSweep.source()
		) < PortableSweepAccumulator.sourcePriority(staticSweep.source()))) {
			earliest = movingSweep;
		} else {
			earliest = staticSweep;
		}
		double supportWindow = earliest.fraction() + 2.0E-4;
		boolean staticCoincides = staticSweep.hasCoincidentSupport()
			&& staticSweep.supportFraction() <= supportWindow;
		boolean movingCoincides = movingSweep.hasCoincidentSupport()
			&& movingSweep.supportFraction() <= supportWindow;
		TreeSupportStability.SupportPatch patch = staticCoincides
			? staticSweep.supportPatch() : TreeSupportStability.SupportPatch.NONE;
		if (movingCoincides) {
			patch = patch.merge(movingSweep.supportPatch());
		}
		PortablePoseSweep supportAuthority = null;
		if (staticCoincides && movingCoincides) {
			supportAuthority = staticSweep.supportFraction() <= movingSweep.supportFraction()
				? staticSweep : movingSweep;
		} else if (staticCoincides) {
			supportAuthority = staticSweep;
		} else if (movingCoincides) {
			supportAuthority = movingSweep;
		}
		return new PortablePoseSweep(
			false,
			false,
			earliest.sampleIndex(),
			earliest.fraction(),
			earliest.normal(),
			earliest.from(),
			earliest.to(),
			earliest.contactPoint(),
			earliest.source(),
			earliest.approachSpeed(),
			supportAuthority == null ? -1 : supportAuthority.supportSampleIndex(),
			supportAuthority == null ? Double.POSITIVE_INFINITY : supportAuthority.supportFraction(),
			supportAuthority == null ? null : supportAuthority.supportNormal(),
			patch
		);
	}

	private void clearPortableSweepProgress() {
		portableSweepProgress = null;
		portableSweepCompleted = null;
		portableDenseCandidateScratch.clear();
	}

	/**
	 * All per-tick counters reset when game time changes. A dense page reservation that is refused
	 * is retried on later calls in the same tick, and once granted it holds for the rest of that
	 * tick.
	 */
	private boolean ensurePortableDensePageBudget() {
		long currentTick = level().getGameTime();
		if (portableDenseBudgetTick != currentTick) {
			portableDenseBudgetTick = currentTick;
			portableDenseHandleVisitsThisTick = 0;
			portableExactBvhRaysThisTick = 0;
			portableMovingPeerHandleVisitsThisTick = 0;
			portableMovingPeerBvhRaysThisTick = 0;
			portableDensePageAdmittedThisTick = false;
		}
		if (!portableDensePageAdmittedThisTick) {
			portableDensePageAdmittedThisTick = TreeSweepWorkBudget.tryReserveDensePage(this);
		}
		return portableDensePageAdmittedThisTick;
	}

	/**
	 * This must match the substep calculation in sweepPortablePose, which rejects any precomputed
	 * count that differs.
	 */
	private static int portableSweepSubsteps(CompoundTag data,
											 FelledTrunkCollisionMesh.Section section,
											 double fromAngleX,
											 double fromAngleY,
											 double fromAngleZ,
											 double toAngleX,
											 double toAngleY,
											 double toAngleZ) {
		double angleX = Math.atan2(Math.sin(toAngleX - fromAngleX), Math.cos(toAngleX - fromAngleX));
		double angleY = Math.atan2(Math.sin(toAngleY - fromAngleY), Math.cos(toAngleY - fromAngleY));
		double angleZ = Math.atan2(Math.sin(toAngleZ - fromAngleZ), Math.cos(toAngleZ - fromAngleZ));
		return TreeLandingSupport.rotationalCcdSubsteps(
			portableRotationRadius(data, section),
			angleX,
			angleY,
			angleZ
		);
	}

	/**
	 * The radius is the distance from the pivot to the farthest bounding-box corner, times the
	 * scale. For example, extents of 1, 2 and 2 give 3, which becomes 1.5 at scale 0.5. A missing
	 * or non-finite scale counts as 1, and the scale is floored at 0.01. An empty mesh yields NaN.
	 */
	private static double portableRotationRadius(CompoundTag data,
												 FelledTrunkCollisionMesh.Section section) {
		if (data == null || section == null || section.mesh() == null || section.mesh().isEmpty()) {
			return Double.NaN;
		}
		Vec3 center = TreePieceLifecycle.portableLocalCenter(data);
		double pivotX = center.x;
		double pivotY = center.y - section.cutY();
		double pivotZ = center.z;
		ObjCollisionMesh mesh = section.mesh();
		double rx = Math.max(Math.abs(mesh.minX - pivotX), Math.abs(mesh.maxX - pivotX));
		double ry = Math.max(Math.abs(mesh.minY - pivotY), Math.abs(mesh.maxY - pivotY));
		double rz = Math.max(Math.abs(mesh.minZ - pivotZ), Math.abs(mesh.maxZ - pivotZ));
		float scaleValue = data.contains("VrrwScale", Tag.TAG_FLOAT) ? data.getFloat("VrrwScale") : 1.0F;
		double scale = Float.isFinite(scaleValue) ? Math.max(0.01F, scaleValue) : 1.0D;
		double radius = Math.sqrt(rx * rx + ry * ry + rz * rz) * scale;
		return Double.isFinite(radius) ? radius : Double.NaN;
	}

	/**
	 * Clamps the fraction to at most 1, backs off by 1e-4, and floors the result at 0. So 1.0
	 * becomes 0.9999 and 0.00005 becomes 0.
	 */
	private static double clippedSweepFraction(double fraction) {
		return Math.max(0.0D, Math.min(1.0D, fraction) - 0.0001D);
	}

	/**
	 * Falls back to straight up when the normal is non-finite or nearly zero-length.
	 */
	private static Vec3 unitContactNormal(@Nullable Vec3 contactNormal) {
		return finite(contactNormal) && contactNormal.lengthSqr() > 1.0E-12
			? contactNormal.normalize()
			: new Vec3(0.0D, 1.0D, 0.0D);
	}

	private static TreePortableDropMotion.Contact portableContact(Vec3 contactNormal,
																  Vec3 sampleMovement) {
		// Grounded only when moving into an upward-facing normal; otherwise block on steep axes.
		boolean approaches = finite(sampleMovement)
			&& sampleMovement.dot(contactNormal) < -1.0E-6;
		boolean grounded = contactNormal.y > 0.15D
			&& approaches;
		boolean positiveX = !grounded
			&& Math.abs(contactNormal.x) > 0.15D;
		boolean positiveY = !grounded
			&& Math.abs(contactNormal.y) > 0.15D;
		boolean positiveZ = !grounded
			&& Math.abs(contactNormal.z) > 0.15D;
		return TreePortableDropMotion.Contact.normalAware(
			positiveX,
			positiveY,
			positiveZ,
			grounded,
			contactNormal
		);
	}

	/**
	 * This is the same grounded test as in portableContact, but it also rejects a non-finite
	 * normal.
	 */
	private static boolean isGroundContact(Vec3 contactNormal, Vec3 sampleMovement) {
		return finite(contactNormal)
			&& contactNormal.y > 0.15D
			&& finite(sampleMovement) && sampleMovement.dot(contactNormal) < -1.0E-6;
	}

	private static TreePortableDropMotion.Contact combineContact(TreePortableDropMotion.Contact left,
															   TreePortableDropMotion.Contact right) {
		return TreePortableDropMotion.Contact.combine(left, right);
	}

	private static TreePortableDropMotion.Velocity velocityBetween(Vec3 from, Vec3 to) {
		if (!finite(from) || !finite(to)) {
			return TreePortableDropMotion.Velocity.ZERO;
		}
		Vec3 delta = to.subtract(from);
		return new TreePortableDropMotion.Velocity(delta.x, delta.y, delta.z);
	}

	@Nullable
	private Vec3 portableSupportNormal(ObjCollisionInstance collision) {
		AABB bounds = collision.worldBounds;
		Vec3 rayStart = new Vec3(
			(bounds.minX + bounds.maxX) * 0.5D,
			bounds.minY + 0.30D,
			(bounds.minZ + bounds.maxZ) * 0.5D
		);
		Vec3 rayEnd = new Vec3(
			rayStart.x,
			bounds.minY - 0.45D,
			rayStart.z
		);
		// Cast straight down from just above the bottom centre to find the supporting surface.
		SurfaceNetCollisionCache.RayHit groundHit = TreeLandingSupport.raycastSurfaceFace(
			level(),
			rayStart,
			rayEnd
		);
		// A miss, or a surface whose normal has y of 0.15 or less, gives no support normal.
		if (groundHit == null || !finite(groundHit.normal()) || groundHit.normal().y <= 0.15D) {
			return null;
		}
		return groundHit.normal().normalize();
	}
}
