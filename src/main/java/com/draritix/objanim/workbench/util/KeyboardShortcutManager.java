/*
 * Maps key-combination strings to actions and runs them from raw GLFW key events, keeping all
 * state in static fields shared by the whole process. The static initializer fills the map first;
 * after that, onKeyPress records the key in pressedKeys and lastPressedKey, then scans every
 * registered combination and runs the action when all of its keys are held, one of them is the key
 * just pressed, and its SHIFT, CTRL and ALT parts match the held modifiers exactly. onKeyRelease
 * removes keys from the held set, so the caller must forward releases as well as presses, or keys
 * stay held; clear() empties that set.
 */
package com.draritix.objanim.workbench.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Centralized keyboard shortcut management for mesh editing workflows.
 */
public class KeyboardShortcutManager {
    
    /**
     * A single callback with no arguments; any exception it throws is caught and logged by
     * updateActiveShortcuts.
     */
    public interface ShortcutAction {
        void execute();
    }
    
    // Shortcut key to action mapping
    private static final Map<String, ShortcutAction> shortcuts = new HashMap<>();
    /**
     * GLFW key codes of keys pressed and not yet released, as reported through onKeyPress and
     * onKeyRelease.
     */
    private static final Set<Integer> pressedKeys = new HashSet<>();
    // Key code of the most recent press, used to pick the shortcuts that this press triggers.
    private static int lastPressedKey;
    
    static {
        // Runs once when the class initializes, so the defaults are registered before any public
        // static method can be called.
        initializeDefaultShortcuts();
    }
    
    /**
     * Default keyboard shortcuts for typical 3D modeling workflow.
     */
    private static void initializeDefaultShortcuts() {
        // ===== VIEW CONTROLS =====
        registerShortcut("HOME", "View all", () -> {});
        registerShortcut("NUMPAD_1", "Front view", () -> {});
        registerShortcut("NUMPAD_3", "Side view", () -> {});
        registerShortcut("NUMPAD_7", "Top view", () -> {});
        registerShortcut("NUMPAD_0", "Camera view", () -> {});
        registerShortcut("SCROLL_UP", "Zoom in", () -> {});
        registerShortcut("SCROLL_DOWN", "Zoom out", () -> {});
        
        // ===== SELECTION =====
        registerShortcut("A", "Select all", () -> {});
        registerShortcut("SHIFT+A", "Select none", () -> {});
        registerShortcut("ALT+A", "Select linked", () -> {});
        registerShortcut("B", "Box select", () -> {});
        registerShortcut("C", "Circle select", () -> {});
        registerShortcut("L", "Lasso select", () -> {});
        registerShortcut("CTRL+I", "Invert selection", () -> {});
        
        // ===== TRANSFORMATION =====
        registerShortcut("G", "Grab/Move", () -> {});
        registerShortcut("S", "Scale", () -> {});
        registerShortcut("R", "Rotate", () -> {});
        registerShortcut("X", "Move X-axis", () -> {});
        registerShortcut("Y", "Move Y-axis", () -> {});
        registerShortcut("Z", "Move Z-axis", () -> {});
        registerShortcut("SHIFT+X", "Move X-plane", () -> {});
        registerShortcut("SHIFT+Y", "Move Y-plane", () -> {});
        registerShortcut("SHIFT+Z", "Move Z-plane", () -> {});
        
        // ===== EDITING =====
        registerShortcut("E", "Extrude", () -> {});
        registerShortcut("I", "Inset", () -> {});
        registerShortcut("CTRL+R", "Loop cut", () -> {});
        registerShortcut("SHIFT+B", "Bevel", () -> {});
        registerShortcut("CTRL+B", "Boolean op", () -> {});
        registerShortcut("K", "Knife cut", () -> {});
        registerShortcut("CTRL+K", "Clean up vertices", () -> {});
        registerShortcut("X", "Delete", () -> {});
        
        // ===== MODES =====
        registerShortcut("V", "Vertex mode", () -> {});
        registerShortcut("E", "Edge mode", () -> {});
        registerShortcut("F", "Face mode", () -> {});
        registerShortcut("TAB", "Toggle edit mode", () -> {});
        
        // ===== UNDO/REDO/FILE =====
        registerShortcut("CTRL+Z", "Undo", () -> {});
        registerShortcut("CTRL+SHIFT+Z", "Redo", () -> {});
        registerShortcut("CTRL+S", "Save", () -> {});
        registerShortcut("CTRL+E", "Export", () -> {});
        registerShortcut("CTRL+I", "Import", () -> {});
        
        // ===== UTILITIES =====
        registerShortcut("H", "Hide selected", () -> {});
        registerShortcut("SHIFT+H", "Show all", () -> {});
        registerShortcut("N", "Properties panel", () -> {});
        registerShortcut("T", "Tool panel", () -> {});
        registerShortcut("NUMPAD_PERIOD", "Precision input", () -> {});
    }
    
