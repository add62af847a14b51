/*
 * Builds origin-centred cube, cylinder and sphere meshes by appending vertices and UVs to a new
 * Mesh and wiring the returned indices into triangles. Positions and UVs are indexed separately,
 * so the cube reuses four corner UVs on every side while the cylinder and sphere give seam
 * positions a second UV at u = 1. Segment counts below the minimum are raised to it rather than
 * rejected.
 */
package com.draritix.objanim.workbench.editor;

import org.joml.Vector2f;
import org.joml.Vector3f;

public final class PrimitiveFactory {
    private PrimitiveFactory() {}

    public static Mesh createCube(float size) {
        Mesh m = new Mesh();
        // s is the half extent, so size 2 gives corners at ±1.
        float s = size * 0.5f;
        int v000 = m.addVertex(new Vector3f(-s, -s, -s));
        int v100 = m.addVertex(new Vector3f( s, -s, -s));
        int v110 = m.addVertex(new Vector3f( s,  s, -s));
        int v010 = m.addVertex(new Vector3f(-s,  s, -s));
        int v001 = m.addVertex(new Vector3f(-s, -s,  s));
        int v101 = m.addVertex(new Vector3f( s, -s,  s));
        int v111 = m.addVertex(new Vector3f( s,  s,  s));
        int v011 = m.addVertex(new Vector3f(-s,  s,  s));

        int t00 = m.addUV(new Vector2f(0,0));
        int t10 = m.addUV(new Vector2f(1,0));
        int t11 = m.addUV(new Vector2f(1,1));
        int t01 = m.addUV(new Vector2f(0,1));

        // 12 tris (two per face).
        // -Z
        m.addTri(v000, v110, v100, t00, t11, t10);
        m.addTri(v000, v010, v110, t00, t01, t11);
        // +Z
        m.addTri(v101, v011, v001, t10, t01, t00);
        m.addTri(v101, v111, v011, t10, t11, t01);
        // -X
        m.addTri(v000, v001, v011, t00, t10, t11);
        m.addTri(v000, v011, v010, t00, t11, t01);
        // +X
        m.addTri(v100, v110, v111, t00, t10, t11);
        m.addTri(v100, v111, v101, t00, t11, t01);
        // -Y
        m.addTri(v000, v100, v101, t00, t10, t11);
        m.addTri(v000, v101, v001, t00, t11, t01);
        // +Y
        m.addTri(v010, v011, v111, t00, t10, t11);
        m.addTri(v010, v111, v110, t00, t11, t01);

        return m;
    }

