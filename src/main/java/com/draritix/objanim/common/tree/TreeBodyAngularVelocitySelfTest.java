/*
 * Runs standalone from main and checks TreeBodyAngularVelocity.toEulerRates against an independent
 * model. bodyOmega applies the forward Rx*Ry*Rz rate matrix, and rotation, multiply, transpose and
 * subtract build row-major 3x3 matrices for a finite-difference check. Each case goes through
 * close or bounded, which call require. The first mismatch throws IllegalStateException, so the OK
 * line prints only when every case passes. Cases cover the identity pose, rotated poses, poses
 * near and at gimbal lock, the portable release handoff, and non-finite or overflowing input.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/** Deterministic checks for the body-rate to Euler-rate conversion. */
public final class TreeBodyAngularVelocitySelfTest {
	/**
	 * Default tolerance for close; cases with larger rounding pass their own.
	 */
	private static final double EPSILON = 1.0e-10D;

	private TreeBodyAngularVelocitySelfTest() {
	}

	public static void main(String[] args) {
		identityPoseMapsBodyComponentsDirectly();
		alreadyRotatedPoseReconstructsBodyAngularVelocity();
		finiteDifferenceMatchesRxRyRzPoseConvention();
		gimbalNearCompatibleMotionRemainsExact();
		representableMotionHasNoArtificialThresholdJump();
		exactGimbalFallbackIsDeterministicAndBounded();
		portableReleaseUsesConvertedEulerRates();
		hostileValuesFailFiniteAndBounded();
		System.out.println("TreeBodyAngularVelocitySelfTest: OK");
	}

	/**
	 * With yaw and roll at zero the rate matrix is the identity, so the pitch of 0.73 must not
	 * matter and the rates must equal omega.
	 */
	private static void identityPoseMapsBodyComponentsDirectly() {
		Vec3 omega = new Vec3(0.04D, -0.03D, 0.07D);
		Vec3 rates = TreeBodyAngularVelocity.toEulerRates(0.73D, 0.0D, 0.0D, omega);
		close(rates, omega, "at Y=Z=0 the Rx*Ry*Rz Euler rates equal body-local angular velocity");
	}

	/**
	 * Round trip: the returned rates, fed back through bodyOmega, must rebuild the original body
	 * vector.
	 */
	private static void alreadyRotatedPoseReconstructsBodyAngularVelocity() {
		double yaw = 0.47D;
		double roll = -0.81D;
		Vec3 omega = new Vec3(0.04D, -0.05D, 0.07D);
		Vec3 rates = TreeBodyAngularVelocity.toEulerRates(0.62D, yaw, roll, omega);
		close(bodyOmega(yaw, roll, rates), omega, "conversion must account for an already-rotated body frame");
		bounded(rates);
	}

	/**
	 * Checks the pose convention itself rather than the formula. Stepping the Euler angles by
	 * rates*dt changes R, and R transposed times that change approximates the skew matrix of omega
	 * times dt.
	 */
	private static void finiteDifferenceMatchesRxRyRzPoseConvention() {
		double pitch = 0.62D;
		double yaw = -0.54D;
		double roll = 1.10D;
		Vec3 omega = new Vec3(0.03D, -0.02D, 0.04D);
		Vec3 rates = TreeBodyAngularVelocity.toEulerRates(pitch, yaw, roll, omega);

		double dt = 1.0e-7D;
		double[] start = rotation(pitch, yaw, roll);
		double[] next = rotation(
				pitch + rates.x * dt,
				yaw + rates.y * dt,
				roll + rates.z * dt);
		double[] bodyDelta = multiply(transpose(start), subtract(next, start));
		// Entries 7 and 5, 2 and 6, and 3 and 1 are opposite off-diagonal pairs of the skew
		// matrix. Differencing each pair gives 2*dt times the x, y and z components, and the 2e-8
		// tolerance absorbs the finite step.
		Vec3 finiteDifference = new Vec3(
				(bodyDelta[7] - bodyDelta[5]) / (2.0D * dt),
				(bodyDelta[2] - bodyDelta[6]) / (2.0D * dt),
				(bodyDelta[3] - bodyDelta[1]) / (2.0D * dt));
		close(finiteDifference, omega, 2.0e-8D,
				"matrix finite difference must produce the requested body-local omega");
	}

