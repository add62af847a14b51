package com.draritix.objanim.workbench.io;

import com.draritix.objanim.common.UVTransformer;
import com.draritix.objanim.workbench.editor.Mesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * OBJImporter - parses OBJ text streams into a Mesh.
 *
 * - Uses UVTransformer.transform(u,v) to map/flip UVs on import (best-effort).
 * - Tracks faces' original vt indices and only assigns UVs when the face had
 * valid vt references.
 * - If a face has NO vt references, generate fallback UVs by projecting the
 * face onto its dominant plane.
 * - Quads are split along the diagonal that gives the smaller UV area.
 */
public class OBJImporter {

    private static class FaceElem {
        int v;
        int vt;

        FaceElem(int v, int vt) {
            this.v = v;
            this.vt = vt;
        }
    }

    /**
     * Faces are resolved after all v/vt lines are read; negative indices count back from the
     * v/vt lists as they stood when the face line was read.
     */
    public static Mesh load(InputStream in) throws IOException {
        Mesh m = new Mesh();

        List<Vector3f> verts = new ArrayList<>();
        List<Vector2f> vts = new ArrayList<>();

        // We keep raw face tokens while scanning so we can build consistent mesh UV list
        List<String> faceLines = new ArrayList<>();
        // v and vt counts at the point each face line was read, for negative indices
        List<int[]> faceCounts = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;

                // The trailing space keeps "vt" and "vn" lines out; vn and other record types are
                // ignored. A line with fewer than three values throws.
                if (line.startsWith("v ")) {
                    String[] sp = line.split("\\s+");
                    float x = Float.parseFloat(sp[1]);
                    float y = Float.parseFloat(sp[2]);
                    float z = Float.parseFloat(sp[3]);
                    verts.add(new Vector3f(x, y, z));
                    // verts and the mesh receive vertices in the same order, so a verts index is
                    // also the mesh vertex index passed to addTri.
                    m.addVertex(new Vector3f(x, y, z));
                } else if (line.startsWith("vt ")) {
                    String[] sp = line.split("\\s+");
                    float u = Float.parseFloat(sp[1]);
                    float v = Float.parseFloat(sp[2]);
                    // Run UV conversion for incoming UVs; safe best-effort mapping
                    try {
                        // If the transform throws, the raw u,v are kept.
                        float[] tuv = UVTransformer.transform(u, v);
                        u = tuv[0];
                        v = tuv[1];
                    } catch (Throwable ignored) {
                    }
                    vts.add(new Vector2f(u, v));
                } else if (line.startsWith("f ")) {
                    // collect for second pass
                    faceLines.add(line);
                    faceCounts.add(new int[] { verts.size(), vts.size() });
                }
            }
        }

        // Second pass: actually create faces and mesh UVs referencing imported vts (or
        // generate fallback)
        for (int f = 0; f < faceLines.size(); f++) {
            String line = faceLines.get(f);
            int[] counts = faceCounts.get(f);
            String[] sp = line.split("\\s+");
            // Faces with fewer than three corners are skipped silently.
            if (sp.length < 4)
                continue; // malformed
            int faceVertCount = sp.length - 1;
            int[] vIdx = new int[faceVertCount];
            int[] tIdx = new int[faceVertCount];
            Arrays.fill(tIdx, -1);
            for (int i = 0; i < faceVertCount; i++) {
                String token = sp[i + 1];
                String[] parts = token.split("/");
                // Only the v and vt fields are read; in "1//3" the vt field is empty, so vti stays
                // -1 and the normal is ignored.
                int vi = Integer.parseInt(parts[0]);
                int vti = -1;
                // Index 1 becomes 0; -1 with 8 vertices becomes 7; 0 becomes -1.
                vi = fix(vi, counts[0]) - 1;
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    int tidxRaw = Integer.parseInt(parts[1]);
                    vti = fix(tidxRaw, counts[1]) - 1;
                }
                vIdx[i] = vi;
                tIdx[i] = vti;
            }

            if (faceVertCount == 3) {
                // direct triangle
                emitTri(m, verts, vts, vIdx[0], vIdx[1], vIdx[2], tIdx[0], tIdx[1], tIdx[2]);
            } else if (faceVertCount == 4) {
                // quad -> choose best split by UV area (if UVs exist) else default split
                float areaACandB;
                float areaBDandC;
                // triangulation A: (0,1,2) and (0,2,3)
                areaACandB = uvTriArea(vts, tIdx[0], tIdx[1], tIdx[2]) + uvTriArea(vts, tIdx[0], tIdx[2], tIdx[3]);
                // triangulation B: (0,1,3) and (1,2,3)
                areaBDandC = uvTriArea(vts, tIdx[0], tIdx[1], tIdx[3]) + uvTriArea(vts, tIdx[1], tIdx[2], tIdx[3]);
                // Ties favour split A, the (0,1,2)/(0,2,3) diagonal.
                if (areaACandB <= areaBDandC) {
                    // A
                    emitTri(m, verts, vts, vIdx[0], vIdx[1], vIdx[2], tIdx[0], tIdx[1], tIdx[2]);
                    emitTri(m, verts, vts, vIdx[0], vIdx[2], vIdx[3], tIdx[0], tIdx[2], tIdx[3]);
                } else {
                    // B
                    emitTri(m, verts, vts, vIdx[0], vIdx[1], vIdx[3], tIdx[0], tIdx[1], tIdx[3]);
                    emitTri(m, verts, vts, vIdx[1], vIdx[2], vIdx[3], tIdx[1], tIdx[2], tIdx[3]);
                }
            } else {
                // fan triangulation for polygons
                for (int i = 1; i < faceVertCount - 1; i++) {
                    emitTri(m, verts, vts, vIdx[0], vIdx[i], vIdx[i + 1], tIdx[0], tIdx[i], tIdx[i + 1]);
                }
            }
        }

        return m;
    }

    private static int fix(int idx, int size) {
        if (idx == 0)
            return 0;
        if (idx < 0)
            return size + 1 + idx;
        return idx;
    }

    private static float uvTriArea(List<Vector2f> vts, int a, int b, int c) {
        if (a < 0 || a >= vts.size() || b < 0 || b >= vts.size() || c < 0 || c >= vts.size())
            return 0f;
        Vector2f A = vts.get(a);
        Vector2f B = vts.get(b);
        Vector2f C = vts.get(c);
        float ux = B.x - A.x, uy = B.y - A.y;
        float vx = C.x - A.x, vy = C.y - A.y;
        // Half the absolute 2D cross product; for example, (0,0),(1,0),(0,1) gives 0.5.
        return Math.abs(ux * vy - uy * vx) * 0.5f;
    }

    /*
     * Helper to add a triangle to mesh, adding a new mesh UV for each corner.
     * - ia,ib,ic : vertex indices (0-based)
     * - ita,itb,itc: uv indices from file referencing vts (0-based) or -1 when
     * missing
     */
    private static void emitTri(Mesh m, List<Vector3f> verts, List<Vector2f> vts,
            int ia, int ib, int ic, int ita, int itb, int itc) {
        // Resolve corner positions from the parsed 'verts' list
        Vector3f v0 = (ia >= 0 && ia < verts.size()) ? verts.get(ia) : new Vector3f();
        Vector3f v1 = (ib >= 0 && ib < verts.size()) ? verts.get(ib) : new Vector3f();
        Vector3f v2 = (ic >= 0 && ic < verts.size()) ? verts.get(ic) : new Vector3f();

        // Add UVs: if file provided vt indices use them, otherwise generate fallback
        // per-triangle.
        int ua, ub, uc;
        // Fallback UVs are used only when all three corners lack vt; partial references give (0,0)
        // for the missing corners.
        if (ita < 0 && itb < 0 && itc < 0) {
            // No per-corner UVs present -> generate fallback UVs by projecting triangle
            // onto dominant plane
            Vector2f[] gen = generateFallbackUVs(v0, v1, v2);
            // Every triangle corner adds a new mesh UV even when vts are shared, so a quad adds
            // six.
            ua = m.addUV(gen[0]);
            ub = m.addUV(gen[1]);
            uc = m.addUV(gen[2]);
        } else {
            // Copies keep the mesh UVs from aliasing entries in vts.
            ua = m.addUV(ita >= 0 && ita < vts.size() ? new Vector2f(vts.get(ita)) : new Vector2f(0f, 0f));
            ub = m.addUV(itb >= 0 && itb < vts.size() ? new Vector2f(vts.get(itb)) : new Vector2f(0f, 0f));
            uc = m.addUV(itc >= 0 && itc < vts.size() ? new Vector2f(vts.get(itc)) : new Vector2f(0f, 0f));
        }

        m.addTri(ia, ib, ic, ua, ub, uc);
    }

    // Returns 3 UVs for triangle a,b,c by projecting onto dominant plane and
    // normalizing
    private static Vector2f[] generateFallbackUVs(Vector3f a, Vector3f b, Vector3f c) {
        // compute normal
        float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
        float vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float anx = Math.abs(nx), any = Math.abs(ny), anz = Math.abs(nz);
        // Drops the axis with the largest normal component, with ties going to X and then Y; a
        // normal of (0,0,1) drops Z.
        int drop = (anx >= any && anx >= anz) ? 0 : (any >= anz ? 1 : 2);
        // Project to 2D
        Function<Vector3f, Vector2f> proj;
        switch (drop) {
            case 0: // drop X -> use (y,z)
                proj = p -> new Vector2f(p.y, p.z);
                break;
            case 1: // drop Y -> use (x,z)
                proj = p -> new Vector2f(p.x, p.z);
                break;
            default: // drop Z -> use (x,y)
                proj = p -> new Vector2f(p.x, p.y);
                break;
        }
        Vector2f p1 = proj.apply(a), p2 = proj.apply(b), p3 = proj.apply(c);

        // Normalize to [0,1] by bounding box of the triangle
        float minU = Math.min(p1.x, Math.min(p2.x, p3.x));
        float minV = Math.min(p1.y, Math.min(p2.y, p3.y));
        float maxU = Math.max(p1.x, Math.max(p2.x, p3.x));
        float maxV = Math.max(p1.y, Math.max(p2.y, p3.y));
        float du = maxU - minU, dv = maxV - minV;
        // A near-zero extent is replaced by 1 to avoid dividing by zero, which leaves every
        // coordinate on that axis at 0.
        if (du < 1e-6f)
            du = 1f;
        if (dv < 1e-6f)
            dv = 1f;
        // For example, (2,3),(4,3),(2,7) has min (2,3), du=2 and dv=4, giving (0,0),(1,0),(0,1).
        Vector2f t1 = new Vector2f((p1.x - minU) / du, (p1.y - minV) / dv);
        Vector2f t2 = new Vector2f((p2.x - minU) / du, (p2.y - minV) / dv);
        Vector2f t3 = new Vector2f((p3.x - minU) / du, (p3.y - minV) / dv);
        return new Vector2f[] { t1, t2, t3 };
    }
}
