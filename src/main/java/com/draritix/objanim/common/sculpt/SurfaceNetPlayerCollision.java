/*
 * Adjusts player movement on smoothed surface-net terrain around each entity move. prepareMovement
 * runs before collision: it records a PreparedMovement plus per-thread markers for an exact sculpt
 * sweep, a conservative fallback and server proofs. adjustMovement then post-processes the
 * vanilla-collided move using that state, and finishMovement or abortMovement clears it. Other
 * hooks cover joint exact collision, ground contact, resting snaps, slope slides, stamina, jumps
 * and server move-packet scopes. Support height comes from nine heightfield samples under the
 * feet, and grip contact comes from horizontal raycasts. Almost all state is ThreadLocal and
 * compared by player identity, so prepare, adjust and finish for one move must run on one thread
 * in that order.
 */
package com.draritix.objanim.common.sculpt;

import com.draritix.objanim.api.SurfaceDiagnosticApi;
import com.draritix.objanim.common.PerfCounters;
import com.draritix.objanim.common.SmoothTerrainConfigManager;
import com.draritix.objanim.common.collision.EntityMoveCollisionCoordinator;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds only static members and shared state; the private constructor below prevents instances.
 */
public final class SurfaceNetPlayerCollision {
	/**
	 * Used as the correction up to which a resting snap counts as stable contact. It is also the
	 * base upper foot gap in fitMoveToSurface, which adds 0.45 when descending or 0.12 otherwise,
	 * giving 0.63 or 0.30.
	 */
	private static final double GROUND_FOLLOW_EPSILON = 0.18D;
	/**
	 * Normals with y below this are treated as too steep to stand on. surfaceGradeFromNormal also
	 * floors |y| at this value, so the largest grade it can report is sqrt(1 - 0.012²) / 0.012,
	 * about 83.3.
	 */
	private static final double SLOPE_NORMAL_Y_MIN = 0.012D;
	/**
	 * Extra reach past the body edge for grip rays. It is also the foot gap allowed when steep
	 * ground under the feet is used as a grip surface.
	 */
	private static final double GRIP_BODY_CONTACT_SLOP = 0.13D;
	/**
	 * Both grip minimums take the policy's climb start grade. validGripSurface and
	 * tryGripClimbMove pick the ground or the wall variant from the surface's groundContact flag.
	 */
	private static final double GRIP_CLIMB_MIN_GRADE = SurfaceNetSlopePolicy.CLIMB_START_GRADE;
	private static final double GRIP_CLIMB_GROUND_MIN_GRADE = SurfaceNetSlopePolicy.CLIMB_START_GRADE;
	/**
	 * Per-move push along the negative grip normal that keeps a grip pressed to its surface. It is
	 * weaker for ground contact (0.026) than for a wall (0.056).
	 */
	private static final double GRIP_CLIMB_GROUND_INWARD_STICK = 0.026D;
	private static final double GRIP_CLIMB_WALL_INWARD_STICK = 0.056D;
	/**
	 * Horizontal request length below which tryGripClimbMove treats the player as giving no
	 * direction, so only the inward stick is applied.
	 */
	private static final double GRIP_INPUT_MIN_SPEED = 0.004D;
	/**
	 * A horizontal intent whose dot with the outward horizontal normal exceeds this releases the
	 * grip. gripSurfaceFromGroundSupport also rejects ground when the intent points more than this
	 * against uphill.
	 */
	private static final double GRIP_DETACH_OUTWARD_DOT = 0.20D;
	/**
	 * Minimum cosine, about 52°, between a retained grip's fresh normal and its previous one; a
	 * hit that turned further is not kept.
	 */
	private static final double GRIP_RETAIN_NORMAL_DOT = 0.62D;
	/**
	 * Fraction of the inward push that tryGripClimbMove converts into upward motion along the
	 * surface.
	 */
	private static final double GRIP_INWARD_TO_UP_WEIGHT = 0.82D;
	/**
	 * Base downward slide added by steepSlopeSlideMove, before a grade-dependent extra of at most
	 * 0.12.
	 */
	private static final double STEEP_SLOPE_SLIDE_DOWN = 0.075D;
	/**
	 * Minimum support drop in one move before evaluateSurfaceAttachedMove records downhill travel
	 * and awards descent.
	 */
	private static final double DOWNHILL_BOOST_MIN_DROP = 0.020D;
	/**
	 * Smoothed downhill grade at which the skill-based downhill speed multiplier starts to apply.
	 */
	private static final double DOWNHILL_BOOST_MIN_GRADE = 0.05D;
	/**
	 * Passed to the no-step reclip policy as the rise vanilla may add before it counts as an
	 * auto-step.
	 */
	private static final double VANILLA_AUTO_STEP_TOLERANCE = 0.08D;
	/**
	 * Step probing tries heights in multiples of EXACT_STEP_QUANTUM, at most 24 of them. maxStep
	 * is capped at 1.5 = 24 × 0.0625, so the last probe is always maxStep itself. For maxStep 0.6
	 * the loop tries ten heights: 0.0625, 0.125 … 0.5625 and then 0.6.
	 */
	private static final int MAX_EXACT_STEP_CANDIDATES = 24;
	private static final double EXACT_STEP_QUANTUM = 0.0625D;
	/**
	 * Slack allowed over the grip up speed when checking and clamping server-side vertical grip
	 * deltas.
	 */
	private static final double SERVER_GRIP_DELTA_TOLERANCE = 0.018D;
	private static final double SERVER_WALKING_RISE_TOLERANCE = 0.018D;
	/**
	 * Slack used when matching an upward packet delta against a pending jump or external impulse
	 * candidate.
	 */
	private static final double SERVER_UPWARD_IMPULSE_TOLERANCE = 0.006D;
	/**
	 * Squared distance, so two packet targets agree when they are within 1e-5 blocks of each
	 * other.
	 */
	private static final double SERVER_PACKET_TARGET_EPSILON_SQR = 1.0E-10D;
	private static final double SERVER_VANILLA_STEP_MIN_RISE = 0.015D;
	/**
	 * cos 45°, which makes the four diagonal contact directions unit length.
	 */
	private static final double CONTACT_DIAGONAL = 0.70710678118654752440D;
	/**
	 * Eight horizontal unit directions, the axes and then the diagonals. They are cast from each
	 * height in SERVER_BODY_CONTACT_HEIGHTS when a grip must be established without a previous
	 * contact.
	 */
	private static final Vec3[] SERVER_BODY_CONTACT_DIRECTIONS = {
		new Vec3(1.0D, 0.0D, 0.0D),
		new Vec3(-1.0D, 0.0D, 0.0D),
		new Vec3(0.0D, 0.0D, 1.0D),
		new Vec3(0.0D, 0.0D, -1.0D),
		new Vec3(CONTACT_DIAGONAL, 0.0D, CONTACT_DIAGONAL),
		new Vec3(CONTACT_DIAGONAL, 0.0D, -CONTACT_DIAGONAL),
		new Vec3(-CONTACT_DIAGONAL, 0.0D, CONTACT_DIAGONAL),
		new Vec3(-CONTACT_DIAGONAL, 0.0D, -CONTACT_DIAGONAL)
	};
	/**
	 * Heights above the feet for body rays, searched lowest first. findGripClimbContact uses the
	 * same three values.
	 */
	private static final double[] SERVER_BODY_CONTACT_HEIGHTS = {0.35D, 0.95D, 1.45D};
	/**
	 * Inset of the corner samples from the box edge. For small boxes it is further limited to 20%
	 * of the box width, with a floor of 0.01.
	 */
	private static final double FOOT_SAMPLE_INSET = 0.08D;
	/**
	 * With fewer heightfield hits than this, findGroundSupport retries deeper once, then rejects.
	 */
	private static final int MIN_GROUND_SUPPORT_SAMPLES = 3;
	/**
	 * With nine samples, the support height is taken at sorted index floor(8 × 0.68) = 5, the
	 * sixth lowest. So up to three higher samples, such as a lip under one corner, do not set the
	 * height.
	 */
	private static final double GROUND_SUPPORT_PERCENTILE = 0.68D;
	private static final double GROUND_RAY_MIN_NORMAL_Y = SLOPE_NORMAL_Y_MIN;
	/**
	 * Horizontal padding of the scan box used to detect surface-net blocks around the requested
	 * target.
	 */
	private static final double SURFACE_SCAN_PAD = 0.35D;
	/** Allowed foot penetration below the support surface that still counts as contact. */
	private static final double GROUND_CONTACT_EPSILON = 0.105D;
	/** Maximum gap above the support that still counts as standing on it. */
	private static final double SURFACE_GROUND_CONTACT_EPSILON = 0.30D;
	/**
	 * Larger foot gap allowed when a slope jump is only a fallback; the normal jump path uses
	 * 0.28.
	 */
	private static final double SURFACE_JUMP_CONTACT_EPSILON = 0.36D;
	/**
	 * Horizontal margin of the guard box used to push a swimming player out of surface geometry.
	 */
	private static final double SWIM_SURFACE_GUARD_MARGIN = 0.18D;
	/**
	 * Maximum penetration push applied to a swimming player in one move.
	 */
	private static final double SWIM_SURFACE_MAX_PUSH = 0.46D;
	/**
	 * Spawn snapping accepts a correction from 4 up down to 7 below the feet; rays start 4 above
	 * the feet with reach 11.
	 */
	private static final double SPAWN_SNAP_UP = 4.0D;
	private static final double SPAWN_SNAP_DOWN = 7.0D;

	private SurfaceNetPlayerCollision() {
	}

	/**
	 * Runs before collision for each player move and returns the move to collide. That move may be
	 * reshaped (grip, slope speed, support attachment), zeroed when a sculpt volume cannot be
	 * resolved, or passed through. It also stores a PreparedMovement and the exact-sweep or
	 * fallback markers. adjustMovement, the joint collision hooks and completeMovementScope read
	 * them later on the same thread.
	 */
	public static Vec3 prepareMovement(Entity entity, MoverType moverType, Vec3 requestedMove) {
		if (!(entity instanceof Player player) || requestedMove == null || player.isSpectator()) return requestedMove;
		// A call made while a scope is already open is a nested move and is passed through
		// unchanged. The scope is poisoned, so joint exact checks report ambiguity. depth counts
		// the extra completion that will unwind it.
		ExactMovementScope exactScope = EXACT_SCULPT_SWEEP_STATE.get();
		if (exactScope.active) {
			exactScope.poisoned = true;
			exactScope.depth++;
			return requestedMove;
		}
		// Starts from clean per-thread state, so nothing left by an earlier move on this thread
		// affects the decisions below.
		PREPARED_MOVEMENT.remove();
		EXACT_SCULPT_VOLUME_SWEEP.remove();
		CONSERVATIVE_SCULPT_FALLBACK.remove();
		exactScope.clear();
		SERVER_GRIP_PROOF.remove();
		SERVER_UPWARD_IMPULSE_PROOF.remove();
		SERVER_PACKET_ENFORCEMENT.remove();
		SERVER_PACKET_RESULT.remove();
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			// Outside SurfaceNet collision mode, drop any smoothed-grade and grip state.
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			return requestedMove;
		}
		if (!playersEnabled()) {
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			return requestedMove;
		}
		// The plan covers sculpt volumes along the swept path, including the player's step height.
		// prepareExactPlayerSweep then builds the exact snapshot the plan needs; both must succeed
		// for the exact path.
		boolean exactPlanned = SurfaceNetSculptCollisionGuard.planExactSweep(player.level(), player.getBoundingBox(), requestedMove, player.maxUpStep(), exactScope.plan);
		if (exactPlanned && SurfaceNetCollisionCache.prepareExactPlayerSweep(player.level(), exactScope.plan, exactScope.sweep)) {
			if (diagnosticTracked(player)) {
				tracePlayer(player, "prepare_exact_ready", requestedMove,
					"maxStep=" + player.maxUpStep());
			}
			// The exact sweep owns this move; previous grade and grip state do not apply.
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			exactScope.player = player;
			exactScope.plannedRequest = requestedMove;
			exactScope.active = true;
			exactScope.depth = 1;
			EXACT_SCULPT_VOLUME_SWEEP.set(player);
			// Only server-side, packet-driven moves whose packet carries a position are marked for
			// enforcement. That marker makes completeMovementScope record the final position as
			// the packet result.
			if (!player.level().isClientSide && moverType == MoverType.PLAYER && currentServerPacketCarriesPosition(player)) {
				SERVER_PACKET_ENFORCEMENT.set(player);
			}
			return requestedMove;
		}
		// The plan succeeded but no snapshot could be built, so conservative handling is used.
		// adjustMovement then keeps vanilla's result, and useConservativeSculptFallback answers
		// from the plan's suppression set.
		if (exactPlanned) {
			exactScope.player = player;
			exactScope.plannedRequest = requestedMove;
			exactScope.active = true;
			exactScope.depth = 1;
			CONSERVATIVE_SCULPT_FALLBACK.set(player);
			if (diagnosticTracked(player)) {
				tracePlayer(player, "prepare_conservative_fallback", requestedMove,
					"reason=snapshot_unavailable;maxStep=" + player.maxUpStep());
			}
			if (!player.level().isClientSide && moverType == MoverType.PLAYER && currentServerPacketCarriesPosition(player)) {
				SERVER_PACKET_ENFORCEMENT.set(player);
			}
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			return requestedMove;
		}
		// No plan was possible. If the sweep still touches a sculpt volume that is not CLEAR, the
		// move is refused with zero movement rather than being collided without that volume.
		if (SurfaceNetSculptCollisionGuard.classifyVolumeInSweep(
			player.level(),
			player.getBoundingBox(),
			requestedMove
		) != SurfaceNetSculptCollisionGuard.SweepVolumeState.CLEAR) {
			if (!player.level().isClientSide && moverType == MoverType.PLAYER && currentServerPacketCarriesPosition(player)) {
				SERVER_PACKET_ENFORCEMENT.set(player);
			}
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			if (diagnosticTracked(player)) {
				tracePlayer(player, "prepare_zero_fail_closed", requestedMove,
					"reason=unbounded_or_unloaded_owner_corridor");
			}
			return Vec3.ZERO;
		}
		// Flying, riding, in a water body or gliding: grade and grip state is dropped and the move
		// passes unchanged.
		if (surfaceMovementBlocked(player)) {
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			return requestedMove;
		}
		// Captured once per move. movementCapabilitiesForCurrentMove hands this same object to
		// later calls for the same player until the move completes.
		SurfaceNetMovementCapabilities capabilities = SurfaceNetMovementCapabilities.forPlayer(player);
		// During downhill fall recovery, the limiter's result is both returned and stored as the
		// locomotion request, without target support.
		if ((moverType == MoverType.SELF || moverType == MoverType.PLAYER) && SurfaceNetDownhillFallState.isRecovering(player)) {
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			Vec3 limited = SurfaceNetDownhillFallState.limitRecoveryMove(player, requestedMove);
			PREPARED_MOVEMENT.set(new PreparedMovement(player, moverType, null, null, limited, false, capabilities, false,
				Double.NaN));
			return limited;
		}
		// Moves not driven by the player's own input, such as position packets, are validated
		// rather than reshaped. The returned move is the request itself or a grip-clamped version
		// of it.
		if (moverType != MoverType.SELF) {
			GroundSupport startSupport = moverType == MoverType.PLAYER ? findCurrentGroundSupport(player) : null;
			if (moverType == MoverType.PLAYER && requestedMove.y <= 1.0E-7D && currentServerPacketCarriesPosition(player)) {
				// A non-rising position packet ends any pending jump or external upward impulse.
				SurfaceNetJumpIntentState.clearArc(player);
				if (player instanceof ServerPlayer serverPlayer) {
					SurfaceNetExternalImpulseState.finishOnNonPositiveMove(serverPlayer);
				}
			}
			// An upward position packet counts as an impulse only if a pending jump or external
			// impulse matches its rise within tolerance. isBetterThan picks between the two
			// candidates; when the external one does not win, a valid jump candidate is tried.
			// Success stores SERVER_UPWARD_IMPULSE_PROOF, which later stops the wall stop from
			// cutting the rise.
			boolean upwardPositionPacket = moverType == MoverType.PLAYER
				&& requestedMove.y > 1.0E-7D
				&& currentServerPacketCarriesPosition(player);
			ServerPlayer serverPlayer = player instanceof ServerPlayer candidatePlayer ? candidatePlayer : null;
			SurfaceNetImpulseCandidate jumpCandidate = upwardPositionPacket
				? SurfaceNetJumpIntentState.peekCandidate(player, requestedMove.y, SERVER_UPWARD_IMPULSE_TOLERANCE)
				: SurfaceNetImpulseCandidate.NONE;
			SurfaceNetImpulseCandidate externalCandidate = upwardPositionPacket && serverPlayer != null
				? SurfaceNetExternalImpulseState.peekCandidate(serverPlayer, requestedMove.y, SERVER_UPWARD_IMPULSE_TOLERANCE)
				: SurfaceNetImpulseCandidate.NONE;
			boolean chooseExternal = externalCandidate.isBetterThan(jumpCandidate);
			boolean serverUpwardImpulse = false;
			if (chooseExternal) {
				serverUpwardImpulse = SurfaceNetExternalImpulseState.authorizeUpward(
					serverPlayer, requestedMove.y, SERVER_UPWARD_IMPULSE_TOLERANCE, externalCandidate.ownerSequence());
			} else if (jumpCandidate.valid()) {
				serverUpwardImpulse = SurfaceNetJumpIntentState.authorizeUpward(player, requestedMove.y,
					SERVER_UPWARD_IMPULSE_TOLERANCE, jumpCandidate.ownerSequence());
			}
			if (serverUpwardImpulse) SERVER_UPWARD_IMPULSE_PROOF.set(player);
			if (moverType == MoverType.PLAYER && !serverUpwardImpulse
				&& (startSupport == null || horizontalSqr(requestedMove) <= 1.0E-8D)
				&& SurfaceNetSlopePolicy.isBoundedServerGripDelta(
					requestedMove.y, capabilities.gripUpSpeed(), SERVER_GRIP_DELTA_TOLERANCE)
				&& SurfaceNetClimbGripState.isActive(player)) {
				// Without support or horizontal movement, a bounded vertical delta is accepted only if
				// the server can re-prove the grip contact.
				refreshAuthoritativeServerGripContact(player, requestedMove, startSupport, capabilities);
			}
			// For packets only, the walking route is derived again on the server. A non-null
			// target means the move is explained as walking along supported ground.
			GroundSupport validatedTarget = moverType == MoverType.PLAYER
				? validatePreparedWalkingCollision(player, requestedMove, startSupport, capabilities, serverUpwardImpulse)
				: null;
			// The grip proof exists only if refreshAuthoritativeServerGripContact succeeded during
			// this call, either above or inside validatePreparedWalkingCollision.
			boolean serverGripMove = moverType == MoverType.PLAYER && !serverUpwardImpulse
				&& SERVER_GRIP_PROOF.get() == player
				&& SurfaceNetSlopePolicy.isBoundedServerGripDelta(
					requestedMove.y, capabilities.gripUpSpeed(), SERVER_GRIP_DELTA_TOLERANCE);
			// clampServerGripDelta limits the total upward grip movement accepted per game tick,
			// so several packets in one tick cannot add up past the grip speed.
			Vec3 acceptedMove = serverGripMove ? clampServerGripDelta(player, requestedMove, capabilities.gripUpSpeed())
				: requestedMove;
			if (serverGripMove) SERVER_PACKET_ENFORCEMENT.set(player);
			// Grip and walking are exclusive; the walking support ceiling is computed only for a
			// walking move.
			boolean serverWalkingCollision = validatedTarget != null && !serverGripMove;
			PREPARED_MOVEMENT.set(new PreparedMovement(player, moverType, startSupport, validatedTarget, acceptedMove,
				serverGripMove, capabilities, serverWalkingCollision,
				serverWalkingCollision ? walkingSupportCeiling(player.getBoundingBox().minY, startSupport, validatedTarget)
					: Double.NaN));
			return acceptedMove;
		}
		// A self move rising more than 0.08 is treated as a jump or launch. Grip and grade state
		// are dropped and the move passes unchanged.
		if (requestedMove.y > 0.08D) {
			clearSmoothedGrade(player);
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			PREPARED_MOVEMENT.set(new PreparedMovement(player, moverType, null, null, requestedMove, false, capabilities, false, Double.NaN));
			return requestedMove;
		}

		GroundSupport startSupport = findCurrentGroundSupport(player);
		// Grip is tried first. When tryGripClimbMove returns null (released to ground, pushed
		// away, no surface, grade out of range), normal ground movement follows.
		if (SurfaceNetClimbGripState.isActive(player) && (hasLocomotionInput(player) || SurfaceNetClimbGripState.isAttached(player))) {
			// An attached grip keeps being evaluated even without movement input.
			Vec3 gripMove = tryGripClimbMove(player, requestedMove, startSupport, capabilities);
			if (gripMove != null) {
				clearSmoothedGrade(player);
				PREPARED_MOVEMENT.set(new PreparedMovement(player, moverType, startSupport, null, requestedMove, true, capabilities,
					false, Double.NaN));
				// The grip move also becomes the velocity and clears fall distance, so the next
				// tick starts from it and a long climb causes no fall damage.
				player.setDeltaMovement(gripMove);
				player.fallDistance = 0.0F;
				player.hasImpulse = true;
				return gripMove;
			}
		}

