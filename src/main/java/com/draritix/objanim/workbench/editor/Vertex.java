/*
 * Holds one vertex position, copied from the given vector, not shared.
 */
package com.draritix.objanim.workbench.editor;

import org.joml.Vector3f;

public class Vertex {
    public final Vector3f pos = new Vector3f();
    public Vertex(){} public Vertex(Vector3f v){ pos.set(v); }
}
