/*
 * Turns screen-space picks and existing index sets into new sets of vertex or face indices for
 * mesh editing; every method is static and returns a fresh HashSet without changing its inputs.
 * The pick methods (box, circle, lasso) test the 2D points in projectedVertices, found by position
 * for vertices and by each face's a, b and c values for faces, using the private geometry helpers
 * at the end of the class. The set methods (select all, invert, similar, boundary, grow) work only
 * from list sizes, the given selection and sharesVertex, which treats two faces as touching when
 * any of their a, b or c values are equal. Indices passed in must lie inside the lists and the
 * array, or get and array access throw.
 */
package com.draritix.objanim.workbench.editor.selection;

import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.Vertex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Selection toolkit for mesh editing.
 * Provides selection methods: Box, Circle, Lasso, Select All, Invert, Select Similar.
 */
public class SelectionToolkit {
    
    /**
     * Similarity modes.
     */
    public enum SimilarityMode {
        SAME_NORMAL("Similar Normals"),
        COPLANAR("Coplanar"),
        CONTIGUOUS("Contiguous");
        
        /**
         * Display label for the mode; it is a separate field, so Enum.name() still returns the
         * constant's identifier, such as SAME_NORMAL.
         */
        public final String name;
        SimilarityMode(String name) { this.name = name; }
    }
    
    /**
     * Box selection: select all vertices/faces within rectangle.
     */
    public static Set<Integer> boxSelect(
            List<Vertex> vertices,
            List<Face> faces,
            Vector2f[] projectedVertices,
            float minX, float minY, float maxX, float maxY,
            boolean selectFaces) {
        
        Set<Integer> selected = new HashSet<>();
        
        // Ensure min < max
        float left = Math.min(minX, maxX);
        // Sorting the corners lets the caller drag in any direction: minX=10, maxX=2 gives left=2
        // and right=10.
        float right = Math.max(minX, maxX);
        float top = Math.min(minY, maxY);
        float bottom = Math.max(minY, maxY);
        
        // Face mode needs every corner inside, so a face that straddles the box edge is skipped.
        if (selectFaces) {
            // Select faces where all 3 vertices are in box
            for (int i = 0; i < faces.size(); i++) {
                Face f = faces.get(i);
                // A face's a, b and c values index projectedVertices directly, so each must be
                // below its length.
                Vector2f va = projectedVertices[f.a];
                Vector2f vb = projectedVertices[f.b];
                Vector2f vc = projectedVertices[f.c];
                
                boolean aIn = isPointInBox(va, left, top, right, bottom);
                boolean bIn = isPointInBox(vb, left, top, right, bottom);
                boolean cIn = isPointInBox(vc, left, top, right, bottom);
                
                if (aIn && bIn && cIn) {
                    selected.add(i);
                }
            }
        } else {
            // Select vertices in box
            for (int i = 0; i < projectedVertices.length; i++) {
                Vector2f v = projectedVertices[i];
                if (isPointInBox(v, left, top, right, bottom)) {
                    selected.add(i);
                }
            }
        }
        
        return selected;
    }
    
    /**
     * Circle selection: select vertices/faces within circle radius.
     */
    public static Set<Integer> circleSelect(
            List<Vertex> vertices,
            List<Face> faces,
            Vector2f[] projectedVertices,
            float centerX, float centerY,
            float radius,
            boolean selectFaces) {
        
        Set<Integer> selected = new HashSet<>();
        // Comparing squared distances avoids a square root: radius 5 gives 25, and a point offset
        // by (3, 4) has distanceSq 25, so it is selected because the test is inclusive.
        float radiusSq = radius * radius;
        
        if (selectFaces) {
            for (int i = 0; i < faces.size(); i++) {
                Face f = faces.get(i);
                Vector2f va = projectedVertices[f.a];
                Vector2f vb = projectedVertices[f.b];
                Vector2f vc = projectedVertices[f.c];
                
                // Select if at least 2 vertices inside circle
                int inCount = 0;
                if (distanceSq(va, centerX, centerY) <= radiusSq) inCount++;
                if (distanceSq(vb, centerX, centerY) <= radiusSq) inCount++;
                if (distanceSq(vc, centerX, centerY) <= radiusSq) inCount++;
                
                // Two of three corners is enough, so a face half covered by the circle still
                // counts, unlike boxSelect, which needs all three.
                if (inCount >= 2) {
                    selected.add(i);
                }
            }
        } else {
            for (int i = 0; i < projectedVertices.length; i++) {
                Vector2f v = projectedVertices[i];
                if (distanceSq(v, centerX, centerY) <= radiusSq) {
                    selected.add(i);
                }
            }
        }
        
        return selected;
    }
    
