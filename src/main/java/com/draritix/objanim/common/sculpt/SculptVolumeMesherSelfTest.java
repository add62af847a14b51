/*
 * Exercises SculptVolumeMesher.emitBlock through its sampler and quad-consumer callbacks and
 * throws an AssertionError at the first broken expectation. Most checks feed a synthetic density
 * split at the block's half-way plane, 0.25 on one side and 0.75 on the other, and tag samples
 * with BlockPos owner keys, then inspect the owners, overflow flag, face and fine solid endpoint
 * handed to each quad. Two geometric checks instead mesh real SculptVolumeField carvings, testing
 * winding, tunnel openness with segment–triangle casts, and that adjacent blocks never emit the
 * same quad. Every mesher check also demands a nonzero emitted count equal to the number of
 * consumer calls.
 */
package com.draritix.objanim.common.sculpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class SculptVolumeMesherSelfTest {
    private SculptVolumeMesherSelfTest() {
    }

    /**
     * Runs each check in order; any failure ends the run with an AssertionError before the OK line
     * is printed.
     */
    public static void main(String[] args) {
        verifyOpenFourWayTunnelAndWinding();
        verifyHalfOpenNeighborOwnership();
        verifyXEdgeUsesLowerDensityProvenance();
        verifyYEdgeUsesLowerDensityProvenance();
        verifyZEdgeUsesLowerDensityProvenance();
        verifyMissingOwnerProvenance();
        verifySolidEndpointCoordinates();
        verifyDeterministicOwnerTies();
        System.out.println("SculptVolumeMesherSelfTest: OK");
    }

    /**
     * For each axis the lower-density half is placed first on the low side and then on the high
     * side, so both face directions along that axis are covered; the Y and Z variants below follow
     * the same pattern.
     */
    private static void verifyXEdgeUsesLowerDensityProvenance() {
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.X,
                Direction.WEST,
                true,
                BlockPos.asLong(-1, 2, 3),
                BlockPos.asLong(0, 2, 3));
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.X,
                Direction.EAST,
                false,
                BlockPos.asLong(1, 2, 3),
                BlockPos.asLong(0, 2, 3));
    }

    private static void verifyYEdgeUsesLowerDensityProvenance() {
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.Y,
                Direction.DOWN,
                true,
                BlockPos.asLong(2, -1, 3),
                BlockPos.asLong(2, 0, 3));
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.Y,
                Direction.UP,
                false,
                BlockPos.asLong(2, 1, 3),
                BlockPos.asLong(2, 0, 3));
    }

    private static void verifyZEdgeUsesLowerDensityProvenance() {
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.Z,
                Direction.NORTH,
                true,
                BlockPos.asLong(2, 3, -1),
                BlockPos.asLong(2, 3, 0));
        verifyAxisUsesLowerDensityProvenance(
                Direction.Axis.Z,
                Direction.SOUTH,
                false,
                BlockPos.asLong(2, 3, 1),
                BlockPos.asLong(2, 3, 0));
    }

    /**
     * The sampler returns 0.25 with lowOwner on the chosen half of the block along axis and 0.75
     * with highOwner on the other half, so every surface quad lies between the two. Example: X
     * with lowOnLowerCoordinate true gives 0.25 for x < 0.5, and each quad must face WEST and
     * carry only the owner at (-1, 2, 3).
     */
    private static void verifyAxisUsesLowerDensityProvenance(Direction.Axis axis, Direction expectedFace,
            boolean lowOnLowerCoordinate, long lowOwner, long highOwner) {
        // A one-element array lets the lambda count calls, since captured locals must be
        // effectively final.
        int[] callbacks = {0};
        int emitted = SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z, owners) -> {
                    boolean lowerCoordinate = axisCoordinate(axis, x, y, z) < 0.5;
                    if (lowerCoordinate == lowOnLowerCoordinate) {
                        // add returning false is treated as overflow, which a single owner per
                        // sample must never cause.
                        require(owners.add(lowOwner), "low-density owner unexpectedly overflowed");
                        return 0.25F;
                    }
                    require(owners.add(highOwner), "high-density owner unexpectedly overflowed");
                    return 0.75F;
                },
                (a, b, c, d, face, owners) -> {
                    callbacks[0]++;
                    require(face == expectedFace, axis + " plane emitted the wrong face");
                    require(owners.count() == 1 && owners.owner(0) == lowOwner,
                            axis + " quad did not inherit the lower-density endpoint owner");
                    require(!owners.overflowed(), axis + " owner unexpectedly overflowed");
                });
        // Requiring emitted > 0 keeps the check from passing with no quads, and the equality ties
        // the returned count to the consumer calls.
        require(emitted > 0 && emitted == callbacks[0], axis + " provenance regression was vacuous");
    }

    /**
     * The sampler never adds an owner, so every quad must report zero owners and a clear overflow
     * flag.
     */
    private static void verifyMissingOwnerProvenance() {
        int[] callbacks = {0};
        int emitted = SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z, owners) -> x < 0.5 ? 0.25F : 0.75F,
                (a, b, c, d, face, owners) -> {
                    callbacks[0]++;
                    require(owners.count() == 0, "owner-less sample leaked stale provenance");
                    require(!owners.overflowed(), "owner-less sample leaked stale overflow");
                });
        require(emitted > 0 && emitted == callbacks[0], "owner-less provenance regression was vacuous");
    }

    /**
     * Expected values are the block coordinate times 8 plus 3 when the low half is solid and plus
     * 4 when the high half is solid: 10*8+3=83, 7*8+4=60, -9*8+3=-69.
     */
    private static void verifySolidEndpointCoordinates() {
        verifySolidEndpoint(Direction.Axis.X, true, 10, -3, 4, 83);
        verifySolidEndpoint(Direction.Axis.Y, false, -2, 7, 3, 60);
        verifySolidEndpoint(Direction.Axis.Z, true, 5, 6, -9, -69);
    }

    /**
     * Here the sampler receives absolute coordinates in block units, so the block origin is
     * subtracted before choosing the half. The solid side returns 0.75 with solidOwner and the
     * removed side 0.25 with removedOwner; each quad must carry only solidOwner, and its solid
     * fine endpoint must fall inside this block on all three axes and match the expected
     * coordinate along the tested axis.
     */
    private static void verifySolidEndpoint(Direction.Axis axis, boolean solidLow,
            int blockX, int blockY, int blockZ, int expectedAxisCoordinate) {
        int[] callbacks = {0};
        // Fine coordinates run eight per block, so this block covers [minX, minX + 8) on X, and
        // likewise on Y and Z.
        int minX = blockX * 8;
        int minY = blockY * 8;
        int minZ = blockZ * 8;
        long solidOwner = BlockPos.asLong(blockX, blockY, blockZ);
        // Any key distinct from solidOwner serves as the removed side's owner; the diagonal
        // neighbour is used.
        long removedOwner = BlockPos.asLong(blockX + 1, blockY + 1, blockZ + 1);
        int emitted = SculptVolumeMesher.emitBlock(blockX, blockY, blockZ,
                (x, y, z, owners) -> {
                    double coordinate = axisCoordinate(axis, x - blockX, y - blockY, z - blockZ);
                    boolean lowHalf = coordinate < 0.5;
                    boolean solidSample = lowHalf == solidLow;
                    require(owners.add(solidSample ? solidOwner : removedOwner),
                            "endpoint owner unexpectedly overflowed");
                    return solidSample ? 0.75F : 0.25F;
                },
                (a, b, c, d, face, owners, solidX, solidY, solidZ) -> {
                    callbacks[0]++;
                    require(owners.count() == 1 && owners.owner(0) == solidOwner,
                            axis + " endpoint consumer inherited removed-side ownership");
                    int actualAxisCoordinate = switch (axis) {
                        case X -> solidX;
                        case Y -> solidY;
                        case Z -> solidZ;
                    };
                    require(actualAxisCoordinate == expectedAxisCoordinate,
                            axis + " quad exposed the wrong absolute solid fine endpoint");
                    require(solidX >= minX && solidX < minX + 8
                            && solidY >= minY && solidY < minY + 8
                            && solidZ >= minZ && solidZ < minZ + 8,
                            axis + " quad exposed an endpoint outside its absolute fine block");
                });
        require(emitted > 0 && emitted == callbacks[0], axis + " solid-endpoint regression was vacuous");
    }

    /**
     * Four distinct owners are added in two orders with a repeated entry, and the quad must list
     * each once in ascending order in both cases.
     */
    private static void verifyDeterministicOwnerTies() {
        long a = BlockPos.asLong(-1, -1, -1);
        long b = BlockPos.asLong(-1, 0, -1);
        long c = BlockPos.asLong(0, -1, 0);
        long d = BlockPos.asLong(0, 0, 0);
        // sorted sorts its varargs array in place and returns it.
        long[] expected = sorted(a, b, c, d);
        verifyTieOrder(new long[] {d, c, a, b, c}, expected, false);
        verifyTieOrder(new long[] {b, a, d, c, d}, expected, false);
        verifyCompleteTwentySevenOwnerTie();
        verifyClearReplacesEarlierMinimum();
    }

    /**
     * The full 3x3x3 neighbourhood around the origin must come out ascending whatever the
     * insertion order. Adding a 28th owner outside that neighbourhood, last or first, must set the
     * overflow flag while the quad still carries exactly the 27 neighbourhood owners.
     */
    private static void verifyCompleteTwentySevenOwnerTie() {
        long[] owners = neighborhoodOwners();
        long[] expected = owners.clone();
        Arrays.sort(expected);
        verifyTieOrder(owners, expected, false);
        long[] reversed = owners.clone();
        reverse(reversed);
        verifyTieOrder(reversed, expected, false);
        long outside = BlockPos.asLong(3, 3, 3);
        long[] overflowLast = Arrays.copyOf(owners, owners.length + 1);
        overflowLast[owners.length] = outside;
        verifyTieOrder(overflowLast, expected, true);
        long[] overflowFirst = new long[owners.length + 1];
        overflowFirst[0] = outside;
        System.arraycopy(reversed, 0, overflowFirst, 1, reversed.length);
        verifyTieOrder(overflowFirst, expected, true);
        verifyExplicitOverflowMarker();
    }

    /**
     * markOverflowed is called before a later add, and the quad must keep both the added owner and
     * the overflow flag.
     */
    private static void verifyExplicitOverflowMarker() {
        long expected = BlockPos.asLong(0, 0, 0);
        int[] callbacks = {0};
        int emitted = SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z, owners) -> {
                    if (x < 0.5) {
                        owners.markOverflowed();
                        owners.add(expected);
                        return 0.25F;
                    }
                    return 0.75F;
                },
                (a, b, c, d, face, owners) -> {
                    callbacks[0]++;
                    require(owners.count() == 1 && owners.owner(0) == expected,
                            "explicit overflow marker discarded retained owners");
                    require(owners.overflowed(), "explicit upstream overflow did not reach the quad");
                });
        require(emitted > 0 && emitted == callbacks[0], "explicit overflow-marker regression was vacuous");
    }

    /**
     * Low-half samples (x < 0.5) add every owner in insertionOrder with density 0.25, high-half
     * samples add 999 with density 0.75; quads must hold only the low-side owners, in expected
     * order, with the overflow flag equal to expectedOverflow. add results are ignored because the
     * overflow cases expect rejections.
     */
    private static void verifyTieOrder(long[] insertionOrder, long[] expected,
            boolean expectedOverflow) {
        int[] callbacks = {0};
        int emitted = SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z, owners) -> {
                    if (x < 0.5) {
                        for (long owner : insertionOrder) {
                            owners.add(owner);
                        }
                        return 0.25F;
                    }
                    owners.add(999L);
                    return 0.75F;
                },
                (a, b, c, d, face, owners) -> {
                    callbacks[0]++;
                    require(owners.count() == expected.length, "owner tie count was not deterministic");
                    // With all 27 neighbourhood owners the quad must report anchor (-1, -1, -1)
                    // and mask (1 << 27) - 1 = 134217727, one set bit per owner.
                    if (expected.length == 27) {
                        require(owners.anchor() == BlockPos.asLong(-1, -1, -1),
                                "complete neighborhood exposed the wrong primitive anchor");
                        require(owners.mask() == (1 << expected.length) - 1,
                                "complete neighborhood did not expose all primitive mask bits");
                    }
                    for (int i = 0; i < expected.length; i++) {
                        require(owners.owner(i) == expected[i], "owner ties were not canonically sorted");
                    }
                    require(owners.overflowed() == expectedOverflow,
                            "owner overflow was not propagated to the quad");
                });
        require(emitted > 0 && emitted == callbacks[0], "deterministic owner-tie regression was vacuous");
    }

    /**
     * After 28 adds that overflow, clear must drop every owner and the overflow flag; the two
     * following adds of the same key must then leave exactly one owner.
     */
    private static void verifyClearReplacesEarlierMinimum() {
        int[] callbacks = {0};
        int emitted = SculptVolumeMesher.emitBlock(0, 0, 0,
                (x, y, z, owners) -> {
                    if (x < 0.5) {
                        for (long stale : neighborhoodOwners()) {
                            owners.add(stale);
                        }
                        owners.add(BlockPos.asLong(3, 3, 3));
                        owners.clear();
                        owners.add(BlockPos.asLong(-1, -1, -1));
                        owners.add(BlockPos.asLong(-1, -1, -1));
                        return 0.25F;
                    }
                    owners.add(999L);
                    return 0.75F;
                },
                (a, b, c, d, face, owners) -> {
                    callbacks[0]++;
                    require(owners.count() == 1 && owners.owner(0) == BlockPos.asLong(-1, -1, -1),
                            "clear did not replace the earlier minimum owners");
                    require(!owners.overflowed(), "clear retained stale overflow state");
                });
        require(emitted > 0 && emitted == callbacks[0], "owner clear regression was vacuous");
    }

    /**
     * Builds the 27 owners of the 3x3x3 neighbourhood around the origin, x outermost and z
     * innermost; callers sort a clone for the expected order rather than relying on this order.
     */
    private static long[] neighborhoodOwners() {
        long[] owners = new long[27];
        int index = 0;
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    owners[index++] = BlockPos.asLong(x, y, z);
                }
            }
        }
        require(index == owners.length, "owner neighborhood size drifted");
        return owners;
    }

    private static long[] sorted(long... owners) {
        Arrays.sort(owners);
        return owners;
    }

    /**
     * Reverses in place by swapping from both ends; the middle element of an odd-length array
     * stays put.
     */
    private static void reverse(long[] values) {
        for (int left = 0, right = values.length - 1; left < right; left++, right--) {
            long swap = values[left];
            values[left] = values[right];
            values[right] = swap;
        }
    }

    /**
     * Returns the component of (x, y, z) along axis.
     */
    private static double axisCoordinate(Direction.Axis axis, double x, double y, double z) {
        return switch (axis) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
    }

    /**
     * Carves four horizontal tunnels into a single block and meshes it with density 0 outside the
     * unit cube. Each quad must be finite and wound so its triangle normal does not point against
     * its face; segments along X and Z through the centre must pass unobstructed, while a segment
     * from the centre up to y = 1.25 must hit a surface.
     */
    private static void verifyOpenFourWayTunnelAndWinding() {
        SculptVolumeField field = new SculptVolumeField();
        carveFourWay(field);
        List<Quad> quads = new ArrayList<>();
        int emitted = SculptVolumeMesher.emitBlock(
                0, 0, 0,
                (x, y, z) -> densityInSingleBlock(field, x, y, z),
                (v0, v1, v2, v3, face) -> quads.add(copy(v0, v1, v2, v3, face)));

        require(emitted == quads.size() && emitted > 0, "fine mesher emitted no topology");
        for (Quad quad : quads) {
            require(finite(quad), "fine mesh contains a non-finite vertex");
            double[] normal = cross(quad.v0, quad.v1, quad.v2);
            double facing = normal[0] * quad.face.getStepX()
                    + normal[1] * quad.face.getStepY()
                    + normal[2] * quad.face.getStepZ();
            // The small negative tolerance accepts quads whose normal is near-perpendicular to the
            // face or degenerate under rounding.
            require(facing >= -1.0e-8, "quad winding disagrees with its outward direction");
        }

        require(!segmentHits(quads, -0.25, 0.5, 0.5, 1.25, 0.5, 0.5),
                "visible fine topology capped the east/west tunnel");
        require(!segmentHits(quads, 0.5, 0.5, -0.25, 0.5, 0.5, 1.25),
                "visible fine topology capped the north/south tunnel");
        require(segmentHits(quads, 0.5, 0.5, 0.5, 0.5, 1.25, 0.5),
                "open tunnel produced no inner ceiling surface");
    }

    /**
     * Two fields are placed side by side on X, each carved at its shared face, so the cavity
     * crosses x = 1. Both blocks are meshed with one sampler covering [0, 2] x [0, 1] x [0, 1]; at
     * most one of them may emit any given quad, and both must emit something so the check is not
     * vacuous.
     */
    private static void verifyHalfOpenNeighborOwnership() {
        SculptVolumeField west = new SculptVolumeField();
        SculptVolumeField east = new SculptVolumeField();
        west.carve(1.0F, 0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.32F, 0.32F, true);
        east.carve(0.0F, 0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.32F, 0.32F, true);
        SculptVolumeMesher.DensitySampler density = (x, y, z) -> {
            if (y < 0.0 || y > 1.0 || z < 0.0 || z > 1.0 || x < 0.0 || x > 2.0) {
                return 0.0F;
            }
            // At exactly x = 1 the west field is sampled, at its own face x = 1.
            return x <= 1.0
                    ? west.sample((float) x, (float) y, (float) z)
                    : east.sample((float) (x - 1.0), (float) y, (float) z);
        };

        Set<String> westKeys = new HashSet<>();
        Set<String> eastKeys = new HashSet<>();
        SculptVolumeMesher.emitBlock(0, 0, 0,
                density, (a, b, c, d, face) -> westKeys.add(key(a, b, c, d)));
        SculptVolumeMesher.emitBlock(1, 0, 0,
                density, (a, b, c, d, face) -> eastKeys.add(key(a, b, c, d)));
        require(!westKeys.isEmpty() && !eastKeys.isEmpty(), "neighbor ownership test was vacuous");
        westKeys.retainAll(eastKeys);
        require(westKeys.isEmpty(), "adjacent active blocks emitted a duplicate fine quad");
    }

    private static void carveFourWay(SculptVolumeField field) {
        // Each carve starts at a side-face centre of the unit block with the axis vector pointing
        // out of that face.
        field.carve(0.0F, 0.5F, 0.5F, -1.0F, 0.0F, 0.0F, 0.23F, 0.30F, true);
        field.carve(1.0F, 0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.23F, 0.30F, true);
        field.carve(0.5F, 0.5F, 0.0F, 0.0F, 0.0F, -1.0F, 0.23F, 0.30F, true);
        field.carve(0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 1.0F, 0.23F, 0.30F, true);
    }

    /**
     * Returns 0 outside the unit cube so the block is meshed with empty surroundings.
     */
    private static float densityInSingleBlock(SculptVolumeField field, double x, double y, double z) {
        if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0 || z < 0.0 || z > 1.0) {
            return 0.0F;
        }
        return field.sample((float) x, (float) y, (float) z);
    }

    /**
     * Copies into new double arrays, so a stored quad shares no array with the consumer's
     * arguments.
     */
    private static Quad copy(float[] a, float[] b, float[] c, float[] d, Direction face) {
        return new Quad(point(a), point(b), point(c), point(d), face);
    }

    private static double[] point(float[] value) {
        return new double[] {value[0], value[1], value[2]};
    }

    private static boolean finite(Quad quad) {
        return finite(quad.v0) && finite(quad.v1) && finite(quad.v2) && finite(quad.v3);
    }

    private static boolean finite(double[] point) {
        return Double.isFinite(point[0]) && Double.isFinite(point[1]) && Double.isFinite(point[2]);
    }

    /**
     * Returns (b - a) x (c - a), whose direction follows the right-hand rule for the order a, b,
     * c.
     */
    private static double[] cross(double[] a, double[] b, double[] c) {
        double abX = b[0] - a[0];
        double abY = b[1] - a[1];
        double abZ = b[2] - a[2];
        double acX = c[0] - a[0];
        double acY = c[1] - a[1];
        double acZ = c[2] - a[2];
        return new double[] {
                abY * acZ - abZ * acY,
                abZ * acX - abX * acZ,
                abX * acY - abY * acX,
        };
    }

    /**
     * Splits each quad into triangles v0 v1 v2 and v0 v2 v3 and reports whether the segment from a
     * to b crosses either.
     */
    private static boolean segmentHits(List<Quad> quads, double ax, double ay, double az,
            double bx, double by, double bz) {
        for (Quad quad : quads) {
            if (segmentHitsTriangle(ax, ay, az, bx, by, bz, quad.v0, quad.v1, quad.v2)
                    || segmentHitsTriangle(ax, ay, az, bx, by, bz, quad.v0, quad.v2, quad.v3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Möller–Trumbore test restricted to the segment: u and v are barycentric coordinates on the
     * triangle and t is the position from a to b, each accepted within about 1e-8 of its range.
     */
    private static boolean segmentHitsTriangle(double ax, double ay, double az,
            double bx, double by, double bz, double[] v0, double[] v1, double[] v2) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double e1x = v1[0] - v0[0];
        double e1y = v1[1] - v0[1];
        double e1z = v1[2] - v0[2];
        double e2x = v2[0] - v0[0];
        double e2y = v2[1] - v0[1];
        double e2z = v2[2] - v0[2];
        double px = dy * e2z - dz * e2y;
        double py = dz * e2x - dx * e2z;
        double pz = dx * e2y - dy * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        // A near-zero determinant means the segment is parallel to the triangle's plane; such a
        // segment counts as a miss even if it lies in the plane.
        if (Math.abs(det) < 1.0e-10) {
            return false;
        }
        double invDet = 1.0 / det;
        double tx = ax - v0[0];
        double ty = ay - v0[1];
        double tz = az - v0[2];
        double u = (tx * px + ty * py + tz * pz) * invDet;
        if (u < -1.0e-8 || u > 1.00000001) {
            return false;
        }
        double qx = ty * e1z - tz * e1y;
        double qy = tz * e1x - tx * e1z;
        double qz = tx * e1y - ty * e1x;
        double v = (dx * qx + dy * qy + dz * qz) * invDet;
        if (v < -1.0e-8 || u + v > 1.00000001) {
            return false;
        }
        double t = (e2x * qx + e2y * qy + e2z * qz) * invDet;
        return t >= -1.0e-8 && t <= 1.00000001;
    }

    /**
     * Sorting the four vertex keys makes the key independent of vertex order and winding, so the
     * same quad from either block matches.
     */
    private static String key(float[] a, float[] b, float[] c, float[] d) {
        String[] vertices = {pointKey(a), pointKey(b), pointKey(c), pointKey(d)};
        Arrays.sort(vertices);
        return String.join("|", vertices);
    }

    /**
     * Rounds each component to millionths, so coordinates differing by less than about half a
     * millionth give the same text.
     */
    private static String pointKey(float[] point) {
        return Math.round(point[0] * 1_000_000.0F) + "," + Math.round(point[1] * 1_000_000.0F)
                + "," + Math.round(point[2] * 1_000_000.0F);
    }

    /**
     * Throws explicitly, so checks run whether or not JVM assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Vertices in consumer order plus the face the mesher reported.
     */
    private record Quad(double[] v0, double[] v1, double[] v2, double[] v3, Direction face) {
    }
}
