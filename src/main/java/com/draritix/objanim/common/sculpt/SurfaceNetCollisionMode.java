package com.draritix.objanim.common.sculpt;

import java.util.Locale;

/**
 * Collision pipeline for sculpted terrain, stored in smooth_terrain.json as "collisionMode".
 */
public enum SurfaceNetCollisionMode {
    SDF_LOCAL_BVH("sdf_local_bvh"),
    HEIGHTFIELD_ONLY("heightfield_only"),
    VANILLA_VOXEL_SHAPE("vanilla_voxel_shape"),
    DISABLED("disabled");

    private final String configName;

    SurfaceNetCollisionMode(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }

    /** Matching ignores case and surrounding spaces; null, blank or unknown names give the fallback. */
    public static SurfaceNetCollisionMode fromConfig(String value, SurfaceNetCollisionMode fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (SurfaceNetCollisionMode mode : values()) {
            if (mode.configName.equals(normalized)) return mode;
        }
        return fallback;
    }
}
