/*
 * Defines four selection modes, each with a display label and a short usage hint held as public
 * final strings.
 */
package com.draritix.objanim.workbench.editor.selection;

/**
 * Selection mode enumeration
 */
public enum SelectionMode {
    SINGLE("Single", "Click to select"),
    ADDITIVE("Additive", "Shift+Click to add"),
    SUBTRACTIVE("Subtractive", "Ctrl+Click to remove"),
    TOGGLE("Toggle", "Default toggle mode");

    /**
     * Display label such as "Single", separate from Enum.name(), which returns "SINGLE".
     */
    public final String name;
    public final String description;

    SelectionMode(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
