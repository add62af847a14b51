package com.draritix.objanim.workbench.editor;

/**
 * A triangle: a, b, c index Mesh.vertices and ua, ub, uc index Mesh.uvs, corner for corner.
 */
public class Face {
    public int a, b, c, ua, ub, uc;
    public Face(int a, int b, int c, int ua, int ub, int uc) {
        this.a = a; this.b = b; this.c = c; this.ua = ua; this.ub = ub; this.uc = uc;
    }
}