	private static void gimbalNearCompatibleMotionRemainsExact() {
		// This yaw is about 1e-6 short of pi/2, so cos(yaw) is about 1e-6. That is far above the
		// gimbal epsilon, so the division path runs. Omega is built from the expected rates, so an
		// exact answer exists.
		double yaw = 1.5707953267948966D;
		double roll = 0.91D;
		Vec3 expectedRates = new Vec3(0.08D, -0.05D, 0.05D);
		Vec3 compatibleOmega = bodyOmega(yaw, roll, expectedRates);
		Vec3 actualRates = TreeBodyAngularVelocity.toEulerRates(-1.20D, yaw, roll, compatibleOmega);
		close(actualRates, expectedRates, 2.0e-9D,
				"a bounded representable motion must remain exact even close to gimbal lock");
		close(bodyOmega(yaw, roll, actualRates), compatibleOmega, 2.0e-12D,
				"gimbal-near conversion may not invent a different physical angular velocity");
	}

	private static void representableMotionHasNoArtificialThresholdJump() {
		double roll = -0.63D;
		Vec3 expectedRates = new Vec3(-0.09D, 0.04D, 0.06D);

		// Both poses lie close to gimbal lock but outside the exact singular
		// fallback.
		double yawAboveFormerThreshold = Math.acos(1.1e-8D);
		double yawBelowFormerThreshold = Math.acos(0.9e-8D);
		Vec3 above = TreeBodyAngularVelocity.toEulerRates(
				0.20D, yawAboveFormerThreshold, roll,
				bodyOmega(yawAboveFormerThreshold, roll, expectedRates));
		Vec3 below = TreeBodyAngularVelocity.toEulerRates(
				0.20D, yawBelowFormerThreshold, roll,
				bodyOmega(yawBelowFormerThreshold, roll, expectedRates));

		close(above, expectedRates, 3.0e-9D,
				"a representable motion above the former threshold must remain exact");
		close(below, expectedRates, 3.0e-9D,
				"a representable motion below the former threshold must remain exact");
		close(above, below, 3.0e-9D,
				"the converter may not jump at an arbitrary gimbal-near threshold");
	}

	/**
	 * At yaw pi/2, cos(yaw) is about 6e-17, below the epsilon, so the fallback runs. |omega| is
	 * about 0.19, under the 0.2 cap, and sinY is 1. The pitch rate is then 0.10/2 = 0.05 and the
	 * roll rate 0.10 - 0.05 = 0.05, hence x equals z.
	 */
	private static void exactGimbalFallbackIsDeterministicAndBounded() {
		double yaw = Math.PI / 2.0D;
		double roll = 0.41D;
		Vec3 omega = new Vec3(0.14D, -0.08D, 0.10D);
		Vec3 first = TreeBodyAngularVelocity.toEulerRates(0.35D, yaw, roll, omega);
		Vec3 second = TreeBodyAngularVelocity.toEulerRates(0.35D, yaw, roll, omega);
		// Uses equals rather than a tolerance, so two identical calls must agree bit for bit.
		require(first.equals(second), "the singular fallback must not introduce random branch choices");
		bounded(first);
		require(finite(first), "the singular fallback must stay finite");
		Vec3 reconstructed = bodyOmega(yaw, roll, first);
		// The yaw rate is the roll-undone body Y component, which the fallback still computes
		// directly.
		double expectedRateY = Math.sin(roll) * omega.x + Math.cos(roll) * omega.y;
		close(first.y, expectedRateY,
				"the independent Y Euler direction remains observable at gimbal lock");
		close(reconstructed.z, omega.z,
				"the fallback must preserve the representable body Z angular velocity");
		close(first.x, first.z,
				"positive exact gimbal lock uses the minimum-norm X/Z split");
	}

	/**
	 * Requires the released state's spin fields to equal the toEulerRates output and its angles to
	 * equal the given pose.
	 */
	private static void portableReleaseUsesConvertedEulerRates() {
		double pitch = 0.30D;
		double yaw = -0.40D;
		double roll = 0.70D;
		Vec3 omega = new Vec3(0.05D, 0.02D, -0.03D);
		Vec3 expected = TreeBodyAngularVelocity.toEulerRates(pitch, yaw, roll, omega);
		TreePortableDropMotion.State state = TreePortableDropMotion.releasedWithBodyAngularVelocity(
				0.01D, -0.02D, 0.03D, pitch, yaw, roll,
				omega.x, omega.y, omega.z);
		close(new Vec3(state.spinX(), state.spinY(), state.spinZ()), expected,
				"the portable release seam must persist converted Euler rates, not raw body omega");
		close(new Vec3(state.angleX(), state.angleY(), state.angleZ()),
				new Vec3(pitch, yaw, roll),
				"body-omega handoff must preserve the accumulated pose");
	}

