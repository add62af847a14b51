/*
 * Reads five source files as text and checks, by substring matching, that the renderer, the
 * raycast and the collision cache keep agreed shapes. Solid-pass vertex positions must stay on
 * canonical coordinates, while light and material sampling use normal-offset coordinates. All
 * three paths must call one shared stabilizer whose constants stay fixed. The renderer and the
 * collision cache must share physical solid-side provenance. Each check throws at the first
 * mismatch, and reaching the end prints OK.
 */
package com.draritix.objanim.client.sculpt;

import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceNetRenderRayParitySourceContractSelfTest {
    private SurfaceNetRenderRayParitySourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        // This path is relative to the working directory, so the test must be started from the
        // project root; otherwise Files.readString throws an IOException, which main lets
        // propagate.
        Path root = Path.of("src/main/java/com/draritix/objanim");
        String builder = Files.readString(root.resolve("client/sculpt/SmoothChunkMeshBuilder.java"));
        String raycast = Files.readString(root.resolve("client/sculpt/SurfaceNetsRaycast.java"));
        String collision = Files.readString(root.resolve("common/sculpt/SurfaceNetCollisionCache.java"));
        String targets = Files.readString(root.resolve("common/sculpt/SurfaceExcavationTargets.java"));
        String stabilizer = Files.readString(root.resolve("common/sculpt/SurfaceNetSculptGridStabilizer.java"));
        // All seven conditions must hold; the negated one rejects a builder where positions always
        // take the offset sample coordinate instead of choosing by solidPass.
        require(builder.contains("float sampleWorldX = surfaceLightSampleCoordinate(v[0], nx, normalOffset);")
                        && builder.contains("float sampleWorldY = surfaceLightSampleCoordinate(v[1], ny, normalOffset);")
                        && builder.contains("float sampleWorldZ = surfaceLightSampleCoordinate(v[2], nz, normalOffset);")
                        && builder.contains("float worldX = solidPass ? v[0] : sampleWorldX;")
                        && builder.contains("float worldY = solidPass ? v[1] : sampleWorldY;")
                        && builder.contains("float worldZ = solidPass ? v[2] : sampleWorldZ;")
                        && !builder.contains("float worldX = sampleWorldX;"),
                "solid VBO positions no longer remain on canonical SurfaceNet vertices");
        // Confirms that the offset formula still exists and that the offset coordinates, not the
        // vertex coordinates, are added to the section base for sampling.
        require(builder.contains("return canonicalCoordinate + normalCoordinate * normalOffset;")
                        && builder.contains("baseX + sampleWorldX")
                        && builder.contains("baseY + sampleWorldY")
                        && builder.contains("baseZ + sampleWorldZ"),
                "normal offset no longer remains available to light/material sampling");
        // The opening parenthesis is part of the needle, so only a call matches, not an import or
        // a bare mention of the class.
        String sharedCall = "SurfaceNetSculptGridStabilizer.stabilizePoint(";
        require(builder.contains(sharedCall)
                        && raycast.contains(sharedCall)
                        && collision.contains(sharedCall),
                "render, legacy raycast and collision no longer share one stabilizer");
        // The whole declaration is matched, so a changed value, type or modifier fails the check.
        require(stabilizer.contains("private static final float BLEND = 0.18f;")
                        && stabilizer.contains("private static final float MAX_MOVE = 0.12f;"),
                "canonical sculpt-grid stabilization constants drifted");
        // These are absence checks: any occurrence anywhere in a file, including inside a comment,
        // fails them.
        require(!builder.contains("SCULPT_DETAIL_STABILIZE_BLEND")
                        && !raycast.contains("SCULPT_RAYCAST_STABILIZE_BLEND")
                        && !collision.contains("* 0.82f")
                        && !collision.contains("* 0.045f"),
                "a geometry path retains an independent stabilization formula");
        require(builder.contains("SurfaceExcavationTargets.singularQuadPhysicalSolidSideOwner(")
                        && builder.contains("baseline.physicalMask()")
                        && collision.contains("SurfaceExcavationTargets.physicalSolidSideOwner(")
                        && collision.contains("live.physicalMask()")
                        && targets.contains("Math.nextAfter")
                        && collision.contains("addTriangleWithProvenance(triangles, v0, v1, v2")
                        && collision.contains("addTriangleWithProvenance(triangles, v0, v2, v3"),
                "visible material and exact tool authority no longer share physical solid-side provenance");
        require(!builder.contains("physicalSupportOwner"),
                "the renderer adopted the destructive support fallback for display material");
        System.out.println("SurfaceNetRenderRayParitySourceContractSelfTest: OK");
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so the checks run
     * without the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
