package com.draritix.objanim.common.collision;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Collision resolution profile. Definitions choose the desired model, and
 * {@link #authorize} decides on the server side whether the detailed geometry
 * may be used.
 */
public enum ObjCollisionProfile {
    /** Use the vanilla proxy instead of detailed geometry. */
    VANILLA_FALLBACK(0, false, false),
    /** Full bind-pose static geometry. */
    FULL_STATIC(1, true, false),
    /** Bind-pose static geometry with foliage filtered out. */
    TREE_TRUNK_STATIC(2, true, true),
    /** No collision. */
    DISABLED(3, false, false);

    private final int networkId;
    private final boolean detailed;
    private final boolean filterFoliage;

    ObjCollisionProfile(int networkId, boolean detailed, boolean filterFoliage) {
        this.networkId = networkId;
        this.detailed = detailed;
        this.filterFoliage = filterFoliage;
    }

    public int networkId() { return networkId; }
    public boolean usesDetailedBindPose() { return detailed; }
    public boolean filtersFoliage() { return filterFoliage; }
    public String serializedName() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Ids 0, 2 and 3 must match the constructor values; 1 and any unknown id decode as
     * FULL_STATIC.
     */
    public static ObjCollisionProfile fromNetworkId(int id) {
        return switch (id) {
            case 0 -> VANILLA_FALLBACK;
            case 2 -> TREE_TRUNK_STATIC;
            case 3 -> DISABLED;
            default -> FULL_STATIC;
        };
    }

    /**
     * Matching ignores case, surrounding spaces and hyphen versus underscore, so "Tree-Trunk"
     * gives TREE_TRUNK_STATIC. Null, blank or unrecognised names give FULL_STATIC.
     */
    public static ObjCollisionProfile fromSerialized(String value) {
        if (value == null || value.isBlank()) return FULL_STATIC;
        return switch (value.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "none", "off", "disabled" -> DISABLED;
            case "coarse", "proxy", "fallback", "vanilla", "vanilla_fallback" -> VANILLA_FALLBACK;
            case "static", "full", "bind_pose", "bind_pose_static", "full_static" -> FULL_STATIC;
            case "tree", "tree_trunk", "trunk", "bark_only", "tree_trunk_static" -> TREE_TRUNK_STATIC;
            default -> FULL_STATIC;
        };
    }

    /**
     * Server-side authorization. Only dedicated servers are constrained: there,
     * a detailed profile whose model comes from an external source falls back
     * to the coarse proxy instead of being disabled.
     */
    public static ObjCollisionProfile authorize(Level level, String modelPath,
                                                ObjCollisionProfile requested) {
        // A null request is read as FULL_STATIC before the check, so it can still be downgraded
        // below.
        ObjCollisionProfile safe = requested == null ? FULL_STATIC : requested;
        // Non-detailed profiles, a missing level and the client side pass through unchanged.
        if (!safe.usesDetailedBindPose() || level == null || level.isClientSide) return safe;
        MinecraftServer server = level.getServer();
        if (server != null && server.isDedicatedServer()
                && ObjCollisionMeshCache.isExternalSource(modelPath)) {
            return VANILLA_FALLBACK;
        }
        return safe;
    }
}
