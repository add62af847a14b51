/*
 * Checks that the sculpt and shovel hit packets survive an encode–decode round trip and that
 * relative hit floats rebuild the expected world points. It also checks the validity envelope of
 * SurfaceHitHint and precision far from the origin. main runs the four checks in order; any
 * failure throws AssertionError, so "OK" prints only when all pass.
 */
package com.draritix.objanim.network;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Self test for surface-sculpt spatial provenance.
 *
 * <p>Payloads are encoded into a byte buffer, read back with the production STREAM_CODEC values,
 * and reconstructed through the same relative-to-world transform the server uses.</p>
 */
public final class SurfaceHitHintCodecSelfTest {
    /**
     * Tolerance in blocks for rebuilt world points; floats widen exactly to double, so only the
     * decimal literals in the expected points contribute error.
     */
    private static final double EPSILON = 1.0e-6;

    private SurfaceHitHintCodecSelfTest() {
    }

    public static void main(String[] args) {
        roundTripPickaxe();
        roundTripShovel();
        preserveLargeWorldCoordinatePrecision();
        rejectMalformedSpatialHints();
        System.out.println("SurfaceHitHintCodecSelfTest: OK");
    }

    private static void roundTripPickaxe() {
        // The expected world point is the block position plus the relative hit floats: 17 + 0.26,
        // -8 + 0.48 and 41 - 0.37.
        SculptHitPacket expected = new SculptHitPacket(
                new BlockPos(17, -8, 41), Direction.NORTH,
                0.31F, 0.77F, 0.26F,
                0.48F, -0.37F, 0.22F, 0.81F, -0.54F);
        // The buffer is released in finally, so it is freed even when a require throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            SculptHitPacket.STREAM_CODEC.encode(buffer, expected);
            SculptHitPacket actual = SculptHitPacket.STREAM_CODEC.decode(buffer);

            require(expected.equals(actual), "pickaxe point/normal changed in codec round trip");
            // No readable bytes left means decode consumed exactly what encode wrote, which
            // catches fields added to one side only.
            require(!buffer.isReadable(), "pickaxe codec left unread bytes");
            assertWorldPoint(actual.pos(), actual.relativeHitX(), actual.relativeHitY(), actual.relativeHitZ(),
                    new Vec3(17.26, -7.52, 40.63));
        } finally {
            buffer.release();
        }
    }

    private static void roundTripShovel() {
        // The relative X here is 1.23, outside the owner block but inside the 1.75 envelope, so
        // the world point -30 + 1.23 = -28.77 also covers out-of-block hits.
        ShovelHitPacket expected = new ShovelHitPacket(
                new BlockPos(-30, 64, 2), Direction.UP,
                0.12F, 0.91F, 1.23F,
                0.44F, 0.88F, -0.34F, 0.91F, 0.23F,
                17513998550885L, 20015998343868L);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ShovelHitPacket.STREAM_CODEC.encode(buffer, expected);
            ShovelHitPacket actual = ShovelHitPacket.STREAM_CODEC.decode(buffer);

            require(expected.equals(actual), "shovel point/normal changed in codec round trip");
            // The diagnostic longs are compared one by one, so a failure names the field that
            // changed.
            require(actual.diagnosticSession() == expected.diagnosticSession(),
                    "shovel diagnostic session changed in codec round trip");
            require(actual.diagnosticCorrelation() == expected.diagnosticCorrelation(),
                    "shovel diagnostic correlation changed in codec round trip");
            require(!buffer.isReadable(), "shovel codec left unread bytes");
            assertWorldPoint(actual.pos(), actual.relativeHitX(), actual.relativeHitY(), actual.relativeHitZ(),
                    new Vec3(-28.77, 64.44, 2.88));
        } finally {
            buffer.release();
        }
    }

    private static void rejectMalformedSpatialHints() {
        // Both envelope ends are inclusive: -0.75 and 1.75 pass, while -0.751, 1.751, a NaN normal
        // and a normal component of 1.251 must all fail.
        require(SurfaceHitHint.isValid(-0.75F, 1.75F, 0.5F, -1.0F, 0.0F, 1.0F),
                "valid provenance envelope boundary was rejected");
        require(!SurfaceHitHint.isValid(-0.751F, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F),
                "relative point before owner envelope was accepted");
        require(!SurfaceHitHint.isValid(1.751F, 0.5F, 0.5F, 0.0F, 1.0F, 0.0F),
                "relative point after owner envelope was accepted");
        require(!SurfaceHitHint.isValid(0.5F, 0.5F, 0.5F, Float.NaN, 1.0F, 0.0F),
                "NaN normal was accepted");
        require(!SurfaceHitHint.isValid(0.5F, 0.5F, 0.5F, 1.251F, 0.0F, 0.0F),
                "oversized normal component was accepted");
    }

    private static void preserveLargeWorldCoordinatePrecision() {
        BlockPos largePos = new BlockPos(29_999_999, -2_000, -29_999_999);
        // Near 3e7 the spacing between doubles is about 3.7e-9, so adding the widened float keeps
        // it within the 1e-8 tolerance.
        float x = 0.1234567F;
        float y = 1.2345670F;
        float z = -0.5432109F;
        Vec3 actual = SurfaceHitHint.worldPosition(largePos, x, y, z);

        // The relative float components must survive unchanged when added to a block position at
        // the Minecraft world border.
        require(Math.abs(actual.x - largePos.getX() - x) <= 1.0e-8
                        && Math.abs(actual.y - largePos.getY() - y) <= 1.0e-8
                        && Math.abs(actual.z - largePos.getZ() - z) <= 1.0e-8,
                "relative hit lost float payload precision at the world border");
    }

    private static void assertWorldPoint(BlockPos pos, float relativeX, float relativeY, float relativeZ,
                                         Vec3 expected) {
        Vec3 actual = SurfaceHitHint.worldPosition(pos, relativeX, relativeY, relativeZ);
        // Compares by straight-line distance in blocks rather than per axis, so the message prints
        // the combined error.
        require(actual.distanceTo(expected) <= EPSILON,
                "relative hit did not reconstruct the exact world point: actual=" + actual
                        + " expected=" + expected + " error=" + actual.distanceTo(expected));
    }

    /**
     * Throws AssertionError directly, so the checks run even without the JVM's -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
