/*
 * Selects which single axis a gizmo acts on, or none.
 */
package com.draritix.objanim.workbench.editor;

public enum GizmoAxis {
    NONE, X, Y, Z
}