		// Ground preparation returns the move to collide, plus the locomotion request and target
		// support. adjustPlayerMovement later uses those to check and fit the collided result.
		PreparedGroundMove prepared = prepareSurfaceGroundMovement(player, requestedMove, startSupport, capabilities);
		PREPARED_MOVEMENT.set(new PreparedMovement(player, moverType, startSupport, prepared.targetSupport(),
			prepared.locomotionRequest(), false, capabilities, prepared.walkingCollision(), prepared.supportCeilingY()));
		return prepared.move();
	}

	/**
	 * Called after a move has been applied. abortMovement is the path for a move that was not;
	 * both clear this thread's per-move state for the entity.
	 */
	public static void finishMovement(Entity entity) {
		completeMovementScope(entity, true);
	}

	public static void abortMovement(Entity entity) {
		completeMovementScope(entity, false);
	}

	/**
	 * Emits a diagnostic finish event first, then records the packet result, then clears every
	 * per-thread marker that names this entity. Markers naming another entity are left alone.
	 */
	private static void completeMovementScope(Entity entity, boolean committed) {
		long finishedSession = 0L;
		long finishedCorrelation = 0L;
		if (entity instanceof Player player && SurfaceDiagnosticApi.isActive()) {
			finishedSession = EntityMoveCollisionCoordinator.finishedDiagnosticSession(entity);
			finishedCorrelation = EntityMoveCollisionCoordinator.consumeFinishedDiagnosticCorrelation(entity);
			if (finishedSession != 0L && finishedCorrelation != 0L
				&& finishedSession == SurfaceDiagnosticApi.currentSessionId()
				&& SurfaceDiagnosticApi.tracks(player.getUUID())) {
				ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
				SurfaceDiagnosticApi.eventForSession(finishedSession, "surface_player", "finish", finishedCorrelation,
					"committed=" + committed
						+ ";exact=" + (EXACT_SCULPT_VOLUME_SWEEP.get() == player)
						+ ";conservative=" + (CONSERVATIVE_SCULPT_FALLBACK.get() == player)
						+ ";scopeActive=" + scope.active
						+ ";poisoned=" + scope.poisoned
						+ ";pos=" + player.getX() + ',' + player.getY() + ',' + player.getZ()
						+ ";vel=" + vector(player.getDeltaMovement())
						+ ";onGround=" + player.onGround()
						+ ";sprint=" + player.isSprinting()
						+ ";movementSpeed=" + player.getAttributeValue(Attributes.MOVEMENT_SPEED)
						+ ";horizontalCollision=" + player.horizontalCollision
						+ ";verticalCollision=" + player.verticalCollision);
			}
		}
		if (committed && entity instanceof Player tracedPlayer) {
			SurfaceNetHybridStep.logMoveEnd(tracedPlayer);
		}
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		// On a server commit of an enforced packet move, the final position is stored with the
		// packet's scope id and the validity of the exact snapshot, for the packet handler to
		// consume.
		if (committed && !entity.level().isClientSide && entity instanceof Player packetPlayer
			&& SERVER_PACKET_ENFORCEMENT.get() == entity) {
			ServerMovePacketContext packetContext = SERVER_MOVE_PACKET.get();
			if (packetContext != null && packetContext.player() == packetPlayer && packetContext.hasPosition()) {
				SERVER_PACKET_RESULT.set(new ServerPacketMovementResult(packetPlayer, packetPlayer.position(),
					packetContext.packetScopeId(), jointExactSnapshotStillValid(packetPlayer), finishedSession,
					finishedCorrelation));
			}
		} else if (!committed && entity instanceof Player clearedPlayer) {
			clearAuthoritativeServerPacketTarget(clearedPlayer);
		}
		if (prepared != null && prepared.player() == entity) {
			PREPARED_MOVEMENT.remove();
		}
		if (SERVER_GRIP_PROOF.get() == entity) {
			SERVER_GRIP_PROOF.remove();
		}
		if (SERVER_UPWARD_IMPULSE_PROOF.get() == entity) {
			SERVER_UPWARD_IMPULSE_PROOF.remove();
		}
		if (SERVER_PACKET_ENFORCEMENT.get() == entity) {
			SERVER_PACKET_ENFORCEMENT.remove();
		}
		if (CONSERVATIVE_SCULPT_FALLBACK.get() == entity) {
			CONSERVATIVE_SCULPT_FALLBACK.remove();
		}
		// Nested moves unwind one level per completion. Only the outermost completion clears the
		// exact marker and the scope.
		if (entity instanceof Player) {
			ExactMovementScope exactScope = EXACT_SCULPT_SWEEP_STATE.get();
			if (exactScope.active && exactScope.depth > 1) {
				--exactScope.depth;
			} else {
				EXACT_SCULPT_VOLUME_SWEEP.remove();
				exactScope.clear();
			}
		}
	}

	/**
	 * Reads and always removes the stored result, then returns it only if it belongs to this
	 * player and the current packet scope. A stale result is discarded either way.
	 */
	public static ServerPacketMovementResult consumeAuthoritativeServerPacketTarget(Player player) {
		ServerPacketMovementResult result = SERVER_PACKET_RESULT.get();
		SERVER_PACKET_RESULT.remove();
		if (!currentPacketOwns(player, result)) return null;
		return result;
	}

	/** Returns the settled target only when it has an exact proof and equals the given packet position. */
	public static ServerPacketMovementResult peekExactAuthoritativeServerPacketTarget(
		Player player, double targetX, double targetY, double targetZ
	) {
		ServerPacketMovementResult result = SERVER_PACKET_RESULT.get();
		if (!currentPacketOwns(player, result) || !result.exactSurfaceProof()
			|| !sameAuthoritativeServerPacketTarget(result.position(), targetX, targetY, targetZ)) {
			return null;
		}
		return result;
	}

	/**
	 * Non-finite coordinates never match. Example: an offset of 0.000003 on each axis gives
	 * 2.7e-11, within the 1e-10 limit.
	 */
	static boolean sameAuthoritativeServerPacketTarget(
		Vec3 authoritative, double targetX, double targetY, double targetZ
	) {
		if (authoritative == null || !Double.isFinite(authoritative.x)
			|| !Double.isFinite(authoritative.y) || !Double.isFinite(authoritative.z)
			|| !Double.isFinite(targetX) || !Double.isFinite(targetY) || !Double.isFinite(targetZ)) {
			return false;
		}
		double dx = authoritative.x - targetX;
		double dy = authoritative.y - targetY;
		double dz = authoritative.z - targetZ;
		return dx * dx + dy * dy + dz * dz <= SERVER_PACKET_TARGET_EPSILON_SQR;
	}

	/**
	 * Ties a result to the packet it was produced in through the scope id, so a result from an
	 * earlier packet on this thread is not accepted.
	 */
	private static boolean currentPacketOwns(Player player, ServerPacketMovementResult result) {
		ServerMovePacketContext context = SERVER_MOVE_PACKET.get();
		return player != null && result != null && result.player() == player
			&& context != null && context.player() == player
			&& context.hasPosition() && context.packetScopeId() == result.packetScopeId();
	}

	/**
	 * Clears this thread's stored result whichever player it names.
	 */
	public static void clearAuthoritativeServerPacketTarget(Player player) {
		SERVER_PACKET_RESULT.remove();
	}

	/**
	 * Opens a packet scope. It clears any earlier result and assigns a new per-thread id, moving
	 * to 1 if the increment ever lands on 0. endServerMovePacket closes the scope again.
	 */
	public static void beginServerMovePacket(Player player, boolean hasPosition) {
		SERVER_PACKET_RESULT.remove();
		long[] sequence = SERVER_MOVE_PACKET_SEQUENCE.get();
		long packetScopeId = sequence[0] + 1L;
		if (packetScopeId == 0L) packetScopeId = 1L;
		sequence[0] = packetScopeId;
		SERVER_MOVE_PACKET.set(new ServerMovePacketContext(player, hasPosition, packetScopeId));
	}

	public static void endServerMovePacket(Player player) {
		SERVER_PACKET_RESULT.remove();
		SERVER_MOVE_PACKET.remove();
	}

	/**
	 * True only inside a packet scope for this same player whose packet has a position.
	 */
	private static boolean currentServerPacketCarriesPosition(Player player) {
		ServerMovePacketContext context = SERVER_MOVE_PACKET.get();
		return context != null && context.player() == player && context.hasPosition();
	}

	/**
	 * Collision may be asked for a different horizontal request than the one prepared. The
	 * prepared intent then takes the new x and z and keeps its y. It loses its planned support and
	 * walking ceiling, so walking checks do not apply a plan made for another direction. Grip
	 * moves are left as they are.
	 */
	public static void alignPreparedMovementWithCollisionRequest(Entity entity, Vec3 collisionRequest) {
		if (collisionRequest == null) return;
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		if (prepared == null || prepared.player() != entity || prepared.gripMove() || prepared.locomotionRequest() == null
			|| SurfaceNetCollisionMath.sameHorizontalRequest(prepared.locomotionRequest().x, prepared.locomotionRequest().z,
				collisionRequest.x, collisionRequest.z)) {
			return;
		}
		Vec3 alignedIntent = new Vec3(collisionRequest.x, prepared.locomotionRequest().y, collisionRequest.z);
		PREPARED_MOVEMENT.set(new PreparedMovement(prepared.player(), prepared.moverType(), prepared.startSupport(), null,
			alignedIntent, false, prepared.capabilities(), false, Double.NaN));
	}

	/** Returns -1 ambiguous, 0 clear or not applicable, 1 exact surface corridor installed. */
	public static int prepareJointCollision(Entity entity, Vec3 collisionRequest) {
		if (!(entity instanceof Player player) || collisionRequest == null || player.isSpectator()
			|| SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH
			|| !playersEnabled()) return 0;
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		// Another player's scope is open on this thread; it is poisoned so both moves report
		// ambiguity.
		if (scope.active && scope.player != player) {
			scope.poisoned = true;
			return -1;
		}
		if (scope.poisoned) return -1;
		// Same request as prepared: the existing snapshot is reused if it is still valid and the
		// start box is clear. Otherwise the move drops to the coarse fallback.
		if (scope.active && sameMovement(scope.plannedRequest, collisionRequest)) {
			if (EXACT_SCULPT_VOLUME_SWEEP.get() == player) {
				if (SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep)
					&& SurfaceNetCollisionCache.classifyExactBox(scope.sweep, player.getBoundingBox()) == SurfaceNetCollisionCache.EXACT_CLEAR) return 1;
				if (diagnosticTracked(player)) {
					tracePlayer(player, "joint_exact_stale", collisionRequest, "reason=invalid_generation_or_start_box");
				}
				forceJointCoarseFallback(player);
				return -1;
			}
			// A fallback already chosen for this request stays ambiguous.
			if (CONSERVATIVE_SCULPT_FALLBACK.get() == player) return -1;
		}
		// Any other request is planned again from scratch. depth is kept at least 1 so
		// completeMovementScope still has a level to unwind.
		if (EXACT_SCULPT_VOLUME_SWEEP.get() == player) EXACT_SCULPT_VOLUME_SWEEP.remove();
		if (CONSERVATIVE_SCULPT_FALLBACK.get() == player) CONSERVATIVE_SCULPT_FALLBACK.remove();
		scope.plan.clear();
		scope.sweep.clear();
		scope.player = player;
		scope.plannedRequest = collisionRequest;
		scope.active = true;
		scope.depth = Math.max(1, scope.depth);

		boolean planned = SurfaceNetSculptCollisionGuard.planExactSweep(
			player.level(), player.getBoundingBox(), collisionRequest, player.maxUpStep(), scope.plan);
		if (planned && SurfaceNetCollisionCache.prepareExactPlayerSweep(player.level(), scope.plan, scope.sweep)) {
			// A start box that already overlaps sculpt geometry cannot be swept exactly. The
			// snapshot is discarded and the conservative fallback takes over.
			if (SurfaceNetCollisionCache.classifyExactBox(scope.sweep, player.getBoundingBox()) != SurfaceNetCollisionCache.EXACT_CLEAR) {
				scope.sweep.clear();
				CONSERVATIVE_SCULPT_FALLBACK.set(player);
				if (diagnosticTracked(player)) {
					tracePlayer(player, "joint_exact_start_overlap", collisionRequest,
						"reason=start_box_not_clear");
				}
				return -1;
			}
			EXACT_SCULPT_VOLUME_SWEEP.set(player);
			if (diagnosticTracked(player)) {
				tracePlayer(player, "joint_exact_ready", collisionRequest, "replanned=true");
			}
			return 1;
		}
		// Only when planning found nothing and the sweep is CLEAR is the scope closed and 0
		// returned. A failed snapshot or an unresolved volume ends at the fallback below.
		if (!planned && SurfaceNetSculptCollisionGuard.classifyVolumeInSweep(
			player.level(), player.getBoundingBox(), collisionRequest
		) == SurfaceNetSculptCollisionGuard.SweepVolumeState.CLEAR) {
			scope.clear();
			return 0;
		}
		CONSERVATIVE_SCULPT_FALLBACK.set(player);
		if (diagnosticTracked(player)) {
			tracePlayer(player, "joint_exact_incomplete", collisionRequest,
				"planned=" + planned + ";reason=unloaded_overflow_or_ambiguous");
		}
		return -1;
	}

	/**
	 * Returns the exact clip of the movement, or null when the exact snapshot is not usable for
	 * this entity or the start box is not exactly clear.
	 */
	public static Vec3 clipJointExact(Entity entity, AABB start, Vec3 movement) {
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		if (EXACT_SCULPT_VOLUME_SWEEP.get() == entity && scope.player == entity && scope.active
			&& !scope.poisoned && SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep)
			&& SurfaceNetCollisionCache.classifyExactBox(scope.sweep, start) == SurfaceNetCollisionCache.EXACT_CLEAR) {
			return SurfaceNetCollisionCache.clipExactMovement(scope.sweep, start, movement);
		}
		return null;
	}

	/** 0 proven-clear endpoint, 1 replacement move, 2 indeterminate. */
	public static int proveJointExact(Entity entity, AABB start, Vec3 movement) {
		Vec3 clipped = clipJointExact(entity, start, movement);
		if (clipped == null) return 2;
		// The exact clip shortened the move, so the caller must use the clipped move.
		if (!sameMovement(movement, clipped)) return 1;
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		// For an unchanged move the endpoint box decides. Clear gives 0, indeterminate or an
		// invalidated snapshot gives 2, and any other class gives 1.
		int endpoint = SurfaceNetCollisionCache.classifyExactBox(scope.sweep, start.move(movement));
		if (endpoint == SurfaceNetCollisionCache.EXACT_INDETERMINATE || !SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep)) return 2;
		return endpoint == SurfaceNetCollisionCache.EXACT_CLEAR ? 0 : 1;
	}

	/**
	 * True while the exact snapshot set up for this entity is current and its scope is open and
	 * unpoisoned.
	 */
	public static boolean jointExactSnapshotStillValid(Entity entity) {
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		return EXACT_SCULPT_VOLUME_SWEEP.get() == entity && scope.player == entity && scope.active
			&& !scope.poisoned && SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep);
	}

	/**
	 * Drops the exact marker. The conservative fallback is set only if this player's scope is
	 * open.
	 */
	public static void forceJointCoarseFallback(Entity entity) {
		if (!(entity instanceof Player player)) return;
		if (EXACT_SCULPT_VOLUME_SWEEP.get() == player) EXACT_SCULPT_VOLUME_SWEEP.remove();
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		if (scope.active && scope.player == player) CONSERVATIVE_SCULPT_FALLBACK.set(player);
		if (diagnosticTracked(player)) {
			tracePlayer(player, "force_coarse_fallback", scope.plannedRequest,
				"active=" + scope.active + ";poisoned=" + scope.poisoned);
		}
	}

	/**
	 * True when a finite walking support ceiling was prepared for this entity.
	 */
	public static boolean usePreparedWalkingCollision(Entity entity) {
		return Double.isFinite(preparedWalkingSupportCeiling(entity));
	}

	/**
	 * Lets collision lookups skip a block position the exact sweep covers. This needs the marker,
	 * an open unpoisoned scope for this entity, and the coordinator's consent.
	 */
	public static boolean useExactSculptCollision(Entity entity, BlockGetter level, BlockPos pos) {
		if (!(entity instanceof Player) || EXACT_SCULPT_VOLUME_SWEEP.get() != entity) return false;
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		return scope.active && !scope.poisoned && scope.player == entity
			&& EntityMoveCollisionCoordinator.maySuppressSurfaceProxy(entity)
			&& SurfaceNetCollisionCache.exactSweepSuppresses(scope.sweep, level, pos);
	}

	/**
	 * The conservative fallback answers from the plan's suppression set, and only for the entity's
	 * own level.
	 */
	public static boolean useConservativeSculptFallback(Entity entity, BlockGetter level, BlockPos pos) {
		if (!(entity instanceof Player) || CONSERVATIVE_SCULPT_FALLBACK.get() != entity) return false;
		ExactMovementScope scope = EXACT_SCULPT_SWEEP_STATE.get();
		return scope.player == entity && scope.plan.suppresses(pos) && entity.level() == level;
	}

	/**
	 * With a prepared walking ceiling, asks the math helper whether the block at this y may be
	 * thinned against it; a null position gives false.
	 */
	public static boolean usePreparedWalkingCollision(Entity entity, BlockPos pos) {
		double supportY = preparedWalkingSupportCeiling(entity);
		if (!Double.isFinite(supportY) || pos == null) return false;
		return SurfaceNetCollisionMath.mayThinBlock(supportY, pos.getY());
	}

	/**
	 * NaN unless a walking, non-grip move with both start and planned support and a finite ceiling
	 * was prepared for this entity.
	 */
	public static double preparedWalkingSupportCeiling(Entity entity) {
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		if (prepared == null || prepared.player() != entity || !prepared.walkingCollision() || prepared.gripMove()
			|| prepared.startSupport() == null || prepared.plannedSupport() == null
			|| !Double.isFinite(prepared.supportCeilingY())) {
			return Double.NaN;
		}
		return prepared.supportCeilingY();
	}

	/**
	 * The foot target is the higher of the support height and its sample ceiling, plus the
	 * collision epsilon. It is NaN without support, so comparisons against it come out false.
	 */
	private static double footTargetY(GroundSupport support) {
		return support == null
			? Double.NaN
			: Math.max(support.y(), support.ceilingY()) + SmoothTerrainConfigManager.getCollisionEpsilon();
	}

	/**
	 * NaN unless both supports exist; otherwise the policy combines both heights and ceilings with
	 * the box bottom.
	 */
	private static double walkingSupportCeiling(double boxMinY, GroundSupport start, GroundSupport target) {
		return start != null && target != null
			? SurfaceNetSlopePolicy.walkingSupportCeiling(boxMinY, start.y(), start.ceilingY(),
				target.y(), target.ceilingY())
			: Double.NaN;
	}

	/**
	 * Largest rise the plan explains, measured from the box bottom: the planned support, the
	 * support-to-support rise, and the higher ceiling. Example: planned y 64.3, ceiling 64.35,
	 * start y 64.0, box bottom 64.0, epsilon 0.001 gives max(0.301, 0.3, 0.351) = 0.351.
	 */
	private static double plannedSupportDelta(PreparedMovement prepared, double boxMinY) {
		if (prepared == null || prepared.plannedSupport() == null) return Double.NaN;
		double epsilon = SmoothTerrainConfigManager.getCollisionEpsilon();
		double delta = prepared.plannedSupport().y() + epsilon - boxMinY;
		if (prepared.startSupport() != null) {
			delta = Math.max(delta, prepared.plannedSupport().y() - prepared.startSupport().y());
		}
		double ceilingY = prepared.plannedSupport().ceilingY();
		if (Double.isFinite(prepared.supportCeilingY())) {
			ceilingY = Math.max(ceilingY, prepared.supportCeilingY());
		}
		if (Double.isFinite(ceilingY)) {
			delta = Math.max(delta, ceilingY + epsilon - boxMinY);
		}
		return delta;
	}

	/**
	 * Height used for the visual medium, preferring the planned support over the start support.
	 * NaN for grip moves or when neither exists.
	 */
	public static double preparedVisualMediumSupportY(Entity entity) {
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		if (prepared == null || prepared.player() != entity || prepared.gripMove()) return Double.NaN;
		GroundSupport support = prepared.plannedSupport() != null
			? prepared.plannedSupport()
			: prepared.startSupport();
		return support != null ? support.y() : Double.NaN;
	}

	/**
	 * Drops this thread's cached current support, forcing the next findCurrentGroundSupport to
	 * search again.
	 */
	static void clearThreadGroundSupportCache() {
		CURRENT_GROUND_SUPPORT.remove();
	}

	/**
	 * Chooses the post-processor for the vanilla-collided move. Conservative fallback keeps it; an
	 * exact sweep replaces it unless the coordinator bypasses. Only players, in SurfaceNet mode
	 * with players enabled, get the surface pass; every other entity keeps vanilla.
	 */
	public static Vec3 adjustMovement(Entity entity, Vec3 requestedMove, Vec3 vanillaMove) {
		if (entity == null || entity.isSpectator()) return vanillaMove;
		if (CONSERVATIVE_SCULPT_FALLBACK.get() == entity) {
			if (entity instanceof Player player && diagnosticTracked(player)) {
				tracePlayer(player, "adjust_conservative", vanillaMove,
					"requested=" + vector(requestedMove));
			}
			return vanillaMove;
		}
		if (EXACT_SCULPT_VOLUME_SWEEP.get() == entity) {
			if (EntityMoveCollisionCoordinator.bypassLegacyExactAdjuster(entity)) return vanillaMove;
			return adjustExactSculptMovement(
				entity, requestedMove, vanillaMove, EXACT_SCULPT_SWEEP_STATE.get());
		}
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			SurfaceNetHybridStep.countGate("GATE_MODE");
			return vanillaMove;
		}

		boolean playersEnabled = playersEnabled();
		if (entity instanceof Player player) {
			if (!playersEnabled) {
				SurfaceNetHybridStep.countGate("GATE_PLAYERS_OFF");
				return vanillaMove;
			}
			SurfaceNetHybridStep.countGate("PLAYER_PATH");
			PreparedMovement prepared = preparedMovement(player);
			long t = PerfCounters.start();
			Vec3 r = adjustPlayerMovement(player, requestedMove, vanillaMove, prepared);
			PerfCounters.end("player_sdf", t);
			return r;
		}

		// Non-player entities keep vanilla movement.
		return vanillaMove;
	}

	/**
	 * Rebuilds the move against the exact snapshot instead of using vanilla's result. If the start
	 * box overlaps, it first finds a short escape, then clips with stepping and rechecks the
	 * endpoint. Any failure goes to exactFailureCoarseReclip.
	 */
	private static Vec3 adjustExactSculptMovement(
		Entity entity, Vec3 requestedMove, Vec3 vanillaMove, ExactMovementScope scope
	) {
		if (!(entity instanceof Player) || requestedMove == null || vanillaMove == null || scope == null
			|| !scope.active || scope.player != entity || scope.poisoned
			|| !SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep)) {
			return exactFailureCoarseReclip(entity, requestedMove, scope);
		}
		AABB originalBox = entity.getBoundingBox();
		Vec3 correction = Vec3.ZERO;
		AABB startBox = originalBox;
		int startClass = SurfaceNetCollisionCache.classifyExactBox(scope.sweep, originalBox);
		if (startClass == SurfaceNetCollisionCache.EXACT_INDETERMINATE) {
			if (diagnosticTracked((Player) entity)) {
				tracePlayer((Player) entity, "exact_start_indeterminate", requestedMove, "");
			}
			return exactFailureCoarseReclip(entity, requestedMove, scope);
		}
		if (startClass != SurfaceNetCollisionCache.EXACT_CLEAR) {
			if (diagnosticTracked((Player) entity)) {
				tracePlayer((Player) entity, "exact_start_overlap", requestedMove, "class=" + startClass);
			}
			// Depenetration data is prepared for escapes of up to 1.0 blocks before any escape
			// distance can be read.
			if (!SurfaceNetCollisionCache.prepareExactDepenetration(scope.sweep, originalBox, 1.0D)) {
				return exactFailureCoarseReclip(entity, requestedMove, scope);
			}
			// Tries the six escape directions, shortest finite escape distance first; a bit in
			// tried marks a direction already used. A candidate is kept only if the vanilla sweep
			// allows it in full and the moved box is exactly clear. Example: with up 0.2 and north
			// 0.1, north is tried first, then up.
			int tried = 0;
			for (int attempt = 0; attempt < 6; ++attempt) {
				int bestDirection = -1;
				double bestDistance = Double.POSITIVE_INFINITY;
				for (int direction = 0; direction < 6; ++direction) {
					if ((tried & (1 << direction)) != 0) continue;
					double distance = SurfaceNetCollisionCache.exactEscapeDistance(scope.sweep, direction);
					if (Double.isFinite(distance) && distance < bestDistance - 1.0E-9D) {
						bestDistance = distance;
						bestDirection = direction;
					}
				}
				if (bestDirection < 0) break;
				tried |= 1 << bestDirection;
				Vec3 candidate = new Vec3(
					SurfaceNetCollisionCache.exactEscapeX(bestDirection) * bestDistance,
					SurfaceNetCollisionCache.exactEscapeY(bestDirection) * bestDistance,
					SurfaceNetCollisionCache.exactEscapeZ(bestDirection) * bestDistance);
				Vec3 hardSafe = sweepFromBox(entity, originalBox, candidate);
				if (sameMovement(candidate, hardSafe)) {
					AABB candidateBox = originalBox.move(candidate);
					if (SurfaceNetCollisionCache.classifyExactBox(scope.sweep, candidateBox) == SurfaceNetCollisionCache.EXACT_CLEAR) {
						correction = candidate;
						startBox = candidateBox;
						break;
					}
				}
			}
			// correction is still the shared ZERO constant only when no escape candidate was
			// accepted.
			if (correction == Vec3.ZERO) {
				if (diagnosticTracked((Player) entity)) {
					tracePlayer((Player) entity, "exact_depenetration_failed", requestedMove, "");
				}
				return exactFailureCoarseReclip(entity, requestedMove, scope);
			}
			if (diagnosticTracked((Player) entity)) {
				tracePlayer((Player) entity, "exact_depenetrated", correction,
					"requested=" + vector(requestedMove));
			}
		}
		// A vanilla sweep of the full request from the corrected start is the candidate the exact
		// clip refines.
		Vec3 hardMove = sweepFromBox(entity, startBox, requestedMove);
		Vec3 resolved = clipExactWithStep(entity, scope, startBox, requestedMove, hardMove);
		if (resolved == null) {
			if (diagnosticTracked((Player) entity)) {
				tracePlayer((Player) entity, "exact_clip_indeterminate", requestedMove,
					"hard=" + vector(hardMove));
			}
			return exactFailureCoarseReclip(entity, requestedMove, scope);
		}
		// The final box must be exactly clear and the snapshot still valid; otherwise the coarse
		// path is used.
		if (SurfaceNetCollisionCache.classifyExactBox(scope.sweep, startBox.move(resolved)) != SurfaceNetCollisionCache.EXACT_CLEAR
			|| !SurfaceNetCollisionCache.exactSweepStillValid(scope.sweep)) {
			return exactFailureCoarseReclip(entity, requestedMove, scope);
		}
		// Escape plus clipped move, both relative to the original box.
		Vec3 finalMove = correction.add(resolved);
		if (diagnosticTracked((Player) entity) && !sameMovement(requestedMove, finalMove)) {
			tracePlayer((Player) entity, "exact_clipped", finalMove,
				"requested=" + vector(requestedMove) + ";vanilla=" + vector(vanillaMove)
					+ ";hard=" + vector(hardMove));
		}
		return finalMove;
	}

	/**
	 * Emits only for a tracked player whose coordinator session is the API's current session; both
	 * ids must be non-zero.
	 */
	private static void tracePlayer(Player player, String phase, Vec3 movement, String details) {
		if (!diagnosticTracked(player)) return;
		long session = EntityMoveCollisionCoordinator.diagnosticSession(player);
		long correlation = EntityMoveCollisionCoordinator.diagnosticCorrelation(player);
		if (session == 0L || correlation == 0L
			|| session != SurfaceDiagnosticApi.currentSessionId()) return;
		SurfaceDiagnosticApi.eventForSession(session, "surface_player", phase, correlation,
			"side=" + (player.level().isClientSide ? "client" : "server")
			+ ";tick=" + player.level().getGameTime()
			+ ";movement=" + vector(movement)
			+ ";onGround=" + player.onGround()
			+ ";sprint=" + player.isSprinting()
			+ ";movementSpeed=" + player.getAttributeValue(Attributes.MOVEMENT_SPEED)
			+ (details == null || details.isEmpty() ? "" : ";" + details));
	}

	private static boolean diagnosticTracked(Player player) {
		return player != null && SurfaceDiagnosticApi.isActive()
			&& SurfaceDiagnosticApi.tracks(player.getUUID());
	}

	private static String vector(Vec3 value) {
		return value == null ? "null" : value.x + "," + value.y + "," + value.z;
	}

	/**
	 * Vanilla-style step-up where each leg is clipped by both vanilla and the exact snapshot.
	 * Stepping needs maxStep > 0, ground or a blocked fall, and a clipped x or z. Each height:
	 * rise, move sideways, drop up.y plus one quantum. A landing drop is required; most horizontal
	 * progress with net rise within maxStep wins. Null from any leg aborts.
	 */
	private static Vec3 clipExactWithStep(
		Entity entity, ExactMovementScope scope, AABB startBox,
		Vec3 requestedMove, Vec3 hardCandidate
	) {
		Vec3 baseline = clipHardAndExactNoStep(entity, scope, startBox, hardCandidate);
		if (baseline == null || !(entity instanceof Player player)) return baseline;
		boolean clippedX = Math.abs(requestedMove.x - baseline.x) > 1.0E-7D;
		boolean clippedZ = Math.abs(requestedMove.z - baseline.z) > 1.0E-7D;
		boolean collidedDown = requestedMove.y < 0.0D && Math.abs(requestedMove.y - baseline.y) > 1.0E-7D;
		double maxStep = Math.min(1.5D, Math.max(0.0D, player.maxUpStep()));
		if (maxStep <= 1.0E-7D || (!collidedDown && !player.onGround()) || (!clippedX && !clippedZ)) {
			return baseline;
		}

		// After a blocked fall, steps start from where the fall stopped; baseYOffset adds that
		// offset back into the result.
		AABB stepBase = collidedDown ? startBox.move(0.0D, baseline.y, 0.0D) : startBox;
		double baseYOffset = stepBase.minY - startBox.minY;
		Vec3 best = baseline;
		double bestHorizontal = baseline.horizontalDistanceSqr();
		int candidates = Math.min(MAX_EXACT_STEP_CANDIDATES,
			Math.max(1, (int) Math.ceil(maxStep / EXACT_STEP_QUANTUM)));
		for (int candidateIndex = 1; candidateIndex <= candidates; ++candidateIndex) {
			double height = Math.min(maxStep, candidateIndex * EXACT_STEP_QUANTUM);
			Vec3 upHard = sweepFromBox(entity, stepBase, new Vec3(0.0D, height, 0.0D));
			Vec3 up = clipHardAndExactNoStep(entity, scope, stepBase, upHard);
			if (up == null) return null;
			// A height that cannot be climbed in full is skipped.
			if (up.y < height - 1.0E-7D) continue;

			AABB raised = stepBase.move(up);
			Vec3 horizontalRequest = new Vec3(requestedMove.x, 0.0D, requestedMove.z);
			Vec3 horizontalHard = sweepFromBox(entity, raised, horizontalRequest);
			Vec3 horizontal = clipHardAndExactNoStep(entity, scope, raised, horizontalHard);
			if (horizontal == null) return null;

			AABB advanced = raised.move(horizontal);
			Vec3 downRequest = new Vec3(0.0D, -up.y - EXACT_STEP_QUANTUM, 0.0D);
			Vec3 downHard = sweepFromBox(entity, advanced, downRequest);
			Vec3 down = clipHardAndExactNoStep(entity, scope, advanced, downHard);
			if (down == null) return null;
			// Only a candidate that lands on support again is eligible.
			if (down.y <= downRequest.y + 1.0E-7D) continue;

			Vec3 relativeToStart = new Vec3(horizontal.x, baseYOffset + up.y + down.y, horizontal.z);
			double horizontalProgress = relativeToStart.horizontalDistanceSqr();
			if (horizontalProgress > bestHorizontal + 1.0E-8D
				&& relativeToStart.y <= maxStep + 1.0E-7D) {
				best = relativeToStart;
				bestHorizontal = horizontalProgress;
			}
			// Stops once maxStep itself has been tried.
			if (height >= maxStep - 1.0E-9D) break;
		}
		return best;
	}

	/**
	 * Alternates exact and vanilla clipping until both accept the same move, for up to five
	 * rounds, each starting from the previous vanilla result. Returns null if the snapshot is
	 * indeterminate or the two never agree.
	 */
	private static Vec3 clipHardAndExactNoStep(
		Entity entity, ExactMovementScope scope, AABB box, Vec3 candidate
	) {
		Vec3 current = candidate;
		for (int iteration = 0; iteration < 4; ++iteration) {
			Vec3 exact = SurfaceNetCollisionCache.clipExactMovement(scope.sweep, box, current);
			if (exact == null) return null;
			Vec3 hard = sweepFromBox(entity, box, exact);
			if (sameMovement(exact, hard)) return hard;
			current = hard;
		}
		Vec3 exact = SurfaceNetCollisionCache.clipExactMovement(scope.sweep, box, current);
		if (exact == null) return null;
		Vec3 hard = sweepFromBox(entity, box, exact);
		return sameMovement(exact, hard) ? hard : null;
	}

	/**
	 * Same stepping search as clipExactWithStep, but every leg uses the vanilla sweep alone, so it
	 * never returns null.
	 */
	private static Vec3 coarseClipWithStep(Entity entity, AABB startBox, Vec3 requestedMove) {
		Vec3 baseline = sweepFromBox(entity, startBox, requestedMove);
		if (!(entity instanceof Player player)) return baseline;
		boolean clippedX = Math.abs(requestedMove.x - baseline.x) > 1.0E-7D;
		boolean clippedZ = Math.abs(requestedMove.z - baseline.z) > 1.0E-7D;
		boolean collidedDown = requestedMove.y < 0.0D && Math.abs(requestedMove.y - baseline.y) > 1.0E-7D;
		double maxStep = Math.min(1.5D, Math.max(0.0D, player.maxUpStep()));
		if (maxStep <= 1.0E-7D || (!collidedDown && !player.onGround()) || (!clippedX && !clippedZ)) {
			return baseline;
		}
		AABB stepBase = collidedDown ? startBox.move(0.0D, baseline.y, 0.0D) : startBox;
		double baseYOffset = stepBase.minY - startBox.minY;
		Vec3 best = baseline;
		double bestHorizontal = baseline.horizontalDistanceSqr();
		int candidates = Math.min(MAX_EXACT_STEP_CANDIDATES,
			Math.max(1, (int) Math.ceil(maxStep / EXACT_STEP_QUANTUM)));
		for (int candidateIndex = 1; candidateIndex <= candidates; ++candidateIndex) {
			double height = Math.min(maxStep, candidateIndex * EXACT_STEP_QUANTUM);
			Vec3 up = sweepFromBox(entity, stepBase, new Vec3(0.0D, height, 0.0D));
			if (up.y < height - 1.0E-7D) continue;
			AABB raised = stepBase.move(up);
			Vec3 horizontal = sweepFromBox(entity, raised, new Vec3(requestedMove.x, 0.0D, requestedMove.z));
			AABB advanced = raised.move(horizontal);
			Vec3 downRequest = new Vec3(0.0D, -up.y - EXACT_STEP_QUANTUM, 0.0D);
			Vec3 down = sweepFromBox(entity, advanced, downRequest);
			if (down.y <= downRequest.y + 1.0E-7D) continue;
			Vec3 relativeToStart = new Vec3(horizontal.x, baseYOffset + up.y + down.y, horizontal.z);
			double horizontalProgress = relativeToStart.horizontalDistanceSqr();
			if (horizontalProgress > bestHorizontal + 1.0E-8D && relativeToStart.y <= maxStep + 1.0E-7D) {
				best = relativeToStart;
				bestHorizontal = horizontalProgress;
			}
			if (height >= maxStep - 1.0E-9D) break;
		}
		return best;
	}

	private static Vec3 exactFailureCoarseReclip(
		Entity entity, Vec3 requestedMove, ExactMovementScope scope
	) {
		// When the exact clip fails, re-clip the requested movement against the conservative
		// fallback; without a usable plan the move is zeroed.
		if (entity == null || requestedMove == null || scope == null || scope.player != entity || !scope.plan.active) {
			if (entity instanceof Player player && diagnosticTracked(player)) {
				tracePlayer(player, "exact_failure_zero", requestedMove,
					"scope=" + (scope != null) + ";planActive=" + (scope != null && scope.plan.active));
			}
			return Vec3.ZERO;
		}
		// A poisoned nested scope is left in place so the enclosing move still sees it; otherwise
		// the scope is cleared after the coarse sweep.
		boolean nestedPoison = scope != null && scope.poisoned && scope.depth > 1;
		EXACT_SCULPT_VOLUME_SWEEP.remove();
		// The conservative marker is set only for the coarse sweep; the finally block removes it
		// even if the sweep throws.
		CONSERVATIVE_SCULPT_FALLBACK.set((Player) entity);
		try {
			Vec3 coarse = coarseClipWithStep(entity, entity.getBoundingBox(), requestedMove);
			if (diagnosticTracked((Player) entity)) {
				tracePlayer((Player) entity, "exact_failure_coarse_reclip", coarse,
					"requested=" + vector(requestedMove) + ";nestedPoison=" + nestedPoison);
			}
			return coarse;
		} finally {
			CONSERVATIVE_SCULPT_FALLBACK.remove();
			if (!nestedPoison) scope.clear();
		}
	}

	/**
	 * A null on either side never matches; each axis may differ by up to 1e-7.
	 */
	private static boolean sameMovement(Vec3 expected, Vec3 actual) {
		return expected != null && actual != null
			&& Math.abs(expected.x - actual.x) <= 1.0E-7D
			&& Math.abs(expected.y - actual.y) <= 1.0E-7D
			&& Math.abs(expected.z - actual.z) <= 1.0E-7D;
	}

	/**
	 * Surface pass over vanilla's collided move. Water, blocked and grip cases exit early.
	 * Otherwise an unexplained server rise is flattened, an unconfirmed vanilla auto-step is swept
	 * again, and a hybrid step may rescue progress. The result is then fitted to the surface, or
	 * snapped onto support found at the target.
	 */
	private static Vec3 adjustPlayerMovement(Player player, Vec3 requestedMove, Vec3 vanillaMove, PreparedMovement prepared) {
		Entity entity = player;
		if (waterMovementOnly(player)) {
			SurfaceNetHybridStep.countGate("GATE_WATER");
			return adjustSwimmingSurfaceCollision(player, requestedMove, vanillaMove);
		}
		if (surfaceMovementBlocked(player)) {
			SurfaceNetHybridStep.countGate("GATE_BLOCKED");
			return vanillaMove;
		}

		// Grip moves were shaped in prepareMovement. Vanilla's result becomes velocity, and a rise
		// above 0.015 on a server packet earns movement credit.
		boolean preparedGrip = prepared != null && prepared.gripMove();
		if (preparedGrip) {
			SurfaceNetHybridStep.countGate("GATE_GRIP");
			if (prepared.moverType() == MoverType.PLAYER && !player.level().isClientSide && vanillaMove.y > 0.015D) {
				SurfaceNetSkillStats.awardMovement(player, vanillaMove.y, 0.0D, player.isSprinting());
			}
			player.setDeltaMovement(vanillaMove);
			player.fallDistance = 0.0F;
			maybePrintDebug();
			return vanillaMove;
		}

		// Prefers the support measured at prepare time, taken before the box moved.
		GroundSupport startSupport = prepared != null && prepared.startSupport() != null
			? prepared.startSupport() : findCurrentGroundSupport(entity);
		boolean debug = SmoothTerrainConfigManager.isCollisionDebugEnabled();
		AABB requestedTarget = entity.getBoundingBox().move(requestedMove);
		// When the start support already touches the feet and debug is off, the scan is skipped
		// and surface-net blocks are assumed present.
		CollisionNeighborhood neighborhood = !debug && isCurrentSurfaceSupport(entity, startSupport)
			? new CollisionNeighborhood(true, false)
			: scanCollisionNeighborhood(entity.level(), requestedTarget.inflate(SURFACE_SCAN_PAD, 0.75D, SURFACE_SCAN_PAD), requestedTarget.inflate(0.04D), debug);
		if (!neighborhood.hasSurfaceNet()) {
			return vanillaMove;
		}
		// Server only: an upward packet move that neither the plan nor an impulse explains is cut
		// to its horizontal part. The exception is when vanilla's own target is confirmed as
		// supported.
		boolean requiresServerWallStop = requiresAuthoritativeSurfaceWallStop(player, requestedMove, prepared);
		boolean confirmedVanillaServerTarget = requiresServerWallStop
			&& vanillaMove.y > 0.015D
			&& SurfaceNetHybridStep.hasConfirmedVanillaTargetSupport(
			player, player.getBoundingBox().move(vanillaMove));
		if (requiresServerWallStop && !confirmedVanillaServerTarget) {
			// An unexplained server-side rise is dropped: only the horizontal part of the request moves.
			SERVER_PACKET_ENFORCEMENT.set(player);
			SurfaceNetClimbGripState.clearContact(player);
			Vec3 velocity = player.getDeltaMovement();
			if (velocity.y > 0.0D) {
				player.setDeltaMovement(velocity.x, 0.0D, velocity.z);
			}
			SurfaceNetHybridStep.countGate(player, "SERVER_WALL_STOP");
			return sweepCompleteMovement(entity, new Vec3(requestedMove.x, 0.0D, requestedMove.z));
		}

		if (debug) {
			++debugAdjustCalls;
			if (neighborhood.hasHardVanilla()) {
				++debugHardFallbacks;
			}
		}

		// A fresh grip attach without support that rises on a server packet still earns movement
		// credit.
		if (prepared != null && prepared.moverType() == MoverType.PLAYER && !player.level().isClientSide && startSupport == null
			&& vanillaMove.y > 0.015D && SurfaceNetClimbGripState.isActive(player)
			&& SurfaceNetClimbGripState.isFreshlyAttached(player)) {
			SurfaceNetSkillStats.awardMovement(player, vanillaMove.y, 0.0D, player.isSprinting());
		}

		Vec3 baseMove = vanillaMove;
		// Intent is the prepared locomotion request, with x and z taken from the collision request
		// when they differ.
		Vec3 locomotionRequest = collisionIntent(prepared, requestedMove);
		boolean samePreparedXZ = prepared != null && prepared.locomotionRequest() != null
			&& SurfaceNetCollisionMath.sameHorizontalRequest(prepared.locomotionRequest().x,
				prepared.locomotionRequest().z, requestedMove.x, requestedMove.z);
		// Planned support applies only when collision ran the same horizontal request that was
		// prepared.
		GroundSupport plannedSupport = samePreparedXZ && prepared != null ? prepared.plannedSupport() : null;
		double plannedSupportDelta = plannedSupport == null ? Double.NaN
			: plannedSupportDelta(prepared, entity.getBoundingBox().minY);
		// Decides whether vanilla's rise must be double-checked as an unplanned auto-step, using
		// the planned rise, walking state and whether the self move was a jump.
		boolean requiresNoStepReclip = SurfaceNetSlopePolicy.requiresNoStepReclip(
			neighborhood.hasSurfaceNet(),
			prepared != null && prepared.walkingCollision(),
			prepared != null && prepared.moverType() == MoverType.SELF && locomotionRequest.y > 0.08D,
			plannedSupportDelta,
			vanillaMove.y,
			VANILLA_AUTO_STEP_TOLERANCE);
		boolean confirmedVanillaStep = requiresNoStepReclip && (confirmedVanillaServerTarget
			|| SurfaceNetHybridStep.hasConfirmedVanillaTargetSupport(player,
			entity.getBoundingBox().move(vanillaMove)));
		if (requiresNoStepReclip && !confirmedVanillaStep) {
			// An unconfirmed vanilla auto-step is replaced by a plain sweep of the request.
			baseMove = sweepCompleteMovement(entity, requestedMove);
			SurfaceNetHybridStep.countGate(player, "VANILLA_AUTOSTEP_RECLIP");
		} else if (confirmedVanillaStep) {
			SurfaceNetHybridStep.countGate(player, "VANILLA_AUTOSTEP_KEEP");
		}
		boolean attachedGrip = SurfaceNetClimbGripState.isFreshlyAttached(player);
		if (attachedGrip) {
			SurfaceNetHybridStep.countGate("GATE_ATTACHED");
		}
		// The hybrid step is skipped while freshly attached to a grip.
		if (!attachedGrip) {
			Vec3 hybridStep = SurfaceNetHybridStep.tryStep(player, locomotionRequest, baseMove);
			if (hybridStep != null) {
				SurfaceNetHybridStep.countRescue();
				baseMove = hybridStep;
			}
		}
		// The progress ratio feeds diagnostics only. Example: a 0.2 request whose result moves
		// 0.08 gives 0.4, counted as PROG_STALL and logged.
		double requestedLenSqr = horizontalSqr(locomotionRequest);
		if (requestedLenSqr > 1.0E-8D) {
			double ratio = Math.sqrt(horizontalSqr(baseMove) / requestedLenSqr);
			SurfaceNetHybridStep.countGate(player, ratio > 0.9D ? "PROG_FULL"
				: ratio > 0.5D ? "PROG_HALF" : "PROG_STALL");
			if (ratio <= 0.5D) {
				SurfaceNetHybridStep.logStall(player, locomotionRequest, vanillaMove, baseMove,
					samePreparedXZ && prepared.plannedSupport() != null
						? prepared.plannedSupport().y - entity.getBoundingBox().minY : Double.NaN,
					entity.onGround());
			}
		}
		// If fitting reached support, its move is final. Otherwise the support found at the fitted
		// target decides whether to snap.
		SurfaceFit fittedMove = fitMoveToSurface(entity, baseMove, locomotionRequest, startSupport, plannedSupport);
		baseMove = fittedMove.move();
		AABB target = entity.getBoundingBox().move(baseMove);
		if (fittedMove.support() != null) {
			if (debug) ++debugGroundHits;
			maybePrintDebug();
			return baseMove;
		}
		GroundSupport support = findGroundSupport(entity, target);
		if (support == null) {
			maybePrintDebug();
			return baseMove;
		}
		if (debug) ++debugGroundHits;

		// A positive correction up to the support-limited step lifts the feet. A larger gap with
		// horizontal motion is left alone, so walls are not climbed. A downward gap within the
		// maximum surface drop pulls the feet down if the move was not rising or the entity was on
		// ground.
		double correction = footTargetY(support) - target.minY;
		double maxStep = maxStepForSupport(player, support);
		if (correction > 0.0D && correction <= maxStep) {
			maybePrintDebug();
			return sweepVerticalCorrection(entity, baseMove, correction);
		}
		if (correction > maxStep && horizontalSqr(baseMove) > 1.0E-8D) {
			maybePrintDebug();
			return baseMove;
		}
		boolean maySnapDown = requestedMove.y <= 0.0D || baseMove.y <= 0.0D || entity.onGround();
		if (maySnapDown && correction < 0.0D && correction >= -movementCapabilities(player).maxSurfaceDrop()) {
			maybePrintDebug();
			return sweepVerticalCorrection(entity, baseMove, correction);
		}

		maybePrintDebug();
		return baseMove;
	}

	/**
	 * Pushes a swimming player's box out of surface-net geometry it would sink into. The guard box
	 * is the target widened by 0.18 and by 0.126 vertically; resolution runs at most three
	 * iterations with at most 0.46 push. Velocity into the surface is removed and 12% returned
	 * outward. Example: intoSurface −0.5 gives a rebound of 0.06.
	 */
	private static Vec3 adjustSwimmingSurfaceCollision(Player player, Vec3 requestedMove, Vec3 vanillaMove) {
		if (player == null || player.getAbilities().flying || player.isPassenger() || player.isFallFlying()
			|| SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			return vanillaMove;
		}
		// Accepts the same four scope names as playersEnabled.
		String scope = SmoothTerrainConfigManager.getSurfaceNetCollisionEntityScope();
		if (!"players_only".equals(scope) && !"players".equals(scope) && !"all".equals(scope)
			&& !"entities".equals(scope)) {
			return vanillaMove;
		}

		Vec3 baseMove = vanillaMove == null ? Vec3.ZERO : vanillaMove;
		AABB target = player.getBoundingBox().move(baseMove);
		AABB guard = target.inflate(SWIM_SURFACE_GUARD_MARGIN, 0.126D, SWIM_SURFACE_GUARD_MARGIN);
		CollisionNeighborhood neighborhood = scanCollisionNeighborhood(player.level(),
			guard.inflate(0.32D, 0.22D, 0.32D), target.inflate(0.02D));
		if (!neighborhood.hasSurfaceNet()) {
			return vanillaMove;
		}
		Vec3 push = SurfaceNetCollisionCache.resolveAabbPenetration(
			player.level(), guard, Math.min(3, SmoothTerrainConfigManager.getSdfMaxIterations()),
			Math.max(SmoothTerrainConfigManager.getCollisionEpsilon(), 0.004D), SWIM_SURFACE_MAX_PUSH);
		if (push.lengthSqr() <= 1.0E-10D) {
			return vanillaMove;
		}

		Vec3 corrected = sweepWorldCorrection(player, baseMove, push);
		Vec3 appliedPush = corrected.subtract(baseMove);
		// The push that survives vanilla collision; if it vanishes, the base move is returned and
		// velocity is untouched.
		if (appliedPush.lengthSqr() <= 1.0E-10D) return baseMove;
		Vec3 velocity = player.getDeltaMovement();
		Vec3 normal = appliedPush.normalize();
		double intoSurface = velocity.dot(normal);
		if (intoSurface < -0.005D) {
			Vec3 tangent = velocity.subtract(normal.scale(intoSurface));
			Vec3 rebound = normal.scale(-intoSurface * 0.12D);
			player.setDeltaMovement(tangent.add(rebound));
			player.hasImpulse = true;
		}
		return corrected;
	}

	/**
	 * After a move, marks the player grounded when surface support is close under the feet. It is
	 * skipped while an exact sweep owns the move or surface movement is blocked.
	 */
	public static void updateGroundContact(Entity entity, Vec3 requestedMove) {
		if (!(entity instanceof Player player) || player.isSpectator()) {
			return;
		}
		if (EXACT_SCULPT_VOLUME_SWEEP.get() == player) {
			// The exact sweep decides ground contact for this move.
			return;
		}
		// A wall grip without ground contact keeps the player airborne and stops fall distance
		// from building up.
		SurfaceNetClimbGripState.ContactSnapshot attached = SurfaceNetClimbGripState.attachedContact(player);
		if (attached != null && !attached.groundContact()) {
			entity.verticalCollisionBelow = false;
			entity.setOnGround(false);
			entity.fallDistance = 0.0F;
			return;
		}
		if (surfaceMovementBlocked(player)) {
			return;
		}
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			return;
		}

		if (!playersEnabled()) {
			return;
		}

		AABB box = entity.getBoundingBox();
		GroundSupport support = findCurrentGroundSupport(entity);
		if (support == null) {
			return;
		}
		// Grounding needs all three conditions: feet within 0.30 of the support, a walkable or
		// unknown normal, and landing or resting. A rise only counts as resting when an attached
		// ground grip or a planned step-up explains it.
		boolean closeToGround = hasSurfaceFootContact(box.minY, support, SURFACE_GROUND_CONTACT_EPSILON);
		boolean plausibleSurface = support.normal() == null || support.normal().y >= GROUND_RAY_MIN_NORMAL_Y;
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		// A prepared step-up is a rising move inside a non-jump ground move that planned a
		// support.
		boolean preparedStepUp = prepared != null && prepared.player() == player
			&& prepared.plannedSupport() != null && requestedMove != null
			&& requestedMove.y > 1.0E-5D && prepared.locomotionRequest() != null
			&& prepared.locomotionRequest().y <= 0.08D;
		boolean landingOrResting = (attached != null && attached.groundContact()) || preparedStepUp
			|| requestedMove == null || requestedMove.y <= 1.0E-5D
			|| entity.getDeltaMovement().y <= 1.0E-5D;
		if (closeToGround && plausibleSurface && landingOrResting) {
			entity.verticalCollision = true;
			entity.verticalCollisionBelow = true;
			entity.setOnGroundWithMovement(true, requestedMove == null ? Vec3.ZERO : requestedMove);
		}
	}

	/**
	 * Each tick, pushes a resting player down a slope steeper than their runnable grade. It is
	 * skipped while moving by input, gripping, recovering or airborne.
	 */
	public static void tickSteepSlopeSlide(Entity entity) {
		if (!(entity instanceof Player player) || player.isSpectator() || surfaceMovementBlocked(player)
			|| player.getAbilities().flying
			|| player.isPassenger() || player.isFallFlying() || isWaterBody(player)) {
			return;
		}
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH
			|| !playersEnabled()) {
			return;
		}
		if (SurfaceNetClimbGripState.isAttached(player) || SurfaceNetDownhillFallState.isRecovering(player)
			|| hasLocomotionInput(player) || !player.onGround()) {
			return;
		}

		GroundSupport support = findCurrentGroundSupport(player);
		if (support == null || support.normal() == null
			|| !hasSurfaceFootContact(player.getBoundingBox().minY, support, SURFACE_GROUND_CONTACT_EPSILON)) {
			return;
		}
		SurfaceNetMovementCapabilities capabilities = movementCapabilities(player);
		double grade = surfaceGradeFromNormal(support.normal());
		double acceleration = SurfaceNetSlopePolicy.steepSlopeSlideAcceleration(grade,
			capabilities.runnableGrade(),
			SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.BALANCE));
		if (acceleration <= 0.0D) return;
		Vec3 normal = support.normal().normalize();
		// The horizontal part of an upward surface normal points toward the lower side, so it is
		// used as the downhill direction; flat ground yields null.
		Vec3 downhill = horizontalDirection(new Vec3(normal.x, 0.0D, normal.z));
		if (downhill == null) return;

		Vec3 velocity = player.getDeltaMovement();
		double alreadyDownhill = velocity.x * downhill.x + velocity.z * downhill.z;
		// Acceleration stops once velocity along the downhill direction reaches the policy's
		// terminal speed.
		if (alreadyDownhill >= SurfaceNetSlopePolicy.steepSlopeSlideTerminalSpeed(acceleration)) return;
		player.setDeltaMovement(
			velocity.x + downhill.x * acceleration,
			velocity.y,
			velocity.z + downhill.z * acceleration);
		player.hasImpulse = true;
		SurfaceNetHybridStep.countGate(player, "SLIDE_STEEP");
	}

	/**
	 * Lifts a resting player whose feet sit below the support. The lift is at most the larger of
	 * the support step limit and, for a walkable normal, the climb rise. It applies only when not
	 * moving and not rising faster than 0.08.
	 */
	public static void snapPlayerToSurface(Entity entity) {
		if (!(entity instanceof Player player) || player.isSpectator()) return;
		if (SurfaceNetClimbGripState.isAttached(player) && !SurfaceNetClimbGripState.isGroundAttached(player)) {
			entity.fallDistance = 0.0F;
			return;
		}
		if (surfaceMovementBlocked(player) || player.getAbilities().flying || player.isPassenger() || player.isFallFlying()) return;
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) return;
		if (!playersEnabled()) return;

		Vec3 velocity = entity.getDeltaMovement();
		if (velocity.y > 0.08D) return;
		double movedX = entity.getX() - entity.xOld;
		double movedZ = entity.getZ() - entity.zOld;
		boolean locomotionActive = hasLocomotionInput(player) || movedX * movedX + movedZ * movedZ > 1.0E-6D
			|| velocity.x * velocity.x + velocity.z * velocity.z > 1.0E-5D;
		if (locomotionActive) {
			// Only a resting player is snapped here; moving players are handled during the move.
			return;
		}
		AABB box = entity.getBoundingBox();
		GroundSupport support = findCurrentGroundSupport(entity);
		if (support == null) return;
		double correction = footTargetY(support) - box.minY;
		double maxUp = Math.max(
			maxStepForSupport(player, support),
			support.normal() != null && support.normal().y >= GROUND_RAY_MIN_NORMAL_Y ? maxSurfaceClimbStep(player) : 0.0D);
		// Corrections of 0.003 or less, including every downward one, are ignored.
		if (correction <= 0.003D || correction > maxUp) {
			return;
		}

		// Any lift is accepted when on ground or not rising; a player still rising in the air is
		// only lifted by up to GROUND_FOLLOW_EPSILON.
		boolean stableContact = entity.onGround()
			|| correction <= GROUND_FOLLOW_EPSILON
			|| velocity.y <= 0.0D;
		if (!stableContact) return;

		Vec3 sweptCorrection = sweepVerticalCorrection(entity, Vec3.ZERO, correction);
		if (Math.abs(sweptCorrection.y) <= 1.0E-9D || Math.abs(sweptCorrection.y - correction) > 1.0E-5D) {
			// The correction could not be swept in full; keep the current position.
			return;
		}
		entity.setPos(entity.getX(), entity.getY() + sweptCorrection.y, entity.getZ());
		entity.verticalCollision = true;
		entity.verticalCollisionBelow = true;
		// Downward velocity is cleared once the player is placed on support.
		entity.setOnGroundWithMovement(true, new Vec3(0.0D, Math.min(0.0D, velocity.y), 0.0D));
		if (velocity.y < 0.0D) entity.setDeltaMovement(velocity.x, 0.0D, velocity.z);
	}

	/**
	 * Moves a player onto a walkable surface between 4 above and 7 below the feet, used at spawn.
	 * Returns true when placed, or when already at the surface without penetration. The scan
	 * reaches 0.9 horizontally and 11 vertically around the box.
	 */
	public static boolean snapPlayerToSafeSpawnSurface(Entity entity) {
		if (!(entity instanceof Player player) || player.isSpectator()) {
			return false;
		}
		if (surfaceMovementBlocked(player)) return false;
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			return false;
		}

		if (!playersEnabled()) {
			return false;
		}

		AABB box = entity.getBoundingBox();
		if (SurfaceNetSculptCollisionGuard.hasActiveVolumeInSweep(entity.level(), box, Vec3.ZERO)) {
			return false;
		}
		CollisionNeighborhood neighborhood = scanCollisionNeighborhood(entity.level(), box.inflate(0.9D, 11.0D, 0.9D), box.inflate(0.02D));
		if (!neighborhood.hasSurfaceNet()) {
			return false;
		}
		GroundSupport support = findGroundSupport(entity, box.inflate(0.04D, 0.0D, 0.04D),
			box.minY + SPAWN_SNAP_UP, 11.0D);
		if (support == null || support.normal() == null || support.normal().y < GROUND_RAY_MIN_NORMAL_Y) {
			return false;
		}

		double correction = footTargetY(support) - box.minY;
		if (correction > SPAWN_SNAP_UP || correction < -SPAWN_SNAP_DOWN) {
			return false;
		}
		// Near-zero correction: the penetration push's y is added instead, and no push means the
		// player is already resting and true is returned without moving.
		if (Math.abs(correction) <= 0.003D) {
			// Already at the surface: resolve any remaining penetration instead.
			Vec3 push = SurfaceNetCollisionCache.resolveAabbPenetration(
				entity.level(),
				box,
				SmoothTerrainConfigManager.getSdfMaxIterations(),
				SmoothTerrainConfigManager.getCollisionEpsilon(),
				Math.max(movementCapabilities(player).maxDiscreteStep(), maxSurfaceClimbStep(player))
			);
			if (push.lengthSqr() <= 1.0E-10D) return true;
			correction += push.y;
		}
		Vec3 sweptCorrection = sweepVerticalCorrection(entity, Vec3.ZERO, correction);
		if (Math.abs(sweptCorrection.y - correction) > 1.0E-5D) return false;

		entity.setPos(entity.getX(), entity.getY() + sweptCorrection.y, entity.getZ());
		Vec3 velocity = entity.getDeltaMovement();
		// Horizontal velocity is scaled to 35% and downward velocity removed after placement.
		entity.setDeltaMovement(velocity.x * 0.35D, Math.max(0.0D, velocity.y), velocity.z * 0.35D);
		entity.verticalCollision = true;
		entity.verticalCollisionBelow = true;
		entity.setOnGroundWithMovement(true, new Vec3(0.0D, 0.0D, 0.0D));
		entity.fallDistance = 0.0F;
		return true;
	}

	/**
	 * Stamina ticks on every call. Sprinting counts only on surface-net ground within 0.26 of the
	 * feet, with horizontal travel above 0.05 per tick (0.0025 squared).
	 */
	public static void tickSurfaceStamina(Entity entity) {
		if (!(entity instanceof Player player) || player.isSpectator()) return;
		if (surfaceMovementBlocked(player)) {
			SurfaceNetSkillStats.tickStamina(player, false);
			return;
		}
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			SurfaceNetSkillStats.tickStamina(player, false);
			return;
		}

		if (!playersEnabled()) {
			SurfaceNetSkillStats.tickStamina(player, false);
			return;
		}

		AABB box = player.getBoundingBox();
		GroundSupport support = findCurrentGroundSupport(player);
		if (support == null) {
			SurfaceNetSkillStats.tickStamina(player, false);
			return;
		}
		boolean onSurface = hasSurfaceFootContact(box.minY, support, 0.26D);
		double movedX = player.getX() - player.xOld;
		double movedZ = player.getZ() - player.zOld;
		boolean sprinting = onSurface && player.isSprinting() && movedX * movedX + movedZ * movedZ > 0.0025D;
		SurfaceNetSkillStats.tickStamina(player, sprinting);
	}

	/**
	 * Jump hook for living entities; only players get the slope jump.
	 */
	public static void adjustJump(LivingEntity entity) {
		if (entity instanceof Player player) {
			trySurfaceSlopeJump(player, false);
		}
	}

	/**
	 * Replaces jump velocity on walkable surface-net ground, scaled by skill and raised on slopes.
	 * As a fallback it applies only when not already rising faster than 0.08, and allows a 0.36
	 * foot gap instead of 0.28.
	 */
	public static boolean trySurfaceSlopeJump(Player player, boolean fallbackOnly) {
		if (player == null || player.isSpectator()) {
			return false;
		}
		if (SurfaceNetDownhillFallState.isRecovering(player)) {
			return false;
		}
		if (surfaceMovementBlocked(player) || player.getAbilities().flying || player.isPassenger() || player.isFallFlying()) {
			return false;
		}
		if (SmoothTerrainConfigManager.getSurfaceNetCollisionMode() != SurfaceNetCollisionMode.SDF_LOCAL_BVH) {
			return false;
		}

		if (!playersEnabled()) {
			return false;
		}

		Vec3 velocity = player.getDeltaMovement();
		if (fallbackOnly && velocity.y > 0.08D) {
			return false;
		}

		AABB box = player.getBoundingBox();
		GroundSupport support = findCurrentGroundSupport(player);
		if (support == null || support.normal() == null || support.normal().y < GROUND_RAY_MIN_NORMAL_Y) {
			return false;
		}

		double maxAbove = fallbackOnly ? SURFACE_JUMP_CONTACT_EPSILON : 0.28D;
		if (!hasSurfaceFootContact(box.minY, support, maxAbove)) {
			return false;
		}

		double heightMul = SurfaceNetSkillStats.jumpHeightMultiplier(player);
		double rangeMul = SurfaceNetSkillStats.jumpRangeMultiplier(player);
		Vec3 normal = support.normal().normalize();
		// slope is 1 − normal.y. Example: normal y 0.8 gives slope 0.2, adding 0.016. The base is
		// 0.42 unless the velocity already exceeds 0.08.
		double slope = Math.max(0.0D, 1.0D - Math.max(0.0D, normal.y));
		double baseJumpY = velocity.y > 0.08D ? velocity.y : 0.42D;
		double y = baseJumpY * heightMul + slope * 0.08D;
		SurfaceNetClimbGripState.clearContact(player);
		GRIP_CONTACT_CACHE.remove(player);
		player.setDeltaMovement(velocity.x * rangeMul, y, velocity.z * rangeMul);
		player.setOnGround(false);
		player.fallDistance = 0.0F;
		player.hasImpulse = true;
		SurfaceNetSkillStats.award(player, SurfaceNetSkillStats.Skill.JUMP, player.isSprinting() ? 3 : 2);
		return true;
	}

	/**
	 * Server check for a packet move. Returns the target support when the move is explained as
	 * walking, or as a proven grip, from the current support; otherwise null with a gate counter.
	 * Each earlier check must pass: walkable start touching the feet, horizontal motion, y within
	 * budget plus 0.08, a target ahead, and a correction within budget.
	 */
	private static GroundSupport validatePreparedWalkingCollision(Player player, Vec3 move, GroundSupport startSupport,
		SurfaceNetMovementCapabilities capabilities, boolean serverUpwardImpulse) {
		if (player == null || move == null || capabilities == null) return null;
		if (startSupport == null || startSupport.normal() == null || startSupport.normal().y < GROUND_RAY_MIN_NORMAL_Y) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_NO_START");
			return null;
		}
		if (surfaceMovementBlocked(player)) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_BLOCKED");
			return null;
		}
		if (horizontalSqr(move) <= 1.0E-8D) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_NO_HORIZONTAL");
			return null;
		}
		if (move.y > capabilities.maxSurfaceRise() + 0.08D
			|| move.y < -capabilities.maxSurfaceDrop() - 0.08D) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_MOVE_Y_RANGE");
			return null;
		}
		AABB box = player.getBoundingBox();
		if (!hasSurfaceFootContact(box.minY, startSupport, SURFACE_GROUND_CONTACT_EPSILON)) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_START_CONTACT");
			return null;
		}
		AABB horizontalTarget = box.move(move.x, 0.0D, move.z).inflate(0.02D, 0.0D, 0.02D);
		double probeTop = box.minY + capabilities.maxSurfaceRise() + 0.20D;
		double probeReach = capabilities.maxSurfaceRise() + capabilities.maxSurfaceDrop() + 0.40D;
		GroundSupport targetSupport = findGroundSupport(player, horizontalTarget, probeTop, probeReach);
		if (targetSupport == null || targetSupport.normal() == null
			|| targetSupport.normal().y < GROUND_RAY_MIN_NORMAL_Y) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_NO_TARGET");
			return null;
		}
		double desiredTargetY = footTargetY(targetSupport);
		double correction = desiredTargetY - box.minY;
		if (correction > capabilities.maxSurfaceRise() + 1.0E-6D
			|| correction < -capabilities.maxSurfaceDrop() - 1.0E-6D) {
			SurfaceNetHybridStep.countGate(player, "SRVVAL_CORRECTION");
			return null;
		}
		// The packet's end height must lie between 0.20 below and 0.42 above the foot target.
		// Example: box bottom 64.0, move.y 0.2, target 64.3 gives −0.1, accepted.
		double endpointGap = box.minY + move.y - desiredTargetY;
		if (endpointGap < -0.20D || endpointGap > 0.42D) {
			SurfaceNetHybridStep.logServerReject(player, "ENDPOINT_GAP", move.y, endpointGap, correction);
			SurfaceNetHybridStep.countGate(player, "SRVVAL_ENDPOINT");
			return null;
		}
		double horizontalDistance = Math.sqrt(horizontalSqr(move));
		double rise = targetSupport.y() - startSupport.y();
		// A level or falling route is accepted, but a grip proof is still refreshed so a bounded
		// grip delta can be clamped.
		if (rise <= 0.003D) {
			if (!serverUpwardImpulse && SurfaceNetClimbGripState.isActive(player)
				&& SurfaceNetSlopePolicy.isBoundedServerGripDelta(
					move.y, capabilities.gripUpSpeed(), SERVER_GRIP_DELTA_TOLERANCE)) {
				refreshAuthoritativeServerGripContact(player, move, startSupport, capabilities);
			}
			return targetSupport;
		}

		// The grade combines the measured rise over distance with the slope the normals show along
		// the move.
		double measuredGrade = rise / Math.max(horizontalDistance, 1.0E-5D);
		double directionalGrade = Math.max(uphillRiseFromNormal(startSupport.normal(), move.x, move.z),
			uphillRiseFromNormal(targetSupport.normal(), move.x, move.z))
			/ Math.max(horizontalDistance, 1.0E-5D);
		double grade = uphillGrade(startSupport, targetSupport, measuredGrade, directionalGrade);
		boolean continuousSheet = isContinuousSupportChange(startSupport, targetSupport, move.x, move.z, rise);
		// A continuous sheet within the runnable grade is accepted outright.
		if (continuousSheet && capabilities.canRun(grade)) {
			return targetSupport;
		}
		// A discrete step must fit the rise budget, not face a taller rise just ahead, and pass
		// the lip policy.
		double serverRequiredRise = Math.max(rise, correction);
		if (capabilities.canRun(grade)
			&& SurfaceNetMovementMath.canFollowRise(serverRequiredRise,
				false, capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())
			&& surmountableStep(player, move.x, move.z, horizontalDistance, targetSupport)
			&& SurfaceNetSlopePolicy.mayTraverseRisingLip(true, serverRequiredRise, continuousSheet, grade,
				capabilities.runnableGrade(), false, false)) {
			return targetSupport;
		}
		// Beyond a runnable grade the rise needs a server-proven grip contact.
		boolean gripActive = SurfaceNetClimbGripState.isActive(player);
		boolean gripContact = false;
		if (!serverUpwardImpulse && gripActive && capabilities.canGrip(grade)
			&& SurfaceNetSlopePolicy.isBoundedServerGripDelta(
				move.y, capabilities.gripUpSpeed(), SERVER_GRIP_DELTA_TOLERANCE)) {
			gripContact = refreshAuthoritativeServerGripContact(player, move, startSupport, capabilities);
		}
		boolean continuous = continuousSheet && gripActive && gripContact
			&& capabilities.canGrip(grade);
		boolean discrete = !continuous && gripActive && gripContact
			&& SurfaceNetMovementMath.canFollowRise(serverRequiredRise,
				false, capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())
			&& surmountableStep(player, move.x, move.z, horizontalDistance, targetSupport)
			&& SurfaceNetSlopePolicy.mayTraverseRisingLip(true, serverRequiredRise, continuousSheet, grade,
				capabilities.runnableGrade(), gripActive, gripContact);
		if (!continuous && !discrete) {
			SurfaceNetHybridStep.logServerReject(player, "ASCENT_PROOF", move.y, rise, grade);
			SurfaceNetHybridStep.countGate(player, "SRVVAL_ASCENT_PROOF");
			return null;
		}
		return targetSupport;
	}

	/**
	 * Shapes a self-driven ground move. Horizontal speed is scaled by smoothed slope grade, sprint
	 * and downhill multipliers, clamped to 0.30..3.25, then support is probed at the scaled
	 * target. A rising route that may be followed, or a drop within budget, gets y replaced by the
	 * correction and is marked as walking collision with a support ceiling.
	 */
	private static PreparedGroundMove prepareSurfaceGroundMovement(
		Player player, Vec3 move, GroundSupport support, SurfaceNetMovementCapabilities capabilities
	) {
		if (player == null || move == null) {
			SurfaceNetHybridStep.countGate(player, "PREP_NULL");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		if (support == null || support.normal() == null) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_NO_SUPPORT");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		if (support.normal().y < SLOPE_NORMAL_Y_MIN) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_STEEP_GROUND");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		// On the client only: with no input the move is not shaped.
		if (player.level().isClientSide && !hasLocomotionInput(player)) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_NO_INPUT");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		if (horizontalSqr(move) <= 1.0E-8D) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_NO_HORIZONTAL");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		if (move.y > 0.08D) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_JUMPING");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}
		if (!hasSurfaceFootContact(player.getBoundingBox().minY, support, SURFACE_GROUND_CONTACT_EPSILON)) {
			clearSmoothedGrade(player);
			SurfaceNetHybridStep.countGate(player, "PREP_GAP");
			return new PreparedGroundMove(move, move, null, false, Double.NaN);
		}

		double horizontal = Math.sqrt(horizontalSqr(move));
		double tangentY = tangentYFromNormal(support.normal(), move.x, move.z);
		double directionalGrade = horizontal <= 1.0E-5D ? 0.0D : tangentY / horizontal;
		double uphillGrade = Math.max(0.0D, directionalGrade);
		double downhillGrade = Math.max(0.0D, -directionalGrade);
		double movementScale = 1.0D;
		// Uphill and downhill grades are eased per player and stored as floats; the entry is
		// removed once both reach zero.
		WeakHashMap<Player, GradeState> gradeStates = SMOOTHED_GRADES.get();
		GradeState gradeState = gradeStates.get(player);
		double previousGrade = gradeState == null ? 0.0D : gradeState.value;
		double previousDownGrade = gradeState == null ? 0.0D : gradeState.downValue;
		double smoothedGrade = SurfaceNetSlopePolicy.easedUphillGrade(
			previousGrade, uphillGrade, downhillGrade);
		double smoothedDownGrade = SurfaceNetSlopePolicy.easedUphillGrade(
			previousDownGrade, downhillGrade, uphillGrade);
		if (smoothedGrade <= 0.0D && smoothedDownGrade <= 0.0D) {
			if (gradeState != null) {
				gradeStates.remove(player);
			}
		} else if (gradeState == null) {
			gradeStates.put(player, new GradeState((float) smoothedGrade, (float) smoothedDownGrade));
		} else {
			gradeState.value = (float) smoothedGrade;
			gradeState.downValue = (float) smoothedDownGrade;
		}
		// Uphill slowdown applies only above a smoothed grade of 0.035.
		if (smoothedGrade > 0.035D) {
			movementScale *= uphillSpeedScaleForGrade(player, smoothedGrade);
		}
		if (player.isSprinting()) {
			double sprintMultiplier = SurfaceNetSlopePolicy.directionalSprintMultiplier(
				SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player), smoothedGrade, smoothedDownGrade);
			movementScale *= sprintMultiplier;
		}
		if (smoothedDownGrade >= DOWNHILL_BOOST_MIN_GRADE) {
			movementScale *= SurfaceNetSkillStats.downhillSpeedMultiplier(player, smoothedDownGrade);
		}
		movementScale = clamp(movementScale, 0.30D, 3.25D);
		// The unscaled request is reused when the scale is within 1e-6 of 1.
		Vec3 locomotionRequest = Math.abs(movementScale - 1.0D) <= 1.0E-6D ? move
			: new Vec3(SurfaceNetSlopePolicy.scaledComponent(move.x, movementScale), move.y,
				SurfaceNetSlopePolicy.scaledComponent(move.z, movementScale));
		AABB box = player.getBoundingBox();
		AABB horizontalTarget = box.move(locomotionRequest.x, 0.0D, locomotionRequest.z).inflate(0.02D, 0.0D, 0.02D);
		// The probe starts rise + 0.20 above the feet and reaches over rise, drop and 0.40.
		// Example: rise 0.6, drop 1.0 gives a top at minY + 0.8 and reach 2.0, down to minY − 1.2.
		double probeTop = box.minY + capabilities.maxSurfaceRise() + 0.20D;
		double probeReach = capabilities.maxSurfaceRise() + capabilities.maxSurfaceDrop() + 0.40D;
		GroundSupport targetSupport = findGroundSupport(player, horizontalTarget, probeTop, probeReach);
		if (targetSupport == null || targetSupport.normal() == null
			|| targetSupport.normal().y < GROUND_RAY_MIN_NORMAL_Y) {
			SurfaceNetHybridStep.countGate(player, "PREP_NO_TARGET");
			return new PreparedGroundMove(locomotionRequest, locomotionRequest, null, false, Double.NaN);
		}
		double correction = footTargetY(targetSupport) - box.minY;
		double sheetCorrection = targetSupport.y() + SmoothTerrainConfigManager.getCollisionEpsilon() - box.minY;
		double horizontalDistance = Math.sqrt(horizontalSqr(locomotionRequest));
		SurfaceNetHybridStep.logRise(player, sheetCorrection, correction, support.normal().y, horizontalDistance,
			Math.sqrt(horizontalSqr(move)), movementScale, true);
		SurfaceNetHybridStep.logProfile(player, horizontalDistance, Math.sqrt(horizontalSqr(move)),
			movementScale, Math.max(0.0D, directionalGrade), smoothedGrade, smoothedDownGrade,
			support.normal().y);
		SurfaceNetHybridStep.logGeometry(player, support.y() + SmoothTerrainConfigManager.getCollisionEpsilon(),
			footTargetY(support), support.normal());
		Vec3 entering = locomotionRequest;
		double rise = targetSupport.y() - support.y();
		double targetDirectionalGrade = horizontalDistance <= 1.0E-5D ? 0.0D
			: Math.max(uphillRiseFromNormal(support.normal(), locomotionRequest.x, locomotionRequest.z),
				uphillRiseFromNormal(targetSupport.normal(), locomotionRequest.x, locomotionRequest.z))
				/ horizontalDistance;
		double grade = rise <= 0.0D ? 0.0D
			: uphillGrade(support, targetSupport, rise / Math.max(horizontalDistance, 1.0E-5D),
				targetDirectionalGrade);
		// Either the support or the feet target rises by more than 0.003 ahead.
		boolean risesAhead = rise > 0.003D || correction > 0.003D;
		if (risesAhead) {
			double runnableGrade = capabilities.runnableGrade();
			boolean runnable = capabilities.canRun(grade);
			boolean gripActive = SurfaceNetClimbGripState.isActive(player);
			boolean gripContact = SurfaceNetClimbGripState.isFreshlyAttached(player);
			boolean climbable = gripActive && gripContact && capabilities.canGrip(grade);
			boolean continuousSheet = isContinuousSupportChange(support, targetSupport,
				locomotionRequest.x, locomotionRequest.z, rise);
			boolean continuous = continuousSheet && (runnable || climbable);
			double requiredRise = Math.max(rise, correction);
			boolean shortTransition = !continuous
				&& SurfaceNetMovementMath.canFollowRise(requiredRise, false, capabilities.maxDiscreteStep(),
					capabilities.maxSurfaceRise())
				&& surmountableStep(player, locomotionRequest.x, locomotionRequest.z, horizontalDistance,
					targetSupport)
				&& SurfaceNetSlopePolicy.mayTraverseRisingLip(true, requiredRise, continuousSheet, grade,
					runnableGrade, gripActive, gripContact);
			// A blocked rising route returns the request unchanged with no walking collision,
			// leaving vanilla to collide it.
			if (!continuous && !shortTransition) {
				SurfaceNetHybridStep.countGate(player, grade > runnableGrade ? "PREP_WALL_GRADE"
					: "PREP_RISE_BUDGET");
				return new PreparedGroundMove(entering, entering, targetSupport, false, Double.NaN);
			}
			if (!SurfaceNetMovementMath.canFollowRise(requiredRise, continuous,
				capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())) {
				SurfaceNetHybridStep.countGate(player, "PREP_RISE_TOO_HIGH");
				return new PreparedGroundMove(entering, entering, targetSupport, false, Double.NaN);
			}
			// Rising route allowed: y becomes the correction, so the move lands on the target
			// support.
			Vec3 attached = new Vec3(entering.x, correction, entering.z);
			return new PreparedGroundMove(attached, entering, targetSupport, true,
				walkingSupportCeiling(box.minY, support, targetSupport));
		}

		// A drop within the surface budget is attached to the lower support the same way.
		if (correction < -0.003D && correction >= -capabilities.maxSurfaceDrop()) {
			Vec3 attached = new Vec3(entering.x, correction, entering.z);
			return new PreparedGroundMove(attached, entering, targetSupport, true,
				walkingSupportCeiling(box.minY, support, targetSupport));
		}
		// Flat or tiny rise: the move is unchanged but still counts as walking collision.
		SurfaceNetHybridStep.countGate(correction > 0.0005D ? "PREP_FLAT_TINY_RISE" : "PREP_FLAT");
		return new PreparedGroundMove(entering, entering, targetSupport, true,
			walkingSupportCeiling(box.minY, support, targetSupport));
	}

	/**
	 * Per-thread, weakly keyed eased grade state per player, read and written only by
	 * prepareSurfaceGroundMovement and cleared by clearSmoothedGrade.
	 */
	private static final ThreadLocal<WeakHashMap<Player, GradeState>> SMOOTHED_GRADES =
		ThreadLocal.withInitial(WeakHashMap::new);
	private static final double STEP_CLIMB_GRADE_CAP = 2.0D;

	/**
	 * Eased uphill and downhill grades from the previous prepared move.
	 */
	private static final class GradeState {
		float value;
		float downValue;

		GradeState(float value, float downValue) {
			this.value = value;
			this.downValue = downValue;
		}
	}

	private static void clearSmoothedGrade(Player player) {
		if (player != null) {
			SMOOTHED_GRADES.get().remove(player);
		}
	}

	private static PreparedMovement preparedMovement(Player player) {
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		return prepared != null && prepared.player() == player ? prepared : null;
	}

	/**
	 * Prepared intent with x and z replaced by the collision request's when they differ; y always
	 * comes from the prepared request.
	 */
	private static Vec3 collisionIntent(PreparedMovement prepared, Vec3 collisionRequest) {
		if (prepared == null || prepared.locomotionRequest() == null) return collisionRequest;
		Vec3 intent = prepared.locomotionRequest();
		if (collisionRequest != null && !SurfaceNetCollisionMath.sameHorizontalRequest(intent.x, intent.z,
			collisionRequest.x, collisionRequest.z)) {
			return new Vec3(collisionRequest.x, intent.y, collisionRequest.z);
		}
		return intent;
	}

	/**
	 * True when a server packet rises more than the plan explains, within 0.158. Client moves,
	 * non-rising moves, non-packet and grip moves are exempt. So are vanilla vertical routes
	 * (levitation, auto spin attack, climbable, lava, walkable powder snow) and moves with a
	 * proven impulse.
	 */
	private static boolean requiresAuthoritativeSurfaceWallStop(Player player, Vec3 requestedMove,
		PreparedMovement prepared) {
		if (player == null || player.level().isClientSide || requestedMove == null || requestedMove.y <= 1.0E-7D
			|| prepared == null || prepared.moverType() != MoverType.PLAYER || prepared.gripMove()
			|| SurfaceNetSlopePolicy.isVanillaVerticalRoute(player.hasEffect(MobEffects.LEVITATION),
				player.isAutoSpinAttack(), player.onClimbable(), player.isInLava(),
				player.getInBlockState().is(Blocks.POWDER_SNOW) && PowderSnowBlock.canEntityWalkOnPowderSnow(player))
			|| SERVER_UPWARD_IMPULSE_PROOF.get() == player) {
			return false;
		}
		double plannedSupportDelta = plannedSupportDelta(prepared, player.getBoundingBox().minY);
		double riseTolerance = 0.158D;
		boolean explained = SurfaceNetSlopePolicy.isServerWalkingRiseExplained(prepared.walkingCollision(),
			requestedMove.y, plannedSupportDelta, riseTolerance);
		if (!explained) {
			SurfaceNetHybridStep.logServerReject(player,
				prepared.walkingCollision() ? "RISE_OVER_BUDGET" : "NO_WALKING_ROUTE", requestedMove.y,
				plannedSupportDelta, horizontalSqr(requestedMove));
		}
		return !explained;
	}

	/**
	 * hasHardVanilla is only gathered when debug collection is requested.
	 */
	private record CollisionNeighborhood(boolean hasSurfaceNet, boolean hasHardVanilla) {
	}

	/**
	 * y is the percentile sample height, ceilingY the highest sample, samples the number of
	 * heightfield hits.
	 */
	private record GroundSupport(double y, Vec3 normal, int samples, double ceilingY) {
	}

	private record SurfaceFit(Vec3 move, GroundSupport support) {
	}

	private record GripSurface(Vec3 normal, boolean groundContact) {
	}

	/**
	 * A cached grip ray valid for one tick at one position and one intent direction.
	 */
	private record GripContactCacheEntry(WeakReference<BlockGetter> level, long tick, double x, double y, double z, Vec3 intent,
		SurfaceNetCollisionCache.RayHit hit) {
	}

	/**
	 * A cached body-ray search valid for one tick, position, box size and grip grade; it may hold
	 * a null surface.
	 */
	private record InitialBodyGripCacheEntry(WeakReference<BlockGetter> level, long tick, double x, double y, double z,
		double width, double height, double gripGrade, GripSurface surface) {
	}

	/**
	 * Upward grip budget for one tick and level; it resets when either changes.
	 */
	private static final class ServerGripBudgetEntry {
		private BlockGetter level;
		private long tick = Long.MIN_VALUE;
		private double usedUp;
	}

	/**
	 * Synchronized weak maps, so entries disappear once a player is no longer referenced
	 * elsewhere.
	 */
	private static final Map<Player, GripContactCacheEntry> GRIP_CONTACT_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Player, InitialBodyGripCacheEntry> INITIAL_BODY_GRIP_CACHE =
		Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Player, ServerGripBudgetEntry> SERVER_GRIP_BUDGETS =
		Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Markers hold the player for the current move; every check compares them against the entity
	 * by identity.
	 */
	private static final ThreadLocal<PreparedMovement> PREPARED_MOVEMENT = new ThreadLocal<>();
	private static final ThreadLocal<Player> EXACT_SCULPT_VOLUME_SWEEP = new ThreadLocal<>();
	private static final ThreadLocal<Player> CONSERVATIVE_SCULPT_FALLBACK = new ThreadLocal<>();
	private static final ThreadLocal<ExactMovementScope> EXACT_SCULPT_SWEEP_STATE =
		ThreadLocal.withInitial(ExactMovementScope::new);
	private static final ThreadLocal<Player> SERVER_GRIP_PROOF = new ThreadLocal<>();
	private static final ThreadLocal<Player> SERVER_UPWARD_IMPULSE_PROOF = new ThreadLocal<>();
	private static final ThreadLocal<Player> SERVER_PACKET_ENFORCEMENT = new ThreadLocal<>();
	private static final ThreadLocal<ServerPacketMovementResult> SERVER_PACKET_RESULT = new ThreadLocal<>();
	private static final ThreadLocal<ServerMovePacketContext> SERVER_MOVE_PACKET = new ThreadLocal<>();
	/** Per-thread counter for move packet scope ids. */
	private static final ThreadLocal<long[]> SERVER_MOVE_PACKET_SEQUENCE =
		ThreadLocal.withInitial(() -> new long[1]);
	/**
	 * A one-entry cache of the last support found on this thread, keyed by entity, level, tick,
	 * exact position and box size.
	 */
	private static final ThreadLocal<CurrentGroundSupport> CURRENT_GROUND_SUPPORT = new ThreadLocal<>();
	private static final ThreadLocal<GroundSupportScratch> GROUND_SUPPORT_SCRATCH =
		ThreadLocal.withInitial(GroundSupportScratch::new);
	private static final ThreadLocal<BlockPos.MutableBlockPos> GROUND_SUPPORT_SOURCE_POS =
		ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
	private static final ThreadLocal<BlockPos.MutableBlockPos> NEIGHBORHOOD_SCAN_POS =
		ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);
	private static final Vec3 GROUND_RAY_DOWN = new Vec3(0.0D, -1.0D, 0.0D);
	/**
	 * Final position of an enforced packet move, tagged with its packet scope id and whether the
	 * exact snapshot was still valid.
	 */
	public record ServerPacketMovementResult(Player player, Vec3 position, long packetScopeId,
		boolean exactSurfaceProof, long diagnosticSession, long diagnosticCorrelation) {}
	private record ServerMovePacketContext(Player player, boolean hasPosition, long packetScopeId) {}
	/**
	 * Everything decided at prepare time for one move. plannedSupport and supportCeilingY are
	 * absent or NaN unless a walking route was found.
	 */
	private record PreparedMovement(
		Player player,
		MoverType moverType,
		GroundSupport startSupport,
		GroundSupport plannedSupport,
		Vec3 locomotionRequest,
		boolean gripMove,
		SurfaceNetMovementCapabilities capabilities,
		boolean walkingCollision,
		double supportCeilingY
	) {
	}
	private record PreparedGroundMove(Vec3 move, Vec3 locomotionRequest, GroundSupport targetSupport, boolean walkingCollision,
		double supportCeilingY) {
	}
	/**
	 * Cache key fields use exact double equality, so any movement at all misses the cache.
	 */
	private record CurrentGroundSupport(Entity entity, BlockGetter level, long tick, double x, double y, double z, double width, double height, GroundSupport support) {
	}
	/**
	 * Nine slots match the nine sample points in collectGroundSamples; add ignores anything beyond
	 * them.
	 */
	private static final class GroundSupportScratch {
		final double[] heights = new double[9];
		final double[] xs = new double[9];
		final double[] zs = new double[9];
		int count;
		void reset() { count = 0; }
		void add(double height, double x, double z) {
			if (count >= heights.length) return;
			heights[count] = height;
			xs[count] = x;
			zs[count] = z;
			++count;
		}
	}

	/**
	 * One per thread. plan and sweep are reused and cleared in place; depth counts nested moves
	 * and poisoned marks a nested or conflicting call.
	 */
	private static final class ExactMovementScope {
		final SurfaceNetSculptCollisionGuard.ExactSweepPlan plan =
			new SurfaceNetSculptCollisionGuard.ExactSweepPlan();
		final SurfaceNetCollisionCache.ExactPlayerSweep sweep =
			new SurfaceNetCollisionCache.ExactPlayerSweep();
		Player player;
		Vec3 plannedRequest;
		boolean active;
		boolean poisoned;
		int depth;

		void clear() {
			player = null;
			plannedRequest = null;
			active = false;
			poisoned = false;
			depth = 0;
			plan.clear();
			sweep.clear();
		}
	}

	/**
	 * Debug counters reported by maybePrintDebug.
	 */
	private static long debugAdjustCalls;
	private static long debugGroundHits;
	private static long debugHardFallbacks;
	private static long debugSdfPushes;
	private static long debugLastPrintNanos;

	/**
	 * Any of four scope names enables player collision.
	 */
	private static boolean playersEnabled() {
		String scope = SmoothTerrainConfigManager.getSurfaceNetCollisionEntityScope();
		return "all".equals(scope) || "entities".equals(scope) || "players_only".equals(scope) || "players".equals(scope);
	}

	/**
	 * Sum of strafe and forward input above 0.01.
	 */
	private static boolean hasLocomotionInput(Player player) {
		return player != null && Math.abs(player.xxa) + Math.abs(player.zza) > 0.01F;
	}

	/**
	 * Player input, or a packet-driven prepared move, counts as locomotion.
	 */
	private static boolean isLocomotionMove(Player player) {
		PreparedMovement prepared = preparedMovement(player);
		return hasLocomotionInput(player) || prepared != null && prepared.moverType() == MoverType.PLAYER;
	}

	/**
	 * Null counts as blocked, as do flying, riding, being in a water body and gliding.
	 */
	private static boolean surfaceMovementBlocked(Player player) {
		return player == null || player.getAbilities().flying || player.isPassenger()
			|| SurfaceNetClimbGripState.isWaterBody(player) || player.isFallFlying();
	}

	private static boolean waterMovementOnly(Player player) {
		return SurfaceNetClimbGripState.isWaterBody(player);
	}

	private static boolean isWaterBody(Player player) {
		return SurfaceNetClimbGripState.isWaterBody(player);
	}

	/**
	 * Server only. Finds a grip surface in order: the retained previous contact, the movement or
	 * look direction, the look direction if it differs by more than about 10°, then body rays for
	 * a rising move with no previous contact. Success records the contact and sets
	 * SERVER_GRIP_PROOF; failure or pushing away clears it.
	 */
	private static boolean refreshAuthoritativeServerGripContact(Player player, Vec3 receivedMove,
		GroundSupport currentSupport, SurfaceNetMovementCapabilities capabilities) {
		if (player == null || player.level().isClientSide || receivedMove == null || capabilities == null
			|| !SurfaceNetClimbGripState.isActive(player) || isWaterBody(player)) {
			return false;
		}
		SurfaceNetClimbGripState.ContactSnapshot previous = SurfaceNetClimbGripState.attachedContact(player);
		Vec3 receivedDirection = horizontalDirection(receivedMove);
		GripSurface gripSurface = null;
		// A previous contact is kept only while the server-side ray still finds it.
		if (previous != null
			&& (receivedDirection == null || !pushesAwayFromGrip(receivedDirection, previous.normal()))) {
			SurfaceNetCollisionCache.RayHit retained = findRetainedGripContact(player, previous);
			if (retained != null && retained.normal() != null) {
				gripSurface = new GripSurface(retained.normal(), previous.groundContact());
			}
		}
		Vec3 lookDirection = horizontalDirection(player.getLookAngle());
		// Prefer the movement direction; fall back to the look direction.
		Vec3 proofDirection = receivedDirection != null ? receivedDirection : lookDirection;
		if (!validGripSurface(gripSurface, capabilities) && proofDirection != null) {
			GripSurface candidate = findGripClimbSurface(player, proofDirection, currentSupport);
			if (validGripSurface(candidate, capabilities)) gripSurface = candidate;
		}
		// If look and movement directions differ, also try the look direction.
		if (!validGripSurface(gripSurface, capabilities) && receivedDirection != null && lookDirection != null
			&& lookDirection.dot(receivedDirection) < 0.985D) {
			GripSurface candidate = findGripClimbSurface(player, lookDirection, currentSupport);
			if (validGripSurface(candidate, capabilities)) gripSurface = candidate;
		}
		// Without a previous contact, a rising move may establish one from body-height rays.
		if (!validGripSurface(gripSurface, capabilities) && previous == null && receivedMove.y > 0.015D) {
			GripSurface candidate = findInitialBodyGripSurface(player, capabilities);
			if (validGripSurface(candidate, capabilities)) gripSurface = candidate;
		}
		if (!validGripSurface(gripSurface, capabilities)
			|| (receivedDirection != null && pushesAwayFromGrip(receivedDirection, gripSurface.normal()))) {
			SurfaceNetClimbGripState.clearContact(player);
			return false;
		}

		Vec3 normal = stableOutwardNormal(gripSurface.normal(), previous, gripSurface.groundContact());
		// Projection of world up onto the surface plane, up − n(n·up). A vertical wall normal
		// (1,0,0) gives (0,1,0); flat ground gives zero and is rejected.
		Vec3 upPlane = new Vec3(-normal.x * normal.y, 1.0D - normal.y * normal.y, -normal.z * normal.y);
		if (upPlane.lengthSqr() <= 1.0E-8D) {
			SurfaceNetClimbGripState.clearContact(player);
			return false;
		}
		Vec3 tangent = previous != null && previous.tangent() != null && previous.tangent().lengthSqr() > 1.0E-8D
			? previous.tangent().normalize() : upPlane.normalize();
		SurfaceNetClimbGripState.recordAttachedContact(player, normal, tangent, gripSurface.groundContact());
		SERVER_GRIP_PROOF.set(player);
		return true;
	}

	/**
	 * The grade must lie between the climb start grade and the player's grip grade; a null or zero
	 * normal is invalid.
	 */
	private static boolean validGripSurface(GripSurface surface, SurfaceNetMovementCapabilities capabilities) {
		if (surface == null || surface.normal() == null || capabilities == null || surface.normal().lengthSqr() <= 1.0E-8D) {
			return false;
		}
		double grade = surfaceGradeFromNormal(surface.normal());
		double minimum = surface.groundContact() ? GRIP_CLIMB_GROUND_MIN_GRADE : GRIP_CLIMB_MIN_GRADE;
		return grade >= minimum && grade <= capabilities.gripGrade();
	}

	/**
	 * Searches heights lowest first and directions in array order; the first valid hit wins. The
	 * result, null included, is cached for the tick.
	 */
	private static GripSurface findInitialBodyGripSurface(Player player, SurfaceNetMovementCapabilities capabilities) {
		if (player == null || capabilities == null) return null;
		AABB box = player.getBoundingBox();
		long tick = player.level().getGameTime();
		InitialBodyGripCacheEntry cached = INITIAL_BODY_GRIP_CACHE.get(player);
		if (cached != null && cached.level().get() == player.level() && cached.tick() == tick
			&& distanceSqr(cached.x(), cached.y(), cached.z(), player.getX(), player.getY(), player.getZ()) < 1.0E-5D
			&& Math.abs(cached.width() - box.getXsize()) <= 1.0E-6D
			&& Math.abs(cached.height() - box.getYsize()) <= 1.0E-6D
			&& Math.abs(cached.gripGrade() - capabilities.gripGrade()) <= 1.0E-9D) {
			return cached.surface();
		}

		GripSurface result = null;
		for (double height : SERVER_BODY_CONTACT_HEIGHTS) {
			Vec3 origin = new Vec3(player.getX(), player.getY() + height, player.getZ());
			for (Vec3 direction : SERVER_BODY_CONTACT_DIRECTIONS) {
				double reach = bodyContactRayReach(player, direction);
				SurfaceNetCollisionCache.RayHit hit = betterGripContact(null,
					SurfaceNetCollisionCache.raycast(player.level(), origin, direction, reach, -1.0D), direction);
				if (hit == null || hit.normal() == null) continue;
				GripSurface candidate = new GripSurface(hit.normal(), false);
				if (validGripSurface(candidate, capabilities)) {
					result = candidate;
					break;
				}
			}
			if (result != null) break;
		}
		INITIAL_BODY_GRIP_CACHE.put(player, new InitialBodyGripCacheEntry(new WeakReference<>(player.level()),
			tick, player.getX(), player.getY(), player.getZ(), box.getXsize(), box.getYsize(),
			capabilities.gripGrade(), result));
		return result;
	}

	/**
	 * Builds a grip-climb move along the surface, or returns null and clears contact when the grip
	 * is lost. Release happens on walkable ground under the feet, on pushing away, with no
	 * surface, or with a grade outside the grip window.
	 */
	private static Vec3 tryGripClimbMove(Player player, Vec3 requestedMove, GroundSupport currentSupport,
		SurfaceNetMovementCapabilities capabilities) {
		if (player == null || !SurfaceNetClimbGripState.isActive(player)
			|| SurfaceNetDownhillFallState.isRecovering(player)
			|| isWaterBody(player) || requestedMove == null) {
			SurfaceNetHybridStep.countGate(player, "GRIP_INACTIVE");
			return null;
		}
		double inputSpeed = Math.sqrt(horizontalSqr(requestedMove));
		Vec3 intent = inputSpeed >= GRIP_INPUT_MIN_SPEED ? horizontalDirection(requestedMove) : null;
		SurfaceNetClimbGripState.ContactSnapshot previous = SurfaceNetClimbGripState.attachedContact(player);
		if (previous != null && currentSupport != null && currentSupport.normal() != null
			&& currentSupport.normal().lengthSqr() > 1.0E-8D) {
			double footGap = surfaceFootGap(player.getBoundingBox().minY, currentSupport);
			double supportGrade = surfaceGradeFromNormal(currentSupport.normal());
			if (SurfaceNetSlopePolicy.shouldReleaseGroundGrip(previous.groundContact(), footGap,
				-GROUND_CONTACT_EPSILON, SURFACE_GROUND_CONTACT_EPSILON, supportGrade,
				capabilities.runnableGrade())) {
				// Walkable ground under the feet hands control back to normal support movement.
				SurfaceNetClimbGripState.clearContact(player);
				GRIP_CONTACT_CACHE.remove(player);
				SurfaceNetHybridStep.countGate(player, "GRIP_RELEASED_TO_GROUND");
				return null;
			}
		}

		if (previous != null && intent != null && pushesAwayFromGrip(intent, previous.normal())) {
			SurfaceNetClimbGripState.clearContact(player);
			GRIP_CONTACT_CACHE.remove(player);
			SurfaceNetHybridStep.countGate(player, "GRIP_PUSHED_AWAY");
			return null;
		}

		GripSurface gripSurface = null;
		if (previous != null) {
			SurfaceNetCollisionCache.RayHit retained = findRetainedGripContact(player, previous);
			if (retained != null && retained.normal() != null) {
				gripSurface = new GripSurface(retained.normal(), previous.groundContact());
			}
		}
		if (gripSurface == null && intent != null) {
			AABB box = player.getBoundingBox();
			GroundSupport support = currentSupport;
			if (support != null) {
				gripSurface = findGripClimbSurface(player, intent, support);
			} else {
				CollisionNeighborhood neighborhood = scanCollisionNeighborhood(player.level(),
					box.inflate(0.33D, 0.75D, 0.33D), box.inflate(0.02D));
				if (neighborhood.hasSurfaceNet()) {
					gripSurface = findGripClimbSurface(player, intent, null);
				}
			}
		}
		if (gripSurface == null || gripSurface.normal() == null) {
			SurfaceNetClimbGripState.clearContact(player);
			SurfaceNetHybridStep.countGate(player, "GRIP_NO_SURFACE");
			return null;
		}

		Vec3 normal = stableOutwardNormal(gripSurface.normal(), previous, gripSurface.groundContact());
		double grade = surfaceGradeFromNormal(normal);
		double minGrade = gripSurface.groundContact() ? GRIP_CLIMB_GROUND_MIN_GRADE : GRIP_CLIMB_MIN_GRADE;
		if (grade < minGrade || grade > capabilities.gripGrade()) {
			SurfaceNetClimbGripState.clearContact(player);
			SurfaceNetHybridStep.logGripReject(player, grade, minGrade, capabilities.gripGrade(), gripSurface.groundContact());
			SurfaceNetHybridStep.countGate(player, "GRIP_GRADE_RANGE");
			return null;
		}
		Vec3 upPlane = new Vec3(-normal.x * normal.y, 1.0D - normal.y * normal.y, -normal.z * normal.y);
		if (upPlane.lengthSqr() <= 1.0E-8D) {
			SurfaceNetClimbGripState.clearContact(player);
			return null;
		}
		upPlane = upPlane.normalize();
		Vec3 tangentialMove = Vec3.ZERO;
		Vec3 stateTangent = previous != null && previous.tangent() != null ? previous.tangent() : upPlane;
		if (intent != null) {
			Vec3 planeInput = projectOntoPlane(intent, normal);
			Vec3 outwardHorizontal = horizontalDirection(normal);
			// Inward input is the part of the intent pushing against the outward horizontal
			// normal; pushing away gives 0.
			double inwardInput = outwardHorizontal == null ? 0.0D
				: Math.max(0.0D, -intent.dot(outwardHorizontal));
			// Pushing into the wall is turned into upward movement along the surface.
			Vec3 desiredTangent = planeInput.add(upPlane.scale(inwardInput * GRIP_INWARD_TO_UP_WEIGHT));
			if (desiredTangent.lengthSqr() > 1.0E-8D) {
				stateTangent = desiredTangent.normalize();
				if (player.isSprinting()) {
					inputSpeed *= SurfaceNetSkillStats.surfaceSprintSpeedMultiplier(player);
				}
				double scale = climbGripSpeedScale(player, grade);
				double maxGripSpeed = capabilities.gripUpSpeed();
				// Example: input 0.1 with speed scale 0.5 gives 0.1 × (0.88 + 0.36) = 0.124, then
				// clamped between min(0.032, max) and the grip up speed.
				double moveSpeed = clamp(inputSpeed * (0.88D + scale * 0.72D), Math.min(0.032D, maxGripSpeed),
					maxGripSpeed);
				tangentialMove = stateTangent.scale(moveSpeed);
			}
		}
		SurfaceNetClimbGripState.recordAttachedContact(player, normal, stateTangent, gripSurface.groundContact());
		double inwardStick = gripSurface.groundContact() ? GRIP_CLIMB_GROUND_INWARD_STICK : GRIP_CLIMB_WALL_INWARD_STICK;
		Vec3 stickMove = normal.scale(-inwardStick);
		// With no input, the upward part of the stick is removed, so holding still never climbs.
		if (intent == null && stickMove.y > 0.0D) {
			stickMove = new Vec3(stickMove.x, 0.0D, stickMove.z);
		}
		return tangentialMove.add(stickMove);
	}

	/**
	 * True when the horizontal intent points outward from the surface by more than
	 * GRIP_DETACH_OUTWARD_DOT.
	 */
	private static boolean pushesAwayFromGrip(Vec3 intent, Vec3 normal) {
		Vec3 outwardHorizontal = horizontalDirection(normal);
		return intent != null && outwardHorizontal != null && intent.dot(outwardHorizontal) > GRIP_DETACH_OUTWARD_DOT;
	}

	/**
	 * Keeps a sampled normal on the same side as the previous contact's normal; for fresh ground
	 * contact it forces the normal upward.
	 */
	private static Vec3 stableOutwardNormal(Vec3 sampled, SurfaceNetClimbGripState.ContactSnapshot previous,
		boolean groundContact) {
		if (sampled == null || sampled.lengthSqr() <= 1.0E-8D) return sampled;
		Vec3 normal = sampled.normalize();
		if (previous != null && previous.normal() != null && previous.normal().lengthSqr() > 1.0E-8D) {
			// Keep the orientation of the previous contact normal.
			if (normal.dot(previous.normal()) < 0.0D) normal = normal.scale(-1.0D);
		} else if (groundContact && normal.y < 0.0D) {
			normal = normal.scale(-1.0D);
		}
		return normal;
	}

	/**
	 * Casts from 0.92 above the feet toward the old wall. The hit's normal is aligned to the old
	 * one and must stay within about 52° of it; ground contacts are never retained this way.
	 */
	private static SurfaceNetCollisionCache.RayHit findRetainedGripContact(Player player,
		SurfaceNetClimbGripState.ContactSnapshot previous) {
		if (player == null || previous == null || previous.normal() == null
			|| previous.groundContact() || previous.normal().lengthSqr() <= 1.0E-8D) {
			return null;
		}
		Vec3 oldNormal = previous.normal().normalize();
		Vec3 direction = horizontalDirection(oldNormal.scale(-1.0D));
		if (direction == null) return null;
		double originY = player.getY() + 0.92D;
		double reach = bodyContactRayReach(player, direction);
		SurfaceNetCollisionCache.RayHit hit = SurfaceNetCollisionCache.raycast(player.level(),
			new Vec3(player.getX(), originY, player.getZ()), direction, reach, -1.0D);
		if (hit == null || hit.normal() == null || hit.normal().lengthSqr() <= 1.0E-8D) return null;
		Vec3 normal = hit.normal().normalize();
		if (normal.dot(oldNormal) < 0.0D) normal = normal.scale(-1.0D);
		if (normal.dot(oldNormal) < GRIP_RETAIN_NORMAL_DOT) return null;
		return new SurfaceNetCollisionCache.RayHit(hit.position(), normal, hit.faceDir(), hit.distance(), hit.ownerPos());
	}

	private static GripSurface findGripClimbSurface(Player player, Vec3 intent, GroundSupport support) {
		// Steep ground under the feet takes precedence over a wall ray.
		GripSurface ground = gripSurfaceFromGroundSupport(player, intent, support);
		if (ground != null) return ground;
		SurfaceNetCollisionCache.RayHit rayHit = findGripClimbContact(player, intent);
		return rayHit != null && rayHit.normal() != null
			? new GripSurface(rayHit.normal().normalize(), false) : null;
	}

	/**
	 * Steep ground under the feet becomes a ground grip when the feet are within
	 * GRIP_BODY_CONTACT_SLOP and the intent does not point well downhill.
	 */
	private static GripSurface gripSurfaceFromGroundSupport(Player player, Vec3 intent, GroundSupport support) {
		if (player == null || support == null || support.normal() == null || support.normal().lengthSqr() <= 1.0E-8D) {
			return null;
		}
		if (!hasSurfaceFootContact(player.getBoundingBox().minY, support, GRIP_BODY_CONTACT_SLOP)) {
			return null;
		}
		Vec3 normal = support.normal().normalize();
		if (normal.y < 0.0D) normal = normal.scale(-1.0D);
		double grade = surfaceGradeFromNormal(normal);
		if (grade < GRIP_CLIMB_GROUND_MIN_GRADE) return null;

		Vec3 upPlane = new Vec3(-normal.x * normal.y, 1.0D - normal.y * normal.y, -normal.z * normal.y);
		Vec3 uphill = horizontalDirection(upPlane);
		if (uphill == null || intent.dot(uphill) < -GRIP_DETACH_OUTWARD_DOT) return null;
		return new GripSurface(normal, true);
	}

	/**
	 * Rays at 0.35, 0.95 and 1.45 above the feet are tried lowest first; the first acceptable hit
	 * stops the search. Results, null included, are cached for the tick.
	 */
	private static SurfaceNetCollisionCache.RayHit findGripClimbContact(Player player, Vec3 intent) {
		Vec3 cachedIntent = horizontalDirection(intent);
		if (cachedIntent == null) return null;
		long tick = player.level().getGameTime();
		GripContactCacheEntry cached = GRIP_CONTACT_CACHE.get(player);
		if (cached != null && cached.level.get() == player.level() && cached.tick == tick
			&& cached.intent != null && cached.intent.dot(cachedIntent) > 0.985D
			&& distanceSqr(cached.x, cached.y, cached.z, player.getX(), player.getY(), player.getZ()) < 1.0E-5D) {
			return cached.hit;
		}

		double x = player.getX();
		double y = player.getY();
		double z = player.getZ();
		double reach = bodyContactRayReach(player, cachedIntent);
		SurfaceNetCollisionCache.RayHit best = null;
		best = betterGripContact(best, SurfaceNetCollisionCache.raycast(player.level(), new Vec3(x, y + 0.35D, z), cachedIntent, reach, -1.0D), cachedIntent);
		if (best == null) best = betterGripContact(best, SurfaceNetCollisionCache.raycast(player.level(), new Vec3(x, y + 0.95D, z), cachedIntent, reach, -1.0D), cachedIntent);
		if (best == null) best = betterGripContact(best, SurfaceNetCollisionCache.raycast(player.level(), new Vec3(x, y + 1.45D, z), cachedIntent, reach, -1.0D), cachedIntent);
		GRIP_CONTACT_CACHE.put(player, new GripContactCacheEntry(new WeakReference<>(player.level()), tick, x, y, z, cachedIntent, best));
		return best;
	}

	/**
	 * Reach is the box's half-extent along the direction plus GRIP_BODY_CONTACT_SLOP; a zero or
	 * null direction gives 0.
	 */
	private static double bodyContactRayReach(Player player, Vec3 horizontalDirection) {
		if (player == null || horizontalDirection == null) return 0.0D;
		Vec3 direction = horizontalDirection(horizontalDirection);
		if (direction == null) return 0.0D;
		AABB box = player.getBoundingBox();
		double radius = SurfaceNetSlopePolicy.directionalAabbRadius(
			box.getXsize() * 0.5D, box.getZsize() * 0.5D, direction.x, direction.z);
		// Reach just past the body's edge in this direction.
		return radius + GRIP_BODY_CONTACT_SLOP;
	}

	/**
	 * Up-movement accepted this tick accumulates under the map lock, and the policy limits the new
	 * delta against the remaining budget. An unchanged delta returns the same vector.
	 */
	private static Vec3 clampServerGripDelta(Player player, Vec3 move, double maximumGripSpeed) {
		if (player == null || move == null || !Double.isFinite(maximumGripSpeed) || maximumGripSpeed <= 0.0D) {
			return move == null ? Vec3.ZERO : move;
		}
		double acceptedUp;
		synchronized (SERVER_GRIP_BUDGETS) {
			ServerGripBudgetEntry budget = SERVER_GRIP_BUDGETS.computeIfAbsent(player, ignored -> new ServerGripBudgetEntry());
			long tick = player.level().getGameTime();
			if (budget.level != player.level() || budget.tick != tick) {
				budget.level = player.level();
				budget.tick = tick;
				budget.usedUp = 0.0D;
			}
			acceptedUp = SurfaceNetSlopePolicy.acceptedServerGripUp(
				move.y, budget.usedUp, maximumGripSpeed, SERVER_GRIP_DELTA_TOLERANCE);
			budget.usedUp += acceptedUp;
		}
		return Math.abs(acceptedUp - move.y) <= 1.0E-9D ? move : new Vec3(move.x, acceptedUp, move.z);
	}

	private static double distanceSqr(double ax, double ay, double az, double bx, double by, double bz) {
		double dx = ax - bx;
		double dy = ay - by;
		double dz = az - bz;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * A hit counts as wall-like only if |normal.y| ≤ 0.72 and the normal faces back along the ray
	 * (dot ≤ −0.12). The nearer of two valid hits wins.
	 */
	private static SurfaceNetCollisionCache.RayHit betterGripContact(SurfaceNetCollisionCache.RayHit current,
		SurfaceNetCollisionCache.RayHit candidate, Vec3 direction) {
		if (candidate == null || candidate.normal() == null) return current;
		Vec3 normal = normalAgainstRay(candidate.normal(), direction);
		if (Math.abs(normal.y) > 0.72D || normal.dot(direction) > -0.12D) return current;
		SurfaceNetCollisionCache.RayHit oriented = new SurfaceNetCollisionCache.RayHit(
			candidate.position(),
			normal,
			candidate.faceDir(),
			candidate.distance(),
			candidate.ownerPos()
		);
		return current == null || oriented.distance() < current.distance() ? oriented : current;
	}

	/**
	 * Flips the normal when it points along the ray, so it always faces the ray's origin.
	 */
	private static Vec3 normalAgainstRay(Vec3 normal, Vec3 rayDirection) {
		if (normal == null || normal.lengthSqr() <= 1.0E-8D) return normal;
		Vec3 oriented = normal.normalize();
		if (rayDirection != null && rayDirection.lengthSqr() > 1.0E-8D && oriented.dot(rayDirection.normalize()) > 0.0D) {
			oriented = oriented.scale(-1.0D);
		}
		return oriented;
	}

	/**
	 * Fits a collided move to the surface when the feet touch support. Stationary moves keep
	 * support if |y| ≤ 0.105, rising locomotion is left alone, and the planned support is reused
	 * only when the move reached the planned horizontal target.
	 */
	private static SurfaceFit fitMoveToSurface(Entity entity, Vec3 move, Vec3 locomotionRequest, GroundSupport support,
		GroundSupport plannedSupport) {
		if (support == null) return new SurfaceFit(move, null);
		if (horizontalSqr(move) <= 1.0E-8D) {
			return new SurfaceFit(move, Math.abs(move.y) <= GROUND_CONTACT_EPSILON ? support : null);
		}
		if (locomotionRequest != null && locomotionRequest.y > 0.08D) {
			return new SurfaceFit(move, null);
		}
		boolean descending = locomotionRequest != null && locomotionRequest.y <= 0.0D;
		double upperGap = GROUND_FOLLOW_EPSILON + (descending ? 0.45D : 0.12D);
		if (!hasSurfaceFootContact(entity.getBoundingBox().minY, support, upperGap)) {
			return new SurfaceFit(move, null);
		}
		boolean reachedPlannedHorizontal = plannedSupport != null && locomotionRequest != null
			&& SurfaceNetCollisionMath.sameHorizontalRequest(move.x, move.z, locomotionRequest.x, locomotionRequest.z);
		SurfaceFit fitted = evaluateSurfaceAttachedMove(entity, move, support,
			reachedPlannedHorizontal ? plannedSupport : null);
		if (fitted != null) return fitted;
		return new SurfaceFit(move, null);
	}

	/**
	 * Chooses target support (planned, deep probe for downhill, or normal probe) and applies the
	 * same rise rules as preparation. A blocked rise steeper than runnable becomes a slide. A
	 * reached support awards climb or descent and records downhill travel.
	 */
	private static SurfaceFit evaluateSurfaceAttachedMove(Entity entity, Vec3 move, GroundSupport startSupport,
		GroundSupport plannedSupport) {
		double moveX = move.x;
		double moveZ = move.z;
		if (moveX * moveX + moveZ * moveZ <= 1.0E-8D) {
			return null;
		}
		AABB target = entity.getBoundingBox().move(moveX, move.y, moveZ);
		double projectedTangentY = tangentYFromNormal(startSupport.normal(), moveX, moveZ);
		GroundSupport targetSupport = plannedSupport != null ? plannedSupport
			: projectedTangentY < -0.03D
			? findGroundSupport(entity, target, target.minY + 0.70D,
				maxSurfaceDrop(entity) + 0.70D)
			: findGroundSupport(entity, target);
		if (targetSupport == null || targetSupport.normal() == null || targetSupport.normal().y < SLOPE_NORMAL_Y_MIN) {
			return null;
		}

		double correction = footTargetY(targetSupport) - target.minY;
		if (correction < -maxSurfaceDrop(entity)) {
			return null;
		}
		double horizontalDistance = Math.sqrt(moveX * moveX + moveZ * moveZ);
		double rise = targetSupport.y() - startSupport.y();
		double measuredGrade = horizontalDistance <= 1.0E-5D ? 0.0D : rise / horizontalDistance;
		double directionalGrade = horizontalDistance <= 1.0E-5D ? 0.0D
			: Math.max(uphillRiseFromNormal(startSupport.normal(), moveX, moveZ),
				uphillRiseFromNormal(targetSupport.normal(), moveX, moveZ)) / horizontalDistance;
		double grade = rise <= 0.0D ? 0.0D : uphillGrade(startSupport, targetSupport, measuredGrade, directionalGrade);
		if (rise > 0.003D || correction > 0.0D) {
			SurfaceNetMovementCapabilities capabilities = entity instanceof Player player
				? movementCapabilities(player) : SurfaceNetMovementCapabilities.forPlayer(null);
			boolean grip = canGripClimb(entity, grade);
			boolean continuousSheet = isContinuousSupportChange(startSupport, targetSupport, moveX, moveZ, rise);
			boolean continuous = continuousSheet && (capabilities.canRun(grade) || grip);
			double requiredRise = Math.max(rise, correction);
			boolean gripActive = entity instanceof Player gripPlayer && SurfaceNetClimbGripState.isActive(gripPlayer);
			boolean gripContact = entity instanceof Player contactPlayer && SurfaceNetClimbGripState.isFreshlyAttached(contactPlayer);
			boolean discrete = !continuous
				&& SurfaceNetMovementMath.canFollowRise(requiredRise, false,
					capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())
				&& surmountableStep(entity, moveX, moveZ, horizontalDistance, targetSupport)
				&& SurfaceNetSlopePolicy.mayTraverseRisingLip(true, requiredRise, continuousSheet, grade,
					capabilities.runnableGrade(), gripActive, gripContact);
			if (!continuous && !discrete) {
				return grade > capabilities.runnableGrade()
					? new SurfaceFit(steepSlopeSlideMove(entity, move, grade), null) : null;
			}
			if (!SurfaceNetMovementMath.canFollowRise(requiredRise, continuous,
				capabilities.maxDiscreteStep(), capabilities.maxSurfaceRise())) {
				return null;
			}
		}
		Vec3 corrected = sweepVerticalCorrection(entity, move, correction);
		boolean reachedSupport = Math.abs(corrected.y - (move.y + correction)) <= 1.0E-6D;
		if (reachedSupport && entity instanceof Player player && isLocomotionMove(player)) {
			if (rise > 0.0D) {
				SurfaceNetSkillStats.awardMovement(player, rise, 0.0D, player.isSprinting());
			} else if (rise < -DOWNHILL_BOOST_MIN_DROP) {
				double drop = -rise;
				double measuredDownhill = horizontalDistance <= 1.0E-5D ? 0.0D : drop / horizontalDistance;
				double downhillGrade = stableDownhillGrade(startSupport, targetSupport, measuredDownhill,
					moveX, moveZ, horizontalDistance);
				SurfaceNetDownhillFallState.recordDownhill(player, downhillGrade, horizontalDistance, player.isSprinting());
				SurfaceNetSkillStats.awardMovement(player, 0.0D, drop, player.isSprinting());
			}
		}
		return new SurfaceFit(corrected, reachedSupport ? targetSupport : null);
	}

	/**
	 * Caps the measured grade by the normals. Example: measured 1.0, normal grade 0.5, directional
	 * 0.4 gives stable 0.4 and the result min(1.0, 0.4 × 1.1 + 0.28) = 0.72. Without a directional
	 * slope the cap is 0.08.
	 */
	private static double uphillGrade(GroundSupport startSupport, GroundSupport targetSupport,
		double measuredGrade, double directionalGrade) {
		double positiveMeasured = Math.max(0.0D, measuredGrade);
		double normalGrade = Math.max(surfaceGradeFromNormal(startSupport.normal()),
			surfaceGradeFromNormal(targetSupport.normal()));
		double stableGrade = directionalGrade > 0.035D
			? Math.min(normalGrade, directionalGrade) : 0.0D;
		if (stableGrade <= 0.0D) {
			return Math.min(positiveMeasured, 0.08D);
		}
		return Math.min(positiveMeasured, stableGrade * 1.10D + 0.28D);
	}

	/**
	 * False when either normal is missing; otherwise the policy compares both normals with the
	 * move and the support change.
	 */
	private static boolean isContinuousSupportChange(GroundSupport startSupport,
		GroundSupport targetSupport, double moveX, double moveZ, double supportChange
	) {
		if (startSupport == null || startSupport.normal() == null
			|| targetSupport == null || targetSupport.normal() == null) return false;
		Vec3 start = startSupport.normal();
		Vec3 target = targetSupport.normal();
		return SurfaceNetSlopePolicy.isContinuousSupportChange(start.x, start.y, start.z,
			target.x, target.y, target.z, moveX, moveZ, supportChange, SLOPE_NORMAL_Y_MIN);
	}

	/**
	 * Downhill counterpart of uphillGrade, using the drop the normals show along the move.
	 */
	private static double stableDownhillGrade(GroundSupport startSupport, GroundSupport targetSupport,
		double measuredGrade, double moveX, double moveZ, double horizontalDistance) {
		double positiveMeasured = Math.max(0.0D, measuredGrade);
		if (horizontalDistance <= 1.0E-5D) return 0.0D;
		double startNormalGrade = downhillDropFromNormal(startSupport.normal(), moveX, moveZ) / horizontalDistance;
		double targetNormalGrade = downhillDropFromNormal(targetSupport.normal(), moveX, moveZ) / horizontalDistance;
		double normalGrade = Math.max(startNormalGrade, targetNormalGrade);
		if (normalGrade <= 0.035D) {
			// Nearly flat by the surface normals: cap the measured grade.
			return Math.min(positiveMeasured, 0.08D);
		}
		return Math.min(positiveMeasured, normalGrade * 1.10D + 0.28D);
	}

	/**
	 * Ratio of horizontal to vertical normal parts. Example: normal y 0.8 gives 0.6 / 0.8 = 0.75;
	 * the floor on y keeps vertical normals finite.
	 */
	private static double surfaceGradeFromNormal(Vec3 normal) {
		if (normal == null || normal.lengthSqr() <= 1.0E-8D) {
			return 0.0D;
		}
		Vec3 n = normal.normalize();
		double y = Math.max(SLOPE_NORMAL_Y_MIN, Math.abs(n.y));
		double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
		return horizontal / y;
	}

	private static double uphillRiseFromNormal(Vec3 normal, double moveX, double moveZ) {
		double tangentY = tangentYFromNormal(normal, moveX, moveZ);
		return Math.max(0.0D, tangentY);
	}

	private static double downhillDropFromNormal(Vec3 normal, double moveX, double moveZ) {
		double tangentY = tangentYFromNormal(normal, moveX, moveZ);
		return Math.max(0.0D, -tangentY);
	}

	/**
	 * Flips downward normals up and returns 0 for near-vertical ones before asking the policy for
	 * the rise along the move.
	 */
	private static double tangentYFromNormal(Vec3 normal, double moveX, double moveZ) {
		if (normal == null || normal.lengthSqr() <= 1.0E-8D) return 0.0D;
		Vec3 n = normal.normalize();
		if (n.y < 0.0D) {
			n = n.scale(-1.0D);
		}
		if (n.y < SLOPE_NORMAL_Y_MIN) return 0.0D;
		return SurfaceNetSlopePolicy.tangentYForNormalizedNormal(
			n.x, n.y, n.z, moveX, moveZ, SLOPE_NORMAL_Y_MIN);
	}

	/**
	 * Beyond the runnable grade with a fresh grip attachment, climbing speed applies; otherwise
	 * the skill- and stamina-based uphill scale.
	 */
	private static double uphillSpeedScaleForGrade(Player player, double grade) {
		double positiveGrade = Math.max(0.0D, grade);
		if (positiveGrade > normalRunnableUphillGrade(player) && SurfaceNetClimbGripState.isFreshlyAttached(player)) {
			return climbGripSpeedScale(player, positiveGrade);
		}
		return SurfaceNetSlopePolicy.uphillSpeedScale(positiveGrade,
			SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.CLIMBING),
			SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.BALANCE),
			SurfaceNetSkillStats.staminaRatio(player));
	}

	/**
	 * A fresh grip raises the limit to the grip grade; non-players use the climb start grade.
	 */
	private static double maxRunnableUphillGrade(Entity entity) {
		if (entity instanceof Player player) {
			if (SurfaceNetClimbGripState.isFreshlyAttached(player)) {
				return gripClimbGrade(player);
			}
			return normalRunnableUphillGrade(player);
		}
		return SurfaceNetSlopePolicy.CLIMB_START_GRADE;
	}

	private static double normalRunnableUphillGrade(Player player) {
		return movementCapabilities(player).runnableGrade();
	}

	private static double gripClimbGrade(Player player) {
		return movementCapabilities(player).gripGrade();
	}

	private static boolean canGripClimb(Entity entity, double grade) {
		if (!(entity instanceof Player player) || !SurfaceNetClimbGripState.isFreshlyAttached(player)) {
			return false;
		}
		return grade <= gripClimbGrade(player);
	}

	/**
	 * Eases from 0.78 at the runnable grade to 0.42 at the grip grade, adds skill bonuses, and
	 * clamps to 0.34..0.88. Example: grade at runnable with no skills gives 0.78.
	 */
	private static double climbGripSpeedScale(Player player, double grade) {
		double start = normalRunnableUphillGrade(player);
		double end = Math.max(start + 0.01D, gripClimbGrade(player));
		double t = smoothStep((grade - start) / (end - start));
		double skill = SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.CLIMBING);
		double balance = SurfaceNetSkillStats.levelRatio(player, SurfaceNetSkillStats.Skill.BALANCE);
		return clamp(lerp(0.78D, 0.42D, t) + skill * 0.10D + balance * 0.05D, 0.34D, 0.88D);
	}

	/**
	 * Example: an excess of 2.0 over runnable gives 0.075 + min(0.12, 0.07) = 0.145 downward,
	 * swept with the horizontal move.
	 */
	private static Vec3 steepSlopeSlideMove(Entity entity, Vec3 move, double grade) {
		double excess = Math.max(0.0D, grade - maxRunnableUphillGrade(entity));
		double slideDown = STEEP_SLOPE_SLIDE_DOWN + Math.min(0.12D, excess * 0.035D);
		if (entity instanceof Player player) {
			SurfaceNetSkillStats.awardMovement(player, 0.0D, slideDown, player.isSprinting());
		}
		Vec3 desired = new Vec3(move.x, Math.min(0.0D, move.y) - slideDown, move.z);
		return sweepCompleteMovement(entity, desired);
	}

	/**
	 * Adds a vertical sweep from the box after baseMove; a correction of 1e-9 or less returns
	 * baseMove unchanged.
	 */
	private static Vec3 sweepVerticalCorrection(Entity entity, Vec3 baseMove, double correction) {
		if (entity == null || baseMove == null || Math.abs(correction) <= 1.0E-9D) return baseMove;
		AABB baseBox = entity.getBoundingBox().move(baseMove);
		Vec3 vertical = new Vec3(0.0D, correction, 0.0D);
		return baseMove.add(sweepFromBox(entity, baseBox, vertical));
	}

	private static Vec3 sweepWorldCorrection(Entity entity, Vec3 baseMove, Vec3 correction) {
		if (entity == null || baseMove == null || correction == null || correction.lengthSqr() <= 1.0E-18D) return baseMove;
		AABB baseBox = entity.getBoundingBox().move(baseMove);
		return baseMove.add(sweepFromBox(entity, baseBox, correction));
	}

	private static Vec3 sweepCompleteMovement(Entity entity, Vec3 movement) {
		if (entity == null || movement == null || movement.lengthSqr() <= 1.0E-18D) return movement == null ? Vec3.ZERO : movement;
		return sweepFromBox(entity, entity.getBoundingBox(), movement);
	}

	/**
	 * Vanilla collision of a movement from an arbitrary box, including entity collision shapes
	 * along the swept volume.
	 */
	private static Vec3 sweepFromBox(Entity entity, AABB box, Vec3 movement) {
		AABB sweptBox = box.expandTowards(movement);
		List<VoxelShape> entityCollisions = entity.level().getEntityCollisions(entity, sweptBox);
		return Entity.collideBoundingBox(entity, movement, box, entity.level(), entityCollisions);
	}

	/**
	 * Probes one step further along the move; support 0.70 or more above the target blocks the
	 * step, and no support ahead allows it.
	 */
	private static boolean surmountableStep(Entity entity, double moveX, double moveZ, double horizontalDistance, GroundSupport targetSupport) {
		if (targetSupport == null || horizontalDistance <= 1.0E-5D) return false;
		AABB ahead = entity.getBoundingBox().move(
			SurfaceNetSlopePolicy.stepProbeAxisOffset(moveX, horizontalDistance), 0.0D,
			SurfaceNetSlopePolicy.stepProbeAxisOffset(moveZ, horizontalDistance));
		GroundSupport aheadSupport = findGroundSupport(entity, ahead);
		if (aheadSupport == null) return true;
		return aheadSupport.y() - targetSupport.y() < 0.70D;
	}

	private static double maxStepForSupport(Entity entity, GroundSupport support) {
		return maxStepForSupport(support, maxDiscreteStep(entity));
	}

	/**
	 * Steeper support lowers the step: below 0.24 normal y it is at most 0.34, below 0.38 at most
	 * 0.56, and unknown support at most 0.62.
	 */
	private static double maxStepForSupport(GroundSupport support, double maxDiscreteStep) {
		if (support == null || support.normal() == null) return Math.min(0.62D, maxDiscreteStep);
		if (support.normal().y < 0.24D) return Math.min(0.34D, maxDiscreteStep);
		if (support.normal().y < 0.38D) return Math.min(0.56D, maxDiscreteStep);
		return maxDiscreteStep;
	}

	private static double maxSurfaceClimbStep(Player player) {
		return movementCapabilities(player).maxSurfaceRise();
	}

	private static double maxDiscreteStep(Entity entity) {
		return entity instanceof Player player ? movementCapabilities(player).maxDiscreteStep()
			: SurfaceNetMovementCapabilities.forPlayer(null).maxDiscreteStep();
	}

	private static double maxSurfaceDrop(Entity entity) {
		return entity instanceof Player player ? movementCapabilities(player).maxSurfaceDrop()
			: SurfaceNetMovementCapabilities.forPlayer(null).maxSurfaceDrop();
	}

	private static SurfaceNetMovementCapabilities movementCapabilities(Player player) {
		return movementCapabilitiesForCurrentMove(player);
	}

	/**
	 * The fallback computes fresh capabilities, used outside a prepared move.
	 */
	static SurfaceNetMovementCapabilities movementCapabilitiesForCurrentMove(Player player) {
		// Reuse the capabilities captured when the current move was prepared.
		PreparedMovement prepared = PREPARED_MOVEMENT.get();
		return prepared != null && prepared.player() == player && prepared.capabilities() != null
			? prepared.capabilities()
			: SurfaceNetMovementCapabilities.forPlayer(player);
	}

	/**
	 * Default probe from 0.7 above the target's feet with reach 1.05.
	 */
	private static GroundSupport findGroundSupport(Entity entity, AABB target) {
		return findGroundSupport(entity, target, target.minY + 0.7D, 1.05D);
	}

	/**
	 * Cached per thread for the same entity, tick, position and box size. Support is searched only
	 * when no sculpt volume touches the box and a surface source lies near the feet.
	 */
	private static GroundSupport findCurrentGroundSupport(Entity entity) {
		if (entity == null || entity.level() == null) {
			return null;
		}
		AABB box = entity.getBoundingBox();
		BlockGetter level = entity.level();
		SurfaceNetCollisionInvalidation.flush(level);
		long tick = entity.level().getGameTime();
		CurrentGroundSupport cached = CURRENT_GROUND_SUPPORT.get();
		if (cached != null && cached.entity() == entity && cached.level() == level && cached.tick() == tick
			&& cached.x() == entity.getX() && cached.y() == entity.getY() && cached.z() == entity.getZ()
			&& cached.width() == box.getXsize() && cached.height() == box.getYsize()) {
			return cached.support();
		}
		// Support is only searched when no sculpt volume overlaps the current box.
		SurfaceNetSculptCollisionGuard.SweepVolumeState sculptState =
			SurfaceNetSculptCollisionGuard.classifyVolumeInSweep(level, box, Vec3.ZERO);
		boolean exactSculptVolume = sculptState
			== SurfaceNetSculptCollisionGuard.SweepVolumeState.ACTIVE;
		boolean indeterminateSculptVolume = sculptState
			== SurfaceNetSculptCollisionGuard.SweepVolumeState.INDETERMINATE;
		boolean hasSource = sculptState == SurfaceNetSculptCollisionGuard.SweepVolumeState.CLEAR && hasSurfaceSourceNearFeet(level, box);
		if (!hasSource) {
			SurfaceNetHybridStep.countGate(entity instanceof Player p ? p : null,
				exactSculptVolume ? "SUP_EXACT_SCULPT_VOLUME"
					: indeterminateSculptVolume ? "SUP_SCULPT_INDETERMINATE" : "SUP_NO_SOURCE");
		}
		GroundSupport support = hasSource
			? findGroundSupport(entity, box.inflate(0.02D, 0.0D, 0.02D))
			: null;
		CURRENT_GROUND_SUPPORT.set(new CurrentGroundSupport(entity, level, tick, entity.getX(), entity.getY(),
			entity.getZ(), box.getXsize(), box.getYsize(), support));
		return support;
	}

	/**
	 * Scans x and z one block beyond the box, and y from three below to one above the feet, for
	 * any physical surface source.
	 */
	private static boolean hasSurfaceSourceNearFeet(BlockGetter level, AABB box) {
		int minX = floor(box.minX) - 1;
		int maxX = floor(box.maxX) + 1;
		int minY = floor(box.minY) - 3;
		int maxY = floor(box.minY) + 1;
		int minZ = floor(box.minZ) - 1;
		int maxZ = floor(box.maxZ) + 1;
		BlockPos.MutableBlockPos pos = GROUND_SUPPORT_SOURCE_POS.get();
		for (int y = minY; y <= maxY; ++y) {
			for (int z = minZ; z <= maxZ; ++z) {
				for (int x = minX; x <= maxX; ++x) {
					pos.set(x, y, z);
					BlockState state = level.getBlockState(pos);
					if (isSurfaceSourceState(level, pos, state)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isSurfaceSourceState(BlockGetter level, BlockPos pos,
		BlockState state) {
		return SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state);
	}

	/**
	 * Current support counts only with a walkable normal and feet within 0.30 above it.
	 */
	private static boolean isCurrentSurfaceSupport(Entity entity, GroundSupport support) {
		return entity != null && support != null && support.normal() != null
			&& support.normal().y >= GROUND_RAY_MIN_NORMAL_Y
			&& hasSurfaceFootContact(entity.getBoundingBox().minY, support, SURFACE_GROUND_CONTACT_EPSILON);
	}

	/**
	 * Positive when the feet are above the foot target; NaN without support.
	 */
	private static double surfaceFootGap(double boxMinY, GroundSupport support) {
		return support == null || !Double.isFinite(boxMinY) ? Double.NaN : boxMinY - footTargetY(support);
	}

	/**
	 * Feet may sink up to 0.105 below the support plus epsilon and may sit up to maxAbove over its
	 * ceiling. Example: support 64.0, ceiling 64.1, epsilon 0 allows feet from 63.895 to 64.1 +
	 * maxAbove.
	 */
	private static boolean hasSurfaceFootContact(double boxMinY, GroundSupport support, double maxAbove) {
		if (support == null || !Double.isFinite(boxMinY)) return false;
		double epsilon = SmoothTerrainConfigManager.getCollisionEpsilon();
		if (boxMinY - (support.y() + epsilon) < -GROUND_CONTACT_EPSILON) return false;
		double ceilingY = Math.max(support.y(), support.ceilingY()) + epsilon;
		return boxMinY - ceilingY <= maxAbove;
	}

	/**
	 * With no samples, a single downward ray at the centre decides. Too few samples retry deeper
	 * once. Otherwise the percentile sample sets the height, and a steep or missing normal there
	 * is replaced by a ray hit if one exists.
	 */
	private static GroundSupport findGroundSupport(Entity entity, AABB target, double yTop, double reach) {
		BlockGetter level = entity.level();
		GroundSupportScratch scratch = collectGroundSamples(entity, target, yTop, reach);
		int count = scratch.count;
		if (count == 0) {
			SurfaceNetHybridStep.countGate(entity instanceof Player p ? p : null, "SUP_NO_SAMPLES");
			return raycastGroundSupport(level, (target.minX + target.maxX) * 0.5D, yTop,
				(target.minZ + target.maxZ) * 0.5D, reach, 1);
		}
		if (count < MIN_GROUND_SUPPORT_SAMPLES) {
			// Too few samples: retry once reaching down by the entity's maximum surface drop.
			double deeperReach = yTop - target.minY + maxSurfaceDrop(entity);
			if (deeperReach > reach + 1.0E-6D) {
				scratch = collectGroundSamples(entity, target, yTop, deeperReach);
				count = scratch.count;
			}
			if (count < MIN_GROUND_SUPPORT_SAMPLES) {
				SurfaceNetHybridStep.countGate(entity instanceof Player p ? p : null, "SUP_FEW_SAMPLES");
				return null;
			}
			SurfaceNetHybridStep.countGate(entity instanceof Player p ? p : null, "SUP_DEEP_RETRY");
		}
		sortGroundSamples(scratch);
		int index = Math.min(count - 1, Math.max(0, (int) Math.floor((count - 1) * GROUND_SUPPORT_PERCENTILE)));
		double groundY = scratch.heights[index];
		double sampleX = scratch.xs[index];
		double sampleZ = scratch.zs[index];
		double ceilingY = Math.max(groundY, scratch.heights[count - 1]);
		Vec3 normal = SurfaceNetCollisionCache.estimateSurfaceNormal(level, sampleX, groundY, sampleZ);
		if (normal == null || normal.y < 0.18D) {
			GroundSupport exact = raycastGroundSupport(level, sampleX, yTop, sampleZ, reach, count);
			if (exact != null) return new GroundSupport(exact.y(), exact.normal(), exact.samples(),
				Math.max(ceilingY, exact.y()));
			if (normal == null) return null;
		}
		return new GroundSupport(groundY, normal, count, ceilingY);
	}

	private static CollisionNeighborhood scanCollisionNeighborhood(BlockGetter level, AABB surfaceBox, AABB hardBox) {
		return scanCollisionNeighborhood(level, surfaceBox, hardBox, SmoothTerrainConfigManager.isCollisionDebugEnabled());
	}

	/**
	 * Walks the surface box for a non-air, non-fluid, non-snow-overlay block that is a surface
	 * source. It returns as soon as everything requested is known; hard vanilla blocks count only
	 * inside hardBox when collection is on.
	 */
	private static CollisionNeighborhood scanCollisionNeighborhood(BlockGetter level, AABB surfaceBox, AABB hardBox,
		boolean collectHardVanilla) {
		int minX = floor(surfaceBox.minX);
		int minY = floor(surfaceBox.minY);
		int minZ = floor(surfaceBox.minZ);
		int maxX = floor(surfaceBox.maxX);
		int maxY = floor(surfaceBox.maxY);
		int maxZ = floor(surfaceBox.maxZ);
		int hardMinX = floor(hardBox.minX);
		int hardMinY = floor(hardBox.minY);
		int hardMinZ = floor(hardBox.minZ);
		int hardMaxX = floor(hardBox.maxX);
		int hardMaxY = floor(hardBox.maxY);
		int hardMaxZ = floor(hardBox.maxZ);
		boolean hasSurfaceNet = false;
		boolean hasHardVanilla = false;
		BlockPos.MutableBlockPos pos = NEIGHBORHOOD_SCAN_POS.get();
		for (int y = minY; y <= maxY; ++y) {
			for (int z = minZ; z <= maxZ; ++z) {
				for (int x = minX; x <= maxX; ++x) {
					pos.set(x, y, z);
					BlockState state = level.getBlockState(pos);
					if (state == null || state.isAir() || !state.getFluidState().isEmpty()
						|| SurfaceNetDensityField.isVisualSnowOverlay(level, pos, state)) {
						continue;
					}
					boolean surfaceNet = SurfaceNetDensityField.isPhysicalSurfaceSource(level, pos, state);
					if (surfaceNet) {
						hasSurfaceNet = true;
						if (!collectHardVanilla || hasHardVanilla) {
							return new CollisionNeighborhood(true, hasHardVanilla);
						}
					} else if (collectHardVanilla && !hasHardVanilla
						&& x >= hardMinX && x <= hardMaxX
						&& y >= hardMinY && y <= hardMaxY
						&& z >= hardMinZ && z <= hardMaxZ
						&& !state.getCollisionShape(level, pos).isEmpty()) {
						hasHardVanilla = true;
						if (hasSurfaceNet) {
							return new CollisionNeighborhood(true, true);
						}
					}
				}
			}
		}
		return new CollisionNeighborhood(hasSurfaceNet, hasHardVanilla);
	}

	/**
	 * Adds a sample only where the heightfield query finds ground.
	 */
	private static void addHeightfieldSample(GroundSupportScratch scratch, BlockGetter level, double x, double yTop, double z, double reach) {
		Double candidate = SurfaceNetCollisionCache.findHeightfieldGroundYPrepared(level, x, yTop, z, reach);
		if (candidate != null) {
			scratch.add(candidate, x, z);
		}
	}

	/**
	 * Support from one downward ray; the hit height is both y and ceiling.
	 */
	private static GroundSupport raycastGroundSupport(BlockGetter level, double x, double yTop, double z, double reach, int samples) {
		SurfaceNetCollisionCache.RayHit hit = SurfaceNetCollisionCache.raycast(level, new Vec3(x, yTop, z), GROUND_RAY_DOWN, reach, GROUND_RAY_MIN_NORMAL_Y);
		if (hit == null || hit.normal() == null || hit.normal().lengthSqr() < 1.0E-8D) return null;
		Vec3 normal = hit.normal().normalize();
		if (normal.y < GROUND_RAY_MIN_NORMAL_Y) return null;
		return new GroundSupport(hit.position().y, normal, samples, hit.position().y);
	}

	/**
	 * Samples the centre, four mid-edge points and four inset corners; the returned scratch is
	 * shared per thread and overwritten by the next call.
	 */
	private static GroundSupportScratch collectGroundSamples(Entity entity, AABB target, double yTop, double reach) {
		double insetX = Math.min(FOOT_SAMPLE_INSET, Math.max(0.01D, target.getXsize() * 0.20D));
		double insetZ = Math.min(FOOT_SAMPLE_INSET, Math.max(0.01D, target.getZsize() * 0.20D));
		double minX = target.minX + insetX;
		double maxX = target.maxX - insetX;
		double minZ = target.minZ + insetZ;
		double maxZ = target.maxZ - insetZ;
		double centerX = (target.minX + target.maxX) * 0.5D;
		double centerZ = (target.minZ + target.maxZ) * 0.5D;
		double westMidX = (minX + centerX) * 0.5D;
		double eastMidX = (maxX + centerX) * 0.5D;
		double northMidZ = (minZ + centerZ) * 0.5D;
		double southMidZ = (maxZ + centerZ) * 0.5D;
		BlockGetter level = entity.level();
		SurfaceNetCollisionCache.prepareGroundSampleBatch(level);
		GroundSupportScratch scratch = GROUND_SUPPORT_SCRATCH.get();
		scratch.reset();
		addHeightfieldSample(scratch, level, centerX, yTop, centerZ, reach);
		addHeightfieldSample(scratch, level, westMidX, yTop, centerZ, reach);
		addHeightfieldSample(scratch, level, eastMidX, yTop, centerZ, reach);
		addHeightfieldSample(scratch, level, centerX, yTop, northMidZ, reach);
		addHeightfieldSample(scratch, level, centerX, yTop, southMidZ, reach);
		addHeightfieldSample(scratch, level, minX, yTop, minZ, reach);
		addHeightfieldSample(scratch, level, minX, yTop, maxZ, reach);
		addHeightfieldSample(scratch, level, maxX, yTop, minZ, reach);
		addHeightfieldSample(scratch, level, maxX, yTop, maxZ, reach);
		return scratch;
	}

	/**
	 * Insertion sort of at most nine samples by height, moving x and z with each height.
	 */
	private static void sortGroundSamples(GroundSupportScratch scratch) {
		for (int i = 1; i < scratch.count; ++i) {
			double height = scratch.heights[i];
			double x = scratch.xs[i];
			double z = scratch.zs[i];
			int j = i - 1;
			while (j >= 0 && scratch.heights[j] > height) {
				scratch.heights[j + 1] = scratch.heights[j];
				scratch.xs[j + 1] = scratch.xs[j];
				scratch.zs[j + 1] = scratch.zs[j];
				--j;
			}
			scratch.heights[j + 1] = height;
			scratch.xs[j + 1] = x;
			scratch.zs[j + 1] = z;
		}
	}

	/**
	 * Prints at most once every two seconds while collision debug is on.
	 */
	private static void maybePrintDebug() {
		if (!SmoothTerrainConfigManager.isCollisionDebugEnabled()) {
			return;
		}
		long now = System.nanoTime();
		if (now - debugLastPrintNanos < 2_000_000_000L) {
			return;
		}
		debugLastPrintNanos = now;
		System.out.println("[OBJAnim] SurfaceNet player collision calls=" + debugAdjustCalls
				+ " ground=" + debugGroundHits
				+ " hardFallback=" + debugHardFallbacks
				+ " sdfPush=" + debugSdfPushes
				+ " " + SurfaceNetCollisionCache.debugStats());
	}

	private static double horizontalSqr(Vec3 vec) {
		return vec.x * vec.x + vec.z * vec.z;
	}

	/**
	 * Unit horizontal direction, or null when the horizontal length is 1e-4 or less.
	 */
	private static Vec3 horizontalDirection(Vec3 vec) {
		if (vec == null) return null;
		double lenSqr = vec.x * vec.x + vec.z * vec.z;
		if (lenSqr <= 1.0E-8D) return null;
		double invLen = 1.0D / Math.sqrt(lenSqr);
		return new Vec3(vec.x * invLen, 0.0D, vec.z * invLen);
	}

	private static Vec3 projectOntoPlane(Vec3 vec, Vec3 normal) {
		double dot = vec.dot(normal);
		return vec.subtract(normal.scale(dot));
	}

	/**
	 * Rounds toward negative infinity. Example: −0.5 casts to 0, is below it, and becomes −1.
	 */
	private static int floor(double value) {
		int i = (int) value;
		return value < i ? i - 1 : i;
	}

	/**
	 * Clamps to 0..1, then applies 3x² − 2x³.
	 */
	private static double smoothStep(double value) {
		double x = clamp(value, 0.0D, 1.0D);
		return x * x * (3.0D - 2.0D * x);
	}

	/**
	 * t is clamped to 0..1, so the result stays between a and b.
	 */
	private static double lerp(double a, double b, double t) {
		return a + (b - a) * clamp(t, 0.0D, 1.0D);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