    /**
     * Register a keyboard shortcut.
     * @param keys Key combination (e.g., "CTRL+S", "A", "SHIFT+E")
     * @param description Human-readable description
     * @param action Function to execute
     */
    public static void registerShortcut(String keys, String description, ShortcutAction action) {
        // Keys are upper-cased so that "ctrl+s" and "CTRL+S" map to the same entry, and
        // registering the same string again replaces the earlier action.
        shortcuts.put(keys.toUpperCase(), action);
    }
    
    /**
     * Handle keyboard event.
     */
    public static void onKeyPress(int key, int scancode, int mods) {
        int keyCode = key;
        // GLFW reports keys it cannot identify as GLFW_KEY_UNKNOWN, which is -1; ignoring them
        // keeps -1 out of pressedKeys.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN) {
            return;
        }
        // Set before the scan so that isTriggeredExactly can tell which shortcut this press
        // completes.
        lastPressedKey = keyCode;
        // A set holds each code once, but every press event still rescans the map and can run the
        // same action again.
        pressedKeys.add(keyCode);
        
        // Update active shortcuts
        updateActiveShortcuts(mods);
    }
    
    /**
     * Release key.
     */
    public static void onKeyRelease(int key, int scancode, int mods) {
        // Releasing does not reset lastPressedKey; it only matters during the next press.
        pressedKeys.remove(key);
    }
    
    /**
     * Check if specific key combination is pressed.
     * E.g., isPressed("CTRL+S")
     */
    public static boolean isPressed(String keys) {
        // Every '+'-separated part must be held: "CTRL+S" needs both left control and S in
        // pressedKeys.
        String[] keyNames = keys.split("\\+");
        
        for (String keyName : keyNames) {
            // CTRL, SHIFT and ALT map only to the left-side keys here, so a right-side modifier
            // does not satisfy a combination, even though isCtrlPressed and its siblings accept
            // either side.
            int keyCode = getKeyCode(keyName.trim());
            if (!pressedKeys.contains(keyCode)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Convert key name to GLFW key code.
     */
    private static int getKeyCode(String keyName) {
        return switch (keyName.toUpperCase()) {
            // Letters
            case "A" -> org.lwjgl.glfw.GLFW.GLFW_KEY_A;
            case "B" -> org.lwjgl.glfw.GLFW.GLFW_KEY_B;
            case "C" -> org.lwjgl.glfw.GLFW.GLFW_KEY_C;
            case "E" -> org.lwjgl.glfw.GLFW.GLFW_KEY_E;
            case "F" -> org.lwjgl.glfw.GLFW.GLFW_KEY_F;
            case "G" -> org.lwjgl.glfw.GLFW.GLFW_KEY_G;
            case "H" -> org.lwjgl.glfw.GLFW.GLFW_KEY_H;
            case "I" -> org.lwjgl.glfw.GLFW.GLFW_KEY_I;
            case "K" -> org.lwjgl.glfw.GLFW.GLFW_KEY_K;
            case "L" -> org.lwjgl.glfw.GLFW.GLFW_KEY_L;
            case "N" -> org.lwjgl.glfw.GLFW.GLFW_KEY_N;
            case "R" -> org.lwjgl.glfw.GLFW.GLFW_KEY_R;
            case "S" -> org.lwjgl.glfw.GLFW.GLFW_KEY_S;
            case "T" -> org.lwjgl.glfw.GLFW.GLFW_KEY_T;
            case "V" -> org.lwjgl.glfw.GLFW.GLFW_KEY_V;
            case "X" -> org.lwjgl.glfw.GLFW.GLFW_KEY_X;
            case "Y" -> org.lwjgl.glfw.GLFW.GLFW_KEY_Y;
            case "Z" -> org.lwjgl.glfw.GLFW.GLFW_KEY_Z;
            
            // Modifiers
            case "SHIFT" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
            case "CTRL" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
            case "ALT" -> org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT;
            
            // Special
            case "TAB" -> org.lwjgl.glfw.GLFW.GLFW_KEY_TAB;
            case "HOME" -> org.lwjgl.glfw.GLFW.GLFW_KEY_HOME;
            
            // Scroll / Mouse
            case "SCROLL_UP" -> -1; // Special code
            case "SCROLL_DOWN" -> -2; // Special code
            
            // Numpad
            case "NUMPAD_0" -> org.lwjgl.glfw.GLFW.GLFW_KEY_KP_0;
            case "NUMPAD_1" -> org.lwjgl.glfw.GLFW.GLFW_KEY_KP_1;
            case "NUMPAD_3" -> org.lwjgl.glfw.GLFW.GLFW_KEY_KP_3;
            case "NUMPAD_7" -> org.lwjgl.glfw.GLFW.GLFW_KEY_KP_7;
            case "NUMPAD_PERIOD" -> org.lwjgl.glfw.GLFW.GLFW_KEY_KP_DECIMAL;
            
            // Names with no case map to -1, the same code as SCROLL_UP; since onKeyPress never
            // stores -1, a combination containing such a name is never reported as pressed.
            default -> -1;
        };
    }
    
    /**
     * Run the action of every shortcut whose keys are all pressed, that includes the key just
     * pressed, and whose modifiers match the held modifiers exactly.
     */
    private static void updateActiveShortcuts(int mods) {
        // Check each defined shortcut
        for (Map.Entry<String, ShortcutAction> entry : shortcuts.entrySet()) {
            // Because modifiers must match exactly, holding CTRL and pressing S runs "CTRL+S" but
            // not "S", because "S" has ctrl=false while CTRL is held.
            if (isPressed(entry.getKey()) && isTriggeredExactly(entry.getKey())) {
                // Execute action
                try {
                    // HashMap iteration has no fixed order, so when several actions match one
                    // press, their order is undefined.
                    entry.getValue().execute();
                } catch (Exception e) {
                    // Catching here lets the remaining matching shortcuts run after one action
                    // fails.
                    System.err.println("Error executing shortcut " + entry.getKey() + ": " + e.getMessage());
                }
            }
        }
    }
    
    private static boolean isTriggeredExactly(String keys) {
        boolean hasKey = false, shift = false, ctrl = false, alt = false;
        for (String keyName : keys.split("\\+")) {
            String name = keyName.trim().toUpperCase();
            // Another combination with the same last key, for example "CTRL+SHIFT+Z" against
            // "CTRL+Z", is separated by the modifier checks on the return line.
            if (getKeyCode(name) == lastPressedKey) hasKey = true;
            if (name.equals("SHIFT")) shift = true;
            if (name.equals("CTRL")) ctrl = true;
            if (name.equals("ALT")) alt = true;
        }
        return hasKey && shift == isShiftPressed() && ctrl == isCtrlPressed() && alt == isAltPressed();
    }
    
    /**
     * Get all defined shortcuts.
     */
    public static Map<String, ShortcutAction> getAllShortcuts() {
        // A new map is returned, so adding or removing entries in it leaves the registry
        // unchanged; the action objects themselves are shared.
        return new HashMap<>(shortcuts);
    }
    
    /**
     * Check if modifier key is pressed.
     */
    public static boolean isShiftPressed() {
        // Either shift key counts, so exact matching in isTriggeredExactly treats left and right
        // modifiers alike.
        return pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT) ||
               pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT);
    }
    
    public static boolean isCtrlPressed() {
        return pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL) ||
               pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL);
    }
    
    public static boolean isAltPressed() {
        return pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) ||
               pressedKeys.contains(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT);
    }
    
    /**
     * Clear all pressed keys.
     */
    public static void clear() {
        // Only held keys are dropped; registered shortcuts and lastPressedKey are kept.
        pressedKeys.clear();
    }
}
