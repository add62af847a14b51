/*
 * Exercises SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget as a standalone program.
 * A packet endpoint must match the server target when it is identical or off by a tiny amount per
 * axis. A larger offset, a NaN or infinite coordinate, or a null target must be refused.
 */
package com.draritix.objanim.common.sculpt;

import net.minecraft.world.phys.Vec3;

public final class SurfaceNetServerPacketTargetPolicySelfTest {
    private SurfaceNetServerPacketTargetPolicySelfTest() {
    }

    public static void main(String[] args) {
        Vec3 target = new Vec3(209.72454244129753, 68.38711452634372, 602.7853373068592);
        require(SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        target, target.x(), target.y(), target.z()),
                "bit-identical exact endpoint was rejected");
        // Together with the next case, this bounds the per-axis tolerance the method is expected
        // to allow. An offset of 0.000005 on every axis must pass, while 0.000011 on x alone must
        // fail.
        require(SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        target, target.x() + 0.000005, target.y() - 0.000005, target.z() + 0.000005),
                "sub-epsilon packet quantisation was rejected");
        require(!SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        target, target.x() + 0.000011, target.y(), target.z()),
                "a different endpoint escaped to the exact-target bypass");
        require(!SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        target, Double.NaN, target.y(), target.z())
                        && !SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        target, target.x(), Double.POSITIVE_INFINITY, target.z())
                        && !SurfaceNetPlayerCollision.sameAuthoritativeServerPacketTarget(
                        null, target.x(), target.y(), target.z()),
                "invalid coordinates did not fail closed");
        System.out.println("SurfaceNetServerPacketTargetPolicySelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            // Failures throw IllegalStateException with a shared prefix naming this policy.
            throw new IllegalStateException("SurfaceNet server packet target policy failed: " + message);
        }
    }
}
