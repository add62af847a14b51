/*
 * Tracks selected vertex indices in insertion order, and can grow them to every vertex linked
 * through shared faces by a breadth-first walk over the mesh's face corners.
 */
package com.draritix.objanim.workbench.editor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class Selection {
    private final LinkedHashSet<Integer> verts = new LinkedHashSet<>();
    public void clear(){ verts.clear(); }
    public boolean containsVertex(int i){ return verts.contains(i); }
    public void toggleVertex(int i){ if(!verts.add(i)) verts.remove(i); }
    public List<Integer> vertices(){ return new ArrayList<>(verts); }
    // Adds every vertex reachable through shared faces to the selection
    public void expandByConnectivity(Mesh m){
        if (verts.isEmpty()) return;
        // vis is sized to the mesh, so every selected index and face corner must be a valid vertex
        // index here.
        boolean[] vis = new boolean[m.vertices.size()];
        ArrayDeque<Integer> dq = new ArrayDeque<>(verts);
        while(!dq.isEmpty()){
            int v = dq.removeFirst();
            // A vertex queued several times is handled only once; later copies are skipped.
            if (vis[v]) continue; vis[v]=true; verts.add(v);
            for (Face f : m.faces) {
                if (f.a==v){ dq.add(f.b); dq.add(f.c);}
                else if (f.b==v){ dq.add(f.a); dq.add(f.c);}
                else if (f.c==v){ dq.add(f.a); dq.add(f.b);}
            }
        }
    }
}
