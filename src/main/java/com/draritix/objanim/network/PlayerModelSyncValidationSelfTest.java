/*
 * Runs a standalone check of the player-model sync validation from main, without a test framework.
 * Each scenario builds packets from a config or hand-written JSON and calls validate,
 * validateJsonEnvelope or the sync gate, then passes the outcome to check. check throws
 * AssertionError on the first broken expectation, so the final message prints only when every
 * scenario holds. The gate scenario depends on the order of its calls, because commit changes what
 * later preflight calls return.
 */
package com.draritix.objanim.network;

import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.List;

public final class PlayerModelSyncValidationSelfTest
{
    private static final String PLAYER = "11111111-1111-1111-1111-111111111111";
    private static final String OTHER = "22222222-2222-2222-2222-222222222222";

    private PlayerModelSyncValidationSelfTest() {}

    /**
     * Runs the scenarios one after another and stops at the first AssertionError, so a failure
     * hides the results of every scenario after it.
     */
    public static void main(String[] args)
    {
        jsonEnvelopeIsBoundedBeforeParsing();
        acceptsCanonicalPacket();
        rejectsSpoofTamperAndTraversal();
        rejectsSizeDepthBoneAndFiniteLimits();
        enforcesRevisionAndRateGate();
        System.out.println("PlayerModelSyncValidationSelfTest passed");
    }

    private static void jsonEnvelopeIsBoundedBeforeParsing()
    {
        // Unescaped, the text is {"text":"[not nesting]\\\"still text"}. Inside the string, the
        // first backslash escapes the second, and the third escapes the quote. The scanner
        // therefore ignores the brackets and stays in string mode until the final closing quote.
        String allowed = "{\"text\":\"[not nesting]\\\\\\\"still text\"}";
        check(PlayerModelSyncValidation.validateJsonEnvelope(allowed) == null,
                "quoted brackets must not count as JSON nesting");

        // Builds 33 opening brackets. The scanner's stack holds 32, so the 33rd push returns the
        // nesting error before Gson ever sees the text.
        StringBuilder nested = new StringBuilder();
        for (int i = 0; i <= 32; i++) {
            nested.append('[');
        }
        for (int i = 0; i <= 32; i++) {
            nested.append(']');
        }
        check(PlayerModelSyncValidation.validateJsonEnvelope(nested.toString()) != null,
                "over-deep JSON must be rejected before Gson parsing");
        // The '{' is pushed, then ']' expects '[' on top of the stack. The mismatch reports an
        // unbalanced envelope.
        check(PlayerModelSyncValidation.validateJsonEnvelope("{]") != null,
                "unbalanced JSON must be rejected");
    }

    private static void acceptsCanonicalPacket()
    {
        // Uses revision 7, which satisfies the revision >= 1 rule, with the same UUID as the
        // expected sender.
        PlayerModelSyncPacket packet = PlayerModelSyncPacket.fromConfig(PLAYER, safeConfig(), 7L);
        PlayerModelSyncValidation.Result result = PlayerModelSyncValidation.validate(packet, PLAYER);
        check(result.valid(), result.message());
        check(result.config().getModelType() == UnifiedModelConfig.ModelType.STEVE,
                "model type changed");
    }

    private static void rejectsSpoofTamperAndTraversal()
    {
        PlayerModelSyncPacket valid = PlayerModelSyncPacket.fromConfig(PLAYER, safeConfig(), 8L);
        // The packet UUID is PLAYER but the authenticated sender is OTHER, so validate rejects the
        // packet at the sender comparison.
        check(!PlayerModelSyncValidation.validate(valid, OTHER).valid(), "UUID spoof accepted");

        // Keeps the original hash but appends a space to the JSON. The recomputed SHA-256 then no
        // longer equals the carried hash.
        PlayerModelSyncPacket tampered = new PlayerModelSyncPacket(
                valid.playerUuid(), valid.revision(), valid.configHash(),
                valid.configJson() + " ");
        check(!PlayerModelSyncValidation.validate(tampered, PLAYER).valid(),
                "hash mismatch accepted");

        UnifiedModelConfig traversal = safeConfig();
        traversal.setModelPath("../server.properties");
        PlayerModelSyncPacket traversalPacket = PlayerModelSyncPacket.fromConfig(PLAYER, traversal, 9L);
        check(!PlayerModelSyncValidation.validate(traversalPacket, PLAYER).valid(),
                "path traversal accepted");

        UnifiedModelConfig absolute = safeConfig();
        absolute.setAbsoluteFilePath("C:/secret/model.obj");
        PlayerModelSyncPacket absolutePacket = PlayerModelSyncPacket.fromConfig(PLAYER, absolute, 10L);
        check(!PlayerModelSyncValidation.validate(absolutePacket, PLAYER).valid(),
                "absolute local path accepted");
    }