    /**
     * Lasso selection: select vertices/faces within polygon.
     */
    public static Set<Integer> lassoSelect(
            List<Vertex> vertices,
            List<Face> faces,
            Vector2f[] projectedVertices,
            List<Vector2f> lassoBoundary,
            boolean selectFaces) {
        
        Set<Integer> selected = new HashSet<>();
        
        // Fewer than three points cannot enclose an area, so the result is empty.
        if (lassoBoundary.size() < 3) {
            return selected;
        }
        
        if (selectFaces) {
            for (int i = 0; i < faces.size(); i++) {
                Face f = faces.get(i);
                Vector2f va = projectedVertices[f.a];
                Vector2f vb = projectedVertices[f.b];
                Vector2f vc = projectedVertices[f.c];
                
                // Select if at least 2 vertices inside lasso
                int inCount = 0;
                if (pointInPolygon(va, lassoBoundary)) inCount++;
                if (pointInPolygon(vb, lassoBoundary)) inCount++;
                if (pointInPolygon(vc, lassoBoundary)) inCount++;
                
                // Same two-of-three corner rule as circleSelect.
                if (inCount >= 2) {
                    selected.add(i);
                }
            }
        } else {
            for (int i = 0; i < projectedVertices.length; i++) {
                Vector2f v = projectedVertices[i];
                if (pointInPolygon(v, lassoBoundary)) {
                    selected.add(i);
                }
            }
        }
        
        return selected;
    }
    
    /**
     * Select all vertices or faces.
     */
    public static Set<Integer> selectAll(
            List<Vertex> vertices,
            List<Face> faces,
            boolean selectFaces) {
        
        Set<Integer> selected = new HashSet<>();
        
        if (selectFaces) {
            // Indices run from 0 to size minus 1, so an empty list gives an empty set.
            for (int i = 0; i < faces.size(); i++) {
                selected.add(i);
            }
        } else {
            for (int i = 0; i < vertices.size(); i++) {
                selected.add(i);
            }
        }
        
        return selected;
    }
    
    /**
     * Invert current selection.
     */
    public static Set<Integer> invertSelection(
            List<Vertex> vertices,
            List<Face> faces,
            Set<Integer> currentSelection,
            boolean selectFaces) {
        
        Set<Integer> inverted = new HashSet<>();
        
        if (selectFaces) {
            for (int i = 0; i < faces.size(); i++) {
                // Only indices in range are tested, so entries in currentSelection that are
                // negative or too large never appear in the result.
                if (!currentSelection.contains(i)) {
                    inverted.add(i);
                }
            }
        } else {
            for (int i = 0; i < vertices.size(); i++) {
                if (!currentSelection.contains(i)) {
                    inverted.add(i);
                }
            }
        }
        
        return inverted;
    }
    
    /**
     * Select faces similar to the seed faces according to the given mode.
     */
    public static Set<Integer> selectSimilar(
            List<Face> faces,
            Vector2f[] projectedVertices,
            Set<Integer> seedSelection,
            SimilarityMode mode) {
        
        // The result starts as a copy of the seeds, so the seeds are always part of the output,
        // including on the early return.
        Set<Integer> similar = new HashSet<>(seedSelection);
        
        if (seedSelection.isEmpty() || faces.isEmpty()) {
            return similar;
        }
        
        // CONTIGUOUS has no case and falls to default, which returns only the seeds.
        switch (mode) {
            case SAME_NORMAL:
                // Select faces with similar normal
                for (int seed : seedSelection) {
                    // Every seed is compared with every face, so the cost grows with seeds times
                    // faces.
                    Vector3f seedNormal = computeFaceNormal(faces.get(seed), projectedVertices);
                    
                    for (int i = 0; i < faces.size(); i++) {
                        Vector3f normal = computeFaceNormal(faces.get(i), projectedVertices);
                        if (seedNormal != null && normal != null) {
                            float dot = seedNormal.dot(normal);
                            if (dot > 0.9f) { // Within ~25 degrees
                                similar.add(i);
                            }
                        }
                    }
                }
                break;
                
            case COPLANAR:
                // This mode adds each face that shares at least one a, b or c value with a seed;
                // it does not compare planes.
                for (int seed : seedSelection) {
                    Face seedFace = faces.get(seed);
                    
                    for (int i = 0; i < faces.size(); i++) {
                        Face f = faces.get(i);
                        // Check if shares at least one vertex
                        if (sharesVertex(seedFace, f)) {
                            similar.add(i);
                        }
                    }
                }
                break;
                
            default:
                break;
        }
        
        return similar;
    }
    
