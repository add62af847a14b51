/*
 * Static editing operations that change a Mesh in place, either by appending vertices through
 * addVertex and triangles through addTri, or by rewriting and removing entries of its faces list.
 * Faces are triangles whose corners a, b and c index mesh.vertices, and whose ua, ub and uc values
 * are copied onto each new triangle. Extrude, inset and bevel leave the original faces in the list
 * and add new geometry beside them. Private helpers compute unit face normals, build an inset ring
 * around a triangle, match edges by a hashed vertex-pair key and share edge midpoints during
 * subdivision.
 */
package com.draritix.objanim.workbench.editor.operations;

import com.draritix.objanim.workbench.editor.Face;
import com.draritix.objanim.workbench.editor.Mesh;
import com.draritix.objanim.workbench.editor.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Vector3f;

/**
 * Essential mesh operations: Extrude, Bevel, Inset, Subdivide, Merge
 */
public class MeshOperations {

    /**
     * Extrude selected faces outward
     */
    public static void extrudeFaces(Mesh mesh, Set<Integer> selectedFaces, float distance) {
        if (selectedFaces.isEmpty()) return;

        // A corner shared by several selected faces is extruded only once, so adjacent selected
        // faces stay joined through the same new vertex.
        Set<Integer> uniqueVerts = new HashSet<>();
        Map<Integer, Vector3f> normalMap = new HashMap<>();

        // Collect vertices and compute normals
        for (int fIdx : selectedFaces) {
            Face f = mesh.faces.get(fIdx);
            uniqueVerts.add(f.a);
            uniqueVerts.add(f.b);
            uniqueVerts.add(f.c);

            Vector3f normal = computeFaceNormal(mesh, f);
            normalMap.put(fIdx, normal);
        }

        // Create new vertices displaced by normal
        Map<Integer, Integer> oldToNewVert = new HashMap<>();
        for (int vIdx : uniqueVerts) {
            Vertex oldV = mesh.vertices.get(vIdx);
            Vector3f newPos = new Vector3f(oldV.pos);

            // Average normal from all selected faces using this vertex
            Vector3f avgNormal = new Vector3f(0, 0, 0);
            int count = 0;
            for (Map.Entry<Integer, Vector3f> entry : normalMap.entrySet()) {
                Face f = mesh.faces.get(entry.getKey());
                if (f.a == vIdx || f.b == vIdx || f.c == vIdx) {
                    avgNormal.add(entry.getValue());
                    count++;
                }
            }
            // The averaged normal is not renormalized, so where selected faces meet at an angle
            // the offset is shorter than distance: two perpendicular unit normals average to a
            // length of about 0.707.
            if (count > 0) {
                avgNormal.div(count);
                newPos.add(avgNormal.mul(distance));
            }

            int newIdx = mesh.addVertex(newPos);
            oldToNewVert.put(vIdx, newIdx);
        }

        // Create the extruded cap and side faces stitched from old to new
        List<Integer> facesToAdd = new ArrayList<>();
        for (int fIdx : selectedFaces) {
            Face f = mesh.faces.get(fIdx);

            // Every corner of a selected face was put in uniqueVerts, so these lookups find a new
            // index.
            int a = oldToNewVert.get(f.a);
            int b = oldToNewVert.get(f.b);
            int c = oldToNewVert.get(f.c);

            // Cap face from the new vertices
            mesh.addTri(a, b, c, f.ua, f.ub, f.uc);

            // Side faces connecting old and new vertices
            mesh.addTri(f.a, a, b, f.ua, f.ua, f.ub);
            // Together with the triangle above, each edge's old and new corners form a quad split
            // into two triangles. Each selected face therefore adds six side triangles plus the
            // cap, and the original face stays underneath.
            mesh.addTri(f.a, b, f.b, f.ua, f.ub, f.ub);
            mesh.addTri(f.b, b, c, f.ub, f.ub, f.uc);
            mesh.addTri(f.b, c, f.c, f.ub, f.uc, f.uc);
            mesh.addTri(f.c, c, a, f.uc, f.uc, f.ua);
            mesh.addTri(f.c, a, f.a, f.uc, f.ua, f.ua);
        }
    }

