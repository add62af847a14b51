/*
 * Synchronized facade over DebugConfigManager for FPS and UV settings; most getters call load
 * first, which swallows any exception, so they read the config as reloaded at that call.
 */
package com.draritix.objanim.common;

/**
 * FPS-related config flags, delegating to DebugConfigManager.
 */
public final class FPSConfigManager {
    private FPSConfigManager() {}

    public static synchronized void load() {
        try { DebugConfigManager.load(); } catch (Exception ignored) {}
    }

    public static synchronized boolean isEnabled() {
        load();
        return DebugConfigManager.isFpsEnabled();
    }
    public static synchronized void setEnabled(boolean enabled) {
        load();
        DebugConfigManager.setFpsEnabled(enabled);
    }

    public static synchronized boolean isEnforceOriginalMirror() {
        load();
        return DebugConfigManager.isEnforceOriginalMirror();
    }

    public static synchronized boolean isUvFlipV() {
        // Flipping V is not supported here
        return false;
    }
    /**
     * The three UV toggles report false whenever original mirroring is enforced and the stored
     * flag otherwise; that check already performs the reload.
     */
    public static synchronized boolean isUvFlipU() {
        if (isEnforceOriginalMirror()) return false;
        return DebugConfigManager.uvFlipU();
    }
    public static synchronized boolean isUvWrap() {
        if (isEnforceOriginalMirror()) return false;
        return DebugConfigManager.uvWrap();
    }
    public static synchronized boolean isUvClamp01() {
        if (isEnforceOriginalMirror()) return false;
        return DebugConfigManager.uvClamp01();
    }
    public static synchronized boolean isTriangulateFan() {
        // Reads the flag without calling load first.
        return DebugConfigManager.forceFanTriangulation();
    }
}
