/*
 * Loads the entity shader's JSON, vertex and fragment sources from the classpath as UTF-8 text and
 * checks them by plain substring matching. Required tokens must be present, and the matrix
 * inversion call must be absent from the vertex source. The first failed check throws
 * AssertionError with a label. If all checks pass, an OK line is printed.
 */
package com.draritix.objanim.common.animation.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lightweight check that the VBO entity shader resources contain the tokens the
 * render path depends on.
 */
public final class VboShaderContractSelfTest {
    private VboShaderContractSelfTest() {
    }

    /**
     * Runs as a standalone program; any failure ends it with an exception instead of a return
     * code.
     */
    public static void main(String[] args) throws Exception {
        String json = resource("/assets/objanim/shaders/core/obj_entity_vbo.json");
        String vertex = resource("/assets/objanim/shaders/core/obj_entity_vbo.vsh");
        String fragment = resource("/assets/objanim/shaders/core/obj_entity_vbo.fsh");

        require(json, "ObjEntityAbi", "ABI uniform declaration");
        require(json, "ObjEntityNormalMat", "normal-matrix uniform declaration");
        require(json, "ObjPackedLight", "per-draw light declaration");
        require(json, "ObjPackedOverlay", "per-draw overlay declaration");
        require(vertex, "mat3(ObjEntityNormalMat) * Normal", "uploaded normal matrix");
        // A negative check: the test fails if the vertex source still contains an inverse( call.
        reject(vertex, "inverse(", "per-vertex matrix inversion");
        require(vertex, "fog_distance(viewPosition.xyz", "view-space fog");
        require(vertex, "ObjEntityAbi - 1.0", "live ABI guard");
        require(vertex, "ivec2(ObjPackedLight)", "uniform light sampling");
        require(vertex, "ivec2(ObjPackedOverlay)", "uniform overlay sampling");
        require(fragment, "linear_fog", "fog fragment output");

        System.out.println("VboShaderContractSelfTest: OK");
    }

    /**
     * A missing resource raises AssertionError rather than NullPointerException, and the stream is
     * closed either way.
     */
    private static String resource(String path) throws IOException {
        try (InputStream input = VboShaderContractSelfTest.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new AssertionError("missing shader resource: " + path);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void require(String source, String token, String label) {
        if (!source.contains(token)) {
            throw new AssertionError(label + " missing token " + token);
        }
    }

    private static void reject(String source, String token, String label) {
        if (source.contains(token)) {
            throw new AssertionError(label + " still contains " + token);
        }
    }
}