    /**
     * Extrude selected vertices
     */
    public static void extrudeVertices(Mesh mesh, Set<Integer> selectedVerts, float distance) {
        if (selectedVerts.isEmpty()) return;

        // Create new vertices displaced from selected vertices
        Map<Integer, Integer> oldToNewVert = new HashMap<>();
        for (int vIdx : selectedVerts) {
            Vertex oldV = mesh.vertices.get(vIdx);
            Vector3f newPos = new Vector3f(oldV.pos);

            // Move vertex outward along the averaged normals of connected faces
            Vector3f avgNormal = new Vector3f(0, 0, 0);
            int count = 0;
            for (Face f : mesh.faces) {
                if (f.a == vIdx || f.b == vIdx || f.c == vIdx) {
                    Vector3f normal = computeFaceNormal(mesh, f);
                    avgNormal.add(normal);
                    count++;
                }
            }
            if (count > 0) {
                // Unlike extrudeFaces, the average over every face touching the vertex, selected
                // or not, is renormalized, so the new vertex lands the full distance along it.
                avgNormal.div(count).normalize();
                newPos.add(avgNormal.mul(distance));
            }

            int newIdx = mesh.addVertex(newPos);
            oldToNewVert.put(vIdx, newIdx);
        }

        // Collect faces touching a selected vertex
        List<Integer> facesToCreate = new ArrayList<>();
        for (Face f : mesh.faces) {
            boolean hasSelected = selectedVerts.contains(f.a) || selectedVerts.contains(f.b) || selectedVerts.contains(f.c);
            if (hasSelected) {
                facesToCreate.add(mesh.faces.indexOf(f));
            }
        }

        for (int fIdx : facesToCreate) {
            Face f = mesh.faces.get(fIdx);
            // Selected corners are swapped for their new copies and the other corners are kept:
            // face (3,7,9) with only 7 selected and copied to 12 adds (3,12,9), while the original
            // face stays.
            int a = oldToNewVert.getOrDefault(f.a, f.a);
            int b = oldToNewVert.getOrDefault(f.b, f.b);
            int c = oldToNewVert.getOrDefault(f.c, f.c);

            // Connect the new vertices to the face's remaining corners
            mesh.addTri(a, b, c, f.ua, f.ub, f.uc);
        }
    }

    /**
     * Bevel (chamfer) selected edges
     */
    public static void bevelEdges(Mesh mesh, Set<Integer> selectedEdges, float amount, int segments) {
        if (selectedEdges.isEmpty() || segments < 1) return;

        segments = Math.max(1, segments);
        // amount is clamped to [0.001, 0.5] because insetFace uses it as the fraction by which
        // each corner moves toward the centroid.
        amount = Math.max(0.001f, Math.min(0.5f, amount));

        // Simple implementation: inset each face touching a selected edge
        List<Face> facesToProcess = new ArrayList<>(mesh.faces);
        // Iterates a copy of the face list, so triangles added by insetFace during the loop are
        // not visited again.
        for (Face f : facesToProcess) {
            // selectedEdges holds hash codes of sorted "min-max" vertex keys, so a face matches
            // when any of its three edges hashes into the set.
            boolean edgeAB = containsEdge(selectedEdges, f.a, f.b);
            boolean edgeBC = containsEdge(selectedEdges, f.b, f.c);
            boolean edgeCA = containsEdge(selectedEdges, f.c, f.a);

            if (edgeAB || edgeBC || edgeCA) {
                // Inset the face slightly to create bevel effect
                insetFace(mesh, f, amount);
            }
        }
    }

