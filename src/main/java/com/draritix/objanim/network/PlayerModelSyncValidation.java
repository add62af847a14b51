package com.draritix.objanim.network;

import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.AnimationIdentity;
import com.draritix.objanim.common.animation.AnimationValidation;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class PlayerModelSyncValidation
{
    public static final int MAX_CONFIG_BYTES = 256 * 1024;
    public static final int MAX_UUID_CHARS = 36;
    public static final int HASH_CHARS = 64;
    public static final int MAX_NETWORK_STRING = 512;

    private PlayerModelSyncValidation()
    {
        // Utility class.
    }

    public record Result(boolean valid, String message, UnifiedModelConfig config)
    {
        static Result reject(String message) { return new Result(false, message, null); }
        static Result accept(UnifiedModelConfig config) { return new Result(true, "ok", config); }
    }

    public static Result validate(PlayerModelSyncPacket packet, String expectedSenderUuid)
    {
        if (packet == null) {
            return Result.reject("packet is null");
        }

        String packetUuid = canonicalUuid(packet.playerUuid());
        if (packetUuid == null) {
            return Result.reject("invalid player UUID");
        }
        if (expectedSenderUuid != null
                && !packetUuid.equals(canonicalUuid(expectedSenderUuid))) {
            return Result.reject("player UUID does not match authenticated sender");
        }

        if (packet.revision() < 1L) {
            return Result.reject("invalid revision");
        }

        String hash = packet.configHash();
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            return Result.reject("invalid config hash");
        }

        String json = packet.configJson();
        if (json == null) {
            return Result.reject("config JSON is null");
        }
        int bytes = json.getBytes(StandardCharsets.UTF_8).length;
        if (bytes == 0 || bytes > MAX_CONFIG_BYTES) {
            return Result.reject("config payload exceeds byte limit");
        }
        if (!AnimationIdentity.sha256(json).equals(hash)) {
            return Result.reject("config hash mismatch");
        }
        String envelopeError = validateJsonEnvelope(json);
        if (envelopeError != null) {
            return Result.reject(envelopeError);
        }

        try {
            var root = JsonParser.parseString(json);
            String stringError = validateStrings(root, 0);
            if (stringError != null) {
                return Result.reject(stringError);
            }
        } catch (RuntimeException exception) {
            return Result.reject("malformed JSON");
        }

        LoadResult<UnifiedModelConfig> decoded = AnimationDocumentCodec.fromJson(json, true);
        if (!decoded.success()) {
            return Result.reject(decoded.message());
        }
        UnifiedModelConfig config = decoded.value();
        if (config.getModelType() != null
                && config.getModelType() != UnifiedModelConfig.ModelType.STEVE) {
            return Result.reject("network model must be STEVE type");
        }
        if (config.getModelId() != null && !config.getModelId().isBlank()
                && !packetUuid.equals(canonicalUuid(config.getModelId()))) {
            return Result.reject("config model id does not match packet UUID");
        }
        if (config.getPlayerUuid() != null && !config.getPlayerUuid().isBlank()
                && !packetUuid.equals(canonicalUuid(config.getPlayerUuid()))) {
            return Result.reject("config player UUID does not match packet UUID");
        }
        String pathError = validateResourcePaths(config);
        if (pathError != null) {
            return Result.reject(pathError);
        }
        return Result.accept(config);
    }

    public static String canonicalUuid(String value)
    {
        if (value == null || value.length() > MAX_UUID_CHARS) {
            return null;
        }
        try {
            return UUID.fromString(value).toString();
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public static String hash(String json)
    {
        return AnimationIdentity.sha256(json);
    }

    private static String validateStrings(JsonElement element, int depth)
    {
        if (depth > 32) {
            return "JSON nesting exceeds network limit";
        }
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString();
                if (value.length() > MAX_NETWORK_STRING || value.indexOf('\u0000') >= 0) {
                    return "string exceeds network limit";
                }
            }
            return null;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                String error = validateStrings(child, depth + 1);
                if (error != null) {
                    return error;
                }
            }
            return null;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().length() > 128) {
                    return "JSON key exceeds network limit";
                }
                String error = validateStrings(entry.getValue(), depth + 1);
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    static String validateJsonEnvelope(String json)
    {
        char[] stack = new char[32];
        int top = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char value = json.charAt(i);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (value == '\\') {
                    escaped = true;
                } else if (value == '"') {
                    inString = false;
                }
                continue;
            }
            if (value == '"') {
                inString = true;
            } else if (value == '{' || value == '[') {
                if (top >= stack.length) {
                    return "JSON nesting exceeds network limit";
                }
                stack[top++] = value;
            } else if (value == '}' || value == ']') {
                if (top == 0) {
                    return "unbalanced JSON envelope";
                }
                char expected = value == '}' ? '{' : '[';
                if (stack[--top] != expected) {
                    return "unbalanced JSON envelope";
                }
            }
        }
        return inString || escaped || top != 0 ? "unbalanced JSON envelope" : null;
    }

    private static String validateResourcePaths(UnifiedModelConfig config)
    {
        if (config.getMaterialTextures() != null) {
            for (Map.Entry<String, String> entry : config.getMaterialTextures().entrySet()) {
                if (entry.getKey() == null || entry.getKey().length() > 128
                        || !safeOptionalPath(entry.getValue())) {
                    return "unsafe material texture path";
                }
            }
        }

        UnifiedModelConfig.TextureConfig textureConfig = config.getTextureConfig();
        if (textureConfig != null) {
            if (!safeOptionalPath(textureConfig.getMainTexture())
                    || !safeOptionalPath(textureConfig.getEmissionTexture())
                    || !safeOptionalPath(textureConfig.getNormalMap())
                    || !safeOptionalPath(textureConfig.getSpecularMap())) {
                return "unsafe texture path";
            }
            if (textureConfig.getPartTextures() != null) {
                for (Map.Entry<String, String> entry : textureConfig.getPartTextures().entrySet()) {
                    if (entry.getKey() == null || entry.getKey().length() > 128
                            || !safeOptionalPath(entry.getValue())) {
                        return "unsafe part texture path";
                    }
                }
            }
        }

        UnifiedModelConfig.SoundConfig soundConfig = config.getSoundConfig();
        if (soundConfig != null) {
            if (!safeOptionalPath(soundConfig.getAmbientSound())) {
                return "unsafe ambient sound path";
            }
            if (!safePathMap(soundConfig.getAnimationSounds())
                    || !safePathMap(soundConfig.getInteractionSounds())) {
                return "unsafe sound path";
            }
        }
        return null;
    }

    private static boolean safePathMap(Map<String, String> paths)
    {
        if (paths == null) {
            return true;
        }
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() > 128
                    || !safeOptionalPath(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean safeOptionalPath(String path)
    {
        return path == null || path.isBlank()
                || AnimationValidation.isSafeNetworkPath(path);
    }
}
