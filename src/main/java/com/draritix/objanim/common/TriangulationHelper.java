package com.draritix.objanim.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Triangulation utilities for converting faces to triangles with intelligent diagonal selection.
 * 
 * For quads, chooses the diagonal based on UV coordinates.
 */
public class TriangulationHelper {
    
    /**
     * Triangulate a face using fan method (for triangles and simple polygons).
     * 
     * @param indices List of vertex indices
     * @return List of triangles [v0, v1, v2]
     */
    public static List<int[]> triangulateFan(List<Integer> indices) {
        // n indices give n - 2 triangles that share the first vertex. For example, [a, b, c, d, e]
        // gives (a,b,c), (a,c,d), (a,d,e). Fewer than 3 indices give an empty list.
        List<int[]> triangles = new ArrayList<>();
        
        if (indices.size() < 3) {
            return triangles;
        }
        
        // Fan triangulation: pick first vertex and create triangles with all others
        int anchor = indices.get(0);
        for (int i = 1; i < indices.size() - 1; i++) {
            triangles.add(new int[]{anchor, indices.get(i), indices.get(i + 1)});
        }
        
        return triangles;
    }
    
    /**
     * Triangulate a quad by choosing the diagonal based on UV coordinates.
     * 
     * @param v Vertex indices of the quad
     * @param vt Texture coordinate indices of the quad
     * @param uvs List of [u, v] coordinates, indexed by vt
     * @return List of triangles [v0, v1, v2]
     */
    public static List<int[]> triangulateQuad(int[] v, int[] vt, List<float[]> uvs) {
        List<int[]> triangles = new ArrayList<>();
        
        // Any other length uses only v, in fan order. vt and uvs are ignored.
        if (v.length != 4 || vt.length != 4) {
            // Fallback to fan if not exact quad
            List<Integer> indices = new ArrayList<>();
            for (int i : v) {
                indices.add(i);
            }
            return triangulateFan(indices);
        }
        
        // Calculate which diagonal (0-2 or 1-3) to use
        boolean useDiagonal02 = shouldUseDiagonal02(vt, uvs);
        
        // Both splits keep the quad's winding v0, v1, v2, v3, so face orientation is preserved.
        if (useDiagonal02) {
            // Diagonal 0-2: [0, 1, 2] and [0, 2, 3]
            triangles.add(new int[]{v[0], v[1], v[2]});
            triangles.add(new int[]{v[0], v[2], v[3]});
        } else {
            // Diagonal 1-3: [0, 1, 3] and [1, 2, 3]
            triangles.add(new int[]{v[0], v[1], v[3]});
            triangles.add(new int[]{v[1], v[2], v[3]});
        }
        
        return triangles;
    }
    
    /**
     * Determine if we should use diagonal (0-2) or (1-3) based on UV coordinates.
     * Uses the diagonal whose two triangles have the larger total UV area.
     */
    private static boolean shouldUseDiagonal02(int[] vt, List<float[]> uvs) {
        // Ties go to 0-2. For a convex UV quad both sums equal its area; a unit square gives 0.5 +
        // 0.5 either way.
        try {
            // Get UV coordinates
            float[] uv0 = getUV(vt[0], uvs);
            float[] uv1 = getUV(vt[1], uvs);
            float[] uv2 = getUV(vt[2], uvs);
            float[] uv3 = getUV(vt[3], uvs);
            
            // Calculate UV area for diagonal 0-2 option
            float area02_1 = triangleArea(uv0, uv1, uv2);
            float area02_2 = triangleArea(uv0, uv2, uv3);
            float totalArea02 = area02_1 + area02_2;
            
            // Calculate UV area for diagonal 1-3 option
            float area13_1 = triangleArea(uv0, uv1, uv3);
            float area13_2 = triangleArea(uv1, uv2, uv3);
            float totalArea13 = area13_1 + area13_2;
            
            // Choose the diagonal with larger UV area
            return totalArea02 >= totalArea13;
            
        } catch (Exception e) {
            // If UV data is invalid, default to diagonal 0-2
            return true;
        }
    }
    
    /**
     * Get UV coordinates for a vertex, defaulting to [0, 0] if missing.
     */
    private static float[] getUV(int index, List<float[]> uvs) {
        // Negative or out-of-range indices fall back to (0, 0) instead of throwing.
        if (index >= 0 && index < uvs.size()) {
            return uvs.get(index);
        }
        return new float[]{0.0f, 0.0f};
    }
    
    /**
     * Calculate the area of a triangle in UV space.
     */
    private static float triangleArea(float[] a, float[] b, float[] c) {
        // Cross product of vectors a->b and a->c
        float ux = b[0] - a[0];
        float uy = b[1] - a[1];
        float vx = c[0] - a[0];
        float vy = c[1] - a[1];
        
        // Half the absolute cross product, so winding does not affect the result. Example: (0,0),
        // (1,0), (0,1) gives 0.5.
        return Math.abs(ux * vy - uy * vx) * 0.5f;
    }
    
    /**
     * Triangulate a polygon. Triangles are returned as-is;
     * larger polygons fall back to fan triangulation.
     * 
     * @param indices Vertex indices
     * @return List of triangle indices
     */
    public static List<int[]> triangulateEarClipping(List<Integer> indices) {
        List<int[]> triangles = new ArrayList<>();
        
        if (indices.size() < 3) {
            return triangles;
        }
        
        // A single triangle needs no splitting
        if (indices.size() == 3) {
            // Exactly three vertices come back unchanged, in the given order. More than three give
            // the same triangles as triangulateFan.
            triangles.add(new int[]{indices.get(0), indices.get(1), indices.get(2)});
            return triangles;
        }
        
        // Larger polygons: fallback to fan
        return triangulateFan(indices);
    }
}