    /**
     * Select boundary vertices of the current face selection.
     */
    public static Set<Integer> selectBoundary(
            List<Face> faces,
            Set<Integer> selectedFaces) {
        
        Set<Integer> boundaryVerts = new HashSet<>();
        
        // Find boundary vertices
        for (int fIdx : selectedFaces) {
            Face f = faces.get(fIdx);
            
            // Check if this face is on boundary
            boolean allSelected = true;
            for (Face other : faces) {
                // indexOf scans the whole list on each call, so this nested loop costs about
                // selected faces times faces squared.
                if (sharesVertex(f, other) && !selectedFaces.contains(faces.indexOf(other))) {
                    allSelected = false;
                    break;
                }
            }
            
            if (!allSelected) {
                // All three of the face's values are added, including ones inside the selection,
                // and the set removes duplicates.
                boundaryVerts.add(f.a);
                boundaryVerts.add(f.b);
                boundaryVerts.add(f.c);
            }
        }
        
        return boundaryVerts;
    }
    
    /**
     * Grow selection: add adjacent faces.
     */
    public static Set<Integer> growSelection(
            List<Face> faces,
            Set<Integer> currentSelection,
            int iterations,
            boolean selectFaces) {
        
        Set<Integer> grown = new HashSet<>(currentSelection);
        
        // Each pass adds one ring of touching faces around the current set, so 2 iterations reach
        // faces two steps away, and 0 returns a plain copy.
        for (int iter = 0; iter < iterations; iter++) {
            // New indices are collected apart from grown and merged after the loop, because adding
            // to grown while iterating it would throw ConcurrentModificationException.
            Set<Integer> newVerts = new HashSet<>();
            
            for (int idx : grown) {
                if (selectFaces) {
                    Face f = faces.get(idx);
                    
                    // Add adjacent faces
                    for (Face other : faces) {
                        if (sharesVertex(f, other)) {
                            newVerts.add(faces.indexOf(other));
                        }
                    }
                }
            }
            
            grown.addAll(newVerts);
        }
        
        return grown;
    }
    
    // ===== HELPER METHODS =====
    
    private static boolean isPointInBox(Vector2f point, float left, float top, float right, float bottom) {
        // Both edges are inclusive, and y grows downward here because top holds the smaller y.
        return point.x >= left && point.x <= right && point.y >= top && point.y <= bottom;
    }
    
    private static float distanceSq(Vector2f point, float x, float y) {
        float dx = point.x - x;
        float dy = point.y - y;
        return dx * dx + dy * dy;
    }
    
    private static boolean pointInPolygon(Vector2f point, List<Vector2f> polygon) {
        int n = polygon.size();
        int count = 0;
        
        for (int i = 0; i < n; i++) {
            Vector2f p1 = polygon.get(i);
            Vector2f p2 = polygon.get((i + 1) % n);
            
            // Casts a ray toward +x and counts edge crossings; the half-open y test counts a
            // shared polygon corner once and excludes horizontal edges, so the division below
            // never divides by zero.
            if (((p1.y <= point.y && point.y < p2.y) || (p2.y <= point.y && point.y < p1.y))) {
                float xIntersect = p1.x + (point.y - p1.y) * (p2.x - p1.x) / (p2.y - p1.y);
                if (point.x < xIntersect) {
                    count++;
                }
            }
        }
        
        // An odd count means inside: for the square (0,0),(4,0),(4,4),(0,4) and the point (2,2),
        // only the edge at x=4 is crossed to the right, giving count 1.
        return (count % 2) == 1;
    }
    
    private static Vector3f computeFaceNormal(Face face, Vector2f[] projectedVertices) {
        // Placeholder: always returns the +Z axis
        return new Vector3f(0, 0, 1);
    }
    
    private static boolean sharesVertex(Face f1, Face f2) {
        // Checks all nine pairings of the two faces' a, b and c values, so a face always shares
        // with itself.
        return f1.a == f2.a || f1.a == f2.b || f1.a == f2.c ||
               f1.b == f2.a || f1.b == f2.b || f1.b == f2.c ||
               f1.c == f2.a || f1.c == f2.b || f1.c == f2.c;
    }
}
