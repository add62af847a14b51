/*
 * Finds PNG and JPEG files under the config folder's objanim/import tree, decodes each one and
 * installs it as a DynamicTexture under a runtime location issued by the registration gate.
 * registerTextureFromFile is the single path into the system: under LIFECYCLE_LOCK it reserves a
 * ticket and publishes the canonical and legacy aliases, then it decodes outside the lock and
 * installs directly or queues the install on the render thread. resolveTexture and
 * getRegisteredTexture check the alias cache first, then locate the file on disk and register it
 * on demand. reload clears the gate and every map, releases installed textures, re-registers the
 * earlier sources and rescans, while any failure after a reservation rolls its ticket back.
 */
package com.draritix.objanim.client;

import com.draritix.objanim.common.ImportedTextureId;
import com.draritix.objanim.common.OBJModel;
import com.draritix.objanim.common.TextureBindingManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/**
 * CLIENT-ONLY: Manages imported texture registration.
 */
public final class ImportedTextureManager {
    private static final Logger LOGGER = Logger.getLogger(ImportedTextureManager.class.getName());
    /**
     * Only names with this prefix are resolved from disk; the rest of the name is read as a path
     * relative to the import base, or as a bare filename.
     */
    private static final String IMPORTED_PREFIX = "objanim:imported_texture/";
    /**
     * Subfolders scanned in this order by the startup scan and by the bare-filename search; a bare
     * name found in two of them is treated as unresolvable.
     */
    private static final String[] CATEGORIES = {"entity", "block", "item", "other", "custommodels", "treecut"};
    /**
     * Guards the gate together with the alias maps, so reserve plus publish, rollback and the
     * reload reset each happen as one step.
     */
    private static final Object LIFECYCLE_LOCK = new Object();
    private static final ImportedTextureRegistrationGate GATE = new ImportedTextureRegistrationGate();
    private static final Map<String, ResourceLocation> REGISTERED_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Plain HashMap, read and written only under LIFECYCLE_LOCK; it records which ticket first
     * published each legacy alias.
     */
    private static final Map<String, ImportedTextureRegistrationGate.Ticket> LEGACY_ALIAS_OWNERS = new HashMap<>();
    /**
     * Legacy aliases claimed by two different tickets; they stay blocked until reload clears this
     * set.
     */
    private static final Set<String> AMBIGUOUS_LEGACY_ALIASES = ConcurrentHashMap.newKeySet();
    /**
     * Locations actually handed to the TextureManager, so reload releases exactly these and no
     * others.
     */
    private static final Set<ResourceLocation> INSTALLED_TEXTURES = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Folds repeated off-thread reload calls into one queued task.
     */
    private static final AtomicBoolean RELOAD_QUEUED = new AtomicBoolean();

    private ImportedTextureManager() {}

    /**
     * Initialize imported texture system. Must be called from CLIENT context ONLY.
     */
    public static void init() {
        // Skip while the client or its texture manager is not available yet
        if (Minecraft.getInstance() == null || Minecraft.getInstance().getTextureManager() == null) {
            return;
        }
        // Only the first caller scans; later calls return until a failure or a reload clears the
        // flag.
        if (!INITIALIZED.compareAndSet(false, true)) return;

        LOGGER.info("[ImportedTextureManager] Initializing imported texture system...");
        try {
            scanAndRegisterAllImportTextures();
        } catch (RuntimeException failure) {
            // Clearing the flag lets a later init retry after a failed scan.
            INITIALIZED.set(false);
            throw failure;
        }
    }

    /**
     * Can be called on its own; it does not set INITIALIZED, so a later init still scans again.
     */
    public static void scanAndRegisterAllImportTextures() {
        try {
            Path importBase = importBase();
            if (!Files.exists(importBase)) {
                LOGGER.info("[ImportedTextureManager] Import directory does not exist: " + importBase);
                return;
            }

            for (String category : CATEGORIES) {
                Path categoryDir = importBase.resolve(category);
                if (!Files.isDirectory(categoryDir)) continue;
                scanDirectoryForTextures(categoryDir, category);
            }
            LOGGER.info("[ImportedTextureManager] Queued " + GATE.size() + " imported textures");

        } catch (Exception e) {
            // A failed scan clears INITIALIZED so the next init retries.
            INITIALIZED.set(false);
            LOGGER.warning("[ImportedTextureManager] Failed to scan import directories: " + e.getMessage());
        }
    }

