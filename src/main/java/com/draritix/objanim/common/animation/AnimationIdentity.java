package com.draritix.objanim.common.animation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Stable ids and hashes for animation documents. */
public final class AnimationIdentity {
    private AnimationIdentity() {}

    /** SHA-256 of the UTF-8 text as 64 lowercase hex characters. */
    public static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    public static String animationSetStorageId(String name) {
        return storageId("set_", name);
    }

    /**
     * prefix + the raw id reduced to [a-z0-9_-] + "_" + 12 hex characters of the raw id's hash.
     * The hash keeps ids apart whose readable parts sanitize alike ("a:b" and "a_b").
     */
    public static String storageId(String prefix, String raw) {
        String value = raw == null ? "" : raw;
        String readable = value.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (readable.length() > 64) readable = readable.substring(0, 64);
        return (prefix == null ? "" : prefix) + readable + "_" + sha256(value).substring(0, 12);
    }
}
