/*
 * Holds shared static settings, all public and mutable, with defaults of 0.10 ring Y tolerance, 20
 * fall ticks and fall axis X; the private constructor blocks instances.
 */
package com.draritix.objanim.common.config;

import net.minecraft.resources.ResourceLocation;

public final class TreeCutConfig {
    private TreeCutConfig() {
    }

    public static float ringYTolerance = 0.10f;
    public static int fallTicks = 20;
    public static ResourceLocation ringTexture = ResourceLocation.fromNamespaceAndPath("objanim", "tree/rings");
    public static FallAxis fallAxis = FallAxis.X;

    public enum FallAxis {
        X, Z
    }
}
