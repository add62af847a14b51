/*
 * Adds a fragment auto-compact toggle button beside the survival and creative inventory screens,
 * and a hotkey that does the same thing; both ask the server for the opposite of the state
 * mirrored in FragmentAutoCompactClient. Screen init builds the button and stores it with the
 * screen that owns it. Each client tick drains hotkey presses, relabels the stored button while
 * its owner is open, and forgets it once no player inventory is showing. Login and logout call
 * FragmentAutoCompactClient.reset and forget the button.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.client.api.FragmentAutoCompactClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Keeps the server-owned fragment auto-compact toggle reachable from the player inventory.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class FragmentAutoCompactClientEvents {
  private static final int BUTTON_WIDTH = 132;
  private static final int BUTTON_HEIGHT = 20;

  /**
   * The button is refreshed only while this exact screen instance is the current screen.
   */
  private static Screen buttonOwner;
  private static Button inventoryButton;

  private FragmentAutoCompactClientEvents() {
  }

  @SubscribeEvent
  public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
    resetClientSnapshot();
  }

  @SubscribeEvent
  public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    resetClientSnapshot();
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();

    KeyMapping key = FragmentAutoCompactKeyMapping.toggle();
    if (key != null) {
      // Every queued click is consumed in this loop, so presses made while a screen was open are
      // discarded rather than firing later.
      while (key.consumeClick()) {
        // Hotkeys are only valid in gameplay; chat input must keep plain 'b' available.
        if (minecraft.screen == null && minecraft.player != null) {
          requestOppositeServerState(minecraft);
        }
      }
    }

    // This compares references, so a reopened inventory is a new instance, and its init event has
    // already replaced both fields.
    if (buttonOwner == minecraft.screen && inventoryButton != null) {
      refreshButton(inventoryButton);
    } else if (!isPlayerInventory(minecraft.screen)) {
      buttonOwner = null;
      inventoryButton = null;
    }
  }

  @SubscribeEvent
  public static void onScreenInit(ScreenEvent.Init.Post event) {
    Screen inventory = event.getScreen();
    if (!isPlayerInventory(inventory)) {
      return;
    }

    if (!(inventory instanceof AbstractContainerScreen<?> container)) {
      return;
    }

    int guiLeft = container.getGuiLeft();
    int guiTop = container.getGuiTop();
    int inventoryWidth = container.getXSize();
    int inventoryHeight = container.getYSize();

    // The button is centred under the panel: with guiLeft 100 and a 176-wide panel, x = 100 + (176
    // - 132) / 2 = 122; y starts 4 px below the panel's bottom edge.
    int x = guiLeft + (inventoryWidth - BUTTON_WIDTH) / 2;
    int y = guiTop + inventoryHeight + 4;
    // When the button plus a 4 px margin would pass the screen's bottom, it moves above the panel
    // instead.
    if (y + BUTTON_HEIGHT + 4 > inventory.height) {
      y = guiTop - BUTTON_HEIGHT - 4;
    }
    // Both coordinates are clamped to a 4 px margin inside the screen; on a screen narrower than
    // 140 px, Math.max wins and x becomes 4.
    x = Math.max(4, Math.min(x, inventory.width - BUTTON_WIDTH - 4));
    y = Math.max(4, Math.min(y, inventory.height - BUTTON_HEIGHT - 4));

    // The handler reads the Minecraft instance at click time and sends nothing when no player
    // exists.
    Button button = Button.builder(label(), ignored -> {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player != null) {
        requestOppositeServerState(minecraft);
      }
    }).pos(x, y).size(BUTTON_WIDTH, BUTTON_HEIGHT).build();
    button.setTooltip(Tooltip.create(Component.translatable(
        "gui.objanim.fragment_auto_compact.tooltip")));
    // Setting the state here means the button is already disabled with the syncing label before
    // the first tick if no server state has arrived.
    refreshButton(button);
    event.addListener(button);

    buttonOwner = inventory;
    inventoryButton = button;
  }

  private static void requestOppositeServerState(Minecraft minecraft) {
    if (!FragmentAutoCompactClient.hasServerState()) {
      // Before the login snapshot arrives the local mirror is only a default, not server truth.
      // Toggling from it could silently request the same value the player intended to flip.
      minecraft.player.displayClientMessage(Component.translatable(
          "message.objanim.fragment_auto_compact.awaiting_server"), true);
      return;
    }
    // This sends the negated mirrored value, so the request names an explicit target state.
    FragmentAutoCompactClient.requestSet(!FragmentAutoCompactClient.isEnabled());
  }

  private static void refreshButton(Button button) {
    boolean synchronised = FragmentAutoCompactClient.hasServerState();
    button.active = synchronised;
    button.setMessage(label());
  }

  private static Component label() {
    if (!FragmentAutoCompactClient.hasServerState()) {
      return Component.translatable("gui.objanim.fragment_auto_compact.syncing");
    }
    return Component.translatable(FragmentAutoCompactClient.isEnabled()
        ? "gui.objanim.fragment_auto_compact.on"
        : "gui.objanim.fragment_auto_compact.off");
  }

  private static void resetClientSnapshot() {
    FragmentAutoCompactClient.reset();
    buttonOwner = null;
    inventoryButton = null;
  }

  private static boolean isPlayerInventory(Screen screen) {
    // Only these two screen classes count; no other container screen gets the button.
    return screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen;
  }
}
