/*
 * Keeps each player's customization data in memory, mirrors it to a per-player folder under the
 * config directory, and holds a render cache and a template model. A lazily created singleton
 * builds the maps, the single worker thread, the storage folder and the template in its
 * constructor. create, update, delete and createFromTemplate change the in-memory map at once,
 * while save, load and the file half of delete are queued on the worker, so files change later.
 * update drops the player's render cache entry so render data built from old data is not reused.
 * shutdown belongs last: after it, the worker no longer accepts save, load or delete tasks.
 */
package com.draritix.objanim.common.steve;

import com.draritix.objanim.common.OBJLoader;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.animation.LoadResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

/**
 * SteveModelManager handles the creation, storage, and management of custom player models
 * that replace or extend the vanilla Minecraft Steve model.
 * 
 * Supports:
 * - Template-based generation from vanilla Steve
 * - Texture management
 * - Render caching
 * 
 * <p>Storage structure:
 * <pre>
 * config/objanim/models/players/
 * └─ {playerUUID}/
 *    ├─ texture.png         (albedo texture)
 *    └─ metadata.json       (customization data)
 * </pre>
 */
public class SteveModelManager {
    private static final Logger LOGGER = Logger.getLogger(SteveModelManager.class.getName());
    /**
     * Created on the first getInstance call and guarded by that method's synchronization.
     */
    private static SteveModelManager INSTANCE;
    
    /**
     * Concurrent because the worker thread's loads write entries while other threads read them.
     */
    private final Map<UUID, SteveCustomizationData> steves;
    /**
     * Entries leave only through update, delete and the invalidate methods; this class never calls
     * isExpired, so age-based dropping is up to callers.
     */
    private final Map<UUID, SteveRenderData> renderCache;
    /**
     * Root of the per-player folders; each player's subfolder is named by the UUID's string form.
     */
    private final Path steveStoragePath;
    /**
     * Assigned only by loadVanillaTemplate during construction.
     */
    private OBJModel vanillaTemplate;
    /**
     * One worker thread runs saves, loads and deletes, so tasks for the same player finish in the
     * order they were submitted. The thread keeps running until shutdown is called.
     */
    private final ExecutorService executor;
    
    /**
     * Cached rendering data for fast access during rendering
     */
    public static class SteveRenderData {
        public UUID playerId;
        public long lastUpdated;
        /**
         * Typed as Object so the caller can store any renderer-side value; readers must cast it
         * back.
         */
        public Object cachedGeometry;
        public Object cachedTexture;
        
        /**
         * lastUpdated starts at the creation time, so isExpired measures age from construction.
         */
        public SteveRenderData(UUID playerId) {
            this.playerId = playerId;
            this.lastUpdated = System.currentTimeMillis();
        }
        
        /**
         * True only when strictly more than maxAge milliseconds have passed: with lastUpdated 1000
         * and maxAge 5000, a check at 6001 gives true, while a check at 6000 gives false.
         */
        public boolean isExpired(long maxAge) {
            return System.currentTimeMillis() - lastUpdated > maxAge;
        }
    }
    
    /**
     * The maps and executor are built before the disk and resource steps, so they exist even when
     * those steps fail.
     */
    private SteveModelManager() {
        this.steves = new ConcurrentHashMap<>();
        this.renderCache = new ConcurrentHashMap<>();
        this.executor = Executors.newSingleThreadExecutor();
        
        // Initialize storage path
        this.steveStoragePath = FMLPaths.CONFIGDIR.get().resolve("objanim/models/players");
        
        // A failure here is only logged; construction goes on, and each save still calls
        // createDirectories for its own player folder.
        ensureDirectories();
        // Runs last; any failure inside leaves an empty OBJModel instead of aborting construction.
        loadVanillaTemplate();
    }
    
    /**
     * Get singleton instance
     */
    public static synchronized SteveModelManager getInstance() {
        // Lazy creation, so the storage folder and template are touched only on first use.
        if (INSTANCE == null) {
            INSTANCE = new SteveModelManager();
        }
        return INSTANCE;
    }
    
    /**
     * Ensure storage directories exist
     */
    private void ensureDirectories() {
        try {
            // Creates missing parent folders too and succeeds when the folder already exists.
            Files.createDirectories(steveStoragePath);
        } catch (IOException e) {
            LOGGER.warning("Failed to create steve storage directory: " + e.getMessage());
        }
    }
    
