package com.draritix.objanim.common.tree;

import net.minecraft.world.phys.Vec3;

/** Pure body-rate to Euler-rate conversion for one rigid tree instance. */
public final class TreeBodyAngularVelocity {
	public static final double MAX_BODY_ANGULAR_SPEED = 0.2D;
	public static final double MAX_EULER_RATE_COMPONENT = 0.25D;

	/**
	 * A few ulps above the resolution of cos(Y); below this the pose is
	 * treated as exact gimbal lock.
	 */
	private static final double NUMERIC_GIMBAL_COS_EPSILON = 64.0D * Math.ulp(1.0D);

	private TreeBodyAngularVelocity() {
	}

	/**
	 * Solves the Rx(pitch)*Ry(yaw)*Rz(roll) body-frame relation:
	 *
	 *   [cos(Y)cos(Z)  sin(Z)  0]
	 *   [-cos(Y)sin(Z) cos(Z)  0] * [pitchRate, yawRate, rollRate]
	 *   [sin(Y)        0       1]
	 */
	public static Vec3 toEulerRates(
			double pitch,
			double yaw,
			double roll,
			Vec3 bodyAngularVelocity) {
		// Any non-finite angle or rate component, or a null vector, yields Vec3.ZERO.
		if (!Double.isFinite(pitch)
				|| !Double.isFinite(yaw)
				|| !Double.isFinite(roll)
				|| !finite(bodyAngularVelocity)) {
			return Vec3.ZERO;
		}

		// The rate is capped at length 0.2. boundedVector returns the Vec3.ZERO instance for zero
		// or NaN length, hence the identity test.
		Vec3 omega = boundedVector(bodyAngularVelocity, MAX_BODY_ANGULAR_SPEED);
		if (omega == Vec3.ZERO || omega.lengthSqr() <= 0.0D) {
			return Vec3.ZERO;
		}

		double sinY = Math.sin(yaw);
		double cosY = Math.cos(yaw);
		double sinZ = Math.sin(roll);
		double cosZ = Math.cos(roll);

		// Undo the roll rotation on the body X/Y components; the pitch rate is
		// limited so that the resulting roll rate stays within its cap.
		double yawPlaneX = cosZ * omega.x - sinZ * omega.y;
		// Undoing roll gives yawPlaneX = cos(Y) * pitchRate and yawPlaneY = yawRate.
		double yawPlaneY = sinZ * omega.x + cosZ * omega.y;
		double pitchLower = -MAX_EULER_RATE_COMPONENT;
		double pitchUpper = MAX_EULER_RATE_COMPONENT;
		// rollRate = omega.z - sinY * pitchRate must stay within ±0.25, which bounds pitchRate by
		// (omega.z ∓ 0.25) / sinY. With sinY near 0 the roll rate is omega.z, already within 0.2.
		if (Math.abs(sinY) > 1.0e-15D) {
			double first = (omega.z - MAX_EULER_RATE_COMPONENT) / sinY;
			double second = (omega.z + MAX_EULER_RATE_COMPONENT) / sinY;
			pitchLower = Math.max(pitchLower, Math.min(first, second));
			pitchUpper = Math.min(pitchUpper, Math.max(first, second));
		}

		double pitchRate;
		// The fallback minimises pitchRate² + rollRate². At sinY = 1 and omega.z = 0.10 it gives
		// pitch and roll rates of 0.05 each.
		if (Math.abs(cosY) > NUMERIC_GIMBAL_COS_EPSILON) {
			pitchRate = yawPlaneX / cosY;
		} else {
			// At exact singularity pitch and roll share one axis.  Choose the
			// deterministic minimum-norm pitch/roll split.
			pitchRate = sinY * omega.z / (1.0D + sinY * sinY);
		}
		pitchRate = clamp(pitchRate, pitchLower, pitchUpper);

		double yawRate = yawPlaneY;
		double rollRate = omega.z - sinY * pitchRate;
		// Near-singular division can still produce huge values, so each component is capped at
		// 0.25 and non-finite results become 0.
		return new Vec3(
				finiteClamped(pitchRate, MAX_EULER_RATE_COMPONENT),
				finiteClamped(yawRate, MAX_EULER_RATE_COMPONENT),
				finiteClamped(rollRate, MAX_EULER_RATE_COMPONENT));
	}

	private static Vec3 boundedVector(Vec3 value, double maximumLength) {
		double lengthSquared = value.lengthSqr();
		// The negated test also sends a NaN length to zero.
		if (!(lengthSquared > 0.0D)) {
			return Vec3.ZERO;
		}
		if (Double.isFinite(lengthSquared)) {
			double maximumSquared = maximumLength * maximumLength;
			return lengthSquared <= maximumSquared
					? value
					: value.scale(maximumLength / Math.sqrt(lengthSquared));
		}

		// The components are finite but their square overflows; scale without
		// introducing NaN and preserve the direction.
		double largest = Math.max(Math.abs(value.x), Math.max(Math.abs(value.y), Math.abs(value.z)));
		if (!Double.isFinite(largest) || largest <= 0.0D) {
			return Vec3.ZERO;
		}
		double x = value.x / largest;
		double y = value.y / largest;
		double z = value.z / largest;
		// After dividing by the largest component the length lies in [1, √3]. For three
		// ±Double.MAX_VALUE components each result is ±0.2/√3, about 0.115.
		double scaledLength = Math.sqrt(x * x + y * y + z * z);
		return new Vec3(x / scaledLength, y / scaledLength, z / scaledLength).scale(maximumLength);
	}

	private static boolean finite(Vec3 value) {
		return value != null
				&& Double.isFinite(value.x)
				&& Double.isFinite(value.y)
				&& Double.isFinite(value.z);
	}

	private static double finiteClamped(double value, double maximumAbsolute) {
		if (!Double.isFinite(value)) {
			return 0.0D;
		}
		return clamp(value, -maximumAbsolute, maximumAbsolute);
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
