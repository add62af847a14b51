/*
 * Wires the mod's client side into NeoForge. Annotated static handlers on the mod bus register
 * shaders, key mappings, entity and block entity renderers, player armor layers, creative tab
 * entries and a resource reload listener. Separately, register attaches three handlers to the game
 * bus for audio ticking, logout cleanup and shutdown. The key mapping fields stay null until the
 * key registration event has run, so code that reads them must run after it. Audio state moves in
 * order: loading the sound engine binds the sound manager's executor, each client tick feeds it
 * the current volume and pause state, logout clears its cache and shutdown stops it.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.client.armor.WobblyArmorLayer;
import com.draritix.objanim.client.explosion.DustParticleRenderer;
import com.draritix.objanim.client.explosion.FractalDebrisRenderer;
import com.draritix.objanim.client.fluid.SmoothWaterRenderer;
import com.draritix.objanim.client.gui.CollisionSettingsScreen;
import com.draritix.objanim.client.gui.LodSettingsScreen;
import com.draritix.objanim.client.gui.OBJEntityEditorScreen;
import com.draritix.objanim.client.gui.SurfaceBlobSettingsScreen;
import com.draritix.objanim.client.gui.SurfaceNetSkillScreen;
import com.draritix.objanim.client.render.AnimatedObjBlockEntityRenderer;
import com.draritix.objanim.client.render.CutStumpBlockEntityRenderer;
import com.draritix.objanim.client.render.KickedSlimeRenderer;
import com.draritix.objanim.client.render.OBJModelVboCache;
import com.draritix.objanim.client.render.SnowSplashRenderer;
import com.draritix.objanim.client.render.SurfaceSnowballRenderer;
import com.draritix.objanim.client.render.TableclothRenderer;
import com.draritix.objanim.client.render.WaterBlobRenderer;
import com.draritix.objanim.client.render.WaterSource2BlockRenderer;
import com.draritix.objanim.client.sculpt.AxeChoppedBlockRenderer;
import com.draritix.objanim.client.sculpt.SculptDebrisFallbackPipeline;
import com.draritix.objanim.client.sculpt.SculptDebrisRenderer;
import com.draritix.objanim.client.sculpt.SculptedBlockRenderer;
import com.draritix.objanim.client.sculpt.ShovelSculptedBlockRenderer;
import com.draritix.objanim.client.sculpt.SmoothChunkMeshBuilder;
import com.draritix.objanim.client.sculpt.SmoothMeshCache;
import com.draritix.objanim.client.sculpt.SurfaceBlobShaderTable;
import com.draritix.objanim.common.ModRegistries;
import com.draritix.objanim.common.VanillaModelBlocker;
import com.draritix.objanim.mixin.SoundEngineExecutorAccessor;
import com.draritix.objanim.workbench.client.ModelEditorScreen;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.lwjgl.glfw.GLFW;

/**
 * MOD event bus subscriber for CLIENT-side events.
 */
