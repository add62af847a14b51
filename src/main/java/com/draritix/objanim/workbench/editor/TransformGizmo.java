/*
 * Holds the state of one interactive move, scale or rotate operation on selected mesh vertices. A
 * caller starts it with startTransform, then feeds mouse deltas or typed numbers, each of which
 * replaces the pending transform vector rather than adding to it. applyTransform writes that
 * vector into the mesh, and finishTransform or cancelTransform ends the operation. The axis
 * constraint, set directly or stepped with cycleConstraint, masks components of MOVE and ROTATE
 * vectors, and the display methods format the pending values for the UI.
 */
package com.draritix.objanim.workbench.editor;

import java.util.List;

import org.joml.Vector3f;

/**
 * Enhanced transform tools: G/R/S with axis constraints, precision input, live preview
 */
public class TransformGizmo {

    public enum TransformMode {
        MOVE("Move/Grab", "G", "Translate selected elements"),
        SCALE("Scale", "S", "Scale selected elements"),
        ROTATE("Rotate", "R", "Rotate selected elements");

        public final String name;
        public final String hotkey;
        public final String description;

        TransformMode(String name, String hotkey, String description) {
            this.name = name;
            this.hotkey = hotkey;
            this.description = description;
        }
    }

    public enum AxisConstraint {
        NONE("Free", ""),
        X_AXIS("X Axis", "X"),
        Y_AXIS("Y Axis", "Y"),
        Z_AXIS("Z Axis", "Z"),
        X_PLANE("X Plane", "Shift+X"),
        Y_PLANE("Y Plane", "Shift+Y"),
        Z_PLANE("Z Plane", "Shift+Z");

        public final String name;
        public final String hotkey;

        AxisConstraint(String name, String hotkey) {
            this.name = name;
            this.hotkey = hotkey;
        }

        /**
         * Returns a new vector with the masked components set to zero: an axis keeps one component
         * and a plane drops one, so Y_PLANE turns (1,2,3) into (1,0,3). NONE returns the same
         * instance rather than a copy.
         */
        public Vector3f constrain(Vector3f value) {
            switch (this) {
                case NONE: return value;
                case X_AXIS: return new Vector3f(value.x, 0, 0);
                case Y_AXIS: return new Vector3f(0, value.y, 0);
                case Z_AXIS: return new Vector3f(0, 0, value.z);
                case X_PLANE: return new Vector3f(0, value.y, value.z);
                case Y_PLANE: return new Vector3f(value.x, 0, value.z);
                case Z_PLANE: return new Vector3f(value.x, value.y, 0);
                default: return value;
            }
        }
    }

    private TransformMode mode = TransformMode.MOVE;
    private AxisConstraint constraint = AxisConstraint.NONE;
    private Vector3f startPosition;
    /**
     * Holds the pending offset for MOVE, a uniform factor (read from x) for SCALE, or rotation
     * angles in degrees for ROTATE.
     */
    private Vector3f currentTransform = new Vector3f(0, 0, 0);
    private boolean active = false;
    private String precisionInput = "";
    private boolean precisionMode = false;

    public void setMode(TransformMode mode) { this.mode = mode; }
    public void setConstraint(AxisConstraint constraint) { this.constraint = constraint; }
    public TransformMode getMode() { return mode; }
    public AxisConstraint getConstraint() { return constraint; }

    /**
     * Copies the base so that later changes to the caller's vector do not move the gizmo origin,
     * and clears any pending value and typed input left from an earlier operation.
     */
    public void startTransform(Vector3f basePosition) {
        this.startPosition = new Vector3f(basePosition);
        this.currentTransform = new Vector3f(0, 0, 0);
        this.active = true;
        this.precisionInput = "";
        this.precisionMode = false;
    }

    public void updateByMouse(float screenDx, float screenDy, float sensitivity) {
        if (!active) return;

        // Screen y grows downward, so it is negated: dx=10, dy=4 and sensitivity 0.01 give (0.1,
        // -0.04, 0), and X_AXIS reduces that to (0.1, 0, 0).
        Vector3f delta = new Vector3f(screenDx * sensitivity, -screenDy * sensitivity, 0);
        switch (mode) {
            case MOVE:
                currentTransform = constraint.constrain(delta);
                break;
            case SCALE:
                // Only horizontal motion scales, uniformly and ignoring the constraint: dx=20 at
                // sensitivity 0.01 gives 1.1, which displays as 110.00%.
                float scale = 1.0f + screenDx * sensitivity * 0.5f;
                currentTransform = new Vector3f(scale, scale, scale);
                break;
            case ROTATE:
                // Vertical drag turns about X and horizontal drag about Y, at twice the move rate.
                // The values are degrees, which applyTransform converts to radians.
                currentTransform = constraint.constrain(new Vector3f(-screenDy * sensitivity * 2, screenDx * sensitivity * 2, 0));
                break;
        }
    }

