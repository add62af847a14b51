/*
 * Runs the mod's client-side per-tick work and cleans up client caches when entities or levels go
 * away. Each tick handles the hotkeys, syncs the climb grip to the server, advances terrain and
 * armor state, loads the config files once on the first tick, and every 20 ticks checks for a
 * world change. Each step has its own try/catch, so a failure in one step is logged and the steps
 * after it still run. LAST_LEVEL is shared between the tick handler and the unload handler, so a
 * level unload forces the next periodic check to see a change.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.client.armor.ArmorWobbleConfig;
import com.draritix.objanim.client.armor.ArmorWobbleManager;
import com.draritix.objanim.client.render.HoneyBlockRenderer;
import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.client.render.SlimeBlockRenderer;
import com.draritix.objanim.client.sculpt.FelledTrunkRaycast;
import com.draritix.objanim.client.sculpt.GapRepairQueue;
import com.draritix.objanim.client.sculpt.SculptDebrisRenderer;
import com.draritix.objanim.client.sculpt.SmoothTerrainManager;
import com.draritix.objanim.client.tree.CutMeshDebug;
import com.draritix.objanim.client.tree.ModelRaycast;
import com.draritix.objanim.common.AnimationBaker;
import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.BlockOverrideRegistry;
import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.DebugConfigManager;
import com.draritix.objanim.common.DebugLogger;
import com.draritix.objanim.common.TextureBindingManager;
import com.draritix.objanim.common.TypeTemplateManager;
import com.draritix.objanim.common.WorldEntityManagement;
import com.draritix.objanim.common.sculpt.SculptDebrisEntity;
import com.draritix.objanim.common.sculpt.SurfaceNetDownhillFallState;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * No bus is named here, so the annotation's default bus is used, and Dist.CLIENT keeps these
 * handlers off dedicated servers.
 */
@EventBusSubscriber(modid = "objanim", value = Dist.CLIENT)
public class ClientGameEvents {
    
    /**
     * Most failures are logged at fine level, so they stay hidden under the default logging setup;
     * the startup config loaders log at warning instead.
     */
    private static final Logger LOGGER = Logger.getLogger(ClientGameEvents.class.getName());
    /**
     * Level seen at the last periodic check, compared by identity; null means no level has been
     * seen yet or the last one was unloaded.
     */
    private static ClientLevel LAST_LEVEL = null;
    /**
     * Set once the startup loaders have run, whether or not they succeeded, so a failed loader is
     * not retried on later ticks.
     */
    private static boolean INIT_DONE = false;
    /**
     * Counts ticks up to 20 between level-change checks.
     */
    private static int LEVEL_CHECK_TICKS = 0;
    /** Last climb grip state sent to the server; sent again only on change. */
    private static boolean LAST_CLIMB_GRIP = false;
    /** Ticks since the last climb grip send; resent every 20 ticks. */
    private static int CLIMB_GRIP_HEARTBEAT = 0;
    
