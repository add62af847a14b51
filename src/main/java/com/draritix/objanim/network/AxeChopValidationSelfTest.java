/*
 * Runs a series of assertions from main over the server's axe-hit handling. The series covers
 * packet finiteness, reach and facing, a codec round trip at world-border coordinates,
 * bark-versus-block occlusion, the legacy fall-yaw encoding, AxeHitArbiter winner selection and
 * its proxy guard, the stump chop geometry helpers, and the scoping of BlockBreakInterceptor's
 * permission probe. One eye position and look vector are shared by the geometry cases. The first
 * failed check throws IllegalStateException carrying a prefixed message; if every check holds, a
 * single success line is printed.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.client.sculpt.AxeHitArbiter;
import com.draritix.objanim.common.config.TreeCutConfig;
import com.draritix.objanim.common.sculpt.BlockBreakInterceptor;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Self-test for axe packet validation, codec precision and hit arbitration. */
public final class AxeChopValidationSelfTest {
    private AxeChopValidationSelfTest() {}

    public static void main(String[] args) {
        // The eye sits at z 10 looking along +Z, so a hit at z 14 lies exactly 4 blocks straight
        // ahead.
        Vec3 eye = new Vec3(10.0, 65.5, 10.0);
        Vec3 look = new Vec3(0.0, 0.0, 1.0);

        require(AxeChopValidation.finitePacket(0.5F, 10.0, 65.5, 14.0),
            "finite packet is accepted");
        require(!AxeChopValidation.finitePacket(Float.NaN, 10.0, 65.5, 14.0),
            "NaN local height is rejected");
        require(!AxeChopValidation.finitePacket(0.5F, Double.POSITIVE_INFINITY, 65.5, 14.0),
            "infinite world coordinate is rejected");
        // The coordinates sit near ±29,999,999 with fractional parts of 3/16 and 13/16. At that
        // magnitude a float is spaced 2 apart, while a double still resolves the fractions
        // exactly, so only a lossless double round trip keeps them.
        AxeChopPacket borderPacket = new AxeChopPacket(
            new BlockPos(29_999_999, 80, -29_999_999),
            Direction.EAST,
            0.53125F,
            29_999_999.1875D,
            80.53125D,
            -29_999_998.8125D);
        FriendlyByteBuf encodedBorder = new FriendlyByteBuf(Unpooled.buffer());
        AxeChopPacket.encode(borderPacket, encodedBorder);
        AxeChopPacket decodedBorder = AxeChopPacket.decode(encodedBorder);
        // The buffer is released only after decode has read every field into the new record.
        encodedBorder.release();
        // Comparing raw bit patterns demands an exact round trip: any rounding at all, even in the
        // last bit, fails the check.
        require(Double.doubleToLongBits(decodedBorder.hitX())
                == Double.doubleToLongBits(borderPacket.hitX())
                && Double.doubleToLongBits(decodedBorder.hitWorldY())
                == Double.doubleToLongBits(borderPacket.hitWorldY())
                && Double.doubleToLongBits(decodedBorder.hitZ())
                == Double.doubleToLongBits(borderPacket.hitZ()),
            "world-border hit coordinates retain sub-block precision through the codec");
        require(AxeChopValidation.reachableAndFacing(
                eye, look, new Vec3(10.0, 65.5, 14.0), 4.0),
            "point exactly at server reach and in front is accepted");
        // A hit 0.001 further out gives a squared distance of 16.008001, which is above the reach
        // squared of 16.
        require(!AxeChopValidation.reachableAndFacing(
                eye, look, new Vec3(10.0, 65.5, 14.001), 4.0),
            "point beyond server reach is rejected");
        // The hit is 4 blocks away, well inside the reach of 8, but it lies directly behind the
        // eye, so the cosine of -1 fails the facing test.
        require(!AxeChopValidation.reachableAndFacing(
                eye, look, new Vec3(10.0, 65.5, 6.0), 8.0),
            "reachable point behind the player is rejected");
        // The distance of 1 passes the reach test, so the rejection comes only from the
        // zero-length look vector.
        require(!AxeChopValidation.reachableAndFacing(
                eye, Vec3.ZERO, new Vec3(10.0, 65.5, 11.0), 4.0),
            "zero look vector cannot authorize a packet");
        require(!AxeChopValidation.reachableAndFacing(
                eye, look, new Vec3(Double.NaN, 65.5, 11.0), 4.0),
            "non-finite server geometry fails closed");
        // The hit is 1 block away, but squaring Double.MAX_VALUE overflows to infinity, so the
        // reach test itself rejects the packet.
        require(!AxeChopValidation.reachableAndFacing(
                eye, look, new Vec3(10.0, 65.5, 11.0), Double.MAX_VALUE),
            "overflowing reach arithmetic fails closed");

        // The bark's squared distance of 4 is below the block's squared distance of 9, so the bark
        // occludes the block.
        require(AxeChopValidation.customSurfaceOccludesBlock(
                eye, new Vec3(10.0, 65.5, 12.0), new Vec3(10.0, 65.5, 13.0)),
            "near custom bark prevents naming an ordinary log behind it");
        require(AxeChopValidation.customSurfaceOccludesBlock(
                eye, new Vec3(10.0, 65.5, 13.0), new Vec3(10.0, 65.5, 13.0)),
            "custom bark owns an exact block-distance tie fail-closed");
        // The bark's squared distance of 16 exceeds the block's 9 plus the slack, so the block hit
        // stands.
        require(!AxeChopValidation.customSurfaceOccludesBlock(
                eye, new Vec3(10.0, 65.5, 14.0), new Vec3(10.0, 65.5, 13.0)),
            "custom bark behind the canonical block hit does not steal the log");
        require(AxeChopValidation.customSurfaceOccludesBlock(
                eye, new Vec3(Double.NaN, 0.0, 0.0), new Vec3(10.0, 65.5, 13.0)),
            "invalid custom arbitration fails closed");

        // For each yaw, the expected away direction is (-sin yaw, 0, cos yaw). At yaw 90 that is
        // (-1, 0, ~0). The decoded angle is read as (sin, cos) for the X axis and as (-cos, sin)
        // for every other axis, and a squared error of 1e-12 allows about 1e-6 of drift.
        for (float yaw : new float[] {0.0F, 90.0F, 180.0F, -90.0F}) {
            double radians = Math.toRadians(yaw);
            Vec3 expectedAway = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
            for (TreeCutConfig.FallAxis axis : TreeCutConfig.FallAxis.values()) {
                float encoded = AxeChopPacket.legacyFallYawRadians(yaw, axis);
                Vec3 actual = axis == TreeCutConfig.FallAxis.X
                    ? new Vec3(Math.sin(encoded), 0.0, Math.cos(encoded))
                    : new Vec3(-Math.cos(encoded), 0.0, Math.sin(encoded));
                require(actual.distanceToSqr(expectedAway) <= 1.0e-12,
                    "legacy " + axis + " fall at yaw " + yaw + " points away from player");
            }
        }

        // Across these cases, the expected winners tie the first argument to the felled tree, the
        // second to the standing tree and the third to the solid block. Here a block at 2 beats a
        // felled trunk at 4, and the result is NONE.
        require(AxeHitArbiter.choose(4.0, Double.POSITIVE_INFINITY, 2.0, false)
                == AxeHitArbiter.Winner.NONE,
            "near solid block prevents a felled trunk behind it from stealing the hit");
        require(AxeHitArbiter.choose(2.0, Double.POSITIVE_INFINITY, 4.0, false)
                == AxeHitArbiter.Winner.FELLED_TREE,
            "felled bark measurably in front of a block remains selectable");
        require(AxeHitArbiter.choose(3.0, 2.0, Double.POSITIVE_INFINITY, false)
                == AxeHitArbiter.Winner.STANDING_TREE,
            "nearest standing bark wins before felled bark");
        require(AxeHitArbiter.choose(2.0, 3.0, Double.POSITIVE_INFINITY, false)
                == AxeHitArbiter.Winner.FELLED_TREE,
            "nearest felled bark wins before standing bark");
        // On an exact tie, standing bark is expected to beat felled bark, and the next case
        // expects a block to beat felled bark.
        require(AxeHitArbiter.choose(2.0, 2.0, Double.POSITIVE_INFINITY, false)
                == AxeHitArbiter.Winner.STANDING_TREE,
            "standing bark owns the exact seam tie instead of the felled tree");
        require(AxeHitArbiter.choose(2.0, Double.POSITIVE_INFINITY, 2.0, false)
                == AxeHitArbiter.Winner.NONE,
            "solid block owns an equal-distance fail-closed tie");
        // The only non-infinite obstacle is the nearer block at 1. The trailing flag is expected
        // to let the standing tree at 3 win anyway.
        require(AxeHitArbiter.choose(
                Double.POSITIVE_INFINITY, 3.0, 1.0, true)
                == AxeHitArbiter.Winner.STANDING_TREE,
            "a standing tree may ignore only its own nearer proxy collider");
        // The point (1, 0, 2) lies off the +Z ray from the origin, and the measure is expected to
        // report infinity rather than a distance.
        require(Double.isInfinite(AxeHitArbiter.distanceAlongRay(
                Vec3.ZERO, new Vec3(0.0, 0.0, 1.0), new Vec3(1.0, 0.0, 2.0), 4.0)),
            "stale off-ray Minecraft hit cannot occlude the current axe ray");
        // Five flag patterns pin the guard. With the first three flags set, suppression depends on
        // the last flag being clear. With the first two set and the third clear, it does not
        // suppress. With only the first set, it suppresses. With the first clear, it never
        // suppresses.
        require(AxeHitArbiter.suppressVanillaForVrrwTreePart(
                true, true, true, false),
            "known authored OBJ proxy remains protected when its exact bark BVH misses");
        require(!AxeHitArbiter.suppressVanillaForVrrwTreePart(
                true, true, true, true),
            "procedural/Bezier proxy retains its legacy interaction path");
        require(!AxeHitArbiter.suppressVanillaForVrrwTreePart(
                true, true, false, false),
            "legacy controller with unknown mode is not misrouted as authored OBJ");
        require(AxeHitArbiter.suppressVanillaForVrrwTreePart(
                true, false, false, false),
            "unresolved VRRW proxy fails closed instead of destroying transient owner state");
        require(!AxeHitArbiter.suppressVanillaForVrrwTreePart(
                false, false, false, false),
            "ordinary blocks are never consumed by the VRRW proxy guard");
        // 20.25 is 4.5 squared. Measured to the nearest point of the unit cube at the origin, the
        // first eye gives about 0.62² + 4.45² ≈ 20.19, while the second gives about 0.62² + 4.6² ≈
        // 21.54.
        require(StumpChopPacket.distanceToBlockSqr(
                new Vec3(0.5, 1.62, -4.45), BlockPos.ZERO) <= 20.25,
            "stump preflight measures eye to nearest block point at legitimate reach edge");
        require(StumpChopPacket.distanceToBlockSqr(
                new Vec3(0.5, 1.62, -4.6), BlockPos.ZERO) > 20.25,
            "stump preflight rejects a block beyond the exact eye-space envelope");
        // The ring top of 0.509 is expected to land on 16/32 = 0.5, and the next cut plane on 8/32
        // = 0.25. Latching should then move only y onto that plane, keeping the x and z of each
        // jittered contact.
        float stumpTop = StumpChopPacket.canonicalRingTop(0.509F);
        float severPlane = StumpChopPacket.nextCutPlane(stumpTop);
        Vec3 firstLatched = StumpChopPacket.latchToCutPlane(
            new Vec3(0.2D, 0.48D, 0.7D), severPlane);
        Vec3 secondLatched = StumpChopPacket.latchToCutPlane(
            new Vec3(0.25D, 0.31D, 0.65D), severPlane);
        require(near(stumpTop, 0.5D) && near(severPlane, 0.25D),
            "stump ring top and next separation share the exact 1/32 grid");
        require(near(firstLatched.y, severPlane)
                && near(secondLatched.y, severPlane)
                && near(firstLatched.x, 0.2D)
                && near(firstLatched.z, 0.7D),
            "ray jitter changes bark contact only, never the latched kerf plane");
        // A ring top of 0.26 is expected to give 3/32 as the next plane rather than zero.
        require(near(StumpChopPacket.nextCutPlane(0.26F), 3.0F / 32.0F),
            "last stump ring remains non-zero on the canonical grid");
        // Three distinct objects act as event identities, because the probe is matched by
        // identity: only objects passed to withAuthoritativeAxePermissionProbe should test true
        // while their call is running.
        Object synthetic = new Object();
        Object nestedSynthetic = new Object();
        Object nestedRealEvent = new Object();
        require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(synthetic),
            "synthetic claim bypass starts disabled");
        BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(synthetic, () -> {
            require(BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(synthetic),
                "synthetic claim post bypasses only OBJANIM's own vanilla interceptor");
            require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(nestedRealEvent),
                "nested real break event is never covered by the synthetic probe");
            BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(nestedSynthetic, () -> {
                require(BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(synthetic),
                    "outer synthetic event remains scoped while another probe is nested");
                require(BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(nestedSynthetic),
                    "nested synthetic event receives its own identity scope");
                require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(nestedRealEvent),
                    "unrelated nested event remains outside both identity scopes");
            });
            require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(nestedSynthetic),
                "nested synthetic identity is removed without clearing the outer probe");
        });
        require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(synthetic),
            "synthetic claim bypass is cleared after the synchronous post");
        // A private exception type lets the catch take only the listener's throw; if the probe
        // returns normally instead, the IllegalStateException below escapes and fails the run.
        try {
            BlockBreakInterceptor.withAuthoritativeAxePermissionProbe(synthetic, () -> {
                throw new ExpectedProbeFailure();
            });
            throw new IllegalStateException("expected synthetic probe failure");
        } catch (ExpectedProbeFailure expected) {
            require(!BlockBreakInterceptor.isAuthoritativeAxePermissionProbe(synthetic),
                "synthetic claim bypass is cleared when a listener throws");
        }

        System.out.println("Axe packet validation self-test passed");
    }

    private static final class ExpectedProbeFailure extends RuntimeException {}

    /**
     * An absolute tolerance for comparing the float-based stump results against their expected
     * grid values.
     */
    private static boolean near(double actual, double expected) {
        return Math.abs(actual - expected) <= 1.0e-7;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException("Axe packet validation self-test failed: " + message);
        }
    }
}