    public static Mesh createCylinder(int segments, float radius, float height) {
        Mesh m = new Mesh();
        // At least three segments; for example, 1 becomes 3, giving a triangular prism.
        int seg = Math.max(3, segments);
        float h2 = height * 0.5f;

        int[] topRing = new int[seg];
        int[] botRing = new int[seg];
        // One extra slot per ring holds the u = 1 seam UV used by the last side quad.
        int[] uvTop   = new int[seg + 1];
        int[] uvBot   = new int[seg + 1];

        // vertices and UVs
        for (int i = 0; i < seg; i++) {
            // Ring point i sits at angle 2πi/seg; with seg = 4 the angles are 0°, 90°, 180° and
            // 270°, and u is 0, 0.25, 0.5 and 0.75.
            float a = (float)(2.0 * Math.PI * i / seg);
            float x = (float)Math.cos(a) * radius;
            float z = (float)Math.sin(a) * radius;
            topRing[i] = m.addVertex(new Vector3f(x, +h2, z));
            botRing[i] = m.addVertex(new Vector3f(x, -h2, z));
            float u = i / (float)seg;
            uvTop[i] = m.addUV(new Vector2f(u, 0f));
            uvBot[i] = m.addUV(new Vector2f(u, 1f));
        }
        uvTop[seg] = m.addUV(new Vector2f(1f, 0f));
        uvBot[seg] = m.addUV(new Vector2f(1f, 1f));

        // side quads -> two tris
        for (int i = 0; i < seg; i++) {
            // j wraps the last quad's vertices back to index 0, while that quad's right edge uses
            // uvTop[seg] and uvBot[seg] with u = 1.
            int j = (i + 1) % seg;
            // The two triangles split the quad top i, top j, bottom j, bottom i along the diagonal
            // from bottom i to top j.
            m.addTri(topRing[i], topRing[j], botRing[i], uvTop[i], uvTop[i + 1], uvBot[i]);
            m.addTri(botRing[i], topRing[j], botRing[j], uvBot[i], uvTop[i + 1], uvBot[i + 1]);
        }

        // caps
        int vTopC = m.addVertex(new Vector3f(0, +h2, 0));
        int vBotC = m.addVertex(new Vector3f(0, -h2, 0));
        int uvTopC = m.addUV(new Vector2f(0.5f, 0.5f));
        int uvBotC = m.addUV(new Vector2f(0.5f, 0.5f));

        for (int i = 0; i < seg; i++) {
            int j = (i + 1) % seg;
            // top cap (normal +Y)
            Vector3f vi = m.vertices.get(topRing[i]).pos;
            Vector3f vj = m.vertices.get(topRing[j]).pos;
            // Planar mapping: u = 0.5 + x/(2*radius), so x = radius gives 1 and x = -radius gives
            // 0; with radius 0 this is 0/0 and the UVs are NaN.
            int uti = m.addUV(new Vector2f(0.5f + vi.x / (2f*radius), 0.5f + vi.z / (2f*radius)));
            int utj = m.addUV(new Vector2f(0.5f + vj.x / (2f*radius), 0.5f + vj.z / (2f*radius)));
            // The order centre, j, i here against centre, i, j on the bottom cap winds the two
            // caps opposite ways.
            m.addTri(vTopC, topRing[j], topRing[i], uvTopC, utj, uti);

            // bottom cap (normal -Y)
            Vector3f vbi = m.vertices.get(botRing[i]).pos;
            Vector3f vbj = m.vertices.get(botRing[j]).pos;
            int ubi = m.addUV(new Vector2f(0.5f + vbi.x / (2f*radius), 0.5f + vbi.z / (2f*radius)));
            int ubj = m.addUV(new Vector2f(0.5f + vbj.x / (2f*radius), 0.5f + vbj.z / (2f*radius)));
            m.addTri(vBotC, botRing[i], botRing[j], uvBotC, ubi, ubj);
        }
        return m;
    }

    public static Mesh createSphere(int segmentsU, int segmentsV, float radius) {
        Mesh m = new Mesh();
        // With the minimums su = 3 and sv = 2 the grid is 3 by 4, giving 12 vertices and 2*su*sv =
        // 12 triangles.
        int su = Math.max(3, segmentsU);
        int sv = Math.max(2, segmentsV);

        // rings
        int[][] vid = new int[sv+1][su+1];
        int[][] tid = new int[sv+1][su+1];

        for (int v = 0; v <= sv; v++) {
            float fv = v / (float)sv;
            float phi = (float)Math.PI * fv; // 0..PI
            // Ring v = 0 lies at y = radius and ring v = sv at y = -radius; both have r = 0, so
            // all su+1 vertices of a pole ring coincide.
            float y = (float)Math.cos(phi) * radius;
            float r = (float)Math.sin(phi) * radius;
            for (int u = 0; u <= su; u++) {
                float fu = u / (float)su;
                // Column u = su repeats the position of u = 0 at theta 2π but gets UV u = 1, so
                // the last quad column spans u from (su-1)/su to 1.
                float theta = (float)(2.0 * Math.PI * fu);
                float x = (float)Math.cos(theta) * r;
                float z = (float)Math.sin(theta) * r;
                vid[v][u] = m.addVertex(new Vector3f(x,y,z));
                tid[v][u] = m.addUV(new Vector2f(fu, fv));
            }
        }

        // triangles
        for (int v = 0; v < sv; v++) {
            for (int u = 0; u < su; u++) {
                int v00 = vid[v][u];
                int v10 = vid[v][u+1];
                int v01 = vid[v+1][u];
                int v11 = vid[v+1][u+1];

                int t00 = tid[v][u];
                int t10 = tid[v][u+1];
                int t01 = tid[v+1][u];
                int t11 = tid[v+1][u+1];

                // two tris per quad
                m.addTri(v00, v11, v01, t00, t11, t01);
                m.addTri(v00, v10, v11, t00, t10, t11);
            }
        }
        return m;
    }
}