    /**
     * Inset faces toward center
     */
    public static void insetFaces(Mesh mesh, Set<Integer> selectedFaces, float amount) {
        if (selectedFaces.isEmpty()) return;

        amount = Math.max(0.001f, Math.min(0.5f, amount));

        for (int fIdx : selectedFaces) {
            Face f = mesh.faces.get(fIdx);
            // Each selected face gets its own three new vertices, so neighbouring selected faces
            // do not share inset corners.
            insetFace(mesh, f, amount);
        }
    }

    /**
     * Subdivide mesh by splitting each triangle into four at its edge midpoints
     */
    public static void subdivide(Mesh mesh) {
        if (mesh.faces.isEmpty()) return;

        // The map is keyed by the sorted vertex pair, so a shared edge gets one midpoint from
        // whichever face reaches it first: two triangles that share an edge add five midpoints and
        // become eight faces.
        Map<String, Integer> edgeToMidpoint = new HashMap<>();
        List<Face> newFaces = new ArrayList<>();

        for (Face f : mesh.faces) {
            // Get or create midpoint vertices for each edge
            int mAB = getOrCreateMidpoint(mesh, edgeToMidpoint, f.a, f.b);
            int mBC = getOrCreateMidpoint(mesh, edgeToMidpoint, f.b, f.c);
            int mCA = getOrCreateMidpoint(mesh, edgeToMidpoint, f.c, f.a);

            // Create 4 sub-triangles
            newFaces.add(new Face(f.a, mAB, mCA, f.ua, f.ua, f.ua));
            newFaces.add(new Face(mAB, f.b, mBC, f.ua, f.ub, f.ub));
            newFaces.add(new Face(mCA, mBC, f.c, f.ua, f.ub, f.uc));
            newFaces.add(new Face(mAB, mBC, mCA, f.ua, f.ub, f.ua));
        }

        // The faces list is replaced only after the loop, since the loop iterates mesh.faces. The
        // new triangles reuse the corner ua, ub and uc values, with no separate entries for
        // midpoints.
        mesh.faces.clear();
        mesh.faces.addAll(newFaces);
    }

    /**
     * Merge vertices within distance threshold
     */
    public static int mergeVertices(Mesh mesh, float threshold) {
        int merged = 0;
        List<Vertex> verts = mesh.vertices;

        for (int i = 0; i < verts.size(); i++) {
            for (int j = i + 1; j < verts.size(); j++) {
                Vertex vi = verts.get(i);
                Vertex vj = verts.get(j);
                float dist = vi.pos.distance(vj.pos);

                // Every pair is compared, which is O(n²). When vertex j lies strictly within
                // threshold of vertex i, faces that point at j are repointed to i. The vertex list
                // is left unchanged, and the count is of close pairs, so a vertex near two others
                // adds two. A threshold of 0 merges nothing.
                if (dist < threshold) {
                    // Replace j references with i
                    for (Face f : mesh.faces) {
                        if (f.a == j) f.a = i;
                        if (f.b == j) f.b = i;
                        if (f.c == j) f.c = i;
                    }
                    merged++;
                }
            }
        }
        return merged;
    }

    /**
     * Delete selected faces
     */
    public static void deleteFaces(Mesh mesh, Set<Integer> selectedFaces) {
        // Indices are removed from highest to lowest, so each removal leaves the positions of the
        // smaller pending indices intact: {2,5} removes 5 and then 2.
        selectedFaces.stream()
                .sorted(Collections.reverseOrder())
                .forEach(idx -> {
                    if (idx >= 0 && idx < mesh.faces.size()) {
                        // The int cast selects List.remove(int index) rather than remove(Object),
                        // which would search for an equal element.
                        mesh.faces.remove((int) idx);
                    }
                });
    }

