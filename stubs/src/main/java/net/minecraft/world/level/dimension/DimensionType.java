// Stand-in for Minecraft's DimensionType (Minecraft is not served here): only what objanim calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType() {
    /** The overworld keeps its data in the world folder; another dimension under dimensions/<namespace>/<path>. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldRoot) {
        if (dimension == Level.OVERWORLD) return worldRoot;
        return worldRoot.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