    private static void rejectsSizeDepthBoneAndFiniteLimits()
    {
        // The payload is 262145 one-byte characters, one over MAX_CONFIG_BYTES. Its hash is
        // computed honestly, so only the size check can reject it.
        String oversized = "x".repeat(PlayerModelSyncValidation.MAX_CONFIG_BYTES + 1);
        PlayerModelSyncPacket oversizedPacket = new PlayerModelSyncPacket(
                PLAYER, 11L, PlayerModelSyncValidation.hash(oversized), oversized);
        check(!PlayerModelSyncValidation.validate(oversizedPacket, PLAYER).valid(),
                "oversized payload accepted");

        // Forty wraps around "{}" plus the outer document object give 42 nested braces. The
        // envelope scan stops at the 33rd, before any parsing happens.
        String nested = "{}";
        for (int i = 0; i < 40; i++) {
            nested = "{\"x\":" + nested + "}";
        }
        String deep = "{\"version\":2,\"model_id\":\"" + PLAYER + "\","
                + "\"model_type\":\"STEVE\","
                + "\"model_path\":\"objanim:models/player/test.obj\","
                + "\"nested\":" + nested + "}";
        PlayerModelSyncPacket deepPacket = new PlayerModelSyncPacket(
                PLAYER, 12L, PlayerModelSyncValidation.hash(deep), deep);
        check(!PlayerModelSyncValidation.validate(deepPacket, PLAYER).valid(),
                "deep JSON accepted");

        UnifiedModelConfig tooManyBones = safeConfig();
        UnifiedModelConfig.SkeletonConfig skeleton = new UnifiedModelConfig.SkeletonConfig();
        List<UnifiedModelConfig.BoneConfig> bones = new ArrayList<>();
        // Creates 513 bones, each with a unique name and a head one unit below its tail. The only
        // unusual property of the set is its count.
        for (int i = 0; i <= 512; i++) {
            UnifiedModelConfig.BoneConfig bone = new UnifiedModelConfig.BoneConfig();
            bone.setName("bone_" + i);
            bone.setHead(new UnifiedModelConfig.Vector3f(0.0F, i, 0.0F));
            bone.setTail(new UnifiedModelConfig.Vector3f(0.0F, i + 1, 0.0F));
            bones.add(bone);
        }
        skeleton.setBones(bones);
        tooManyBones.setSkeletonConfig(skeleton);
        PlayerModelSyncPacket bonesPacket = PlayerModelSyncPacket.fromConfig(PLAYER, tooManyBones, 13L);
        check(!PlayerModelSyncValidation.validate(bonesPacket, PLAYER).valid(),
                "bone limit bypassed");

        // Written by hand so the literal 1e400 reaches validate as text. That value exceeds the
        // range of a double.
        String nonFinite = "{\"version\":2,\"model_id\":\"" + PLAYER + "\","
                + "\"model_type\":\"STEVE\",\"model_path\":\"objanim:models/player/test.obj\","
                + "\"animations\":{\"idle\":{\"animation_name\":\"idle\","
                + "\"duration\":1,\"speed\":1e400,\"blend_time\":0.2,\"keyframes\":[]}}}";
        PlayerModelSyncPacket nonFinitePacket = new PlayerModelSyncPacket(
                PLAYER, 14L, PlayerModelSyncValidation.hash(nonFinite), nonFinite);
        check(!PlayerModelSyncValidation.validate(nonFinitePacket, PLAYER).valid(),
                "non-finite number accepted");

        // Each case adds one field to the minimal STEVE document, with a distinct revision and its
        // own failure message.
        rejectRawNested("\"texture_config\":{\"texture_scale\":1e400}", 15L,
                "non-finite texture scale accepted");
        rejectRawNested("\"sound_config\":{\"volume\":-1,\"pitch\":1,\"range\":16}", 16L,
                "negative sound volume accepted");
        rejectRawNested("\"sound_config\":{\"volume\":1,\"pitch\":1,\"range\":1e400}", 17L,
                "non-finite sound range accepted");
        rejectRawNested("\"render_settings\":{\"scale\":{\"x\":1e400,\"y\":1,\"z\":1},"
                + "\"transparency\":1}", 18L, "non-finite render vector accepted");
        rejectRawNested("\"render_settings\":{\"transparency\":1.01}", 19L,
                "out-of-range transparency accepted");
        rejectRawNested("\"behavior_config\":{\"search_radius\":1e400}", 20L,
                "non-finite behavior radius accepted");
        rejectRawNested("\"behavior_config\":{\"drink_priority\":2}", 21L,
                "out-of-range behavior priority accepted");
        rejectRawNested("\"texture_config\":{\"main_texture\":\"../secret.png\","
                + "\"texture_scale\":1}", 22L, "nested texture traversal accepted");
        rejectRawNested("\"sound_config\":{\"ambient_sound\":\"C:/secret.ogg\","
                + "\"volume\":1,\"pitch\":1,\"range\":16}", 23L,
                "nested sound absolute path accepted");
    }