    /**
     * Safely forces a renderer reload.
     * Called when WEM models need to refresh.
     */
    public static void forceRerender() {
        try {
            // allChanged throws away all built chunk meshes and rebuilds them, so any model change
            // shows up in terrain that was already drawn.
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.levelRenderer != null) {
                mc.levelRenderer.allChanged();
            }
        } catch (Exception e) {
            LOGGER.fine("Rerender failed: " + e.getMessage());
        }
    }
    
    /**
     * Schedules a WEM model refresh.
     * Simple implementation - refreshes immediately; ticks is not used.
     */
    public static void scheduleWemRefresh(int ticks) {
        try {
            forceRerender();
        } catch (Exception e) {
            LOGGER.fine("Scheduled refresh failed: " + e.getMessage());
        }
    }
    
    /**
     * Client tick handler - ONLY called on physical client.
     * Handles hotkeys, climb grip sync, one-time config loading and periodic level checks.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Felled-trunk chop
        try { FelledTrunkRaycast.tick(); } catch (Exception ignored) { LOGGER.fine("Felled trunk chop failed: " + ignored.getMessage()); }
        
        // Check if editor hotkey was pressed
        try {
            // consumeClick takes one queued press per call, so each key press triggers one action,
            // even if the player holds the key down.
            if (ClientModBus.OPEN_EDITOR != null && ClientModBus.OPEN_EDITOR.consumeClick()) {
                ClientModBus.openEditor();
            }
        } catch (Exception ignored) { LOGGER.fine("Editor hotkey failed: " + ignored.getMessage()); }

        try {
            if (ClientModBus.OPEN_SURFACENET_SKILLS != null && ClientModBus.OPEN_SURFACENET_SKILLS.consumeClick()) {
                ClientModBus.openSurfaceNetSkills();
            }
        } catch (Exception ignored) { LOGGER.fine("SurfaceNet skills hotkey failed: " + ignored.getMessage()); }

        try {
            Minecraft mc = Minecraft.getInstance();
            // Climb grip (hold): raw GLFW key 86 (V) while no screen is open,
            // or the climb grip key binding.
            boolean rawVDown = mc.screen == null && mc.getWindow() != null
                && InputConstants.isKeyDown(mc.getWindow().getWindow(), 86);
            // The raw V check only applies while no screen is open, so typing V in a text box does
            // not grip; the key binding is checked too, so a rebound key still works.
            boolean climbGrip = rawVDown
                || (ClientModBus.SURFACENET_CLIMB_GRIP != null && ClientModBus.SURFACENET_CLIMB_GRIP.isDown());
            if (mc.player != null) {
                boolean waterBody = com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState
                    .isWaterBody(mc.player);
                // The water check overrides both inputs, so the state applied locally and the
                // state sent to the server are both false while in a water body.
                if (waterBody) climbGrip = false; // No grip in a water body.
                // Apply locally at once.
                com.draritix.objanim.common.sculpt.SurfaceNetClimbGripState
                    .set(mc.player, climbGrip);
            }
            // Send on change, plus a heartbeat every 20 ticks.
            CLIMB_GRIP_HEARTBEAT++;
            // The heartbeat counter goes up every tick but is only reset when a packet is sent, so
            // with the grip held steady a packet still goes out every 20 ticks (ticks 20, 40, 60).
            // A change is sent on the same tick it happens. While no player exists nothing is sent
            // and the counter just keeps climbing.
            if (mc.player != null
                && (climbGrip != LAST_CLIMB_GRIP || CLIMB_GRIP_HEARTBEAT >= 20)) {
                com.draritix.objanim.network.SurfaceNetClimbGripPacket.sendToServer(climbGrip);
                LAST_CLIMB_GRIP = climbGrip;
                CLIMB_GRIP_HEARTBEAT = 0;
            }
        } catch (Exception ignored) { 
            LOGGER.fine("SurfaceNet climb grip sync failed: " + ignored.getMessage()); 
        }

        try {
            Minecraft mc = Minecraft.getInstance();
            // Checked every tick, not on a click, so a rise is requested on each tick the forward
            // key is held with no screen open.
            if (mc.player != null && mc.screen == null && mc.options.keyUp.isDown()) {
                SurfaceNetDownhillFallState.requestLocalRise(mc.player);
            }
        } catch (Exception ignored) {
            LOGGER.fine("SurfaceNet recovery input failed: " + ignored.getMessage());
        }
        
        // Sculpt mode cycle
        try {
            if (ClientModBus.TOGGLE_SCULPT_MODE != null && ClientModBus.TOGGLE_SCULPT_MODE.consumeClick()) {
                SmoothTerrainManager.toggleSculptMode();
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // The name is read after the toggle, so the message shows the mode just
                    // switched to; the true argument shows it in the action bar rather than in
                    // chat.
                    String modeName = SmoothTerrainManager.getCurrentModeName();
                    mc.player.displayClientMessage(Component.literal("[OBJAnim] Sculpt Mode: " + modeName), true);
                }
            }
        } catch (Exception ignored) { LOGGER.fine("Sculpt mode toggle failed: " + ignored.getMessage()); }

        // Model raycast toggle (fast collision box ↔ precise model raycast)
        try {
            if (ClientModBus.TOGGLE_MODEL_RAYCAST != null && ClientModBus.TOGGLE_MODEL_RAYCAST.consumeClick()) {
                ModelRaycast.toggle();
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    boolean enabled = ModelRaycast.isModelRaycastEnabled();
                    String modeName = enabled ? "PRECISE (Model Raycast)" : "FAST (Collision Box)";
                    mc.player.displayClientMessage(Component.literal("[OBJAnim] Axe Cut Mode: " + modeName), true);
                }
            }
        } catch (Exception ignored) { LOGGER.fine("Model raycast toggle failed: " + ignored.getMessage()); }

        // Surface Net NoCull debug toggle
        try {
            // Changing the no-cull flag alone does not change meshes that are already built, so
            // allChanged below forces a full rebuild with the new setting. The rebuild runs even
            // when there is no player to show the message to.
            if (ClientModBus.TOGGLE_DEBUG_NOCULL != null && ClientModBus.TOGGLE_DEBUG_NOCULL.consumeClick()) {
                SmoothTerrainManager.toggleDebugNoCull();
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    boolean enabled = SmoothTerrainManager.isDebugNoCull();
                    mc.player.displayClientMessage(Component.literal("[OBJAnim] Surface Net NoCull: " + (enabled ? "ON" : "OFF")), true);
                }
                if (mc.levelRenderer != null) {
                    mc.levelRenderer.allChanged();
                }
            }
        } catch (Exception ignored) {
            LOGGER.fine("Debug nocull toggle failed: " + ignored.getMessage());
        }
        
        // Cut Mesh Debug visualization toggle
        try {
            if (ClientModBus.TOGGLE_CUT_MESH_DEBUG != null && ClientModBus.TOGGLE_CUT_MESH_DEBUG.consumeClick()) {
                CutMeshDebug.toggle();
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    int mode = CutMeshDebug.getMode();
                    // CutMeshDebug modes 0 to 2 are named here; any other value shows UNKNOWN
                    // instead of failing.
                    String modeName = switch (mode) {
                        case 0 -> "OFF";
                        case 1 -> "COLOR BY MESH (lower/upper/cap)";
                        case 2 -> "COLOR BY FACE (each triangle unique)";
                        default -> "UNKNOWN";
                    };
                    mc.player.displayClientMessage(Component.literal("[OBJAnim] Cut Mesh Debug: " + modeName), true);
                }
            }
        } catch (Exception ignored) {
            LOGGER.fine("Cut mesh debug toggle failed: " + ignored.getMessage());
        }
        
        // Surface Net tick wrapped
        try { SmoothTerrainManager.get().tick(); } catch (Exception ignored) { LOGGER.fine("Smooth terrain tick failed: " + ignored.getMessage()); }
        
        // Client config init
        if (!INIT_DONE) {
            // Runs on the first client tick, not at mod setup, and in this order; each loader has
            // its own try/catch so one bad file does not stop the rest.
            LOGGER.info("[ClientGameEvents] Loading configuration files at startup...");
            try { ConfigManager.initializeDirs(); } catch (Exception ignored) { LOGGER.warning("Failed to initialize ConfigManager: " + ignored.getMessage()); }
            try { TypeTemplateManager.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load TypeTemplateManager: " + ignored.getMessage()); }
            try { AnimationSetManager.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load AnimationSetManager: " + ignored.getMessage()); }
            try { TextureBindingManager.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load TextureBindingManager: " + ignored.getMessage()); }
            try { WorldEntityManagement.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load WorldEntityManagement: " + ignored.getMessage()); }
            try { BlockOverrideRegistry.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load BlockOverrideRegistry: " + ignored.getMessage()); }
            try { DebugConfigManager.load(); } catch (Exception ignored) { LOGGER.warning("Failed to load DebugConfigManager: " + ignored.getMessage()); }
            // The index caches are cleared before the three discovery calls below, so discovery
            // starts from nothing; the returned path lists are not used here.
            try { ModelIndex.clearCaches(); } catch (Exception ignored) { LOGGER.fine("ModelIndex cache clear failed: " + ignored.getMessage()); }
            try {
                ModelIndex.getAllObjItemModelPaths();
                ModelIndex.getAllObjBlockModelPaths();
                ModelIndex.getAllObjEntityModelPaths();
            } catch (Exception ignored) { LOGGER.warning("ModelIndex model discovery failed: " + ignored.getMessage()); }
            try { ThumbnailTextureOverrideManager.initialize(); } catch (Exception ignored) { LOGGER.fine("ThumbnailTextureOverrideManager initialization failed: " + ignored.getMessage()); }
            try { TextureOverrideIntegration.initialize(); } catch (Exception ignored) { LOGGER.fine("TextureOverrideIntegration initialization failed: " + ignored.getMessage()); }
            // Baking runs last, after all the config managers above have loaded.
            try { AnimationBaker.bakeAllAnimations(); } catch (Exception ignored) { LOGGER.warning("AnimationBaker initialization failed: " + ignored.getMessage()); }
            LOGGER.info("[ClientGameEvents] ✅ All configuration files loaded");
            INIT_DONE = true;
        }
        
        // Armor wobble tick for every player in the level.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                // init is called on every tick while a level is loaded, and every player in the
                // level is ticked, not only the local one. Errors in this block are swallowed
                // without a log.
                ArmorWobbleConfig.init();
                for (Player player : mc.level.players()) {
                    ArmorWobbleManager.tick(player);
                }
            }
        } catch (Exception ignored) {}

        // Periodic level-change detection for the WEM system.
        LEVEL_CHECK_TICKS++;
        // Example: after joining a world, LAST_LEVEL is null, so the first check up to 20 ticks
        // later sees a new level and reloads WEM. Leaving to the menu makes the level null, which
        // also counts as a change and reloads once.
        if (LEVEL_CHECK_TICKS >= 20) { // ~1 second
            LEVEL_CHECK_TICKS = 0;
            ClientLevel lvl = Minecraft.getInstance().level;
            if (lvl != LAST_LEVEL) {
                LAST_LEVEL = lvl;
                // Reload WEM on world change
                try { WorldEntityManagement.reload(); } catch (Exception ignored) { LOGGER.fine("WEM reload on world change failed: " + ignored.getMessage()); }
            }
        }
    }

    /**
     * Fires for every entity that leaves any level, so the filter below limits the work to sculpt
     * debris in a client level.
     */
    @SubscribeEvent
    public static void onClientEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ClientLevel) || !(event.getEntity() instanceof SculptDebrisEntity debris)) {
            return;
        }
        // Frees the volume mesh built for this one debris entity, so meshes do not pile up as
        // debris despawns.
        SculptDebrisRenderer.releaseVolumeMesh(debris);
    }

    /**
     * Clear block renderer cache when the player leaves the world so we don't show stale content when joining another save.
     */
    @SubscribeEvent
    public static void onClientLevelUnload(LevelEvent.Unload e) {
        try {
            // Server levels also fire this event; only client levels are handled here.
            if (!(e.getLevel() instanceof ClientLevel eventLevel)) {
                return;
            }

            // Debris meshes for the unloaded level are released first, even if another level stays
            // active, because they belong only to the level being unloaded.
            SculptDebrisRenderer.releaseVolumeMeshesForLevel(eventLevel);

            ClientLevel currentLevel = Minecraft.getInstance().level;
            // Only a full leave, where no level or only the unloaded level is current, clears the
            // shared caches below, so unloading a level that is not current does not wipe what the
            // active level still uses.
            if (currentLevel != null && currentLevel != eventLevel) {
                // A different level is still active; keep its caches.
                return;
            }

            // Resetting this makes the next periodic check treat any newly joined level as a
            // change and reload WEM.
            LAST_LEVEL = null;
            DebugLogger.log("[ClientGameEvents] Level unloaded; clearing caches...");

            // Clear sculpt/render caches.
            SlimeBlockRenderer.clearCache();
            HoneyBlockRenderer.clearCache();
            OBJModelVboCache.requestClear();
            SculptDebrisRenderer.requestVolumeMeshClear();

            // Also clear canonical Surface Net state and procedural gap repairs.
            SmoothTerrainManager.get().clear();
            // The gap repair queue is cleared along with the terrain state, so repairs queued for
            // the old world do not run in the next one.
            GapRepairQueue.clearQueue();
        } catch (Exception e_) {
            // A failure partway through leaves the remaining caches uncleared; it is only logged
            // at fine level.
            LOGGER.fine("Failed to handle client level unload: " + e_.getMessage());
        }
    }
}
