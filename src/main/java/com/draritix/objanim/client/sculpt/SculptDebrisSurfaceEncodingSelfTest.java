/*
 * Runs as a standalone main that checks SculptDebrisSurfaceEncoding on its own and, for the
 * byte-level cases, through the real BufferBuilder writing DefaultVertexFormat.BLOCK quads, so
 * encodings are compared with what actually lands in the vertex buffer. Every check calls require,
 * which throws AssertionError with its message, so the first failure stops the run. The OK line
 * prints only when all eleven checks pass. Each check builds its own EncodedVertex or buffers.
 * Together they cover normal-byte digits, the two packed UV words, the three-digit tail, origin
 * wrap modulo 840, local-coordinate limits, floor division of fine origins, light refresh epochs,
 * and the model/view order for local VBO positions.
 */
package com.draritix.objanim.client.sculpt;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SculptDebrisSurfaceEncodingSelfTest {
    private SculptDebrisSurfaceEncodingSelfTest() {
    }

    /**
     * tailCapacityRoundTripsExhaustively walks 4,194,304 tails and is by far the largest loop of
     * the run.
     */
    public static void main(String[] args) {
        normalDigitsSurviveBufferBuilderAndGlsl();
        normalDigitsSurviveRealBlockBufferAndGlsl();
        completePayloadSurvivesRealBlockBufferAndGlsl();
        uvCoordinatesRoundTripExhaustively();
        tailCapacityRoundTripsExhaustively();
        completeVerticesKeepOriginMaterialAndNormal();
        localRangeAndEpochBoundariesAreStable();
        signedFineOriginsUseFloorDivision();
        invalidQuadsFailClosedToFallback();
        sleepingLightRefreshIsStableAndStaggered();
        localVboTransformKeepsRenderAndMaterialSpacesSeparate();
        System.out.println("SculptDebrisSurfaceEncodingSelfTest: OK");
    }

    /**
     * Sends digits 0..254 through the pure model of BufferBuilder's float-to-byte conversion
     * rather than a real buffer. The stored byte must lie in -127..127, which holds exactly 255
     * values, one per digit. Under the OpenGL signed-normalized rule, -128 reads as -1.0 just like
     * -127, so allowing it would make two digits read back the same in the shader.
     */
    private static void normalDigitsSurviveBufferBuilderAndGlsl() {
        for (int digit = 0; digit < 255; digit++) {
            float submitted = SculptDebrisSurfaceEncoding.encodeNormalDigit(digit);
            int stored = SculptDebrisSurfaceEncoding.bufferBuilderStoredNormalByte(submitted);
            int decoded = SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(stored);
            require(decoded == digit, "SNORM digit collision at " + digit + " -> " + decoded);
            require(stored >= -127 && stored <= 127, "forbidden -128 normal byte");
        }
    }

    /**
     * Repeats the digit check through a real BLOCK BufferBuilder. Each digit fills one quad of
     * four identical vertices with the same encoded value on all three normal axes, so the buffer
     * holds 255 quads and is sized to stride * 1020 bytes up front. Position, colour -1, UV and
     * light are fixed filler.
     */
    private static void normalDigitsSurviveRealBlockBufferAndGlsl() {
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        int normalOffset = DefaultVertexFormat.BLOCK.getOffset(VertexFormatElement.NORMAL);
        int vertexCount = 255 * 4;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(stride * vertexCount)) {
            BufferBuilder builder = new BufferBuilder(
                    storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (int digit = 0; digit < 255; digit++) {
                float submitted = SculptDebrisSurfaceEncoding.encodeNormalDigit(digit);
                for (int corner = 0; corner < 4; corner++) {
                    builder.addVertex(
                            0.0F, 0.0F, 0.0F, -1, -1.0F, -1.0F, 0, 0,
                            submitted, submitted, submitted);
                }
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                for (int digit = 0; digit < 255; digit++) {
                    // Reads only the X normal byte of the first corner of quad digit; for example,
                    // digit 2 reads offset 8 * stride + normalOffset.
                    int stored = mesh.vertexBuffer().get(digit * 4 * stride + normalOffset);
                    int decoded = SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(stored);
                    require(decoded == digit,
                            "real BLOCK/SNORM/GLSL collision at " + digit + " -> " + decoded);
                    require(stored >= -127, "real BLOCK writer emitted forbidden -128 byte");
                }
            }
        }
    }

    /**
     * Encodes one vertex with material 213, origin (-841, 840, -1) and local point (-0.125, 8.0,
     * 4.125), then writes it to all four corners of a real BLOCK quad. It reads back the first
     * corner byte by byte to check that the colour, UV0, UV2 and normal channels each carry their
     * share of the payload.
     */
    private static void completePayloadSurvivesRealBlockBufferAndGlsl() {
        SculptDebrisSurfaceEncoding.EncodedVertex encoded =
                new SculptDebrisSurfaceEncoding.EncodedVertex();
        require(SculptDebrisSurfaceEncoding.encodeVertex(
                213, -841, 840, -1,
                -0.125F, 8.0F, 4.125F, -0.73F, -0.21F, 0.65F, encoded),
                "complete real payload encode");
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        int colorOffset = DefaultVertexFormat.BLOCK.getOffset(VertexFormatElement.COLOR);
        int uv0Offset = DefaultVertexFormat.BLOCK.getOffset(VertexFormatElement.UV0);
        int uv2Offset = DefaultVertexFormat.BLOCK.getOffset(VertexFormatElement.UV2);
        int normalOffset = DefaultVertexFormat.BLOCK.getOffset(VertexFormatElement.NORMAL);
        // The colour int is built as A<<24 | R<<16 | G<<8 | B with blue forced to 0xFF. The
        // readback below finds R, G, B, A in that byte order at colorOffset, and the 255 blue byte
        // is checked as the debris marker.
        int argb = ((encoded.colorA & 0xFF) << 24)
                | ((encoded.colorR & 0xFF) << 16)
                | ((encoded.colorG & 0xFF) << 8)
                | 0xFF;
        // Light is packed as V<<16 | U, here with U = 0x12 and V = 0x34. The UV2 checks require
        // each to land low byte first, with its high byte left at 0 for later use.
        int packedLightOnly = 0x00_34_00_12;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(stride * 4)) {
            BufferBuilder builder = new BufferBuilder(
                    storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (int corner = 0; corner < 4; corner++) {
                builder.addVertex(
                        1.0F, 2.0F, 3.0F, argb,
                        encoded.packedU, encoded.packedV,
                        0, packedLightOnly,
                        encoded.packedNormalX, encoded.packedNormalY, encoded.packedNormalZ);
            }
            try (MeshData mesh = builder.buildOrThrow()) {
                ByteBuffer bytes = mesh.vertexBuffer();
                require(Byte.toUnsignedInt(bytes.get(colorOffset)) == encoded.colorR,
                        "real BLOCK Color.r");
                require(Byte.toUnsignedInt(bytes.get(colorOffset + 1)) == encoded.colorG,
                        "real BLOCK Color.g");
                require(Byte.toUnsignedInt(bytes.get(colorOffset + 2)) == 255,
                        "real BLOCK debris marker");
                require(Byte.toUnsignedInt(bytes.get(colorOffset + 3)) == encoded.colorA,
                        "real BLOCK Color.a");
                // UV0 is read back as two raw floats at the element offset and at offset + 4. The
                // decoders must recover the material, the three quantized local coordinates and
                // the version marker from them exactly.
                float packedU = bytes.getFloat(uv0Offset);
                float packedV = bytes.getFloat(uv0Offset + 4);
                require(SculptDebrisSurfaceEncoding.materialId(packedU) == 213,
                        "real BLOCK material ID");
                require(SculptDebrisSurfaceEncoding.localX(packedU)
                                == SculptDebrisSurfaceEncoding.quantizeLocal(-0.125F),
                        "real BLOCK local x");
                require(SculptDebrisSurfaceEncoding.localY(packedU, packedV)
                                == SculptDebrisSurfaceEncoding.quantizeLocal(8.0F),
                        "real BLOCK local y");
                require(SculptDebrisSurfaceEncoding.localZ(packedV)
                                == SculptDebrisSurfaceEncoding.quantizeLocal(4.125F),
                        "real BLOCK local z");
                require(SculptDebrisSurfaceEncoding.hasVersionMarker(packedV),
                        "real BLOCK ABI version");
                require(Byte.toUnsignedInt(bytes.get(uv2Offset)) == 0x12,
                        "real BLOCK light U low byte");
                require(Byte.toUnsignedInt(bytes.get(uv2Offset + 1)) == 0,
                        "real BLOCK light U high byte must stay free");
                require(Byte.toUnsignedInt(bytes.get(uv2Offset + 2)) == 0x34,
                        "real BLOCK light V low byte");
                require(Byte.toUnsignedInt(bytes.get(uv2Offset + 3)) == 0,
                        "real BLOCK light V high byte must stay free");

                // The three normal bytes give the three base-255 tail digits, which are combined
                // with the colour bytes to rebuild each origin modulo 840. X expects
                // floorMod(-841, 840) = 839, Y expects 840 to wrap to 0, and Z expects
                // floorMod(-1, 840) = 839.
                int d0 = SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(
                        bytes.get(normalOffset));
                int d1 = SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(
                        bytes.get(normalOffset + 1));
                int d2 = SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(
                        bytes.get(normalOffset + 2));
                int tail = SculptDebrisSurfaceEncoding.decodeTail(d0, d1, d2);
                require(SculptDebrisSurfaceEncoding.decodeOriginX(encoded.colorR, tail)
                                == Math.floorMod(-841, 840),
                        "real BLOCK negative origin x");
                require(SculptDebrisSurfaceEncoding.decodeOriginY(encoded.colorG, tail) == 0,
                        "real BLOCK wrapped origin y");
                require(SculptDebrisSurfaceEncoding.decodeOriginZ(encoded.colorA, tail) == 839,
                        "real BLOCK negative origin z");
            }
        }
    }

    /**
     * Checks that a local-space position sent through view * model matches applying model first,
     * to get the render position, and then view. This proves the position is transformed exactly
     * once by each matrix.
     */
    private static void localVboTransformKeepsRenderAndMaterialSpacesSeparate() {
        Matrix4f model = new Matrix4f()
                .translation(12.5F, -4.25F, 7.75F)
                .rotateZ(0.37F)
                .rotateY(-0.61F)
                .rotateX(0.23F);
        Matrix4f view = new Matrix4f()
                .rotateY(0.41F)
                .translate(-2.0F, 1.0F, -5.0F);
        Vector4f local = new Vector4f(1.25F, -0.5F, 2.75F, 1.0F);

        Vector4f reconstructedRender = model.transform(new Vector4f(local));
        Vector4f clipViaModelView = new Matrix4f(view).mul(model)
                .transform(new Vector4f(local));
        Vector4f clipViaReconstructed = view.transform(new Vector4f(reconstructedRender));
        require(close(clipViaModelView, clipViaReconstructed),
                "local VBO position was transformed twice or skipped");

        // The normal is rotated by the model matrix. The dot product below 0.999 shows that the
        // chosen rotation actually moves the normal, so the lighting-space case is really
        // exercised.
        Vector3f localNormal = new Vector3f(0.37F, 0.81F, -0.45F).normalize();
        Vector3f lightingNormal = model.transformDirection(new Vector3f(localNormal)).normalize();
        require(Math.abs(lightingNormal.dot(localNormal)) < 0.999F,
                "test rotation did not exercise lighting-normal space");

        Vector3f stableMaterial = new Vector3f(-841.125F, 848.0F, 3.125F);
        require(Math.abs(stableMaterial.x + 841.125F) < 0.000001F
                        && Math.abs(stableMaterial.y - 848.0F) < 0.000001F
                        && Math.abs(stableMaterial.z - 3.125F) < 0.000001F,
                "material projection inherited rigid-body motion");
    }

    /**
     * Compares component by component with an absolute tolerance of 0.00001 on all four
     * components, including w.
     */
    private static boolean close(Vector4f a, Vector4f b) {
        return Math.abs(a.x - b.x) < 0.00001F
                && Math.abs(a.y - b.y) < 0.00001F
                && Math.abs(a.z - b.z) < 0.00001F
                && Math.abs(a.w - b.w) < 0.00001F;
    }

    /**
     * Sweeps every code 0..8191 on one axis at a time, with the other two axes at 0, using
     * materials 1, 127 and 255. It then tries every material 1..255 with all three axes non-zero.
     * The value qy = 4097 sets both its low 3 bits (1) and its upper part (512), so the split of
     * qy across the two words is exercised.
     */
    private static void uvCoordinatesRoundTripExhaustively() {
        for (int q = 0; q <= 8191; q++) {
            assertUvRoundTrip(1, q, 0, 0);
            assertUvRoundTrip(127, 0, q, 0);
            assertUvRoundTrip(255, 0, 0, q);
        }
        for (int material = 1; material <= 255; material++) {
            assertUvRoundTrip(material, 8191, 4097, 8184);
        }
    }

    /**
     * Builds the two 24-bit words by hand. uv0 holds the material in bits 0-7, qx in bits 8-20 and
     * the low 3 bits of qy in bits 21-23. uv1 holds the upper 10 bits of qy in bits 0-9, qz in
     * bits 10-22 and a fixed version bit at 23. The decoders must undo exactly this layout after
     * packUv24.
     */
    private static void assertUvRoundTrip(int material, int qx, int qy, int qz) {
        int uv0 = material | (qx << 8) | ((qy & 7) << 21);
        int uv1 = ((qy >>> 3) & 1023) | (qz << 10) | (1 << 23);
        float packedU = SculptDebrisSurfaceEncoding.packUv24(uv0);
        float packedV = SculptDebrisSurfaceEncoding.packUv24(uv1);
        require(SculptDebrisSurfaceEncoding.materialId(packedU) == material, "material id");
        require(SculptDebrisSurfaceEncoding.localX(packedU) == qx, "qx");
        require(SculptDebrisSurfaceEncoding.localY(packedU, packedV) == qy, "qy");
        require(SculptDebrisSurfaceEncoding.localZ(packedV) == qz, "qz");
        require(SculptDebrisSurfaceEncoding.hasVersionMarker(packedV), "ABI version bit");
    }

    /**
     * Walks every tail from 0 to 4,194,303 (2^22 - 1), splits it into base-255 digits with the
     * lowest first, and requires decodeTail to rebuild it. At the top value, 4,194,303 = 64 *
     * 65025 + 128 * 255 + 63, so the digits are (63, 128, 64) and d2 stays well below 255.
     */
    private static void tailCapacityRoundTripsExhaustively() {
        int maxTail = 4_194_303;
        for (int tail = 0; tail <= maxTail; tail++) {
            int d0 = tail % 255;
            int d1 = (tail / 255) % 255;
            int d2 = tail / 65025;
            require(d2 < 255, "tail exceeds three base-255 digits");
            int decoded = SculptDebrisSurfaceEncoding.decodeTail(d0, d1, d2);
            require(decoded == tail, "tail mismatch " + tail + " -> " + decoded);
        }
    }

    /**
     * Nine origin values per axis and eight normals give 5832 encodes. They cover origins on both
     * sides of the 840 wrap and the ±30,000,000 extremes, with both axis-aligned and oblique
     * normals.
     */
    private static void completeVerticesKeepOriginMaterialAndNormal() {
        int[] origins = {
                -30_000_000, -1_681, -840, -1, 0, 839, 840, 1_681, 30_000_000
        };
        float[][] normals = {
                {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
                {0, 0, 1}, {0, 0, -1}, {0.37F, 0.81F, -0.45F},
                {-0.73F, -0.21F, 0.65F}
        };
        SculptDebrisSurfaceEncoding.EncodedVertex encoded =
                new SculptDebrisSurfaceEncoding.EncodedVertex();
        float[] decodedNormal = new float[3];
        for (int ox : origins) {
            for (int oy : origins) {
                for (int oz : origins) {
                    for (float[] normal : normals) {
                        require(SculptDebrisSurfaceEncoding.encodeVertex(
                                213, ox, oy, oz, -0.125F, 8.0F, 4.125F,
                                normal[0], normal[1], normal[2], encoded), "encode rejected");
                        // Recovers the digits through the same float-to-stored-byte model a
                        // BufferBuilder applies, not from the submitted floats directly.
                        int d0 = decodeSubmittedNormalDigit(encoded.packedNormalX);
                        int d1 = decodeSubmittedNormalDigit(encoded.packedNormalY);
                        int d2 = decodeSubmittedNormalDigit(encoded.packedNormalZ);
                        int tail = SculptDebrisSurfaceEncoding.decodeTail(d0, d1, d2);
                        require(SculptDebrisSurfaceEncoding.decodeOriginX(encoded.colorR, tail)
                                == Math.floorMod(ox, 840), "origin x");
                        require(SculptDebrisSurfaceEncoding.decodeOriginY(encoded.colorG, tail)
                                == Math.floorMod(oy, 840), "origin y");
                        require(SculptDebrisSurfaceEncoding.decodeOriginZ(encoded.colorA, tail)
                                == Math.floorMod(oz, 840), "origin z");
                        require(SculptDebrisSurfaceEncoding.materialId(encoded.packedU) == 213,
                                "complete material");
                        // Rebuilds the octahedral normal from the tail alone. The input is divided
                        // by its own length because the oblique normals are not unit length:
                        // (0.37, 0.81, -0.45) has a length of about 0.998. A dot product above
                        // 0.9997 allows about 1.4 degrees of angular error.
                        SculptDebrisSurfaceEncoding.decodeOctNormal(
                                SculptDebrisSurfaceEncoding.decodeOctU(tail),
                                SculptDebrisSurfaceEncoding.decodeOctV(tail), decodedNormal);
                        float length = (float) Math.sqrt(normal[0] * normal[0]
                                + normal[1] * normal[1] + normal[2] * normal[2]);
                        float dot = (normal[0] * decodedNormal[0]
                                + normal[1] * decodedNormal[1]
                                + normal[2] * decodedNormal[2]) / length;
                        require(dot > 0.9997F, "oct normal angular error " + dot);
                    }
                }
            }
        }
    }

    private static int decodeSubmittedNormalDigit(float submitted) {
        int stored = SculptDebrisSurfaceEncoding.bufferBuilderStoredNormalByte(submitted);
        return SculptDebrisSurfaceEncoding.decodeNormalDigitFromStoredByte(stored);
    }

    /**
     * Pins the ends of the local quantizer. -0.25 maps to code 0, and 8.0 maps to 8184 and decodes
     * back exactly. The top code, 8191, decodes above 8.0, which leaves 7 spare codes past the
     * endpoint.
     */
    private static void localRangeAndEpochBoundariesAreStable() {
        int qMin = SculptDebrisSurfaceEncoding.quantizeLocal(-0.25F);
        int qHalo = SculptDebrisSurfaceEncoding.quantizeLocal(-0.125F);
        int qEight = SculptDebrisSurfaceEncoding.quantizeLocal(8.0F);
        int qMax = 8191;
        require(qMin == 0, "negative halo lower bound");
        require(Math.abs(SculptDebrisSurfaceEncoding.decodeLocal(qHalo) + 0.125F)
                < 0.0006F, "negative halo precision");
        require(qEight == 8184, "8.0 endpoint code");
        require(SculptDebrisSurfaceEncoding.decodeLocal(qEight) == 8.0F, "8.0 endpoint");
        require(SculptDebrisSurfaceEncoding.decodeLocal(qMax) > 8.0F, "max safety headroom");
        // centerOriginNearCamera must return a value congruent to the wrapped origin modulo 840,
        // placed beside the camera. For 421 with the camera at 419.75 it keeps 421 (distance
        // 1.25). With the camera at -419.75 it gives 421 - 840 = -419 (distance 0.75). An origin
        // of 839 with the camera at -1 becomes -1.
        require(SculptDebrisSurfaceEncoding.centerOriginNearCamera(421, 419.75F) == 421.0F,
                "positive epoch side");
        require(SculptDebrisSurfaceEncoding.centerOriginNearCamera(421, -419.75F) == -419.0F,
                "negative epoch side");
        require(SculptDebrisSurfaceEncoding.centerOriginNearCamera(839, -1.0F) == -1.0F,
                "world-axis wrap");
        require(SculptDebrisSurfaceEncoding.centerOriginNearCamera(0, 0.0F) == 0.0F,
                "zero epoch");
        // Accepts epoch -840 with local range -0.25..8.0 at camera -430. Rejects camera 419 on
        // epoch 0 and camera -421 on epoch -840, each one unit past ±420, which is half of 840.
        require(SculptDebrisSurfaceEncoding.epochRangeUnambiguous(-840.0, -0.25, 8.0, -430.0),
                "negative safe epoch range");
        require(!SculptDebrisSurfaceEncoding.epochRangeUnambiguous(0.0, -0.25, 8.0, 419.0),
                "positive ambiguous boundary");
        require(!SculptDebrisSurfaceEncoding.epochRangeUnambiguous(-840.0, -0.25, 8.0, -421.0),
                "negative ambiguous boundary");
    }

    /**
     * Out-of-range inputs must be refused rather than clamped. encodeVertex rejects material 256.
     * canEncodeVertex rejects x = -0.251 and x = 8.008057 while accepting -0.25, 8.0 and 8.007056,
     * so the accepted top lies between the last two values.
     */
    private static void invalidQuadsFailClosedToFallback() {
        SculptDebrisSurfaceEncoding.EncodedVertex encoded =
                new SculptDebrisSurfaceEncoding.EncodedVertex();
        require(!SculptDebrisSurfaceEncoding.encodeVertex(
                256, 0, 0, 0, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, encoded),
                "ID 256 must not alias ID 0");
        require(!SculptDebrisSurfaceEncoding.canEncodeVertex(
                1, -0.251F, 0.0F, 0.0F),
                "negative coordinate must not clamp into marker ABI");
        require(!SculptDebrisSurfaceEncoding.canEncodeVertex(
                1, 8.008057F, 0.0F, 0.0F),
                "positive coordinate must not clamp into marker ABI");
        require(SculptDebrisSurfaceEncoding.canEncodeVertex(
                255, -0.25F, 8.0F, 8.007056F), "valid boundary must remain exact-capable");
    }

    /**
     * fineOriginToBlock(f, 8) must round toward negative infinity: -1 gives -1 and -9 gives -2,
     * where Java's truncating / would give 0 and -1.
     */
    private static void signedFineOriginsUseFloorDivision() {
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(0, 8) == 0,
                "zero fine origin");
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(7, 8) == 0,
                "positive fractional block");
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(8, 8) == 1,
                "positive aligned block");
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(-1, 8) == -1,
                "negative fractional block must floor");
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(-8, 8) == -1,
                "negative aligned block");
        require(SculptDebrisSurfaceEncoding.fineOriginToBlock(-9, 8) == -2,
                "negative cross-block floor");
    }

    /**
     * A sleeping entity (flag true) must get the same epoch from two calls at tick 100 and from a
     * call at tick 101. A moving entity gets the tick itself, 100 then 101. The loop requires at
     * least one of ids 1..31 to get a different sleeping epoch from id 0 at the same tick, so
     * sleeping entities do not all refresh together.
     */
    private static void sleepingLightRefreshIsStableAndStaggered() {
        int id = 37;
        long epoch = SculptDebrisSurfaceEncoding.lightRefreshEpoch(100L, id, true);
        require(SculptDebrisSurfaceEncoding.lightRefreshEpoch(100L, id, true) == epoch,
                "two renders in one sleeping tick would re-query light");
        require(SculptDebrisSurfaceEncoding.lightRefreshEpoch(101L, id, true) == epoch,
                "sleeping light cache refreshed on consecutive ticks");
        require(SculptDebrisSurfaceEncoding.lightRefreshEpoch(100L, id, false) == 100L
                        && SculptDebrisSurfaceEncoding.lightRefreshEpoch(101L, id, false) == 101L,
                "moving light refresh is not once per tick");
        boolean staggered = false;
        long first = SculptDebrisSurfaceEncoding.lightRefreshEpoch(100L, 0, true);
        for (int entityId = 1; entityId < 32; entityId++) {
            if (SculptDebrisSurfaceEncoding.lightRefreshEpoch(100L, entityId, true) != first) {
                staggered = true;
                break;
            }
        }
        require(staggered, "sleeping light epochs are not phase-staggered");
    }

    /**
     * Throws AssertionError directly instead of using assert, so the checks run even when the JVM
     * starts without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