    /**
     * The input and the flag are stored before parsing, so text that fails to parse still shows in
     * getDisplayString while currentTransform keeps its last parsed value.
     */
    public void updateByPrecision(String input) {
        this.precisionInput = input;
        this.precisionMode = true;
        try {
            float value = Float.parseFloat(input.trim());
            switch (mode) {
                case MOVE:
                    // The number fills all three axes before constraining, so with NONE a typed 2
                    // moves by (2,2,2).
                    currentTransform = constraint.constrain(new Vector3f(value, value, value));
                    break;
                case SCALE:
                    currentTransform = new Vector3f(value, value, value);
                    break;
                case ROTATE:
                    currentTransform = constraint.constrain(new Vector3f(value, value, value));
                    break;
            }
        } catch (NumberFormatException e) {}
    }

    /**
     * Does nothing unless a transform is active, and skips indices outside the vertex list. SCALE
     * multiplies positions by the x factor, and ROTATE turns them about X, then Y, then Z; both
     * work about the origin, not the gizmo position. Each call applies the full current value
     * again, so repeated calls compound the effect.
     */
    public void applyTransform(Mesh mesh, List<Integer> selectedVertices) {
        if (!active || selectedVertices == null || selectedVertices.isEmpty()) return;

        for (int vIdx : selectedVertices) {
            if (vIdx >= 0 && vIdx < mesh.vertices.size()) {
                Vertex v = mesh.vertices.get(vIdx);
                switch (mode) {
                    case MOVE:
                        v.pos.add(currentTransform);
                        break;
                    case SCALE:
                        v.pos.mul(currentTransform.x);
                        break;
                    case ROTATE:
                        v.pos.rotateX((float) Math.toRadians(currentTransform.x));
                        v.pos.rotateY((float) Math.toRadians(currentTransform.y));
                        v.pos.rotateZ((float) Math.toRadians(currentTransform.z));
                        break;
                }
            }
        }
    }

    public void finishTransform() { this.active = false; }
    /**
     * Unlike finishTransform, this also zeroes the pending value, so getGizmoPosition falls back
     * to the start position.
     */
    public void cancelTransform() { this.active = false; this.currentTransform = new Vector3f(0, 0, 0); }

    public Vector3f getCurrentTransform() { return new Vector3f(currentTransform); }
    public boolean isActive() { return active; }
    public boolean isPrecisionMode() { return precisionMode; }
    public String getPrecisionInput() { return precisionInput; }

    public String getDisplayString() {
        if (precisionMode) {
            // While precision input is in use, shows the raw typed text in place of formatted
            // numbers.
            return String.format("%s: %s", mode.name, precisionInput);
        }
        switch (mode) {
            case MOVE:
                return String.format("Move: X=%.2f Y=%.2f Z=%.2f", currentTransform.x, currentTransform.y, currentTransform.z);
            case SCALE:
                return String.format("Scale: %.2f%%", currentTransform.x * 100);
            case ROTATE:
                return String.format("Rotate: X=%.1f° Y=%.1f° Z=%.1f°", currentTransform.x, currentTransform.y, currentTransform.z);
            default:
                return "Transform";
        }
    }

    public String getConstraintDisplay() {
        if (constraint == AxisConstraint.NONE) {
            return "Free";
        }
        return constraint.name;
    }

    public void cycleConstraint() {
        AxisConstraint[] values = AxisConstraint.values();
        // Wraps after the last constant, so Z_PLANE cycles back to NONE.
        int idx = (constraint.ordinal() + 1) % values.length;
        constraint = values[idx];
    }

    public Vector3f getGizmoPosition() {
        if (startPosition == null) return new Vector3f(0, 0, 0);
        return new Vector3f(startPosition).add(currentTransform);
    }

    public void reset() {
        mode = TransformMode.MOVE;
        constraint = AxisConstraint.NONE;
        active = false;
        precisionMode = false;
        precisionInput = "";
        currentTransform = new Vector3f(0, 0, 0);
    }
}
