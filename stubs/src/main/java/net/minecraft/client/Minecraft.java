// Stand-in for Minecraft's Minecraft (Minecraft is not served here): only what objanim calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client, without a window: it holds the screen, player, level and options a host sets, runs
 * tasks at once, reads resources from the classpath and hands out renderers that draw nothing.
 */
public class Minecraft {
    /**
     * Fixed to false whatever the system; Minecraft sets this from the operating system it runs
     * on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ClasspathResources();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera());
    private final BlockColors blockColors = new BlockColors();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);

    /**
     * Builds the client on the first call; in Minecraft the game's constructor sets the instance
     * and this only returns it, so it can be null there.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Closing(old));
            old.removed();
        }
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task at once: there is no render thread here. */
    public void execute(Runnable task) { task.run(); }

    /**
     * Never paused here; Minecraft reports true while a pausing screen is open in single-player.
     */
    public boolean isPaused() { return false; }

    /**
     * Always the player here; Minecraft keeps a separate camera entity that can differ, such as
     * when spectating.
     */
    public Entity getCameraEntity() { return player; }

    /**
     * The partial tick is always zero, so nothing interpolates between ticks here.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ZERO; }

    public Window getWindow() { return window; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ModelManager getModelManager() { return modelManager; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return modelManager.getAtlas(atlas)::getSprite;
    }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public BlockColors getBlockColors() { return blockColors; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public boolean hasSingleplayerServer() { return getSingleplayerServer() != null; }

    /** The host's server, which runs in this process. */
    public MinecraftServer getSingleplayerServer() { return ServerLifecycleHooks.getCurrentServer(); }

    public ServerData getCurrentServer() { return null; }

    /** Reads assets/ (then data/) of every namespace from the classpath. */
    private static final class ClasspathResources implements ResourceManager {
        private static final String[] ROOTS = {"assets", "data"};

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            // Falls back to data/, which Minecraft's client resource manager does not search.
            for (String root : ROOTS) {
                URL url = Minecraft.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
                if (url != null) return Optional.of(new Resource(url));
            }
            return Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                for (String name : entryNames(new File(entry))) {
                    String[] parts = name.split("/", 3);
                    if (parts.length < 3 || !List.of(ROOTS).contains(parts[0]) || !parts[2].startsWith(path + "/")) continue;
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]);
                    if (filter.test(id)) getResource(id).ifPresent(r -> found.putIfAbsent(id, r));
                }
            }
            return found;
        }

        private static List<String> entryNames(File entry) {
            List<String> names = new ArrayList<>();
            try {
                if (entry.isDirectory()) {
                    Path base = entry.toPath();
                    try (Stream<Path> walk = Files.walk(base)) {
                        walk.filter(Files::isRegularFile).forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                } else if (entry.isFile()) {
                    try (JarFile jar = new JarFile(entry)) {
                        jar.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
                    }
                }
            } catch (IOException ignored) {
                // An unreadable classpath entry holds no resources.
            }
            return names;
        }
    }
}
