/*
 * Checks that the sound manager, the mixin accessor, the client event bus and the mixin config
 * contain the markers of the sound-thread design and lack main-thread dispatch calls. It reads
 * each file as plain text and matches substrings, throwing AssertionError at the first missing or
 * forbidden token and printing OK only after every check passes. A separate pass requires each
 * OpenAL call in the manager to sit inside a static method whose name ends in "OnSoundThread".
 */
package com.draritix.objanim.common.sound;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source contract for the Sound Engine executor and lifecycle binding that
 * cannot be exercised in the lightweight policy check.
 */
public final class CustomSoundPipelineContractSelfTest {
    /**
     * Captures the name of a static method declared with an explicit access modifier. Non-static
     * or package-private methods never match, so a call inside one is attributed to the nearest
     * matching static method above it.
     */
    private static final Pattern STATIC_METHOD = Pattern.compile(
            "(?:public|private|protected)\\s+static\\s+[\\w<>\\[\\], ?]+\\s+(\\w+)\\s*\\(");

    private CustomSoundPipelineContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // Resolved against the working directory, so this must run from the project root; a
        // missing file fails through the IOException from Files.readString.
        Path root = Path.of("src/main");
        String manager = read(root.resolve("java/com/draritix/objanim/common/CustomSoundManager.java"));
        String accessor = read(root.resolve("java/com/draritix/objanim/mixin/SoundEngineExecutorAccessor.java"));
        String clientBus = read(root.resolve("java/com/draritix/objanim/client/ClientModBus.java"));
        String mixins = read(root.resolve("resources/objanim.mixins.json"));

        require(manager, "SoundEngineExecutor", "sound-executor binding");
        require(manager, "CONTEXT_GENERATION", "reload generation");
        require(manager, "forgetOpenAlIdsWithoutDelete", "reload id reset");
        require(manager, "ArrayBlockingQueue", "bounded decode queue");
        require(manager, "IN_FLIGHT", "in-flight decode deduplication");
        require(manager, "alSourcePause", "pause propagation");
        require(manager, "PauseAction.RESUME", "resume propagation");

        require(clientBus, "SoundSource.NEUTRAL", "Minecraft category-volume snapshot");
        require(clientBus, "minecraft.isPaused()", "Minecraft pause snapshot");
        require(clientBus, "ClientPlayerNetworkEvent.LoggingOut", "session logout lifecycle");
        require(clientBus, "CustomSoundManager.clearSoundCache()", "logout sound cleanup");

        // Plain substring checks: a token that appears only in a comment or string literal still
        // counts as present.
        reject(manager, "Minecraft.getInstance()", "main/render-thread dispatch");
        reject(manager, "mc.execute(", "main/render-thread dispatch");
        assertAllOpenAlCallsAreInSoundMethods(manager);
        require(accessor, "@Accessor(\"executor\")", "SoundEngine executor accessor");
        require(clientBus, "SoundEngineLoadEvent", "sound reload event binding");
        require(clientBus, "bindSoundExecutor", "sound executor publication");
        require(mixins, "SoundEngineExecutorAccessor", "client mixin registration");
        System.out.println("CustomSoundPipelineContractSelfTest: OK");
    }

    /**
     * For each "AL10." match, the last declaration found in the text before it is taken as the
     * enclosing method. For example, a call after "private static void stopOnSoundThread(" passes,
     * while one after "public static void play(" fails naming "play". A call with no preceding
     * static method reports null.
     */
    private static void assertAllOpenAlCallsAreInSoundMethods(String source) {
        Matcher calls = Pattern.compile("AL10\\.").matcher(source);
        while (calls.find()) {
            // Rescans the whole prefix for every call, so the cost grows with the number of calls
            // times the file length.
            Matcher methods = STATIC_METHOD.matcher(source.substring(0, calls.start()));
            String nearest = null;
            while (methods.find()) {
                nearest = methods.group(1);
            }
            if (nearest == null || !nearest.endsWith("OnSoundThread")) {
                throw new AssertionError("OpenAL call escaped SoundExecutor method: " + nearest);
            }
        }
    }

    private static String read(Path path) throws IOException {
        return Files.readString(path);
    }

    private static void require(String source, String token, String label) {
        if (!source.contains(token)) {
            throw new AssertionError("Missing " + label + ": " + token);
        }
    }

    private static void reject(String source, String token, String label) {
        if (source.contains(token)) {
            throw new AssertionError("Forbidden " + label + ": " + token);
        }
    }
}