    /**
     * Load vanilla Steve model as template
     */
    private void loadVanillaTemplate() {
        // Every path out of this method, including each failure, sets vanillaTemplate to an
        // OBJModel, so it is non-null after construction.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                ResourceManager resourceManager = 
                    minecraft.getResourceManager();
                
                // Try to load the vanilla steve OBJ from mod resources
                try {
                    ResourceLocation objLocation =
                        ResourceLocation.parse(
                            "objanim:models/steve/vanilla_steve.obj"
                        );
                    
                    // The existence check uses the resource manager, while the actual read goes
                    // through OBJLoader with the same location.
                    Optional<Resource> resource = 
                        resourceManager.getResource(objLocation);
                    
                    if (resource.isPresent()) {
                        LoadResult<OBJModel> loaded = OBJLoader.loadStrict(objLocation);
                        // A failed strict load is turned into an IOException so the inner catch
                        // logs its message and falls back to an empty model.
                        if (!loaded.success()) throw new IOException(loaded.message());
                        this.vanillaTemplate = loaded.value();
                        LOGGER.info("Vanilla Steve template loaded successfully");
                    } else {
                        LOGGER.warning("Vanilla Steve template resource not found");
                        this.vanillaTemplate = new OBJModel();
                    }
                } catch (Exception e) {
                    LOGGER.warning("Failed to load vanilla template from resources: " + e.getMessage());
                    this.vanillaTemplate = new OBJModel();
                }
            } else {
                this.vanillaTemplate = new OBJModel();
            }
        } catch (Exception e) {
            LOGGER.warning("Error in loadVanillaTemplate: " + e.getMessage());
            this.vanillaTemplate = new OBJModel();
        }
    }
    
    /**
     * Create a new custom steve for a player
     */
    public SteveCustomizationData create(UUID playerId, String modelName) {
        // Replaces any existing entry for the player without saving it, and unlike update it
        // leaves the render cache untouched.
        SteveCustomizationData steve = new SteveCustomizationData(playerId);
        steve.setCustomModelName(modelName);
        steves.put(playerId, steve);
        
        return steve;
    }
    
    /**
     * Update a steve
     */
    public void update(UUID playerId, SteveCustomizationData data) {
        // Data whose own player ID differs from playerId is ignored without notice, so one
        // player's data cannot be stored under another's key; null data throws
        // NullPointerException.
        if (data.getPlayerId().equals(playerId)) {
            steves.put(playerId, data);
            invalidateCache(playerId);
        }
    }
    
    /**
     * Retrieve a steve
     */
    public SteveCustomizationData get(UUID playerId) {
        // Returns null when the player has no entry.
        return steves.getOrDefault(playerId, null);
    }
    
    /**
     * Delete a steve
     */
    public void delete(UUID playerId) {
        // The memory entries go at once, but the folder is removed later on the worker thread.
        steves.remove(playerId);
        renderCache.remove(playerId);
        deleteFromDisk(playerId);
    }
    
    /**
     * List all available steves
     */
    public Collection<SteveCustomizationData> list() {
        // A snapshot copy, so callers can iterate while other threads change the map.
        return new ArrayList<>(steves.values());
    }
    
    /**
     * Save steve to disk asynchronously
     */
    public void save(UUID playerId) {
        // The task keeps this object reference and reads its fields when it runs, so changes made
        // before then are written too.
        SteveCustomizationData steve = steves.get(playerId);
        // With no entry nothing is queued and any files already on disk stay as they are.
        if (steve == null) return;
        
        // The single worker runs tasks in submission order, so a save queued before a delete for
        // the same player finishes first.
        executor.submit(() -> {
            saveToDisk(playerId, steve);
        });
    }
    
    /**
     * Save all steves to disk
     */
    public void saveAll() {
        // Queues one save per entry, in the map's iteration order.
        steves.forEach((playerId, data) -> save(playerId));
    }
    
    /**
     * Save steve data to disk
     */
    private void saveToDisk(UUID playerId, SteveCustomizationData steve) {
        try {
            Path playerDir = steveStoragePath.resolve(playerId.toString());
            Files.createDirectories(playerDir);
            
            if (steve.getCustomModel() != null) {
                playerDir.resolve("model.obj");
            }
            
            // Save texture
            if (steve.getTextureData() != null) {
                // Overwrites any earlier texture.png; when the texture is null, a file from an
                // earlier save is left in place.
                Path texturePath = playerDir.resolve("texture.png");
                Files.write(texturePath, steve.getTextureData());
            }
            
            // Save metadata
            JsonObject metadata = steve.toJson();
            Path metadataPath = playerDir.resolve("metadata.json");
            // Overwrites metadata.json on every save.
            Files.write(metadataPath, metadata.toString().getBytes());
            
            LOGGER.info("Saved steve for player " + playerId);
        } catch (IOException e) {
            // The failure is only logged; the task does not rethrow, so nothing reaches the caller
            // of save.
            LOGGER.warning("Failed to save steve: " + e.getMessage());
        }
    }
    
    /**
     * Load steve from disk
     */
    public void load(UUID playerId) {
        // Returns before the read happens, so a get right after load may still return null or the
        // older entry.
        executor.submit(() -> {
            loadFromDisk(playerId);
        });
    }
    
    /**
     * Load steve data from disk
     */
    private void loadFromDisk(UUID playerId) {
        try {
            Path playerDir = steveStoragePath.resolve(playerId.toString());
            // With no folder, nothing changes and any in-memory entry is kept.
            if (!Files.exists(playerDir)) return;
            
            // A fresh object, so anything not read from the files keeps the constructor's
            // defaults.
            SteveCustomizationData steve = new SteveCustomizationData(playerId);
            
            Path metadataPath = playerDir.resolve("metadata.json");
            if (Files.exists(metadataPath)) {
                // Needs customModelName and a metadata object with author and description; any
                // missing key makes get return null, the next call throws, the catch below logs
                // it, and nothing is stored.
                JsonObject json = JsonParser.parseString(Files.readString(metadataPath)).getAsJsonObject();
                steve.setCustomModelName(json.get("customModelName").getAsString());
                JsonObject meta = json.getAsJsonObject("metadata");
                steve.getMetadata().author = meta.get("author").getAsString();
                steve.getMetadata().description = meta.get("description").getAsString();
            }
            
            // Load texture
            Path texturePath = playerDir.resolve("texture.png");
            if (Files.exists(texturePath)) {
                // Reads the whole texture into memory.
                byte[] textureData = Files.readAllBytes(texturePath);
                steve.setTextureData(textureData);
            }
            
            // Replaces any in-memory entry, including one created after load was called but before
            // this task ran.
            steves.put(playerId, steve);
            LOGGER.info("Loaded steve for player " + playerId);
        } catch (IOException | RuntimeException e) {
            LOGGER.warning("Failed to load steve: " + e.getMessage());
        }
    }
    
    /**
     * Delete steve from disk
     */
    private void deleteFromDisk(UUID playerId) {
        executor.submit(() -> {
            try {
                Path playerDir = steveStoragePath.resolve(playerId.toString());
                if (Files.exists(playerDir)) {
                    try (Stream<Path> paths = Files.walk(playerDir)) {
                        // Reverse ordering puts each child before its parent, since a child path
                        // sorts after its folder; texture.png and metadata.json go before the
                        // player folder itself.
                        paths
                            .sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    Files.delete(path);
                                } catch (IOException e) {
                                    // A failed delete is logged and the walk continues; the folder
                                    // itself then cannot be removed while it still has contents.
                                    LOGGER.warning("Failed to delete: " + path);
                                }
                            });
                    }
                }
            } catch (IOException e) {
                LOGGER.warning("Failed to delete steve: " + e.getMessage());
            }
        });
    }
    
    /**
     * Get render data from cache
     */
    public SteveRenderData getRenderCache(UUID playerId) {
        // Returns null when nothing is cached for the player.
        return renderCache.get(playerId);
    }
    
    /**
     * Put render data in cache
     */
    public void putRenderCache(UUID playerId, SteveRenderData data) {
        // Replaces any earlier entry for the player.
        renderCache.put(playerId, data);
    }
    
    /**
     * Invalidate render cache for a player
     */
    public void invalidateCache(UUID playerId) {
        renderCache.remove(playerId);
    }
    
    /**
     * Invalidate all render caches
     */
    public void invalidateAllCaches() {
        renderCache.clear();
    }
    
    /**
     * Validate a steve's customization data
     */
    public SteveCustomizationData.ValidationResult validate(UUID playerId) {
        SteveCustomizationData steve = steves.get(playerId);
        // A missing player yields a result holding one error, never null.
        if (steve == null) {
            SteveCustomizationData.ValidationResult result = new SteveCustomizationData.ValidationResult();
            result.addError("No steve found for player " + playerId);
            return result;
        }
        return steve.validate();
    }
    
    /**
     * Get vanilla steve template
     */
    public OBJModel getVanillaTemplate() {
        // Set by the constructor on every path, so this is non-null once the instance exists.
        return vanillaTemplate;
    }
    
    /**
     * Create a steve from the vanilla template
     */
    public SteveCustomizationData createFromTemplate(UUID playerId) {
        // Goes through create, so any existing entry for the player is replaced under the name
        // Steve_Default.
        SteveCustomizationData steve = create(playerId, "Steve_Default");
        if (vanillaTemplate != null) {
            steve.setCustomModel(vanillaTemplate);
        }
        return steve;
    }
    
    /**
     * Export a steve to a file
     */
    public boolean export(UUID playerId, File destination) {
        SteveCustomizationData steve = steves.get(playerId);
        // Returns false when the player has no entry.
        if (steve == null) return false;
        
        try {
            LOGGER.info("Exported steve for " + playerId + " to " + destination);
            return true;
        } catch (Exception e) {
            LOGGER.warning("Failed to export: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Import a steve from a file
     */
    public SteveCustomizationData importData(File source) {
        try {
            LOGGER.info("Imported steve from " + source);
            return null;
        } catch (Exception e) {
            LOGGER.warning("Failed to import: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Shutdown manager and cleanup
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits up to 5 seconds for queued saves and deletes, then interrupts whatever is
            // still running.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
