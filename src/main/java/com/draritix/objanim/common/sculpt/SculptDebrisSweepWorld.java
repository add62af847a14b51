/*
 * Collects the axis-aligned collider boxes in a flat array and answers pose probes from the
 * continuous sweep. Each probe tests an oriented body box against every stored box with a
 * separating-axis test and reports the shallowest penetration as a normal and a depth. The
 * expected order is reset, then the optional admission filters, then addBox calls, then probes,
 * because the filters act only when a box is added. The rotation, absoluteRotation and boxBest*
 * fields are scratch shared by probe, intersectsBox and testAxis within one probe. Once unresolved
 * is set, boxes are refused and every probe reports UNRESOLVED until reset or releaseLargeBuffer.
 */
package com.draritix.objanim.common.sculpt;

final class SculptDebrisSweepWorld
        implements SculptDebrisContinuousSweep.PoseProbe, SculptDebrisContinuousSweep.CollisionNormalProvider {
    static final int MAX_COLLISION_SHAPES = 2048;
    static final int INITIAL_COLLIDER_BOXES = 512;
    /**
     * The hard limit on stored boxes, 2048 * 16 = 32768; past it, addBox marks the world
     * unresolved.
     */
    static final int MAX_COLLIDER_BOXES = MAX_COLLISION_SHAPES * 16;

    /**
     * The swept-body filter samples the motion at this many poses, one at the middle of each equal
     * time interval.
     */
    private static final int ADMISSION_POSES = 4;
    private static final double SAT_EPSILON = 1.0E-9;
    /**
     * The body's half extents are widened by this much in both the broad and narrow phase, so
     * exact face contact counts as overlap.
     */
    private static final double BODY_EPSILON = 1.0E-5;

    /**
     * Six doubles per box in the order minX, minY, minZ, maxX, maxY, maxZ; only the first boxCount
     * entries are meaningful.
     */
    private double[] boxes = new double[INITIAL_COLLIDER_BOXES * 6];
    /**
     * Filled by probe for the current pose and read by intersectsBox, matrix and absMatrix; it is
     * read as row = world axis, column = body-local axis.
     */
    private final double[] rotation = new double[9];
    private final double[] absoluteRotation = new double[9];
    private int boxCount;
    private boolean unresolved;
    private boolean lastNormalValid;
    /**
     * Counts boxes that passed the broad phase; it is not cleared per probe, so it accumulates
     * across probes until reset or releaseLargeBuffer.
     */
    private int lastSatCandidateCount;
    private double lastNormalX;
    private double lastNormalY;
    private double lastNormalZ;
    private double lastPenetrationDepth;
    /**
     * Per-box result written by testAxis: the smallest overlap seen on any axis so far and its
     * unit normal.
     */
    private double boxBestOverlap;
    private double boxNormalX;
    private double boxNormalY;
    private double boxNormalZ;
    private boolean admissionBounds;
    private double admissionMinX;
    private double admissionMinY;
    private double admissionMinZ;
    private double admissionMaxX;
    private double admissionMaxY;
    private double admissionMaxZ;
    private boolean sweptBodyAdmission;
    /**
     * Per-pose data for the swept filter, packed as 3 or 9 doubles per pose and indexed by pose *
     * 3 or pose * 9.
     */
    private final double[] admissionCenters = new double[ADMISSION_POSES * 3];
    private final double[] admissionRotations = new double[ADMISSION_POSES * 9];
    private final double[] admissionAbsoluteRotations = new double[ADMISSION_POSES * 9];
    private final double[] admissionHalfExtents = new double[ADMISSION_POSES * 3];
    private final double[] admissionRotationScratch = new double[9];

    /**
     * Keeps the current array so its capacity is reused; the stored box values are not cleared,
     * only hidden by boxCount = 0.
     */
    void reset() {
        boxCount = 0;
        unresolved = false;
        lastNormalValid = false;
        lastPenetrationDepth = Double.NaN;
        lastSatCandidateCount = 0;
        admissionBounds = false;
        sweptBodyAdmission = false;
    }

    /**
     * Boxes entirely outside these bounds are skipped by addBox. Non-finite or empty bounds, where
     * max does not exceed min, poison the world instead of being ignored.
     */
    void setAdmissionBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!finite(minX) || !finite(minY) || !finite(minZ) || !finite(maxX) || !finite(maxY) || !finite(maxZ)
                || maxX <= minX || maxY <= minY || maxZ <= minZ) {
            markUnresolved();
            return;
        }
        admissionBounds = true;
        admissionMinX = minX;
        admissionMinY = minY;
        admissionMinZ = minZ;
        admissionMaxX = maxX;
        admissionMaxY = maxY;
        admissionMaxZ = maxZ;
    }

    /**
     * Builds four inflated oriented boxes along the motion from the from-pose to the to-pose, so
     * addBox can skip boxes that none of them touch.
     */
    void setSweptBodyAdmission(double fromX, double fromY, double fromZ, double toX, double toY, double toZ,
            double fromAngleX, double fromAngleY, double fromAngleZ, double toAngleX, double toAngleY, double toAngleZ,
            SculptDebrisRigidMotion.Body body) {
        if (body == null || !finite(fromX) || !finite(fromY) || !finite(fromZ) || !finite(toX) || !finite(toY)
                || !finite(toZ) || !finite(fromAngleX) || !finite(fromAngleY) || !finite(fromAngleZ)
                || !finite(toAngleX) || !finite(toAngleY) || !finite(toAngleZ)) {
            markUnresolved();
            return;
        }
        double moveX = toX - fromX;
        double moveY = toY - fromY;
        double moveZ = toZ - fromZ;
        double linearDistance = Math.sqrt(moveX * moveX + moveY * moveY + moveZ * moveZ);
        // Each angle moves by its wrapped difference, so a turn from 3.0 to -3.0 rad is about
        // +0.283 rather than -6.0.
        double deltaX = shortestAngleDelta(fromAngleX, toAngleX);
        double deltaY = shortestAngleDelta(fromAngleY, toAngleY);
        double deltaZ = shortestAngleDelta(fromAngleZ, toAngleZ);
        // The distance from the body centre to a corner bounds how far any body point moves per
        // radian of rotation.
        double radius = Math.sqrt(
                body.halfX() * body.halfX() + body.halfY() * body.halfY() + body.halfZ() * body.halfZ());
        // Half of the motion covered by one sample interval, plus a small slack.
        double intervalMargin = linearDistance / 8.0
                + radius * (Math.abs(deltaX) + Math.abs(deltaY) + Math.abs(deltaZ)) / 8.0 + 0.001;
        if (!finite(intervalMargin)) {
            markUnresolved();
            return;
        }
        for (int pose = 0; pose < ADMISSION_POSES; pose++) {
            // Samples at t = 0.125, 0.375, 0.625 and 0.875, so each pose sits 1/8 of the motion
            // from the edges of its interval.
            double t = (pose + 0.5) / ADMISSION_POSES;
            int centerOffset = pose * 3;
            admissionCenters[centerOffset] = fromX + moveX * t;
            admissionCenters[centerOffset + 1] = fromY + moveY * t;
            admissionCenters[centerOffset + 2] = fromZ + moveZ * t;
            SculptDebrisRotation.matrix(
                    fromAngleX + deltaX * t,
                    fromAngleY + deltaY * t,
                    fromAngleZ + deltaZ * t,
                    admissionRotationScratch);
            int rotationOffset = pose * 9;
            for (int index = 0; index < 9; index++) {
                admissionRotations[rotationOffset + index] = admissionRotationScratch[index];
                // The tiny addition keeps every absolute entry positive, so projected extents
                // never collapse to zero on near-parallel axes.
                admissionAbsoluteRotations[rotationOffset + index] =
                        Math.abs(admissionRotationScratch[index]) + 1.0E-12;
            }
            admissionHalfExtents[centerOffset] = body.halfX() + intervalMargin;
            admissionHalfExtents[centerOffset + 1] = body.halfY() + intervalMargin;
            admissionHalfExtents[centerOffset + 2] = body.halfZ() + intervalMargin;
        }
        sweptBodyAdmission = true;
    }

    /**
     * Also drops all stored boxes, so a single bad input leaves no partial collision world behind.
     */
    void markUnresolved() {
        unresolved = true;
        boxCount = 0;
        lastNormalValid = false;
        lastPenetrationDepth = Double.NaN;
    }

    /**
     * Returns false only when the world is or becomes unresolved. A box that the admission filters
     * reject still returns true, but it is not stored.
     */
    boolean addBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (unresolved) {
            return false;
        }
        if (!finite(minX)
                || !finite(minY)
                || !finite(minZ)
                || !finite(maxX)
                || !finite(maxY)
                || !finite(maxZ)
                || maxX <= minX
                || maxY <= minY
                || maxZ <= minZ) {
            markUnresolved();
            return false;
        }
        // Strict comparisons: a box that only touches the admission bounds is treated as outside
        // and skipped.
        if (admissionBounds && (maxX <= admissionMinX
                || minX >= admissionMaxX
                || maxY <= admissionMinY
                || minY >= admissionMaxY
                || maxZ <= admissionMinZ
                || minZ >= admissionMaxZ)) {
            return true;
        }
        if (sweptBodyAdmission && !possiblyIntersectsSweptBody(minX, minY, minZ, maxX, maxY, maxZ)) {
            return true;
        }
        // Growing past MAX_COLLIDER_BOXES fails, and the world becomes unresolved rather than
        // silently dropping boxes.
        if (!ensureBoxCapacity(boxCount + 1)) {
            markUnresolved();
            return false;
        }
        int out = boxCount++ * 6;
        boxes[out] = minX;
        boxes[out + 1] = minY;
        boxes[out + 2] = minZ;
        boxes[out + 3] = maxX;
        boxes[out + 4] = maxY;
        boxes[out + 5] = maxZ;
        return true;
    }

    boolean unresolved() {
        return unresolved;
    }

    int boxCount() {
        return boxCount;
    }

    int capacity() {
        return boxes.length / 6;
    }

    int lastSatCandidateCount() {
        return lastSatCandidateCount;
    }

    /**
     * Does the same as reset and also shrinks the array back to 512 boxes if it has grown.
     */
    void releaseLargeBuffer() {
        boxCount = 0;
        unresolved = false;
        lastNormalValid = false;
        lastPenetrationDepth = Double.NaN;
        lastSatCandidateCount = 0;
        admissionBounds = false;
        sweptBodyAdmission = false;
        if (boxes.length > INITIAL_COLLIDER_BOXES * 6) {
            boxes = new double[INITIAL_COLLIDER_BOXES * 6];
        }
    }

    /**
     * Doubles the capacity, capped at the maximum, and copies only the used entries. Example: the
     * 513th box grows 512 to 1024 boxes.
     */
    private boolean ensureBoxCapacity(int required) {
        if (required <= boxes.length / 6) {
            return true;
        }
        if (required > MAX_COLLIDER_BOXES) {
            return false;
        }
        int current = boxes.length / 6;
        int next = Math.min(MAX_COLLIDER_BOXES, Math.max(required, current << 1));
        double[] grown = new double[next * 6];
        System.arraycopy(boxes, 0, grown, 0, boxCount * 6);
        boxes = grown;
        return true;
    }

    /**
     * Conservative test against the sampled swept poses: it checks only the world AABB of each
     * pose box and the pose box's three face axes. It may admit a box that the full test would
     * separate, but any pose passing all checks admits it.
     */
    private boolean possiblyIntersectsSweptBody(double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ) {
        double bx = (minX + maxX) * 0.5;
        double by = (minY + maxY) * 0.5;
        double bz = (minZ + maxZ) * 0.5;
        double b0 = (maxX - minX) * 0.5;
        double b1 = (maxY - minY) * 0.5;
        double b2 = (maxZ - minZ) * 0.5;
        for (int pose = 0; pose < ADMISSION_POSES; pose++) {
            int centerOffset = pose * 3;
            int rotationOffset = pose * 9;
            double cx = admissionCenters[centerOffset];
            double cy = admissionCenters[centerOffset + 1];
            double cz = admissionCenters[centerOffset + 2];
            double a0 = admissionHalfExtents[centerOffset];
            double a1 = admissionHalfExtents[centerOffset + 1];
            double a2 = admissionHalfExtents[centerOffset + 2];
            // The world half extent on each axis is the sum of the local halves weighted by the
            // absolute rotation row, giving the pose box's enclosing AABB.
            double worldHalfX = a0 * admissionAbsoluteRotations[rotationOffset]
                    + a1 * admissionAbsoluteRotations[rotationOffset + 1]
                    + a2 * admissionAbsoluteRotations[rotationOffset + 2];
            double worldHalfY = a0 * admissionAbsoluteRotations[rotationOffset + 3]
                    + a1 * admissionAbsoluteRotations[rotationOffset + 4]
                    + a2 * admissionAbsoluteRotations[rotationOffset + 5];
            double worldHalfZ = a0 * admissionAbsoluteRotations[rotationOffset + 6]
                    + a1 * admissionAbsoluteRotations[rotationOffset + 7]
                    + a2 * admissionAbsoluteRotations[rotationOffset + 8];
            // Touching is kept here (strict <), unlike the admission-bounds test in addBox.
            if (maxX < cx - worldHalfX
                    || minX > cx + worldHalfX
                    || maxY < cy - worldHalfY
                    || minY > cy + worldHalfY
                    || maxZ < cz - worldHalfZ
                    || minZ > cz + worldHalfZ) {
                continue;
            }
            double tx = bx - cx;
            double ty = by - cy;
            double tz = bz - cz;
            // Projects the box-centre offset onto the pose box's local axes, using the transpose
            // of the rotation.
            double t0 = tx * admissionRotations[rotationOffset] + ty * admissionRotations[rotationOffset + 3]
                    + tz * admissionRotations[rotationOffset + 6];
            double t1 = tx * admissionRotations[rotationOffset + 1] + ty * admissionRotations[rotationOffset + 4]
                    + tz * admissionRotations[rotationOffset + 7];
            double t2 = tx * admissionRotations[rotationOffset + 2] + ty * admissionRotations[rotationOffset + 5]
                    + tz * admissionRotations[rotationOffset + 8];
            // On each local axis, the pose half extent plus the projected radius of the world box
            // must cover the offset, or that axis separates them.
            if (!(Math.abs(t0) > a0 + b0 * admissionAbsoluteRotations[rotationOffset]
                            + b1 * admissionAbsoluteRotations[rotationOffset + 3]
                            + b2 * admissionAbsoluteRotations[rotationOffset + 6])
                    && !(Math.abs(t1) > a1 + b0 * admissionAbsoluteRotations[rotationOffset + 1]
                            + b1 * admissionAbsoluteRotations[rotationOffset + 4]
                            + b2 * admissionAbsoluteRotations[rotationOffset + 7])
                    && !(Math.abs(t2) > a2 + b0 * admissionAbsoluteRotations[rotationOffset + 2]
                            + b1 * admissionAbsoluteRotations[rotationOffset + 5]
                            + b2 * admissionAbsoluteRotations[rotationOffset + 8])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses atan2 of sin and cos to wrap the difference into [-pi, pi].
     */
    private static double shortestAngleDelta(double from, double to) {
        return Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    /**
     * Clears the previous normal first, so a CLEAR or UNRESOLVED result never leaves a stale
     * normal or depth readable.
     */
    @Override
    public SculptDebrisContinuousSweep.PoseStatus probe(double x, double y, double z, double angleX,
            double angleY, double angleZ, SculptDebrisRigidMotion.Body body) {
        lastNormalValid = false;
        lastPenetrationDepth = Double.NaN;
        if (unresolved || body == null || !finite(x) || !finite(y) || !finite(z)
                || !finite(angleX) || !finite(angleY) || !finite(angleZ)) {
            return SculptDebrisContinuousSweep.PoseStatus.UNRESOLVED;
        }
        // The rotation and absolute matrices are stored in fields because intersectsBox reads them
        // for every candidate box of this pose.
        SculptDebrisRotation.matrix(angleX, angleY, angleZ, rotation);
        for (int i = 0; i < 9; i++) {
            absoluteRotation[i] = Math.abs(rotation[i]) + 1.0E-12;
        }
        double a0 = body.halfX() + BODY_EPSILON;
        double a1 = body.halfY() + BODY_EPSILON;
        double a2 = body.halfZ() + BODY_EPSILON;
        // Broad-phase AABB of the rotated body; with an identity rotation the world half X is just
        // halfX plus BODY_EPSILON.
        double worldHalfX = a0 * absoluteRotation[0] + a1 * absoluteRotation[1] + a2 * absoluteRotation[2];
        double worldHalfY = a0 * absoluteRotation[3] + a1 * absoluteRotation[4] + a2 * absoluteRotation[5];
        double worldHalfZ = a0 * absoluteRotation[6] + a1 * absoluteRotation[7] + a2 * absoluteRotation[8];
        double bodyMinX = x - worldHalfX;
        double bodyMaxX = x + worldHalfX;
        double bodyMinY = y - worldHalfY;
        double bodyMaxY = y + worldHalfY;
        double bodyMinZ = z - worldHalfZ;
        double bodyMaxZ = z + worldHalfZ;
        double bestOverlap = Double.POSITIVE_INFINITY;
        for (int box = 0; box < boxCount; box++) {
            int offset = box * 6;
            if (boxes[offset + 3] < bodyMinX
                    || boxes[offset] > bodyMaxX
                    || boxes[offset + 4] < bodyMinY
                    || boxes[offset + 1] > bodyMaxY
                    || boxes[offset + 5] < bodyMinZ
                    || boxes[offset + 2] > bodyMaxZ) {
                continue;
            }
            // Counted before the narrow test, so the count includes candidates that the
            // separating-axis test later rejects.
            lastSatCandidateCount++;
            // Among all boxes the body hits, the one whose best overlap is smallest sets the
            // reported normal and depth.
            if (intersectsBox(x, y, z, body, offset) && boxBestOverlap < bestOverlap) {
                bestOverlap = boxBestOverlap;
                lastNormalX = boxNormalX;
                lastNormalY = boxNormalY;
                lastNormalZ = boxNormalZ;
                lastPenetrationDepth = boxBestOverlap;
                lastNormalValid = true;
            }
        }
        return lastNormalValid ? SculptDebrisContinuousSweep.PoseStatus.HIT
                : SculptDebrisContinuousSweep.PoseStatus.CLEAR;
    }

    /**
     * Full 15-axis separating-axis test of the oriented body against one stored box. It returns
     * false as soon as any axis separates them, and otherwise leaves the shallowest axis in the
     * boxBest* fields.
     */
    private boolean intersectsBox(double x, double y, double z, SculptDebrisRigidMotion.Body body, int offset) {
        double bx = (boxes[offset] + boxes[offset + 3]) * 0.5;
        double by = (boxes[offset + 1] + boxes[offset + 4]) * 0.5;
        double bz = (boxes[offset + 2] + boxes[offset + 5]) * 0.5;
        double b0 = (boxes[offset + 3] - boxes[offset]) * 0.5;
        double b1 = (boxes[offset + 4] - boxes[offset + 1]) * 0.5;
        double b2 = (boxes[offset + 5] - boxes[offset + 2]) * 0.5;
        double a0 = body.halfX() + BODY_EPSILON;
        double a1 = body.halfY() + BODY_EPSILON;
        double a2 = body.halfZ() + BODY_EPSILON;
        double tx = bx - x;
        double ty = by - y;
        double tz = bz - z;
        // t0..t2 are the box-centre offset in body-local coordinates, while tx..tz are the same
        // offset in world coordinates.
        double t0 = tx * rotation[0] + ty * rotation[3] + tz * rotation[6];
        double t1 = tx * rotation[1] + ty * rotation[4] + tz * rotation[7];
        double t2 = tx * rotation[2] + ty * rotation[5] + tz * rotation[8];
        boxBestOverlap = Double.POSITIVE_INFINITY;
        // First the body's three face axes, then the world X, Y and Z axes, which are the box's
        // own face axes.
        if (!testAxis(t0, a0 + b0 * absoluteRotation[0] + b1 * absoluteRotation[3] + b2 * absoluteRotation[6],
                rotation[0], rotation[3], rotation[6])
                || !testAxis(t1,
                        a1 + b0 * absoluteRotation[1] + b1 * absoluteRotation[4] + b2 * absoluteRotation[7],
                        rotation[1], rotation[4], rotation[7])
                || !testAxis(t2,
                        a2 + b0 * absoluteRotation[2] + b1 * absoluteRotation[5] + b2 * absoluteRotation[8],
                        rotation[2], rotation[5], rotation[8])
                || !testAxis(tx, b0 + a0 * absoluteRotation[0] + a1 * absoluteRotation[1] + a2 * absoluteRotation[2],
                        1.0, 0.0, 0.0)
                || !testAxis(ty, b1 + a0 * absoluteRotation[3] + a1 * absoluteRotation[4] + a2 * absoluteRotation[5],
                        0.0, 1.0, 0.0)
                || !testAxis(tz, b2 + a0 * absoluteRotation[6] + a1 * absoluteRotation[7] + a2 * absoluteRotation[8],
                        0.0, 0.0, 1.0)) {
            return false;
        }
        // The nine edge-edge axes are body axis i crossed with world axis j. signed and limit
        // follow the usual box-box formulas, with matrix(i, j) giving the dot product of the two
        // axes.
        for (int i = 0; i < 3; i++) {
            int i1 = (i + 1) % 3;
            int i2 = (i + 2) % 3;
            for (int j = 0; j < 3; j++) {
                int j1 = (j + 1) % 3;
                int j2 = (j + 2) % 3;
                double signed = component(i2, t0, t1, t2) * matrix(i1, j)
                        - component(i1, t0, t1, t2) * matrix(i2, j);
                double limit = component(i1, a0, a1, a2) * absMatrix(i2, j)
                        + component(i2, a0, a1, a2) * absMatrix(i1, j)
                        + component(j1, b0, b1, b2) * absMatrix(i, j2)
                        + component(j2, b0, b1, b2) * absMatrix(i, j1);
                // Column i of the rotation is body axis i in world space; nx..nz is its cross
                // product with world axis j, which is not normalized.
                double aix = rotation[i];
                double aiy = rotation[3 + i];
                double aiz = rotation[6 + i];
                double nx;
                double ny;
                double nz;
                if (j == 0) {
                    nx = 0.0;
                    ny = aiz;
                    nz = -aiy;
                } else if (j == 1) {
                    nx = -aiz;
                    ny = 0.0;
                    nz = aix;
                } else {
                    nx = aiy;
                    ny = -aix;
                    nz = 0.0;
                }
                // An axis that is nearly parallel to another has a near-zero cross product, and
                // testAxis skips it.
                if (!testAxis(signed, limit, nx, ny, nz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the dot product of body axis localAxis with world axis worldAxis.
     */
    private double matrix(int localAxis, int worldAxis) {
        return rotation[worldAxis * 3 + localAxis];
    }

    private double absMatrix(int localAxis, int worldAxis) {
        return absoluteRotation[worldAxis * 3 + localAxis];
    }

    private static double component(int axis, double x, double y, double z) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }

    /**
     * Returns false when this axis separates the shapes. Otherwise it records the overlap on this
     * axis, converted to world units by dividing by the axis length, if it is smaller than the
     * best so far.
     */
    private boolean testAxis(double signedDistance, double limit, double axisX, double axisY, double axisZ) {
        double axisLengthSquared = axisX * axisX + axisY * axisY + axisZ * axisZ;
        // A cross product below 1e-8 in length cannot separate anything reliably, so it is treated
        // as not separating and never becomes the normal.
        if (axisLengthSquared < 1.0E-16) {
            return true;
        }
        double axisLength = Math.sqrt(axisLengthSquared);
        double distance = Math.abs(signedDistance);
        if (distance > limit + SAT_EPSILON) {
            return false;
        }
        // A gap of up to SAT_EPSILON is clamped to zero overlap, so near contact reports a hit
        // with depth 0.
        double overlap = Math.max(0.0, limit - distance) / axisLength;
        if (overlap < boxBestOverlap) {
            // The normal points against the offset from the body to the box, that is, from the box
            // toward the body. Example: signed distance +0.7 with a limit of 1.0 gives overlap 0.3
            // and normal -axis.
            double direction = signedDistance >= 0.0 ? -1.0 : 1.0;
            boxBestOverlap = overlap;
            boxNormalX = axisX / axisLength * direction;
            boxNormalY = axisY / axisLength * direction;
            boxNormalZ = axisZ / axisLength * direction;
        }
        return true;
    }

    /**
     * Valid only for the most recent probe, and only when it returned HIT.
     */
    @Override
    public boolean hasCollisionNormal() {
        return lastNormalValid;
    }

    @Override
    public double collisionNormalX() {
        return lastNormalX;
    }

    @Override
    public double collisionNormalY() {
        return lastNormalY;
    }

    @Override
    public double collisionNormalZ() {
        return lastNormalZ;
    }

    @Override
    public double collisionPenetrationDepth() {
        return lastPenetrationDepth;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