    private static void enforcesRevisionAndRateGate()
    {
        // The gate is built with 100. The expectations below treat 1050 (50 after the accepted
        // update at 1000) as rate-limited and 1151 as accepted.
        PlayerModelSyncGate gate = new PlayerModelSyncGate(100L);
        check(gate.preflight(PLAYER, 1L, 1000L) == PlayerModelSyncGate.Decision.ACCEPT,
                "initial update rejected");
        // The stale-revision and rate-limit expectations that follow depend on this commit having
        // recorded revision 1.
        gate.commit(PLAYER, 1L);
        // Revision 1 is expected to be stale at 1200 even though the time has moved on, so
        // staleness is checked apart from timing.
        check(gate.preflight(PLAYER, 1L, 1200L) == PlayerModelSyncGate.Decision.STALE_REVISION,
                "duplicate revision accepted");
        check(gate.preflight(PLAYER, 2L, 1050L) == PlayerModelSyncGate.Decision.RATE_LIMITED,
                "rate limit bypassed");
        check(gate.preflight(PLAYER, 2L, 1151L) == PlayerModelSyncGate.Decision.ACCEPT,
                "valid later revision rejected");
        gate.commit(PLAYER, 2L);
        // After revision 2 is committed, resending it at 2000 is expected to be stale, well past
        // any interval.
        check(gate.preflight(PLAYER, 2L, 2000L) == PlayerModelSyncGate.Decision.STALE_REVISION,
                "out-of-order revision accepted");
    }

    /**
     * Sets model id and player UUID to PLAYER and the type to STEVE, which is what validate's
     * identity and type checks need to pass. Each caller gets a fresh instance, so changes in one
     * scenario do not leak into another.
     */
    private static UnifiedModelConfig safeConfig()
    {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId(PLAYER);
        config.setPlayerUuid(PLAYER);
        config.setModelType(UnifiedModelConfig.ModelType.STEVE);
        config.setType("steve");
        config.setModelPath("objanim:models/player/test.obj");
        config.setTexturePath("objanim:textures/player/test.png");
        return config;
    }

    private static void rejectRawNested(String nestedField, long revision, String message)
    {
        // Hashes the exact JSON it sends, so the size and hash checks pass and the injected field
        // is the only thing that varies.
        String json = "{\"version\":2,\"model_id\":\"" + PLAYER + "\","
                + "\"player_uuid\":\"" + PLAYER + "\",\"model_type\":\"STEVE\","
                + "\"model_path\":\"objanim:models/player/test.obj\"," + nestedField + "}";
        PlayerModelSyncPacket packet = new PlayerModelSyncPacket(
                PLAYER, revision, PlayerModelSyncValidation.hash(json), json);
        check(!PlayerModelSyncValidation.validate(packet, PLAYER).valid(), message);
    }

    /**
     * Throws directly instead of using assert, so the checks still run when Java assertions are
     * disabled.
     */
    private static void check(boolean condition, String message)
    {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
