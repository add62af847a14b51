/*
 * Creates the fragment auto-compact key mapping, bound to B by default in the objanim category,
 * and registers it when the mod bus fires RegisterKeyMappingsEvent. toggle() returns null until
 * that event has run, which the client tick handler checks before reading clicks.
 */
package com.draritix.objanim.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Keybinding for fragment auto-compact.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FragmentAutoCompactKeyMapping {
  private static KeyMapping toggle;

  private FragmentAutoCompactKeyMapping() {
  }

  @SubscribeEvent
  public static void register(RegisterKeyMappingsEvent event) {
    toggle = new KeyMapping("key.objanim.fragment_auto_compact", GLFW.GLFW_KEY_B,
        "key.categories.objanim");
    event.register(toggle);
  }

  static KeyMapping toggle() {
    return toggle;
  }
}
