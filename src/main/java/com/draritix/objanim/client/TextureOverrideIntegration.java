package com.draritix.objanim.client;

import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.UnifiedConfigManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Lightweight integration helper for texture override functionality.
 * 
 * This class provides easy-to-use methods for the rest of the mod to interact
 * with the texture override system.
 */
public final class TextureOverrideIntegration {

    private TextureOverrideIntegration() {
        // Utility class
    }

    private static boolean initialized = false;

    /**
     * Initializes the texture override integration system.
     * Later calls have no effect.
     */
    public static void initialize() {
        if (initialized) return;
        // Set before the try, so a failed config load or manager init is not retried by later
        // calls.
        initialized = true;

        try {
            // Load configuration
            UnifiedConfigManager.load();

            // Initialize texture override manager if enabled
            if (UnifiedConfigManager.isTextureOverridesEnabled()) {
                DebugLogger.log("[TEXTURE_OVERRIDE] Initializing texture override integration...");
                ThumbnailTextureOverrideManager.initialize();
            } else {
                DebugLogger.log("[TEXTURE_OVERRIDE] Texture overrides disabled in config");
            }
        } catch (Exception e) {
            DebugLogger.logEx(e, "[TEXTURE_OVERRIDE] initialize failed");
        }
    }

    /**
     * Gets the texture override for an item if available.
     * 
     * @param stack The item stack to check
     * @return Texture ResourceLocation, or null if no override
     */
    public static ResourceLocation getItemTexture(ItemStack stack) {
        // Null when the stack is null or empty, or when overrides are disabled.
        if (stack == null || stack.isEmpty()) return null;

        if (!ThumbnailTextureOverrideManager.isEnabled()) return null;

        ResourceLocation override = ThumbnailTextureOverrideManager.getTextureOverrideForItem(stack);
        if (override != null) {
            return override;
        }

        return null;
    }

    /**
     * Gets the texture override for a block if available.
     * 
     * @param block The block to check
     * @return Texture ResourceLocation, or null if no override
     */
    public static ResourceLocation getBlockTexture(Block block) {
        if (block == null) return null;
        if (!ThumbnailTextureOverrideManager.isEnabled()) return null;

        ResourceLocation override = ThumbnailTextureOverrideManager.getTextureOverrideForBlock(block);
        if (override != null) {
            return override;
        }

        return null;
    }

    /**
     * Binds the item's override texture if one is available.
     * 
     * @param stack The item being rendered
     */
    public static void applyTextureOverrideForItemRender(ItemStack stack) {
        try {
            ResourceLocation override = getItemTexture(stack);
            if (override != null) {
                Minecraft.getInstance().getTextureManager().bindForSetup(override);
            }
        } catch (Exception e) {
            // Suppress exceptions in render path
        }
    }

    /**
     * Binds the block's override texture if one is available.
     * 
     * @param block The block being rendered
     */
    public static void applyTextureOverrideForBlockRender(Block block) {
        try {
            ResourceLocation override = getBlockTexture(block);
            if (override != null) {
                Minecraft.getInstance().getTextureManager().bindForSetup(override);
            }
        } catch (Exception e) {
            // Suppress exceptions in render path
        }
    }

    /**
     * Sprite lookup for item overrides is not implemented; always returns null.
     * 
     * @param stack The item stack
     * @return null
     */
    public static TextureAtlasSprite getItemTextureSprite(ItemStack stack) {
        try {
            ResourceLocation override = getItemTexture(stack);
            if (override == null) return null;

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sprite lookup for block overrides is not implemented; always returns null.
     * 
     * @param block The block
     * @return null
     */
    public static TextureAtlasSprite getBlockTextureSprite(Block block) {
        try {
            ResourceLocation override = getBlockTexture(block);
            if (override == null) return null;

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks if an item has a texture override.
     * 
     * @param stack The item stack
     * @return true if override exists
     */
    public static boolean hasItemTextureOverride(ItemStack stack) {
        // Also false whenever overrides are disabled or the stack is null or empty.
        return getItemTexture(stack) != null;
    }

    /**
     * Checks if a block has a texture override.
     * 
     * @param block The block
     * @return true if override exists
     */
    public static boolean hasBlockTextureOverride(Block block) {
        // Also false for a null block or when overrides are disabled.
        return getBlockTexture(block) != null;
    }

    /**
     * Gets texture override status and statistics.
     */
    public static Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("initialized", initialized);
        status.put("enabled", ThumbnailTextureOverrideManager.isEnabled());
        // Added last, so statistics keys named "initialized" or "enabled" would replace the two
        // values above.
        status.putAll(ThumbnailTextureOverrideManager.getStatistics());
        return status;
    }
}
