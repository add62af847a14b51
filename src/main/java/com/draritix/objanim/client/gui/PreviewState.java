/*
 * Holds the mutable camera state of a preview view: a zoom value kept within a range, pan offsets,
 * and yaw and pitch angles driven by mouse drags. Rotation and panning each follow a start,
 * update, stop order: start sets a flag and records the anchor position, update applies the
 * movement since the last position and moves the anchor, and stop clears the flag. An update does
 * nothing while its flag is false.
 */
package com.draritix.objanim.client.gui;

public class PreviewState {

    public float zoom = 0.2f;
    public float minZoom = 0.05f;
    public float maxZoom = 5.0f;

    public float panX = 0.0f;
    public float panY = 0.0f;

    public boolean rotating = false;
    public int rotateLastX = 0;
    public int rotateLastY = 0;
    public float viewYaw = 0.0f;
    public float viewPitch = 0.0f;

    public boolean panning = false;
    public int panLastX = 0;
    public int panLastY = 0;

    public void adjustZoom(float delta) {
        // Adds first and clamps afterwards, so zoom 4.9 with delta 0.5 gives 5.0, and a large
        // negative delta stops at minZoom.
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom + delta));
    }

    public void startRotation(int mouseX, int mouseY) {
        rotating = true;
        rotateLastX = mouseX;
        rotateLastY = mouseY;
    }

    public void updateRotation(int mouseX, int mouseY) {
        if (!rotating) return;
        int dx = mouseX - rotateLastX;
        int dy = mouseY - rotateLastY;

        // Each pixel of drag turns the view by 0.35, so a 100-pixel horizontal drag adds 35 to
        // viewYaw.
        float rotSpeed = 0.35f;
        viewYaw += dx * rotSpeed;
        // Moving the mouse up (negative dy) raises the pitch, and the clamp below keeps it within
        // -89 to 89 so it never reaches 90.
        viewPitch += -dy * rotSpeed;
        if (viewPitch > 89.0f) viewPitch = 89.0f;
        else if (viewPitch < -89.0f) viewPitch = -89.0f;

        // Moving the anchor to the current position makes the next update apply only the new
        // movement, not the total since the drag started.
        rotateLastX = mouseX;
        rotateLastY = mouseY;
    }

    public void stopRotation() {
        rotating = false;
    }

    public void startPanning(int mouseX, int mouseY) {
        panning = true;
        panLastX = mouseX;
        panLastY = mouseY;
    }

    public void updatePanning(int mouseX, int mouseY) {
        if (!panning) return;
        int dx = mouseX - panLastX;
        int dy = mouseY - panLastY;
        // Pan moves one unit per pixel of mouse movement and is not scaled by zoom.
        panX += dx;
        panY += dy;
        panLastX = mouseX;
        panLastY = mouseY;
    }

    public void stopPanning() {
        panning = false;
    }

    public void reset() {
        // Restores the same initial zoom of 0.2 but leaves minZoom, maxZoom and the last-position
        // fields as they are; clearing both flags ends any drag in progress.
        zoom = 0.2f;
        panX = 0.0f;
        panY = 0.0f;
        viewYaw = 0.0f;
        viewPitch = 0.0f;
        rotating = false;
        panning = false;
    }
}
