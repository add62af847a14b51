/*
 * Keeps an eye point on a sphere around a fixed target. Yaw and pitch in degrees plus a distance
 * give the eye position, and viewMatrix feeds it into a look-at toward the target with world Y as
 * up. The projection is a fixed 60-degree perspective.
 */
package com.draritix.objanim.workbench.client.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Camera {
    private float distance = 5f;
    private float yaw = 35f;
    private float pitch = 25f;
    private final Vector3f target = new Vector3f(0,0,0);

    // Cached values to avoid redundant trigonometric calculations
    private float cachedYaw = Float.NaN;
    /**
     * NaN never compares equal to anything, so the first position() call always computes the sines
     * and cosines.
     */
    private float cachedPitch = Float.NaN;
    private float cy, sy, cp, sp;  // cos/sin of yaw/pitch

    public Matrix4f viewMatrix() {
        Vector3f eye = position();
        return new Matrix4f().lookAt(eye, target, new Vector3f(0,1,0));
    }

    public Matrix4f projection(float aspect) {
        return new Matrix4f().perspective((float)Math.toRadians(60.0), aspect, 0.05f, 100f);
    }

    public Vector3f position() {
        // Only recalculate trig if yaw/pitch changed
        if (cachedYaw != yaw || cachedPitch != pitch) {
            cy = (float)Math.cos(Math.toRadians(yaw));
            sy = (float)Math.sin(Math.toRadians(yaw));
            cp = (float)Math.cos(Math.toRadians(pitch));
            sp = (float)Math.sin(Math.toRadians(pitch));
            cachedYaw = yaw;
            cachedPitch = pitch;
        }
        // Yaw 0, pitch 0 and distance 5 put the eye at target + (5, 0, 0).
        float x = target.x + distance * cp * cy;
        float y = target.y + distance * sp;
        float z = target.z + distance * cp * sy;
        return new Vector3f(x,y,z);
    }

    public void orbit(float dx, float dy) {
        yaw += dx;
        pitch += dy;
        // Keeps the eye short of the poles, where the view direction would line up with the up
        // vector given to lookAt.
        pitch = Math.max(-85, Math.min(85, pitch));
    }

    public void zoomBy(float dz) {
        // Positive dz moves closer; distance 5 with dz 4 gives max(1.5, 1) = 1.5.
        distance = Math.max(1.5f, distance - dz);
    }
}