@EventBusSubscriber(modid = "objanim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModBus {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("ClientModBus");

    // ===== KeyBinds (RegisterKeyMappingsEvent) =====
    public static KeyMapping OPEN_EDITOR;
    public static KeyMapping TOGGLE_SCULPT_MODE;       // M key - toggle sculpt mode
    public static KeyMapping TOGGLE_MODEL_RAYCAST;
    public static KeyMapping TOGGLE_DEBUG_NOCULL;
    public static KeyMapping TOGGLE_CUT_MESH_DEBUG;
    public static KeyMapping OPEN_SURFACENET_SKILLS;
    public static KeyMapping SURFACENET_CLIMB_GRIP;
    // Player combat keys.
    public static KeyMapping DODGE_ROLL;
    public static KeyMapping BLADE_CLASH;

    public static final boolean CLIENT_SAFE_BOOT = true;
    /**
     * Set to true on game shutdown; volatile so a thread that reads it sees that write without
     * further synchronization.
     */
    public static volatile boolean CLIENT_STOPPING = false;

    /**
     * Guards register so the game-bus listeners are added only once, even if register is called
     * more than once or from two threads at the same time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean AUDIO_LIFECYCLE_REGISTERED =
            new java.util.concurrent.atomic.AtomicBoolean();

    public static void register(IEventBus modBus) {
        // Attach the client audio lifecycle listeners to the game bus only once.
        if (AUDIO_LIFECYCLE_REGISTERED.compareAndSet(false, true)) {
            // addListener infers each event type from the method's parameter, so each reference
            // subscribes to exactly that event class.
            NeoForge.EVENT_BUS.addListener(ClientModBus::onAudioClientTick);
            NeoForge.EVENT_BUS.addListener(ClientModBus::onClientLoggingOut);
            NeoForge.EVENT_BUS.addListener(ClientModBus::onGameShuttingDown);
        }
    }

    /**
     * Queue client-owned animation or cache-clear work for Minecraft's render
     * thread. Returns false without running the work when it is null or the
     * caller is already on the render thread.
     */
    public static boolean scheduleAnimationWork(Runnable work) {
        // Returning false here lets a caller already on the render thread run the work itself
        // instead of waiting in the queue.
        if (work == null || RenderSystem.isOnRenderThread()) return false;
        // The method reference adapts the Runnable to RenderSystem's own call type; the work runs
        // later on the render thread, not before this method returns.
        RenderSystem.recordRenderCall(work::run);
        return true;
    }

    @SubscribeEvent
    public static void onSoundEngineLoad(SoundEngineLoadEvent event) {
        // If the accessor mixin was not applied, the cast throws ClassCastException, and a missing
        // accessor method surfaces as a LinkageError; both fall into the catch below.
        try {
            SoundEngineExecutorAccessor accessor = (SoundEngineExecutorAccessor) event.getEngine();
            com.draritix.objanim.common.CustomSoundManager.bindSoundExecutor(accessor.objanim$getExecutor());
        } catch (RuntimeException | LinkageError failure) {
            // Disabling the executor instead of rethrowing lets loading continue, and only custom
            // OGG playback is lost.
            com.draritix.objanim.common.CustomSoundManager.disableSoundExecutor();
            LOGGER.error("Custom sound executor binding failed; custom OGG playback is disabled", failure);
        }
    }

    /**
     * Runs after every client tick, including while the game is paused, so the sound manager
     * always has the neutral-category volume and pause state.
     */
    private static void onAudioClientTick(ClientTickEvent.Post event) {
        var minecraft = Minecraft.getInstance();
        float category = minecraft.options.getSoundSourceVolume(net.minecraft.sounds.SoundSource.NEUTRAL);
        // The mix is updated before tick so the tick works with current values; for example, a
        // neutral slider moved to 0.5 reaches the manager on the same tick.
        com.draritix.objanim.common.CustomSoundManager.updateMinecraftMix(category, minecraft.isPaused());
        com.draritix.objanim.common.CustomSoundManager.tick();
    }

    private static void onGameShuttingDown(GameShuttingDownEvent event) {
        // The flag is set before the manager shuts down, so anything reading it already sees true
        // while the shutdown is in progress.
        CLIENT_STOPPING = true;
        com.draritix.objanim.common.CustomSoundManager.shutdown();
    }

    private static void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both caches hold data from the server being left; clearing them at logout means the next
        // connection starts with them empty.
        com.draritix.objanim.common.CustomSoundManager.clearSoundCache();
        com.draritix.objanim.network.PlayerModelSyncManager.getInstance().clearClientCache();
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        SculptDebrisFallbackPipeline.register(event);
        OBJModelVboCache.registerShader(event);
    }

    @SubscribeEvent
    public static void onTextureAtlasStitched(TextureAtlasStitchedEvent event) {
        var atlas = event.getAtlas();
        // Stitch events fire for every atlas; only the block atlas feeds the blob shader table,
        // and a null atlas is ignored.
        if (atlas == null || !InventoryMenu.BLOCK_ATLAS.equals(atlas.location())) return;
        SurfaceBlobShaderTable.onBlockAtlasStitched(atlas);
    }

    @SubscribeEvent
    public static void onBuildCreativeTabs(BuildCreativeModeTabContentsEvent e) {
        // Add tablecloths to Colored Blocks tab
        if (e.getTabKey().equals(CreativeModeTabs.COLORED_BLOCKS)) {
            // The event fires once per tab, so at most one of these blocks runs per call, and each
            // has its own try so a registry failure stays within that tab.
            try {
                for (DyeColor color : DyeColor.values()) {
                    var item = com.draritix.objanim.common.ModRegistries.TABLECLOTH_ITEMS.get(color);
                    // Colors with no entry in the tablecloth map give null and are skipped, so a
                    // missing color does not stop the loop.
                    if (item != null) e.accept(item.get());
                }
                LOGGER.info("[ClientModBus] Added 16 tablecloth items to creative tab");
            } catch (Exception ex) {
                LOGGER.debug("Failed to add tablecloths to creative tab: " + ex.getMessage());
            }
        }

        // Add water source blocks to Redstone Blocks tab
        if (e.getTabKey().equals(CreativeModeTabs.REDSTONE_BLOCKS)) {
            try {
                // If any get() throws, items already accepted in this block stay in the tab and
                // the later ones are skipped.
                e.accept(com.draritix.objanim.common.ModRegistries.WATER_BLOB_SOURCE_ITEM.get());
                e.accept(com.draritix.objanim.common.ModRegistries.WATER_SOURCE2_ITEM.get());
                e.accept(com.draritix.objanim.common.ModRegistries.REALISTIC_WATER_ITEM.get());
                LOGGER.info("[ClientModBus] Added water items to creative tab (blob source, source 2, realistic water)");
            } catch (Exception ex) {
                LOGGER.debug("Failed to add water sources to creative tab: " + ex.getMessage());
            }
        }
        if (e.getTabKey().equals(CreativeModeTabs.COMBAT)) {
            try {
                e.accept(com.draritix.objanim.common.ModRegistries.SPEAR_ITEM.get());
                e.accept(com.draritix.objanim.common.ModRegistries.SHOCKWAVE_CHARGE_ITEM.get());
                e.accept(com.draritix.objanim.common.ModRegistries.PIERCING_BOLT_ITEM.get());
                e.accept(com.draritix.objanim.common.ModRegistries.GRAPPLE_ITEM.get());
                LOGGER.info("[ClientModBus] Added spear, shockwave charge, piercing bolt and grapple to combat tab");
            } catch (Exception ex) {
                LOGGER.warn("[ClientModBus] Failed to add combat items to creative tab", ex);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent e) {
        // Each mapping is created and registered in this event, and the GLFW code is only the
        // default key, which players can change in the controls screen; the shared category groups
        // all of them under one heading there.
        OPEN_EDITOR = new KeyMapping("key.objanim.open",
                GLFW.GLFW_KEY_O, "key.categories.objanim");
        e.register(OPEN_EDITOR);

        TOGGLE_SCULPT_MODE = new KeyMapping("key.objanim.toggle_sculpt_mode",
                GLFW.GLFW_KEY_M, "key.categories.objanim");
        e.register(TOGGLE_SCULPT_MODE);

        TOGGLE_MODEL_RAYCAST = new KeyMapping("key.objanim.toggle_model_raycast",
                GLFW.GLFW_KEY_R, "key.categories.objanim");
        e.register(TOGGLE_MODEL_RAYCAST);

        TOGGLE_DEBUG_NOCULL = new KeyMapping("key.objanim.toggle_debug_nocull",
                GLFW.GLFW_KEY_N, "key.categories.objanim");
        e.register(TOGGLE_DEBUG_NOCULL);

        TOGGLE_CUT_MESH_DEBUG = new KeyMapping("key.objanim.toggle_cut_mesh_debug",
                GLFW.GLFW_KEY_F6, "key.categories.objanim");
        e.register(TOGGLE_CUT_MESH_DEBUG);

        OPEN_SURFACENET_SKILLS = new KeyMapping("key.objanim.surface_net_skills",
                GLFW.GLFW_KEY_P, "key.categories.objanim");
        e.register(OPEN_SURFACENET_SKILLS);

        SURFACENET_CLIMB_GRIP = new KeyMapping("key.objanim.surface_net_climb_grip",
                GLFW.GLFW_KEY_V, "key.categories.objanim");
        e.register(SURFACENET_CLIMB_GRIP);

        DODGE_ROLL = new KeyMapping("key.objanim.dodge_roll",
                GLFW.GLFW_KEY_R, "key.categories.objanim");
        e.register(DODGE_ROLL);

        BLADE_CLASH = new KeyMapping("key.objanim.blade_clash",
                GLFW.GLFW_KEY_C, "key.categories.objanim");
        e.register(BLADE_CLASH);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers e) {
        LOGGER.info("[ClientModBus] 🎨 Registering entity renderers - REPLACING vanilla renderers with OBJ renderers...");

        // Both projectiles use vanilla's ThrownItemRenderer, which draws the entity's item as a
        // flat sprite facing the camera.
        e.registerEntityRenderer(ModRegistries.SHOCKWAVE_CHARGE_ENTITY.get(),
                net.minecraft.client.renderer.entity.ThrownItemRenderer::new);
        e.registerEntityRenderer(ModRegistries.PIERCING_BOLT_ENTITY.get(),
                net.minecraft.client.renderer.entity.ThrownItemRenderer::new);

        // Each registration resolves its registry holder with get() now and supplies a factory
        // that the game calls with a context when it builds the renderers.
        e.registerBlockEntityRenderer(ModRegistries.ANIMATED_OBJ_BE.get(),
                c -> new AnimatedObjBlockEntityRenderer(c));

        // Cut stump block entity renderer
        e.registerBlockEntityRenderer(ModRegistries.CUT_STUMP_BE.get(),
                c -> new CutStumpBlockEntityRenderer(c));

        // Falling block cluster entity renderer
        e.registerEntityRenderer(ModRegistries.FALLING_BLOCK_CLUSTER.get(),
                c -> new com.draritix.objanim.client.render.FallingBlockClusterRenderer(c));

        // Sculpted block entity renderers
        e.registerBlockEntityRenderer(ModRegistries.SCULPTED_BLOCK_BE.get(),
                c -> new SculptedBlockRenderer(c));

        // Sculpt debris entity renderer
        e.registerEntityRenderer(ModRegistries.SCULPT_DEBRIS.get(),
                c -> new SculptDebrisRenderer(c));

        // Shovel-sculpted and axe-chopped block renderers
        e.registerBlockEntityRenderer(ModRegistries.SHOVEL_SCULPTED_BE.get(),
                c -> new ShovelSculptedBlockRenderer(c));
        e.registerBlockEntityRenderer(ModRegistries.AXE_CHOPPED_BE.get(),
                c -> new AxeChoppedBlockRenderer(c));

        // Tablecloth systems
        e.registerBlockEntityRenderer(ModRegistries.TABLECLOTH_BE.get(),
                c -> new TableclothRenderer.BlockRenderer(c));
        // Tablecloths have two renderers: one for the placed block entity and one for the falling
        // entity.
        e.registerEntityRenderer(ModRegistries.FALLING_TABLECLOTH.get(),
                c -> new TableclothRenderer.EntityRendererImpl(c));

        // Water blob entity renderer
        e.registerEntityRenderer(ModRegistries.WATER_BLOB.get(),
                c -> new WaterBlobRenderer(c));

        e.registerEntityRenderer(ModRegistries.SURFACE_SNOWBALL.get(),
                c -> new SurfaceSnowballRenderer(c));

        e.registerEntityRenderer(ModRegistries.SNOW_SPLASH.get(),
                c -> new SnowSplashRenderer(c));

        e.registerEntityRenderer(ModRegistries.KICKED_SLIME.get(),
                c -> new KickedSlimeRenderer(c));

        e.registerEntityRenderer(ModRegistries.PLACED_MODEL.get(),
                c -> new com.draritix.objanim.client.render.PlacedModelEntityRenderer(c));

        // WaterSource2 block entity renderer
        e.registerBlockEntityRenderer(ModRegistries.WATER_SOURCE2_BE.get(),
                c -> new WaterSource2BlockRenderer(c));

        // Fractal debris + dust particles (explosion effect)
        e.registerEntityRenderer(ModRegistries.FRACTAL_DEBRIS.get(),
                c -> new FractalDebrisRenderer(c));
        e.registerEntityRenderer(ModRegistries.DUST_PARTICLE.get(),
                c -> new DustParticleRenderer(c));

        // Realistic water block entity renderer
        e.registerBlockEntityRenderer(ModRegistries.REALISTIC_WATER_BE.get(),
            c -> new SmoothWaterRenderer(c));

        // These custom renderers are registered last and in their own try, so if they fail, every
        // renderer registered above stays in place and the error is logged with its stack trace
        // instead of being thrown.
        try {
            VanillaModelBlocker.registerCustomEntityRenderers(e);
            LOGGER.info("[ClientModBus] ✅ Custom entity renderers registered successfully");
        } catch (Exception ex) {
            LOGGER.error("[ClientModBus] ❌ Failed to register custom entity renderers: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /** Add wobbly armor layers to the wide and slim player models. */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers e) {
        LOGGER.info("[ClientModBus] 🎽 Adding wobbly armor layer to player renderers...");
        try {
            // Add to Wide model
            var wide = e.getSkin(net.minecraft.client.resources.PlayerSkin.Model.WIDE);
            // getSkin returns the renderer for that skin model; the instanceof check skips it when
            // it is absent or not a PlayerRenderer, and binds it so each model gets a layer built
            // with its own renderer.
            if (wide instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer) {
                renderer.addLayer(new WobblyArmorLayer<>(renderer));
                LOGGER.info("[ClientModBus] ✅ Added WobblyArmorLayer to WIDE player model");
            }

            // Add to Slim model
            var slim = e.getSkin(net.minecraft.client.resources.PlayerSkin.Model.SLIM);
            if (slim instanceof net.minecraft.client.renderer.entity.player.PlayerRenderer renderer) {
                renderer.addLayer(new WobblyArmorLayer<>(renderer));
                LOGGER.info("[ClientModBus] ✅ Added WobblyArmorLayer to SLIM player model");
            }

            LOGGER.info("[ClientModBus] ✅ Wobbly armor layers registered successfully");
        } catch (Exception ex) {
            LOGGER.warn("[ClientModBus] ⚠ Failed to add wobbly armor layer: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /** Reload listener for client resources. */
    @SubscribeEvent
    public static void onClientReload(RegisterClientReloadListenersEvent e) {
        try {
            // The listener runs on every resource reload, including F3+T and resource pack
            // changes, and clears or rebuilds each client cache that depends on loaded resources.
            e.registerReloadListener(new net.minecraft.server.packs.resources.ResourceManagerReloadListener() {
                @Override
                public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager mgr) {
                    // The first four calls have no try of their own, so an exception from any of
                    // them ends the listener before the guarded steps below run.
                    AnimatedObjBlockEntityRenderer.clearCaches();
                    OBJModelVboCache.requestClear();
                    com.draritix.objanim.client.compat.VrrwTreeClientCompat.clearCaches();
                    FractalDebrisRenderer.invalidateSpriteCache();
                    // From here each step has its own try and logs only at debug level, so one
                    // failing cache does not stop the rest from being cleared.
                    try { com.draritix.objanim.client.ModelIndex.clearCaches(); }
                    catch (Exception ex) { LOGGER.debug("Failed to clear model index caches: " + ex.getMessage()); }
                    try { com.draritix.objanim.client.VanillaModelSuppressor.clearCaches(); }
                    catch (Exception ex) { LOGGER.debug("Failed to clear vanilla model suppressor caches: " + ex.getMessage()); }
                    // This is the only step that reads the resource manager passed to the
                    // listener; the other steps take no arguments.
                    try { com.draritix.objanim.client.sculpt.SurfaceTextureVariantRegistry.reload(mgr); }
                    catch (Exception ex) { LOGGER.debug("Failed to reload surface texture variants: " + ex.getMessage()); }
                    try { com.draritix.objanim.client.sculpt.SurfaceBlobShaderTable.markDirty(); }
                    catch (Exception ex) { LOGGER.debug("Failed to mark blob table dirty: " + ex.getMessage()); }
                    try { SmoothChunkMeshBuilder.clearMaterialCaches(); }
                    catch (Exception ex) { LOGGER.debug("Failed to clear smooth terrain material caches: " + ex.getMessage()); }
                    try { SmoothMeshCache.clearAll(); }
                    catch (Exception ex) { LOGGER.debug("Failed to clear smooth mesh cache: " + ex.getMessage()); }
                    try { SculptDebrisRenderer.invalidateVolumeMeshCaches(); }
                    catch (Exception ex) { LOGGER.debug("Failed to clear sculpt debris mesh cache: " + ex.getMessage()); }
                    try { com.draritix.objanim.client.ImportedTextureManager.reload(); }
                    catch (Exception ex) { LOGGER.debug("Failed to reload imported textures: " + ex.getMessage()); }
                    try {
                        com.draritix.objanim.common.inflow.InflowConfigManager.init();
                    } catch (Exception ex) {
                        LOGGER.debug("Failed to init InflowConfigManager: " + ex.getMessage());
                    }
                    // Runs last and without a guard, after every step above has been attempted.
                    com.draritix.objanim.client.PlayerModelSyncClientBridge.onResourceReload();
                }
            });
        } catch (Exception ex) {
            LOGGER.debug("Failed to register client reload listener: " + ex.getMessage());
        }
    }

    // ===== Editor open helpers =====

    public static void openEditor() {
        var mc = Minecraft.getInstance();
        // Both editor helpers return without changing the screen when there is no player, for
        // example on the title screen.
        if (mc.player == null) return;
        mc.setScreen(new OBJEntityEditorScreen());
    }

    public static void openSurfaceNetSkills() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.setScreen(new SurfaceNetSkillScreen());
    }

    /**
     * Unlike the two helpers above, these switch screens without a player check, and the settings
     * screens get null as their constructor argument.
     */
    public static void openModelEditor() {
        Minecraft.getInstance().setScreen(new ModelEditorScreen());
    }

    public static void openBlobSettings() {
        Minecraft.getInstance().setScreen(new SurfaceBlobSettingsScreen(null));
    }

    public static void openCollisionSettings() {
        Minecraft.getInstance().setScreen(new CollisionSettingsScreen(null));
    }

    public static void openLodSettings() {
        Minecraft.getInstance().setScreen(new LodSettingsScreen(null));
    }
}
