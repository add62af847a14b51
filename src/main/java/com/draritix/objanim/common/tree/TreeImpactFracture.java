/*
 * Turns an impact's masses, speed, lever arms and joint size into a non-negative break score for
 * one branch joint, and converts a contact speed into an equivalent fall height.
 * boundedNonNegative and clamp first force every raw input to be finite and within a fixed range,
 * so failureScore never divides by zero or returns NaN. GRAVITY is shared by both methods, so the
 * score and the fall-height conversion use the same units.
 */
package com.draritix.objanim.common.tree;

/**
 * Pure conservative branch-fracture heuristic.
 *
 * <p>Fall height is a coefficient of the dynamic moment rather than a
 * threshold. Static support only contributes on direct contact.</p>
 */
final class TreeImpactFracture {
	/**
	 * Per-tick gravity; at the speed cap of 8, equivalentFallHeight computes 64 / 0.16 = 400,
	 * which MAX_HEIGHT then cuts to 256.
	 */
	static final double GRAVITY = 0.08D;
	private static final double MAX_MASS = 1_000_000D;
	private static final double MAX_HEIGHT = 256D;
	private static final double MAX_SPEED = 8D;
	private static final double MAX_LEVER = 64D;
	private static final double MIN_CROSS_SECTION = 0.0015D;
	private static final double MAX_CROSS_SECTION = 1024D;

	private TreeImpactFracture() {
	}

	/**
	 * Returns a positive score when a clean branch joint should break.
	 */
	static double failureScore(
			double rawWholeMass,
			double rawGroupMass,
			double rawFallHeight,
			double rawAngleTravel,
			double rawNormalSpeed,
			double rawDynamicLever,
			double rawSupportLever,
			double rawJointCrossSection,
			double rawProximity,
			double rawJitter,
			boolean directContact
	) {
		double wholeMass = boundedNonNegative(rawWholeMass, MAX_MASS);
		double groupMass = boundedNonNegative(rawGroupMass, MAX_MASS);
		if (wholeMass <= 0D || groupMass <= 0D) {
			return 0D;
		}
		double fallHeight = boundedNonNegative(rawFallHeight, MAX_HEIGHT);
		double angleTravel = boundedNonNegative(rawAngleTravel, Math.PI);
		double normalSpeed = boundedNonNegative(rawNormalSpeed, MAX_SPEED);
		// NaN or negative levers become 0 and are then lifted to 0.25, so a moment arm never
		// collapses to zero.
		double dynamicLever = clamp(boundedNonNegative(rawDynamicLever, MAX_LEVER), 0.25D, MAX_LEVER);
		double supportLever = clamp(boundedNonNegative(rawSupportLever, MAX_LEVER), 0.25D, MAX_LEVER);
		double crossSection = clamp(
				boundedNonNegative(rawJointCrossSection, MAX_CROSS_SECTION),
				MIN_CROSS_SECTION,
				MAX_CROSS_SECTION
		);
		// Non-finite proximity and jitter default to 1, the neutral multiplier; jitter can then
		// move the score by at most 20 percent either way.
		double proximity = clamp(Double.isFinite(rawProximity) ? rawProximity : 1D, 0D, 2D);
		double jitter = clamp(Double.isFinite(rawJitter) ? rawJitter : 1D, 0.8D, 1.2D);

		double impulse = wholeMass * normalSpeed;
		double collisionKinetic = 0.5D * wholeMass * normalSpeed * normalSpeed;

		// Rises from 0.55 with no rotation to 1.0 at a quarter turn and stays there, because
		// travel past pi/2 is capped before the sine.
		double angleFactor = 0.55D + 0.45D * Math.sin(Math.min(Math.PI * 0.5D, angleTravel));
		double heightFactor = 1D + 0.25D * Math.sqrt(fallHeight);
		// Example: whole mass 16 over group mass 1 gives sqrt 16 = 4, times 0.25 = 1.0; equal
		// masses give 0.25, which is raised to the 0.65 floor.
		double relativeSize = Math.sqrt(wholeMass / Math.max(groupMass, 0.001D));
		double smallBranchFactor = clamp(relativeSize * 0.25D, 0.65D, 2.25D);

		double dynamicMoment = (
				impulse * dynamicLever + collisionKinetic * (1D + 0.35D * dynamicLever)
		)
				* proximity
				* angleFactor
				* heightFactor
				* smallBranchFactor;
		double staticMoment = directContact
				? wholeMass * GRAVITY * supportLever * (0.7D + 0.3D * angleFactor)
				: 0D;
		// Always at least 0.35, so the division below is defined even at the smallest cross
		// section and mass.
		double resistance = 0.35D + crossSection * 10D + groupMass * 0.25D;
		double score = (dynamicMoment + staticMoment) * jitter / resistance;
		return Double.isFinite(score) ? Math.max(0D, score) : 0D;
	}

	/**
	 * A free-fall height equivalent for a realized contact speed.
	 */
	static double equivalentFallHeight(double rawNormalSpeed) {
		double speed = boundedNonNegative(rawNormalSpeed, MAX_SPEED);
		return Math.min(MAX_HEIGHT, speed * speed / (2D * GRAVITY));
	}

	private static double boundedNonNegative(double value, double maximum) {
		return Double.isFinite(value) ? clamp(value, 0D, maximum) : 0D;
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
