package com.draritix.objanim.client;

import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.TextureUploadThrottler;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public final class GuiThumbnailOverlay {
  private GuiThumbnailOverlay() {}

  // Cache reflection lookups to avoid repeated reflective searches
  private static volatile Field cachedLeftPosField;
  /**
   * Each field is resolved from the first class seen and then reused for every screen or slot. A
   * failed lookup leaves null, so it is retried on each call.
   */
  private static volatile Field cachedTopPosField;
  private static volatile Field cachedSlotXField;
  private static volatile Field cachedSlotYField;

  @SubscribeEvent
  public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
    // The throttler frame mark runs before any early return, so every screen frame is counted even
    // when the overlay is off or generation is running.
    try {
      // Mark the start of a render frame for GPU upload throttling
      TextureUploadThrottler.frameStart();

      // Check if GUI thumbnails are enabled
      if (!UnifiedConfigManager.isGuiThumbnailsEnabled()) {
        return;
      }

      // Suppress overlay while thumbnails are being generated
      if (ThumbnailManager.isRunning()) {
        return;
      }

      Screen screen = event.getScreen();
      if (!(screen instanceof AbstractContainerScreen<?> container)) return;

      GuiGraphics gg = event.getGuiGraphics();
      if (gg == null) return;

      // Reflection failures yield 0, which places icons relative to the screen origin instead of
      // the panel.
      int left = getLeftPos(container);
      int top = getTopPos(container);

      List<Slot> slots = container.getMenu().slots;
      if (slots == null || slots.isEmpty()) return;

      // Bound work per frame: process at most 50 slots per frame
      final int MAX_SLOTS_PER_FRAME = 50;
      // Only slots that reach a draw are counted, so in a 90-slot menu where every slot has a
      // thumbnail, the last 40 get none.
      int processedInFrame = 0;

      for (Slot s : slots) {
        if (s == null) continue;
        ItemStack stack = s.getItem();
        if (stack == null || stack.isEmpty()) continue;

        ResourceLocation tex = ThumbnailManager.getTextureForItem(stack);
        if (tex == null) continue;

        int x = left + getSlotX(s);
        int y = top + getSlotY(s);

        // Draw a solid black background first (inventory slot is 16x16)
        try {
          // Opaque black in ARGB. This runs after the screen has rendered, so it paints over
          // whatever the screen drew in that slot.
          gg.fill(x, y, x + 16, y + 16, 0xFF000000);
        } catch (Throwable t) {
          // best-effort
        }

        // Enable blending so transparent pixels can composite over the black background
        RenderSystem.enableBlend();

        // Render the 16x16 slot icon, falling back to a second blit overload if the first one fails.
        try {
          // blit(ResourceLocation, x, y, width, height, u, v, uWidth, vHeight, texWidth, texHeight)
          // scaling the whole texture of the configured thumbnail size into the 16x16 slot.
          int size = UnifiedConfigManager.getThumbnailSize();
          gg.blit(tex, x, y, 16, 16, 0.0f, 0.0f, size, size, size, size);
        } catch (Throwable t) {
          // Tried only when the first overload throws.
          try {
            // Fallback: blit(ResourceLocation, x, y, u, v, w, h, texWidth, texHeight); a 16x16 texture
            // size maps the whole thumbnail onto the slot.
            gg.blit(tex, x, y, 0.0f, 0.0f, 16, 16, 16, 16);
          } catch (Throwable t2) {
            // Final fallback: do nothing (the black background is already painted)
          }
        }

        // Throttle slot processing per frame
        processedInFrame++;
        if (processedInFrame >= MAX_SLOTS_PER_FRAME) break;
      }
    } catch (Throwable t) {
      // Any failure ends the overlay for the rest of this frame and is logged, instead of breaking
      // screen rendering.
      DebugLogger.logEx(t, "GuiThumbnailOverlay.onScreenRenderPost");
    }
  }

  private static int getLeftPos(AbstractContainerScreen<?> c) {
    try {
      Field f = cachedLeftPosField;
      if (f == null) {
        f = resolveField(c.getClass(), "leftPos", "guiLeft", "left");
        cachedLeftPosField = f;
      }
      return f != null ? f.getInt(c) : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private static int getTopPos(AbstractContainerScreen<?> c) {
    try {
      Field f = cachedTopPosField;
      if (f == null) {
        f = resolveField(c.getClass(), "topPos", "guiTop", "top");
        cachedTopPosField = f;
      }
      return f != null ? f.getInt(c) : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private static int getSlotX(Slot s) {
    try {
      Field f = cachedSlotXField;
      if (f == null) {
        f = resolveField(s.getClass(), "x", "xPos", "xSlot");
        cachedSlotXField = f;
      }
      return f != null ? f.getInt(s) : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private static int getSlotY(Slot s) {
    try {
      Field f = cachedSlotYField;
      if (f == null) {
        f = resolveField(s.getClass(), "y", "yPos", "ySlot");
        cachedSlotYField = f;
      }
      return f != null ? f.getInt(s) : 0;
    } catch (Throwable ignored) {
      return 0;
    }
  }

  /**
   * Tries each name in order, walking from cls up through its superclasses. The first match is
   * made accessible so private fields can be read. Returns null when no name matches.
   */
  private static Field resolveField(Class<?> cls, String... names) {
    for (String name : names) {
      Class<?> current = cls;
      while (current != null) {
        try {
          Field f = current.getDeclaredField(name);
          f.setAccessible(true);
          return f;
        } catch (NoSuchFieldException nf) {
          current = current.getSuperclass();
        }
      }
    }
    return null;
  }
}
