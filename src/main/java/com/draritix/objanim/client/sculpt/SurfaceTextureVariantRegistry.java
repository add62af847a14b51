package com.draritix.objanim.client.sculpt;

import com.draritix.objanim.common.SmoothTerrainConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Texture families for the surface blob shader: a source texture of the smooth terrain and the
 * textures drawn over it as variant blobs. The built-in families name vanilla terrain textures;
 * a member is used only while its texture exists in the loaded resources and is enabled in the
 * surface texture variant config, which also holds its blob size.
 */
public final class SurfaceTextureVariantRegistry {
    /** Source texture, then its variant textures. */
    private static final String[][] BUILT_IN_FAMILIES = {
            {"block/stone", "block/andesite", "block/diorite", "block/granite", "block/tuff"},
            {"block/deepslate", "block/tuff", "block/cobbled_deepslate"},
            {"block/dirt", "block/coarse_dirt", "block/rooted_dirt"},
            {"block/grass_block_top", "block/moss_block"},
            {"block/sand", "block/red_sand"},
            {"block/gravel", "block/cobblestone"},
            {"block/netherrack", "block/soul_soil"},
            {"block/snow", "block/powder_snow"}
    };

    public record GpuFamilyMember(ResourceLocation spriteId, float sizeBlocks) {}

    public record GpuFamily(int id, int seed, float chance, float opacity, float placementSizeBlocks,
                            List<GpuFamilyMember> members) {}

    private record Snapshot(List<GpuFamily> families, Map<ResourceLocation, Integer> familyBySource) {}

    private static volatile Snapshot current = new Snapshot(List.of(), Map.of());

    private SurfaceTextureVariantRegistry() {
    }

    /** Rebuilds the families from the resources and the variant config. */
    public static void reload(ResourceManager resources) {
        if (!SmoothTerrainConfigManager.areSurfaceTextureVariantsEnabled()) {
            current = new Snapshot(List.of(), Map.of());
            return;
        }
        int configSeed = SmoothTerrainConfigManager.getSurfaceTextureVariantSeed();
        float chance = SmoothTerrainConfigManager.getSurfaceTextureVariantChance();
        float opacity = SmoothTerrainConfigManager.getSurfaceTextureVariantOpacity();
        List<GpuFamily> families = new ArrayList<>();
        Map<ResourceLocation, Integer> familyBySource = new HashMap<>();
        for (String[] family : BUILT_IN_FAMILIES) {
            if (families.size() >= SurfaceBlobShaderTable.MAX_FAMILIES) break;
            ResourceLocation source = ResourceLocation.withDefaultNamespace(family[0]);
            if (!textureExists(resources, source)) continue;
            List<GpuFamilyMember> members = new ArrayList<>();
            float sizeSum = 0.0f;
            for (int i = 1; i < family.length && members.size() < SurfaceBlobShaderTable.MAX_MEMBERS; i++) {
                ResourceLocation member = ResourceLocation.withDefaultNamespace(family[i]);
                if (!textureExists(resources, member)) continue;
                SmoothTerrainConfigManager.SurfaceTextureVariantTextureConfig config =
                        SmoothTerrainConfigManager.ensureSurfaceTextureVariantTextureConfig(member.toString());
                if (!config.enabled) continue;
                float size = SurfaceBlobMath.clampConfiguredSize(config.blobSizeBlocks);
                members.add(new GpuFamilyMember(member, size));
                sizeSum += size;
            }
            if (members.isEmpty()) continue;
            int id = families.size() + 1;
            float placement = SmoothTerrainConfigManager.ensureSurfaceTextureVariantFamilyPlacementSize(
                    source.toString(), sizeSum / members.size());
            // Each family gets its own placement pattern from the one configured seed.
            int seed = configSeed ^ (id * 0x9E3779B9);
            families.add(new GpuFamily(id, seed, chance, opacity, placement, List.copyOf(members)));
            familyBySource.put(source, id);
        }
        current = new Snapshot(List.copyOf(families), Map.copyOf(familyBySource));
    }

    public static List<GpuFamily> gpuFamilies() {
        return current.families();
    }

    /** Family whose source texture the sprite shows, or 0 when it has none. */
    public static int familyId(BlockState state, TextureAtlasSprite sprite) {
        if (state == null || sprite == null || sprite.contents() == null) return 0;
        Integer id = current.familyBySource().get(sprite.contents().name());
        return id == null ? 0 : id;
    }

    private static boolean textureExists(ResourceManager resources, ResourceLocation sprite) {
        return resources != null && resources.getResource(ResourceLocation.fromNamespaceAndPath(
                sprite.getNamespace(), "textures/" + sprite.getPath() + ".png")).isPresent();
    }
}
