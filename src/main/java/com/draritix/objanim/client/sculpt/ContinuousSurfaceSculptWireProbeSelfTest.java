/*
 * Walks the handler's static shovel-wire probe through a fixed sequence: disable, enable, capture
 * one packet, read twice, capture null, disable again. After each step it checks the snapshot. The
 * probe state is static in the handler and carries across steps, so the order matters. Enabling
 * must not expose an earlier sample, a null capture and disabling must both leave nothing
 * readable, and a valid capture must keep every field. Float arguments are built from int bit
 * patterns and read back as raw bits, so the comparisons are exact per bit, not float equality.
 */
package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.network.ShovelHitPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Checks the disabled, fresh and repeated-read behaviour of the shovel wire probe buffer. */
public final class ContinuousSurfaceSculptWireProbeSelfTest {
    private ContinuousSurfaceSculptWireProbeSelfTest() {}

    public static void main(String[] args) {
        // Starting disabled checks that nothing is readable whatever state an earlier run left
        // behind.
        ContinuousSurfaceSculptHandler.setShovelWireCaptureForRuntimeProbe(false);
        require(ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe() == null,
                "disabled capture exposed a sample");

        // No capture has happened since enabling, so the read must still be null.
        ContinuousSurfaceSculptHandler.setShovelWireCaptureForRuntimeProbe(true);
        require(ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe() == null,
                "fresh capture exposed a stale sample");

        BlockPos owner = new BlockPos(123, -17, -456);
        // The last two longs, 17 and 19, are expected back as the diagnostic session and
        // correlation. Each float bit pattern is compared to the same int further down.
        ShovelHitPacket packet = new ShovelHitPacket(
                owner,
                Direction.WEST,
                Float.intBitsToFloat(0x3EAAAAAB),
                Float.intBitsToFloat(0x80000000),
                Float.intBitsToFloat(0x3FA00000),
                Float.intBitsToFloat(0x7FC01234),
                Float.intBitsToFloat(0xFF800000),
                Float.intBitsToFloat(0x3F000001),
                Float.intBitsToFloat(0xBF400002),
                Float.intBitsToFloat(0x3E800003),
                17L, 19L);
        // The dispatch tick of 23 is passed here, separately from the packet, and must appear in
        // the snapshot.
        ContinuousSurfaceSculptHandler.captureShovelWireForRuntimeProbe(packet, 23L);
        ContinuousSurfaceSculptHandler.ShovelWireSnapshot first =
                ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe();
        ContinuousSurfaceSculptHandler.ShovelWireSnapshot second =
                ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe();
        // Two reads must give distinct but equal objects, so each read hands out a new snapshot
        // rather than a shared one.
        require(first != null && second != null && first != second && first.equals(second),
                "probe read did not return equal immutable copies");
        // The owner is compared in BlockPos.asLong form, and the face by its enum ordinal.
        require(first.ownerLong() == owner.asLong(), "owner wire value changed");
        require(first.faceOrdinal() == Direction.WEST.ordinal(), "face wire value changed");
        require(first.hitURawBits() == 0x3EAAAAAB, "hitU raw bits changed");
        require(first.hitVRawBits() == 0x80000000, "hitV raw bits changed");
        require(first.relativeHitXRawBits() == 0x3FA00000, "relative hit X raw bits changed");
        require(first.relativeHitYRawBits() == 0x7FC01234, "relative hit Y raw bits changed");
        require(first.relativeHitZRawBits() == 0xFF800000, "relative hit Z raw bits changed");
        require(first.normalXRawBits() == 0x3F000001, "normal X raw bits changed");
        require(first.normalYRawBits() == 0xBF400002, "normal Y raw bits changed");
        require(first.normalZRawBits() == 0x3E800003, "normal Z raw bits changed");
        require(first.dispatchTick() == 23L, "dispatch tick changed");
        require(first.diagnosticSession() == 17L, "diagnostic session changed");
        require(first.diagnosticCorrelation() == 19L, "diagnostic correlation changed");

        // A null packet must clear the stored sample instead of leaving the previous capture
        // readable.
        ContinuousSurfaceSculptHandler.captureShovelWireForRuntimeProbe(null, 24L);
        require(ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe() == null,
                "invalid capture did not fail closed");
        ContinuousSurfaceSculptHandler.setShovelWireCaptureForRuntimeProbe(false);
        require(ContinuousSurfaceSculptHandler.lastShovelWireForRuntimeProbe() == null,
                "disabled capture retained its sample");
        System.out.println("ContinuousSurfaceSculptWireProbeSelfTest: OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