    /**
     * Delete selected vertices
     */
    public static void deleteVertices(Mesh mesh, Set<Integer> selectedVerts) {
        // Find and delete faces containing selected vertices
        List<Integer> facesToRemove = new ArrayList<>();
        // Only faces that touch a selected vertex are removed; the vertices stay in mesh.vertices,
        // so no face's vertex indices shift.
        for (int i = 0; i < mesh.faces.size(); i++) {
            Face f = mesh.faces.get(i);
            if (selectedVerts.contains(f.a) || selectedVerts.contains(f.b) || selectedVerts.contains(f.c)) {
                facesToRemove.add(i);
            }
        }
        // Remove in reverse order
        for (int i = facesToRemove.size() - 1; i >= 0; i--) {
            mesh.faces.remove((int) facesToRemove.get(i));
        }
    }

    // ─── Helpers ───

    private static Vector3f computeFaceNormal(Mesh mesh, Face f) {
        // The unit normal comes from the cross product of the two edges leaving corner a, so its
        // side follows the winding a, b, c by the right-hand rule. A degenerate triangle gives a
        // zero cross product and NaN components after normalize.
        Vector3f v0 = mesh.vertices.get(f.a).pos;
        Vector3f v1 = mesh.vertices.get(f.b).pos;
        Vector3f v2 = mesh.vertices.get(f.c).pos;

        Vector3f edge1 = new Vector3f(v1).sub(v0);
        Vector3f edge2 = new Vector3f(v2).sub(v0);
        Vector3f normal = new Vector3f();
        edge1.cross(edge2, normal);
        return normal.normalize();
    }

    private static void insetFace(Mesh mesh, Face f, float amount) {
        // Places an inner triangle at each corner's lerp toward the centroid by amount, so 0.5
        // puts it halfway, and joins it to the original edges with six triangles, two per edge.
        // The original face is not removed, so the ring and inner face overlap it.
        Vector3f v0 = mesh.vertices.get(f.a).pos;
        Vector3f v1 = mesh.vertices.get(f.b).pos;
        Vector3f v2 = mesh.vertices.get(f.c).pos;

        // Compute center
        Vector3f center = new Vector3f(v0).add(v1).add(v2).mul(1f/3f);

        // Create inset vertices
        Vector3f iv0 = new Vector3f(v0).lerp(center, amount);
        Vector3f iv1 = new Vector3f(v1).lerp(center, amount);
        Vector3f iv2 = new Vector3f(v2).lerp(center, amount);

        // Add new vertices
        int nv0 = mesh.addVertex(iv0);
        int nv1 = mesh.addVertex(iv1);
        int nv2 = mesh.addVertex(iv2);

        // Create inner face
        mesh.addTri(nv0, nv1, nv2, f.ua, f.ub, f.uc);

        // Create side faces
        mesh.addTri(f.a, f.b, nv1, f.ua, f.ub, f.ub);
        mesh.addTri(f.a, nv1, nv0, f.ua, f.ub, f.ua);
        mesh.addTri(f.b, f.c, nv2, f.ub, f.uc, f.uc);
        mesh.addTri(f.b, nv2, nv1, f.ub, f.uc, f.ub);
        mesh.addTri(f.c, f.a, nv0, f.uc, f.ua, f.ua);
        mesh.addTri(f.c, nv0, nv2, f.uc, f.ua, f.uc);
    }

    // Edges are identified by the hashCode() of their sorted vertex pair key, e.g. "2-5".hashCode()
    // for the edge between vertices 5 and 2.
    private static boolean containsEdge(Set<Integer> edges, int v1, int v2) {
        String edge = Math.min(v1, v2) + "-" + Math.max(v1, v2);
        return edges.contains(edge.hashCode());
    }

    private static int getOrCreateMidpoint(Mesh mesh, Map<String, Integer> cache, int v1, int v2) {
        // Sorting the pair makes the edges v1 to v2 and v2 to v1 share one cache entry.
        String key = Math.min(v1, v2) + "-" + Math.max(v1, v2);
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        Vector3f mid = new Vector3f(mesh.vertices.get(v1).pos).lerp(mesh.vertices.get(v2).pos, 0.5f);
        int idx = mesh.addVertex(mid);
        cache.put(key, idx);
        return idx;
    }
}