    private static void scanDirectoryForTextures(Path dir, String category) {
        // Files.walk descends into nested folders, and each file found takes the category of the
        // top-level folder; an error while walking stops only this category.
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.filter(Files::isRegularFile)
                    .filter(ImportedTextureManager::isSupportedImage)
                    .forEach(path -> registerTextureFromFile(path.toFile(), category));
        } catch (Exception e) {
            LOGGER.warning("[ImportedTextureManager] Failed to scan directory " + dir + ": " + e.getMessage());
        }
    }

    /**
     * Registers the texture in the given file and returns its runtime location, or null
     * on failure. Duplicate requests reuse the location reserved by the first owner.
     */
    public static ResourceLocation registerTextureFromFile(File textureFile, String category) {
        if (textureFile == null || !textureFile.isFile()) {
            return null;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getTextureManager() == null) {
            LOGGER.warning("[ImportedTextureManager] Minecraft not ready, deferring texture load: " + textureFile.getName());
            return null;
        }

        ImportedTextureId.Identity identity;
        try {
            identity = ImportedTextureId.forFile(textureFile, category);
        } catch (RuntimeException invalidIdentity) {
            LOGGER.warning("[ImportedTextureManager] Invalid texture id for " + textureFile.getName()
                    + ": " + invalidIdentity.getMessage());
            return null;
        }
        ImportedTextureRegistrationGate.Admission admission;
        ResourceLocation location;
        // Reserve and publish run in one locked step, so the alias maps never point at a ticket
        // the gate has not handed out; only the owner goes on to decode.
        synchronized (LIFECYCLE_LOCK) {
            admission = GATE.reserve(
                    identity.canonicalPath(),
                    identity.canonicalAlias(),
                    identity.legacyAlias(),
                    identity.runtimeLocation().toString());
            // The location comes from the ticket, not the identity, so a second request gets the
            // location of the first reservation.
            location = ResourceLocation.parse(admission.ticket().runtimeLocation());
            if (admission.owner()) {
                publishAliases(admission.ticket(), location);
            }
        }
        // A non-owner returns at once, even while the owner's install is still queued or later
        // fails.
        if (!admission.owner()) {
            return location;
        }
        NativeImage image;
        try (InputStream input = new FileInputStream(identity.canonicalPath().toFile())) {
            image = NativeImage.read(input);
        } catch (Exception decodeFailure) {
            // Rollback withdraws the aliases, so a later lookup may try this file again.
            rollback(admission.ticket(), location);
            LOGGER.warning("[ImportedTextureManager] Failed to decode texture " + textureFile.getName()
                    + ": " + decodeFailure.getMessage());
            return null;
        }

        Runnable install = () -> installOnRenderThread(
                mc, admission.ticket(), location, image, textureFile.getName());
        try {
            // Inline on the render thread, otherwise queued; the returned location may not be
            // installed yet when the caller receives it.
            if (RenderSystem.isOnRenderThread()) {
                install.run();
            } else {
                mc.execute(install);
            }
            return location;
        } catch (RuntimeException dispatchFailure) {
            // The install never ran, so the decoded image is freed here before the ticket is
            // withdrawn.
            closeImage(image);
            rollback(admission.ticket(), location);
            LOGGER.warning("[ImportedTextureManager] Failed to queue texture "
                    + textureFile.getName() + ": " + dispatchFailure.getMessage());
            return null;
        }
    }

    private static void installOnRenderThread(
            Minecraft mc,
            ImportedTextureRegistrationGate.Ticket ticket,
            ResourceLocation location,
            NativeImage image,
            String displayName) {
        RenderSystem.assertOnRenderThread();
        synchronized (LIFECYCLE_LOCK) {
            // A reload or rollback between reservation and this queued task leaves the ticket
            // stale; the image is freed and nothing is registered.
            if (!GATE.isCurrent(ticket)) {
                closeImage(image);
                return;
            }
        }

        DynamicTexture dynamicTexture = null;
        try {
            dynamicTexture = new DynamicTexture(image);
            mc.getTextureManager().register(location, dynamicTexture);
            INSTALLED_TEXTURES.add(location);
            LOGGER.info("[ImportedTextureManager] Registered texture: " + displayName + " -> " + location);
        } catch (RuntimeException installFailure) {
            // Once the DynamicTexture wraps the image, closing the texture frees it; otherwise the
            // image is closed directly, so the image is freed once.
            if (dynamicTexture != null) closeTexture(dynamicTexture);
            else closeImage(image);
            rollback(ticket, location);
            LOGGER.warning("[ImportedTextureManager] Failed to install texture "
                    + displayName + ": " + installFailure.getMessage());
        }
    }

    /**
     * Tries the alias cache, then the absolute path from TextureBindingManager, then the suffix as
     * a path under the import base, then a bare filename in each category. For example,
     * "objanim:imported_texture/block/stone.png" gives suffix "block/stone.png", which resolves to
     * importBase/block/stone.png with category "block".
     */
    public static ResourceLocation getRegisteredTexture(String originalRl) {
        if (originalRl == null) return null;

        // Check cache first
        ResourceLocation registered = REGISTERED_TEXTURES.get(originalRl);
        if (registered != null) return registered;

        // Not in cache - try to find it by checking source map and import directories
        if (!originalRl.startsWith(IMPORTED_PREFIX)) {
            return null;
        }

        // Check source map for the absolute path
        String absolutePath = TextureBindingManager.get(originalRl);
        if (absolutePath != null && !absolutePath.isBlank()) {
            File textureFile = new File(absolutePath);
            if (textureFile.isFile()) {
                ResourceLocation result = registerTextureFromFile(textureFile, detectCategory(textureFile));
                if (result != null) return result;
            }
        }

        String suffix = originalRl.substring(IMPORTED_PREFIX.length());
        // A bare name already marked ambiguous is refused before any disk search.
        if (!suffix.contains("/") && AMBIGUOUS_LEGACY_ALIASES.contains(originalRl)) {
            return null; // Fail closed; duplicate filenames are ambiguous.
        }
        try {
            Path importBase = importBase().toAbsolutePath().normalize();
            Path canonicalCandidate = importBase.resolve(suffix).normalize();
            // Checking startsWith after normalize rejects suffixes such as "../x.png" that would
            // leave the import base.
            if (canonicalCandidate.startsWith(importBase)
                    && Files.isRegularFile(canonicalCandidate)) {
                // The first path segment becomes the category even if it is not one of CATEGORIES;
                // a bare name falls back to detectCategory.
                String category = suffix.indexOf('/') > 0
                        ? suffix.substring(0, suffix.indexOf('/'))
                        : detectCategory(canonicalCandidate.toFile());
                ResourceLocation result = registerTextureFromFile(canonicalCandidate.toFile(), category);
                if (result != null) return result;
            }
            // A qualified suffix that did not match a file is not searched for in other
            // categories.
            if (suffix.contains("/")) return null;
            Path uniqueTexture = null;
            String uniqueCategory = null;
            for (String category : CATEGORIES) {
                Path texture = importBase.resolve(category).resolve(suffix).normalize();
                if (texture.startsWith(importBase) && Files.isRegularFile(texture)) {
                    // A second match means the bare name is ambiguous, so the lookup returns null
                    // rather than picking one.
                    if (uniqueTexture != null) return null;
                    uniqueTexture = texture;
                    uniqueCategory = category;
                }
            }
            if (uniqueTexture == null) return null;
            return registerTextureFromFile(uniqueTexture.toFile(), uniqueCategory);
        } catch (Exception searchFailure) {
            LOGGER.warning("[ImportedTextureManager] Failed to search for texture "
                    + suffix + ": " + searchFailure.getMessage());
            return null;
        }
    }

    /**
     * Falls back to the original location when the name is not imported or cannot be resolved, so
     * a non-null argument never yields null.
     */
    public static ResourceLocation resolveTexture(ResourceLocation original) {
        if (original == null) return null;
        String value = original.toString();

        // Check if it's an imported texture
        if (value.startsWith(IMPORTED_PREFIX)) {
            ResourceLocation resolved = getRegisteredTexture(value);
            if (resolved != null) return resolved;
        }

        return original;
    }

    /**
     * The first match in this order wins: a path containing both /item/ and /block/ gives "block".
     * There is no check for /other/; anything unmatched falls to the default.
     */
    private static String detectCategory(File textureFile) {
        String path = textureFile.getAbsolutePath().toLowerCase().replace('\\', '/');
        if (path.contains("/entity/")) return "entity";
        if (path.contains("/block/")) return "block";
        if (path.contains("/item/")) return "item";
        if (path.contains("/custommodels/")) return "custommodels";
        if (path.contains("/treecut/")) return "treecut";
        return "other";
    }

    /**
     * Get the tree cut ring texture. Creates the treecut directory and copies
     * the default rings.png from the mod resources if it doesn't exist.
     * Returns the ResourceLocation for the registered texture.
     *
     * @return ResourceLocation of the tree cut ring texture, or null if failed
     */
    public static ResourceLocation getTreeCutRingTexture() {
        try {
            Path treecutDir = importBase().resolve("treecut");
            if (!Files.exists(treecutDir)) {
                Files.createDirectories(treecutDir);
                LOGGER.info("[ImportedTextureManager] Created treecut directory: " + treecutDir);
            }

            Path ringsFile = treecutDir.resolve("rings.png");
            // An existing rings.png is left untouched, so a replacement placed there is kept.
            if (!Files.exists(ringsFile)) {
                // Copy default rings.png from mod resources
                try (InputStream input = ImportedTextureManager.class.getResourceAsStream("/assets/objanim/textures/tree/rings.png")) {
                    // If the bundled resource is absent nothing is copied, and the method returns
                    // null unless the file already exists.
                    if (input != null) {
                        Files.copy(input, ringsFile);
                        LOGGER.info("[ImportedTextureManager] Copied default rings.png to: " + ringsFile);
                    }
                }
            }

            if (Files.isRegularFile(ringsFile)) {
                return registerTextureFromFile(ringsFile.toFile(), "treecut");
            }
        } catch (Exception e) {
            LOGGER.warning("[ImportedTextureManager] Failed to load tree cut ring texture: " + e.getMessage());
        }
        return null;
    }

    public static void reload() {
        Minecraft mc = Minecraft.getInstance();
        // Without a client only the flag is cleared, so a later init performs the full scan.
        if (mc == null || mc.getTextureManager() == null) {
            INITIALIZED.set(false);
            return;
        }
        if (!RenderSystem.isOnRenderThread()) {
            // Only the first off-thread call queues a task; the flag is cleared before
            // re-entering, so a reload requested afterwards can queue again.
            if (RELOAD_QUEUED.compareAndSet(false, true)) {
                mc.execute(() -> {
                    RELOAD_QUEUED.set(false);
                    reload();
                });
            }
            return;
        }
        reloadOnRenderThread(mc);
    }

    private static void reloadOnRenderThread(Minecraft mc) {
        RenderSystem.assertOnRenderThread();
        LOGGER.info("[ImportedTextureManager] Reloading imported textures...");
        List<ImportedTextureRegistrationGate.Ticket> priorSources;
        Set<ResourceLocation> oldTextures;
        synchronized (LIFECYCLE_LOCK) {
            // Taking the snapshot before reset lets files registered from outside the import
            // folders, such as binding-map paths, be registered again.
            priorSources = GATE.snapshot();
            GATE.reset();
            oldTextures = Set.copyOf(INSTALLED_TEXTURES);
            INSTALLED_TEXTURES.clear();
            REGISTERED_TEXTURES.clear();
            LEGACY_ALIAS_OWNERS.clear();
            AMBIGUOUS_LEGACY_ALIASES.clear();
            // Reset so that init() below rescans the import directories.
            INITIALIZED.set(false);
        }
        // The cache is cleared before re-registration and again after the rescan, so entries
        // computed while the maps were empty or half filled are dropped.
        try { OBJModel.clearTextureNormalizeCache(); } catch (RuntimeException ignored) {}
        TextureManager textureManager = mc.getTextureManager();
        // Release happens outside the lock but on the render thread, after the set has already
        // been emptied.
        for (ResourceLocation location : oldTextures) textureManager.release(location);
        for (ImportedTextureRegistrationGate.Ticket source : priorSources) {
            Path path = source.canonicalPath();
            if (Files.isRegularFile(path)) {
                registerTextureFromFile(path.toFile(), ImportedTextureRegistrationGate.categoryOf(source));
            }
        }
        // INITIALIZED was cleared above, so init rescans; files re-registered in the loop come
        // back as non-owners and are not decoded twice.
        init();
        try { OBJModel.clearTextureNormalizeCache(); } catch (RuntimeException ignored) {}
    }

    private static void publishAliases(
            ImportedTextureRegistrationGate.Ticket ticket, ResourceLocation location) {
        REGISTERED_TEXTURES.put(ticket.canonicalAlias(), location);
        String legacyAlias = ticket.legacyAlias();
        // When the legacy alias equals the canonical alias, or is already ambiguous, only the
        // canonical alias is published.
        if (legacyAlias.equals(ticket.canonicalAlias())
                || AMBIGUOUS_LEGACY_ALIASES.contains(legacyAlias)) {
            return;
        }
        ImportedTextureRegistrationGate.Ticket previous =
                LEGACY_ALIAS_OWNERS.putIfAbsent(legacyAlias, ticket);
        // A repeat publish by the same ticket counts as no conflict. If two files share one legacy
        // alias, the first publishes it; the second finds a different owner, and the alias is
        // removed and marked ambiguous, while both canonical aliases stay.
        if (previous == null || previous == ticket) {
            REGISTERED_TEXTURES.put(legacyAlias, location);
            return;
        }
        // The legacy name is now ambiguous. Keep both category-qualified aliases
        // intact but make lookups of the legacy name unsuccessful.
        LEGACY_ALIAS_OWNERS.remove(legacyAlias);
        REGISTERED_TEXTURES.remove(legacyAlias);
        if (AMBIGUOUS_LEGACY_ALIASES.add(legacyAlias)) {
            LOGGER.warning("[ImportedTextureManager] Legacy texture alias is ambiguous: "
                    + legacyAlias + "; use the category-qualified alias instead");
        }
    }

    private static void rollback(ImportedTextureRegistrationGate.Ticket ticket, ResourceLocation location) {
        synchronized (LIFECYCLE_LOCK) {
            // When the gate does not cancel the ticket, for example after a reload has reset it,
            // nothing is removed, so a stale ticket cannot strip entries from the new state.
            if (!GATE.cancel(ticket)) return;
            // The two-argument remove deletes the entry only if it still maps to this location.
            REGISTERED_TEXTURES.remove(ticket.canonicalAlias(), location);
            // The legacy alias is removed only when this ticket owns it; the ambiguous set is left
            // as it is.
            if (LEGACY_ALIAS_OWNERS.remove(ticket.legacyAlias(), ticket)) {
                REGISTERED_TEXTURES.remove(ticket.legacyAlias(), location);
            }
            INSTALLED_TEXTURES.remove(location);
        }
        try { OBJModel.clearTextureNormalizeCache(); } catch (RuntimeException ignored) {}
    }

    private static boolean isSupportedImage(Path path) {
        // Locale.ROOT lowercasing makes "A.PNG" match regardless of the default locale.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    private static Path importBase() {
        return FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("import");
    }

    /**
     * Errors are swallowed so that cleanup paths still reach rollback and logging.
     */
    private static void closeImage(NativeImage image) {
        try { image.close(); } catch (RuntimeException ignored) {}
    }

    private static void closeTexture(DynamicTexture texture) {
        try { texture.close(); } catch (RuntimeException ignored) {}
    }
}
