package com.draritix.objanim.client.shockwave;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 셰이더 파일과 Java 업로더 사이의 uniform 계약을 소스 텍스트로 검사하는 자가 테스트입니다.
 */
public final class ShockwaveShaderAbiSelfTest {
    private ShockwaveShaderAbiSelfTest() {
    }

    private static final String[] UNIFORMS = {"ShockOrigin", "ShockParams", "ShockStyle", "ShockGlobal"};

    /**
     * Paths are relative, so this must run with the project root as the working directory. Each
     * failed check throws an AssertionError naming the broken contract.
     */
    public static void main(String[] args) throws Exception {
        Path shaders = Path.of("src/main/resources/assets/minecraft/shaders/core");
        Path javaRoot = Path.of("src/main/java/com/draritix/objanim");
        String json = Files.readString(shaders.resolve("rendertype_solid.json"));
        String vsh = Files.readString(shaders.resolve("rendertype_solid.vsh"));
        String fsh = Files.readString(shaders.resolve("rendertype_solid.fsh"));
        String uploader = Files.readString(javaRoot.resolve("client/shockwave/ShockwaveUniforms.java"));
        String field = Files.readString(javaRoot.resolve("client/shockwave/ClientShockwaveField.java"));

        // Each of the four names must be declared in the JSON and looked up in Java.
        for (String name : UNIFORMS) {
            // This matches the exact spacing of "name": "X". Reformatting the JSON without the
            // space after the colon fails the check even if the uniform is still declared.
            require(json.contains("\"name\": \"" + name + "\""),
                    name + " is not declared in rendertype_solid.json; the shader will compile "
                            + "but getUniform() returns null and the effect stays dark");
            require(uploader.contains("\"" + name + "\""),
                    name + " is declared in the shader but never looked up in Java");
        }
        // The vertex shader types must match the mat4/vec4 packing.
        require(vsh.contains("uniform mat4 ShockOrigin;") && vsh.contains("uniform mat4 ShockParams;")
                        && vsh.contains("uniform mat4 ShockStyle;") && vsh.contains("uniform vec4 ShockGlobal;"),
                "vertex shader uniform types drifted from the mat4/vec4 packing the uploader writes");
        // This only checks that some uniform in the JSON is matrix4x4, not which one.
        require(json.contains("\"type\": \"matrix4x4\""),
                "the shader JSON no longer declares a matrix4x4 uniform; a float uniform caps at "
                        + "four components and cannot carry four waves");

        // Must be declared before main().
        int uniformAt = vsh.indexOf("uniform mat4 ShockOrigin;");
        int mainAt = vsh.indexOf("void main()");
        // indexOf returns -1 when text is absent, so a missing declaration and a missing main()
        // both fail here.
        require(uniformAt > 0 && mainAt > uniformAt,
                "ShockOrigin is declared after main(); GLSL requires declaration before use");

        // The mask is computed per vertex and consumed per fragment. It has to stay flat —
        // an interpolated varying would turn the fragment gate into a per-pixel float comparison.
        require(vsh.contains("flat out int vShockMask;") && fsh.contains("flat in int vShockMask;"),
                "the vShockMask varying disagrees between the vertex and fragment stage; "
                        + "it must stay flat, or the fragment gate becomes a per-pixel float compare");

        // The fragment shader carries the same uniforms; without them flat terrain loses the ring.
        require(fsh.contains("uniform mat4 ShockOrigin;") && fsh.contains("uniform mat4 ShockParams;")
                        && fsh.contains("uniform mat4 ShockStyle;"),
                "the fragment shader no longer declares the wave uniforms; the per-pixel front "
                        + "cannot be evaluated and flat terrain loses the ring entirely");
        // And it must sample the front in the frame the uniforms were uploaded in.
        require(fsh.contains("shockSample(vCamRelPos)"),
                "the fragment front is not sampled in camera-relative space; "
                        + "the uniforms are uploaded in that frame and any other one puts the ring "
                        + "in the wrong place");

        // The wavelet, the metric and the falloff are recomputed independently by both
        // stages. They have to stay textually identical.
        String wavelet = "float ricker = (1.0 - 2.0 * u * u) * gauss;";
        // These are plain substring checks. Changed whitespace or a renamed variable in either
        // stage fails them even when the math is unchanged.
        require(vsh.contains(wavelet) && fsh.contains(wavelet),
                "the Ricker wavelet expression differs between the vertex and fragment stage");
        String metric = "float u = (dist - origin.w) / width;";
        require(vsh.contains(metric) && fsh.contains(metric),
                "the front-distance expression differs between the vertex and fragment stage");
        String falloff = "float falloff = par.w / max(par.w + dist, 0.001);";
        require(vsh.contains(falloff) && fsh.contains(falloff),
                "the amplitude falloff differs between the vertex and fragment stage");

        // One number, three places: both shader stages and the Java slot array have to agree.
        int slots = readIntConstant(vsh, "const int SHOCK_MAX = ");
        int fshSlots = readIntConstant(fsh, "const int SHOCK_MAX = ");
        // This reads ClientShockwaveField's source text, so the declaration there must keep this
        // exact prefix.
        int javaSlots = readIntConstant(field, "public static final int MAX_SLOTS = ");
        require(slots == fshSlots,
                "SHOCK_MAX disagrees between the vertex (" + slots + ") and fragment (" + fshSlots + ") stage");
        require(slots == javaSlots,
                "SHOCK_MAX (" + slots + ") and MAX_SLOTS (" + javaSlots
                        + ") disagree; Java would upload columns the shader never reads");
        // Four waves fit because each wave takes one column of each mat4.
        require(slots == 4, "the wave slot count left 4, which is the mat4 column count the packing relies on");

        // The stable position and the material normal must stay undisplaced, while the
        // lighting normal receives the tilt.
        require(vsh.contains("vStableWorldPos = Position;"),
                "vStableWorldPos no longer carries the UNDISPLACED section-local position; "
                        + "terrain textures will swim during a shockwave");
        require(vsh.contains("vMaterialNormal = surfaceNormal;"),
                "vMaterialNormal picked up the shockwave-tilted normal; the triplanar projection "
                        + "must keep the undisplaced one");
        require(vsh.contains("vertexColor = isCustomTerrain ? vec4(shadeNormal, 1.0)"),
                "the lighting normal no longer receives the shockwave tilt; the wave will displace "
                        + "geometry without any change in shading");

        // The displacement is defined in a single function above main().
        int displaceStart = vsh.indexOf("vec3 shockDisplacement(");
        // The displacement section is everything between its definition and main().
        int displaceEnd = vsh.indexOf("\nvoid main()", displaceStart);
        require(displaceStart > 0, "shockDisplacement() is missing from the vertex shader");
        require(displaceStart > 0 && displaceEnd > displaceStart, "shockDisplacement() is missing");
        // The body runs from the function signature up to main(). Any helper defined in between is
        // held to the same no-normal rule.
        String body = vsh.substring(displaceStart, displaceEnd);
        // It must not read a vertex normal.
        require(!body.contains("Normal") && !body.contains("surfaceNormal"),
                "shockDisplacement() reads a vertex normal; SurfaceNet corner copies do not share "
                        + "normals, so the mesh would tear open along quad seams");
        // And the per-section cost guard with its padded cull box.
        require(vsh.contains("shockTouchesSection("),
                "the per-section reject is gone; every vertex in the world would evaluate every wave");
        // Two blocks of padding on each side of a 16-block section give a box from -2 to 18.
        require(vsh.contains("ChunkOffset - vec3(2.0)") && vsh.contains("ChunkOffset + vec3(18.0)"),
                "the section cull box lost its two-block padding; SurfaceNet vertices may sit "
                        + "outside their owning section and would be culled mid-surface");

        // The crack noise has to be gated on the quality flag.
        require(fsh.contains("ShockGlobal.z > 0.5"),
                "the fragment crack noise is no longer gated on the quality flag");

        System.out.println("ShockwaveShaderAbiSelfTest: OK");
    }

    /** Reads the integer literal that follows {@code prefix} in {@code source}. */
    private static int readIntConstant(String source, String prefix) {
        // Only the first occurrence is read. Example: for the prefix "const int SHOCK_MAX = " and
        // the text "const int SHOCK_MAX = 4;", digits are read up to ';', giving 4.
        int at = source.indexOf(prefix);
        if (at < 0) throw new AssertionError("constant not found: " + prefix);
        int from = at + prefix.length();
        int to = from;
        while (to < source.length() && Character.isDigit(source.charAt(to))) to++;
        return Integer.parseInt(source.substring(from, to));
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
