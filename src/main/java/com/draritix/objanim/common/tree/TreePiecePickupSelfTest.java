/*
 * Standalone program that exercises the pickup predicates in TreePiecePickup and the tag-driven
 * rules in TreePieceLifecycle. main checks that the pickup search box follows the piece's own
 * bounds, the inclusive 1.5 mass limit, creative loot, yield freezing and staggered polling, then
 * runs four focused checks. Those cover which descriptors may become portable, how gravity picks a
 * fall axis and angle from a centre of mass and a pivot, and the explicit readiness steps: hinge
 * fall, planned landing, settled and re-armed landing. Fall results are verified by applying the
 * stored Yaw and target angle here with rotateConjugatedX and requiring the lever to end below the
 * pivot.
 */
package com.draritix.objanim.common.tree;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TreePiecePickupSelfTest {
    private TreePiecePickupSelfTest() {
    }

    /**
     * require throws AssertionError, so the first broken rule stops the run before OK is printed.
     */
    public static void main(final String[] args) {
        // The pickup query follows the piece's own bounds, not the entity origin.
        final AABB remotePiece = new AABB(96.0D, 63.0D, -34.0D, 99.0D, 64.0D, -33.0D);
        // searchBounds grows the piece box by 0.15 on every side, giving x 95.85..99.15 here, so
        // the player box at x 98.8..99.4 overlaps it.
        final AABB search = TreePiecePickup.searchBounds(remotePiece);
        require(search.intersects(new AABB(98.8D, 63.0D, -33.2D, 99.4D, 64.8D, -32.8D)),
                "player at the exact remote branch bounds must be queried");
        // A point near x=0.5 is nowhere near x 96..99, so it must lie outside the search box.
        require(!search.contains(0.5D, 63.5D, 0.5D),
                "pickup query must not be anchored to the stale stump/entity origin");
        // The 1.5 limit is inclusive; Math.nextUp gives the next float above it, and that value
        // must already be too heavy.
        require(TreePiecePickup.portable(1.5F),
                "portable limit must remain collectable");
        require(!TreePiecePickup.portable(Math.nextUp(1.5F)),
                "heavy pieces must fail before player query or SAT");
        require(!TreePiecePickup.portable(Float.NaN),
                "invalid mass must fail closed");
        require(TreePiecePickup.grantsHarvestLoot(false),
                "survival pickup receives the frozen mass-derived yield");
        require(!TreePiecePickup.grantsHarvestLoot(true),
                "creative pickup clears physical debris without duplicating wood items");
        // A severed-component tag carrying an old TreePortableSince. Classifying it at 1.45 must
        // mark it portable, record 14 harvest units and clear that timestamp.
        final CompoundTag portable = new CompoundTag();
        portable.putIntArray("IncludedTreeComponents", new int[] {2});
        portable.putLong("TreePortableSince", 1_234L);
        TreePieceLifecycle.classifyPortableDrop(portable, 1.45F);
        require(TreePieceLifecycle.isPortableDrop(portable)
                        && portable.getInt("TreePortableHarvestUnits") == 14
                        && !portable.contains("TreePortableSince"),
                "portable role freezes yield and starts a fresh separation-age pre-spawn");

        // For id 37 only tick 3 is due, since floorMod(3 + 37, 4) = 0. Any id gets exactly one due
        // tick in four consecutive ticks.
        int due = 0;
        for (int tick = 0; tick < TreePiecePickup.POLL_INTERVAL_TICKS; tick++) {
            if (TreePiecePickup.pollDue(tick, 37)) due++;
        }
        require(due == 1, "each piece must poll exactly once per stagger interval");
        // At tick 0, id 4 gives floorMod(4, 4) = 0 (due) and id 5 gives 1 (not due).
        require(TreePiecePickup.pollDue(0L, 4) != TreePiecePickup.pollDue(0L, 5),
                "neighbouring entity ids should not all poll on the same tick");
        descriptorGuardsWholeTreesAndReadiness();
        gravityTorqueDropsHorizontalBranch();
        gravityTorqueHonoursAuthoredYawAndOffAxisPivot();
        motionReadinessIsExplicitAndMonotonic();
        System.out.println("TreePiecePickupSelfTest: OK");
    }

    private static void descriptorGuardsWholeTreesAndReadiness() {
        // An empty tag has neither component ids nor FromY/TopY, so it may not be portable, and
        // its settle interval is 0 both before and after beginHingeFall.
        final CompoundTag wholeTree = new CompoundTag();
        require(!TreePieceLifecycle.isPortablePieceDescriptor(wholeTree),
                "an unsplit whole tree can never be auto-collected from mass alone");
        require(TreePieceLifecycle.landingSettleTicks(wholeTree, 40) == 0,
                "an unmarked legacy whole-tree descriptor keeps its old readiness rule");
        TreePieceLifecycle.beginHingeFall(wholeTree);
        require(TreePieceLifecycle.landingSettleTicks(wholeTree, 40) == 0,
                "a hinged whole tree resolves contact by angle without translating its cut pivot");

        // Listing component ids marks a severed group, which is portable and keeps the full
        // 40-tick settle interval requested.
        final CompoundTag branch = new CompoundTag();
        branch.putIntArray("IncludedTreeComponents", new int[] {3, 7});
        require(TreePieceLifecycle.isPortablePieceDescriptor(branch),
                "an explicitly severed component group may become portable");
        require(TreePieceLifecycle.landingSettleTicks(branch, 40) == 40,
                "a detached branch retains its bounded vertical landing interval");

        // A finite FromY/TopY height range also counts as a severed piece.
        final CompoundTag section = new CompoundTag();
        section.putFloat("FromY", 1.0F);
        section.putFloat("TopY", 2.0F);
        require(TreePieceLifecycle.isPortablePieceDescriptor(section),
                "a genuinely severed finite root section may become portable");

        // For a scale-2 jungle tree and an input of 26, the padding must come out at 24.5 within
        // 1e-7.
        final CompoundTag jungle = new CompoundTag();
        jungle.putBoolean("VrrwTree", true);
        jungle.putString("VrrwWood", "jungle");
        jungle.putFloat("VrrwScale", 2.0F);
        require(close(TreePieceLifecycle.foliageCullingPadding(jungle, 26.0D), 24.5D),
                "settled culling keeps a scale-aware foliage envelope around exact bark bounds");
    }

    private static void gravityTorqueDropsHorizontalBranch() {
        // A lever of 4 along +X from a ring at height zero, with zero yaw.
        final CompoundTag branch = new CompoundTag();
        branch.putFloat("RingY", 0.0F);
        branch.putFloat("TreeYaw", 0.0F);
        branch.putFloat("Yaw", 0.0F);
        TreePieceLifecycle.orientFallByGravity(branch, new Vec3(4.0D, 0.0D, 0.0D));
        require(branch.getBoolean("FallAroundX"),
                "gravity torque uses the general conjugated-X representation");
        // Rotation about local X keeps the local x component, so (4, 0, 0) can only end at (0, -4,
        // 0) if the stored Yaw first turns the lever onto the local Z axis, a quarter turn.
        final Vec3 fallen = rotateConjugatedX(
                new Vec3(4.0D, 0.0D, 0.0D), branch.getFloat("Yaw"), TreePieceLifecycle.fallTargetAngle(branch));
        require(fallen.y < -3.999D && Math.abs(fallen.x) < 1.0e-6D && Math.abs(fallen.z) < 1.0e-6D,
                "horizontal branch COM moves down instead of rolling around its own PCA axis");
    }

    private static void gravityTorqueHonoursAuthoredYawAndOffAxisPivot() {
        final CompoundTag branch = new CompoundTag();
        // The pivot is away from the origin and TreeYaw is 37 degrees, so both absolute position
        // and authored heading must be handled.
        final Vec3 pivot = new Vec3(1.25D, 2.0D, -3.5D);
        branch.putFloat("RingY", (float) pivot.y);
        branch.putFloat("FallPivotX", (float) pivot.x);
        branch.putFloat("FallPivotY", (float) pivot.y);
        branch.putFloat("FallPivotZ", (float) pivot.z);
        final double treeYaw = Math.toRadians(37.0D);
        branch.putFloat("TreeYaw", (float) treeYaw);

        // Mass offset above and beside the pivot in the piece's authored frame.
        final Vec3 localMass = pivot.add(4.0D, 1.0D, 2.0D);
        // The mass point sits at lever (4, 1, 2) from the pivot, which has length sqrt(21), about
        // 4.583.
        TreePieceLifecycle.orientFallByGravity(branch, localMass);
        // The expected world lever applies TreeYaw to the local offset with rotateY before the
        // fall rotation is applied.
        final Vec3 worldLever = rotateY(localMass.subtract(pivot), treeYaw);
        final Vec3 fallenLever = rotateConjugatedX(
                worldLever, branch.getFloat("Yaw"), TreePieceLifecycle.fallTargetAngle(branch));
        require(branch.getBoolean("FallAroundX"),
                "new pieces keep one canonical arbitrary-horizontal fall encoding");
        // -4.46 is a loose bound under the full lever length; the check two steps later pins y to
        // about -4.583.
        require(fallenLever.y < -4.46D, "non-zero pivot and authored yaw still rotate the branch COM down under gravity");
        // fallPivot must read back the stored FallPivot coordinates unchanged.
        require(TreePieceLifecycle.fallPivot(branch).distanceTo(pivot) < 1.0e-6D,
                "gravity orientation never moves the exact kerf hinge");
        // Horizontal residue near zero, with y equal to minus the lever length, means the target
        // angle swings the mass straight below the hinge, not merely downward.
        require(Math.hypot(fallenLever.x, fallenLever.z) < 1.0e-5D
                        && Math.abs(fallenLever.y + worldLever.length()) < 1.0e-5D,
                "COM-derived target angle ends with the full mass lever directly below the hinge");
    }

    private static void motionReadinessIsExplicitAndMonotonic() {
        final CompoundTag piece = new CompoundTag();
        // Readiness follows explicit markers: hinge fall and planned landing keep it false even
        // with a large first count, and settling makes it true even with the counts reversed.
        TreePieceLifecycle.beginHingeFall(piece);
        require(!TreePieceLifecycle.isToolReady(piece, 10_000, 1),
                "AGE alone must never unlock an explicitly moving tree");
        TreePieceLifecycle.markLandingPlanned(piece);
        require(!TreePieceLifecycle.isToolReady(piece, 10_000, 1),
                "a planned landing remains unavailable to tools until contact completes");
        TreePieceLifecycle.markSettled(piece);
        require(TreePieceLifecycle.isToolReady(piece, 0, 10_000),
                "settled readiness is explicit and independent from the animation counter");
        // beginRemainingSupportLanding returns true for a settled non-portable piece and clears
        // its readiness again.
        require(TreePieceLifecycle.beginRemainingSupportLanding(piece),
                "a retained heavy piece is re-armed after its former support is cut away");
        require(!TreePieceLifecycle.isToolReady(piece, 10_000, 1),
                "only a newly created child may explicitly enter landing again");

        final CompoundTag portable = new CompoundTag();
        portable.putIntArray("IncludedTreeComponents", new int[] {2});
        // The overload with a Vec3 classifies a 0.7 piece as portable. Once settled, it refuses
        // re-armed landing and stays tool-ready.
        TreePieceLifecycle.classifyPortableDrop(portable, 0.7F, new Vec3(1.0D, 2.0D, 3.0D));
        TreePieceLifecycle.markSettled(portable);
        require(!TreePieceLifecycle.beginRemainingSupportLanding(portable)
                        && TreePieceLifecycle.isToolReady(portable, 0, 10_000),
                "portable debris owns its rigid motion and is never sent through tree landing again");
    }

    /**
     * Conjugated rotation: undo the yaw, tilt about X by angle, then redo the yaw. The result is a
     * tilt about the horizontal axis reached by turning +X by yaw.
     */
    private static Vec3 rotateConjugatedX(final Vec3 value, final double yaw, final double angle) {
        final Vec3 local = rotateY(value, -yaw);
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        // Rotation about X keeps x and turns y and z by angle; for angle π/2, (0, 0, 4) becomes
        // (0, -4, 0).
        final Vec3 tilted = new Vec3(local.x, c * local.y - s * local.z, s * local.y + c * local.z);
        return rotateY(tilted, yaw);
    }

    /**
     * With this sign convention, a quarter turn about Y sends (1, 0, 0) to (0, 0, -1).
     */
    private static Vec3 rotateY(final Vec3 value, final double angle) {
        final double c = Math.cos(angle);
        final double s = Math.sin(angle);
        return new Vec3(c * value.x + s * value.z, value.y, -s * value.x + c * value.z);
    }

    /**
     * Absolute tolerance of 1e-7, unlike the relative tolerance used in the mass self-test.
     */
    private static boolean close(final double first, final double second) {
        return Math.abs(first - second) <= 1.0e-7D;
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
