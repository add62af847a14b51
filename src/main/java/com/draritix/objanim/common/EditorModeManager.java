package com.draritix.objanim.common;

/**
 * Which kind of model the editor screens work on, shared by all of them, plus the editor UI lease
 * count and the last model search text.
 */
public final class EditorModeManager {
    public enum Mode { ENTITY, BLOCK, ITEM, STEVE }

    private static volatile Mode mode = Mode.ENTITY;
    private static int uiDepth = 0;
    private static volatile String lastSearch = "";

    private EditorModeManager() {}

    public static Mode get() { return mode; }

    public static void set(Mode next) {
        if (next != null) mode = next;
    }

    /**
     * Steps through the three model-list editors, ENTITY → ITEM → BLOCK → ENTITY (STEVE goes to
     * ENTITY); the caller opens the screen of the returned mode.
     */
    public static Mode toggle() {
        mode = switch (mode) {
            case ENTITY -> Mode.ITEM;
            case ITEM -> Mode.BLOCK;
            case BLOCK, STEVE -> Mode.ENTITY;
        };
        return mode;
    }

    public static String getLabel() {
        return switch (mode) {
            case ENTITY -> "Entity";
            case BLOCK -> "Block";
            case ITEM -> "Item";
            case STEVE -> "Steve";
        };
    }

    /** Taken once by each editor screen while it is open. */
    public static synchronized void enterUI() { uiDepth++; }

    /** Releases one lease; never goes below zero. */
    public static synchronized void exitUI() { if (uiDepth > 0) uiDepth--; }

    public static String getLastSearch() { return lastSearch; }

    public static void setLastSearch(String search) { lastSearch = search == null ? "" : search; }
}
