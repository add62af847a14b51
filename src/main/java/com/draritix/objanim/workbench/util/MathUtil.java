package com.draritix.objanim.workbench.util;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class MathUtil {

    /**
     * Projects a 3D point in world space to 2D screen coordinates.
     */
    public static Vector2f project(Vector3f p, Matrix4f proj, Matrix4f view, int x, int y, int w, int h) {
        Vector4f v = new Vector4f(p.x, p.y, p.z, 1.0f);
        // View is applied before proj, so the point goes world to camera to clip space.
        v.mul(view).mul(proj);

        // NDC: -1 to 1
        float ndcX = v.x / v.w;
        float ndcY = v.y / v.w;

        // Map to Panel
        // NDC Y is up (1 is top), Screen Y is down (0 is top)
        float sx = x + (ndcX * 0.5f + 0.5f) * w;
        // Y is flipped so NDC 1 maps to the top edge. For example, with h=600 and y=0, ndcY=1
        // gives sy=0 and ndcY=0 gives sy=300.
        float sy = y + (1.0f - (ndcY * 0.5f + 0.5f)) * h;

        return new Vector2f(sx, sy);
    }

    /**
     * Unprojects a 2D screen point to 3D space at a set depth.
     */
    public static Vector3f unproject(Vector2f s, Matrix4f proj, Matrix4f view, int x, int y, int w, int h, float depthZ) {
        // Map screen to NDC (-1 to 1)
        float nx = ((s.x - x) / w) * 2.0f - 1.0f;
        float ny = -(((s.y - y) / h) * 2.0f - 1.0f); 

        Vector4f v = new Vector4f(nx, ny, 0.0f, 1.0f);
        // Inverse of proj * view, undoing the transform applied in project
        Matrix4f inv = new Matrix4f(proj).mul(view).invert();
        
        v.mul(inv);
        // When w is zero, the undivided values are returned as they are.
        if (v.w != 0) {
            v.x /= v.w;
            v.y /= v.w;
            v.z /= v.w;
        }

        // X and y are taken at NDC depth 0; the computed z is discarded in favour of depthZ.
        return new Vector3f(v.x, v.y, depthZ);
    }
}