	private static void hostileValuesFailFiniteAndBounded() {
		// Identity comparison: invalid input must return the Vec3.ZERO constant itself.
		require(TreeBodyAngularVelocity.toEulerRates(Double.NaN, 0.0D, 0.0D, new Vec3(0.1D, 0.0D, 0.0D)) == Vec3.ZERO,
				"an invalid pose must fail closed");
		require(TreeBodyAngularVelocity.toEulerRates(0.0D, 0.0D, 0.0D, new Vec3(Double.NaN, 0.0D, 0.0D)) == Vec3.ZERO,
				"an invalid body angular velocity must fail closed");
		// Components at Double.MAX_VALUE make lengthSqr overflow, which drives the rescale path of
		// boundedVector. This yaw is about 1e-14 short of pi/2, so cos(yaw) falls under the 64-ulp
		// epsilon and the fallback runs as well.
		Vec3 huge = TreeBodyAngularVelocity.toEulerRates(
				1.0D,
				1.5707963267948866D,
				-2.0D,
				new Vec3(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE));
		require(finite(huge), "finite hostile input may not overflow the conversion");
		bounded(huge);
	}

	/**
	 * Forward map from Euler rates to body angular velocity, using the matrix in the toEulerRates
	 * doc comment. Pitch is not a parameter because that matrix does not depend on it.
	 */
	private static Vec3 bodyOmega(double yaw, double roll, Vec3 rates) {
		double sinY = Math.sin(yaw);
		double cosY = Math.cos(yaw);
		double sinZ = Math.sin(roll);
		double cosZ = Math.cos(roll);
		return new Vec3(
				cosY * cosZ * rates.x + sinZ * rates.y,
				-cosY * sinZ * rates.x + cosZ * rates.y,
				sinY * rates.x + rates.z);
	}

	/**
	 * Builds Rx(x)*Ry(y)*Rz(z) as row-major nine-element arrays, indexed row*3+column.
	 */
	private static double[] rotation(double x, double y, double z) {
		double cx = Math.cos(x);
		double sx = Math.sin(x);
		double cy = Math.cos(y);
		double sy = Math.sin(y);
		double cz = Math.cos(z);
		double sz = Math.sin(z);
		double[] rx = {1.0D, 0.0D, 0.0D, 0.0D, cx, -sx, 0.0D, sx, cx};
		double[] ry = {cy, 0.0D, sy, 0.0D, 1.0D, 0.0D, -sy, 0.0D, cy};
		double[] rz = {cz, -sz, 0.0D, sz, cz, 0.0D, 0.0D, 0.0D, 1.0D};
		return multiply(rx, multiply(ry, rz));
	}

	private static double[] multiply(double[] left, double[] right) {
		double[] result = new double[9];
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				result[row * 3 + column] = left[row * 3] * right[column]
						+ left[row * 3 + 1] * right[3 + column]
						+ left[row * 3 + 2] * right[6 + column];
			}
		}
		return result;
	}

	private static double[] transpose(double[] matrix) {
		return new double[]{
				matrix[0], matrix[3], matrix[6],
				matrix[1], matrix[4], matrix[7],
				matrix[2], matrix[5], matrix[8]
		};
	}

	private static double[] subtract(double[] left, double[] right) {
		double[] result = new double[9];
		for (int index = 0; index < result.length; index++) {
			result[index] = left[index] - right[index];
		}
		return result;
	}

	/**
	 * The cap is 0.25 plus a 1e-10 tolerance, matching the converter's per-component limit.
	 */
	private static void bounded(Vec3 rates) {
		double cap = 0.2500000001D;
		require(Math.abs(rates.x) <= cap
						&& Math.abs(rates.y) <= cap
						&& Math.abs(rates.z) <= cap,
				"Euler rate escaped its hard per-component cap: " + rates);
	}

	private static boolean finite(Vec3 value) {
		return value != null
				&& Double.isFinite(value.x)
				&& Double.isFinite(value.y)
				&& Double.isFinite(value.z);
	}

	private static void close(Vec3 actual, Vec3 expected, String message) {
		close(actual, expected, EPSILON, message);
	}

	/**
	 * Compares the Euclidean length of the difference, not each component.
	 */
	private static void close(Vec3 actual, Vec3 expected, double epsilon, String message) {
		require(actual.subtract(expected).length() <= epsilon,
				message + " (expected=" + expected + ", actual=" + actual + ")");
	}

	private static void close(double actual, double expected, String message) {
		require(Math.abs(actual - expected) <= EPSILON,
				message + " (expected=" + expected + ", actual=" + actual + ")");
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException("Tree body-angular-velocity self-test failed: " + message);
		}
	}
}
