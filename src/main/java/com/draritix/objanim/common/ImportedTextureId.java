/*
 * Derives a stable identity for a texture file from its canonical location rather than from the
 * name the caller supplies. forPath canonicalizes the file and the import base and sanitizes the
 * category. It builds a lowercase resource path relative to the category root, or from the bare
 * file name when the file lies outside that root, and tags it with a short hash of the canonical
 * path. From that it produces a collision-resistant alias, a flat legacy alias and the runtime
 * ResourceLocation.
 */
package com.draritix.objanim.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/** Stable ownership identity for textures discovered inside the Import folder. */
public final class ImportedTextureId {

    private static final String NAMESPACE = "objanim";
    private static final String IMPORTED_ALIAS_PREFIX = NAMESPACE + ":imported_texture/";

    private ImportedTextureId() {
    }

    /**
     * @param canonicalPath physical file identity
     * @param category normalized Import category
     * @param relativePath resource-safe path below the category root
     * @param canonicalAlias collision-safe public identity
     * @param legacyAlias flat alias built from the file name only
     * @param runtimeLocation namespace-qualified Minecraft ResourceLocation
     */
    public record Identity(
        Path canonicalPath,
        String category,
        String relativePath,
        String canonicalAlias,
        String legacyAlias,
        ResourceLocation runtimeLocation
    ) {
    }

    /** Builds identity from the actual file location, not from the caller alone. */
    public static Identity forFile(File file, String requestedCategory) {
        // forFile fixes the import base to config/objanim/import before delegating.
        if (file == null) throw new IllegalArgumentException("texture file is required");
        Path importBase = FMLPaths.CONFIGDIR.get().resolve("objanim").resolve("import");
        return forPath(file.toPath(), requestedCategory, importBase);
    }

    public static Identity forPath(Path file, String requestedCategory, Path importBase) {
        Path canonical = canonicalize(file);
        Path canonicalImportBase = canonicalize(importBase);
        String category = sanitizeCategory(requestedCategory);
        Path categoryRoot = canonicalize(canonicalImportBase.resolve(category));

        String relative;
        // Path.startsWith compares whole name elements, so a file under "blocks2" is not treated
        // as lying under "blocks".
        if (canonical.startsWith(categoryRoot)) {
            String resourceRelative = sanitizeResourcePath(
                categoryRoot.relativize(canonical).toString()
            );
            // Example: root ".../import/blocks" and file ".../blocks/Sub/Stone.PNG" give
            // "sub/stone.png", then "sub/stone_<hash>.png".
            relative = appendStableSuffix(resourceRelative, stablePathHash(canonical));
        } else {
            // Foreign/legacy paths never control the namespace. A stable hash still
            // distinguishes same-named files from different machine locations.
            String baseName = sanitizeResourcePath(canonical.getFileName().toString());
            relative = appendStableSuffix(baseName, stablePathHash(canonical));
        }
        // Covers an empty relative path, using the hash alone as the name.
        if (relative.isBlank()) relative = "texture_" + stablePathHash(canonical) + ".png";

        String legacyName = sanitizeResourcePath(canonical.getFileName().toString());
        String canonicalAlias = IMPORTED_ALIAS_PREFIX + category + "/" + relative;
        // The legacy alias has neither category nor hash, so same-named files in different folders
        // share it.
        String legacyAlias = IMPORTED_ALIAS_PREFIX + legacyName;
        ResourceLocation runtime = ResourceLocation.fromNamespaceAndPath(
            NAMESPACE,
            "objanim_import/" + category + "/" + relative
        );
        return new Identity(canonical, category, relative, canonicalAlias, legacyAlias, runtime);
    }

    /**
     * ResourceLocation paths may contain only [a-z0-9/._-]. Uppercase paths are
     * lowercased so alias, registry key, and runtime ResourceLocation share one identity.
     */
    public static String sanitizeResourcePath(String path) {
        if (path == null) return "";
        // Lowercases, turns backslashes into slashes and spaces and disallowed characters into
        // underscores, collapses repeated slashes and drops leading ones. Example: "\\Tex\\\\My
        // Img!.PNG" gives "tex/my_img_.png". Null gives "".
        String lower = path.toLowerCase(Locale.ROOT).replace('\\', '/').replace(' ', '_');
        StringBuilder out = new StringBuilder(lower.length());
        boolean lastSlash = false;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '/' || c == '_' || c == '-' || c == '.';
            char next = allowed ? c : '_';
            if (next == '/') {
                if (lastSlash) continue;
                lastSlash = true;
            } else {
                lastSlash = false;
            }
            out.append(next);
        }
        while (!out.isEmpty() && out.charAt(0) == '/') out.deleteCharAt(0);
        return out.toString();
    }

    static Path canonicalize(Path path) {
        try {
            // toRealPath resolves symbolic links but fails for a missing file; the fallback then
            // normalizes the absolute path without touching the file system.
            return path.toRealPath().normalize();
        } catch (IOException ignored) {
            return canonicalizeWithoutExistence(path);
        }
    }

    private static Path canonicalizeWithoutExistence(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private static String sanitizeCategory(String category) {
        // Slashes are flattened so the category stays one path segment: "a/b" becomes "a_b". Null
        // or blank input becomes "other".
        String sanitized = sanitizeResourcePath(category == null ? "other" : category)
            .replace('/', '_');
        return sanitized.isBlank() ? "other" : sanitized;
    }

    private static String appendStableSuffix(String fileName, String suffix) {
        int extension = fileName.lastIndexOf('.');
        // A name with no dot, or with only a leading dot, gets the suffix at the end: "stone"
        // gives "stone_<hash>". Otherwise the suffix goes before the last extension.
        if (extension <= 0) return fileName + "_" + suffix;
        return fileName.substring(0, extension) + "_" + suffix + fileName.substring(extension);
    }

    private static String stablePathHash(Path path) {
        String value = path.toString();
        // With backslash separators the path is lowercased first, so paths that differ only in
        // letter case hash the same.
        if (File.separatorChar == '\\') value = value.toLowerCase(Locale.ROOT);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            // Only the first 6 digest bytes are kept, giving 12 hex characters.
            return HexFormat.of().formatHex(digest, 0, 6);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
