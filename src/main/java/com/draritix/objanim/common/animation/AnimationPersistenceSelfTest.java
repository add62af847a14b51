/*
 * Runs a fixed chain of checks, started from main, over the animation persistence layer. It covers
 * JSON encoding and decoding, legacy migration, validation limits, animation-set decoding and deep
 * copies, model identity resolution, animation-set removal planning and lookup, bone animation
 * replacement, and atomic file writes. Each check builds its own fixtures from helpers such as
 * fullConfig, keyframe, bone, transform and animationSetDocument, and reports a failure through
 * check, which throws AssertionError. The first failure ends the run, so the success line prints
 * only when every check passed. The bone replacement check works on the shared
 * BoneAnimationManager singleton, and the atomic write check uses a temporary directory on disk.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class AnimationPersistenceSelfTest {

    private AnimationPersistenceSelfTest() {
    }

    /**
     * Runs each check once in the listed order; any AssertionError or I/O exception propagates out
     * of main, skipping the remaining checks and the final message.
     */
    public static void main(String[] args) throws Exception {
        roundTripAllAnimationFields();
        partAnimationAxesRoundTrip();
        boneInterpolationAliasesAreCanonical();
        migrateLegacySparseDefaults();
        rejectInvalidSkeletonAndNumbers();
        rejectRuntimeExpansionBudgets();
        animationSetPrimaryTextureSurvivesRestart();
        animationPlaybackMetadataSurvivesSetRoundTrip();
        modelIdentityIncludesPlayersAndRejectsAmbiguity();
        canonicalAnimationSetDocumentWinsOverStaleDuplicate();
        rejectedCanonicalAnimationSetBlocksLegacyFallback();
        animationSetRemovalIsDeterministicAndHonest();
        boneMapReplacementIsWholesaleAndTransactional();
        atomicReplacementAndStableIds();
        System.out.println("AnimationPersistenceSelfTest passed");
    }

    /**
     * Encodes the fully populated fixture to JSON, decodes it again, and checks field by field
     * that every kind of data survived, including sparse frame numbers, sound fields, pivots, base
     * transforms, skeleton and bone keyframes.
     */
    private static void roundTripAllAnimationFields() {
        UnifiedModelConfig source = fullConfig();
        String json = AnimationDocumentCodec.toJson(source);
        LoadResult<UnifiedModelConfig> decoded = AnimationDocumentCodec.fromJson(json);
        // Stops early with the codec's own message, so later getters are never called on a failed
        // result.
        check(decoded.success(), decoded.message());
        UnifiedModelConfig value = decoded.value();
        check(value.getVersion() == 2, "V2 version missing");
        check("tree_trunk_static".equals(value.getCollisionProfile()), "collision field lost");
        check("objanim:textures/test.png".equals(value.getTexturePath()), "texture field lost");
        check("objanim:textures/bark.png".equals(value.getMaterialTextures().get("bark")), "material texture lost");
        List<UnifiedModelConfig.KeyframeData> global = value.getAnimations().get("idle").getKeyframes();
        // Frames 2 and 17 must come back as stored, not renumbered to 0 and 1 by position.
        check(global.size() == 2 && global.get(0).getFrame() == 2 && global.get(1).getFrame() == 17, "sparse global frames lost");
        UnifiedModelConfig.KeyframeData frame = global.get(1);
        // keyframe(17, 4) sets offsetZ to 4 + 5 = 9, so position.z equal to 9 shows the offset
        // mapped to position; scaleX 1.5 was set directly on that frame.
        check(frame.getScale().x == 1.5f && frame.getPosition().z == 9.0f, "scale/offset lost");
        check(frame.getInterpolation() == UnifiedModelConfig.InterpolationType.SMOOTH, "interpolation lost");
        check("step.ogg".equals(frame.getSoundPath()) && frame.getSoundChance() == 0.25f && "RUNNING".equals(frame.getSoundMode()), "sound fields lost");
        check(value.getModelParts().get("wheel").getPivotPoint().y == 2.0f, "pivot lost");
        check(value.getModelParts().get("wheel").getKeyframeAnimations().get("idle").get(0).getFrame() == 5, "part sparse frame lost");
        // The fixture's global base transform ends with scale (1, 2, 3), so its z is 3; the wheel
        // part base has rotation (9, 8, 7), so its x is 9.
        check(value.getGlobalBaseTransform().scale.z == 3.0f, "global base lost");
        check(value.getPartGlobalTransforms().get("wheel").rotation.x == 9.0f, "part base lost");
        check(value.getSkeletonConfig().getBones().size() == 2, "skeleton lost");
        UnifiedModelConfig.BoneKeyframeConfig boneFrame = value.getBoneAnimations().get("idle")
                .getBoneKeyframes().get("child").get(0);
        // The fixture stored CONSTANT directly, so this confirms the canonical name is kept and
        // that position (4, 5, 6) is read back with x equal to 4.
        check(boneFrame.getFrame() == 13 && boneFrame.getPosition().x == 4.0f
                        && "CONSTANT".equals(boneFrame.getInterpolation()),
                "bone keyframe alias was not canonicalized");
        // Writes a sentinel into the decoded copy; the source must still hold its original value 1
        // from keyframe(2, 1), which proves decode did not share keyframe objects with the source.
        value.getAnimations().get("idle").getKeyframes().get(0).getRotation().x = 999f;
        check(source.getAnimations().get("idle").getKeyframes().get(0).getRotation().x != 999f,
                "decode aliases source data");
    }

    /**
     * Checks that part animations are transposed from the editor's activity-to-part-to-frames
     * shape into the stored part-to-activity shape, and back again.
     */
    private static void partAnimationAxesRoundTrip() {
        PersistedKeyframe idleArm = keyframe(3, 1f);
        PersistedKeyframe walkArm = keyframe(11, 2f);
        PersistedKeyframe idleLeg = keyframe(7, 3f);
        Map<String, Map<String, List<Keyframe>>> editorShape = new LinkedHashMap<>();
        // Map.of has no defined iteration order, so the assertions below compare key sets rather
        // than rely on insertion order.
        editorShape.put("idle", new LinkedHashMap<>(Map.of("arm", List.of(idleArm), "leg", List.of(idleLeg))));
        editorShape.put("walk", new LinkedHashMap<>(Map.of("arm", List.of(walkArm))));

        Map<String, UnifiedModelConfig.ModelPartConfig> encoded =
                AnimationDocumentCodec.encodePartAnimations(editorShape, null);
        check(encoded.keySet().equals(Set.of("arm", "leg")), "activities were stored as model parts");
        check(encoded.get("arm").getKeyframeAnimations().keySet().equals(Set.of("idle", "walk")),
                "parts were stored as animation tracks");
        // The walk arm frame was created at frame 11 and must keep that number after being moved
        // under the arm part.
        check(encoded.get("arm").getKeyframeAnimations().get("walk").get(0).getFrame() == 11,
                "sparse part frame moved during transposition");

        Map<String, Map<String, List<Keyframe>>> decoded =
                AnimationDocumentCodec.decodePartAnimations(encoded);
        check(decoded.keySet().equals(Set.of("idle", "walk")), "decoded outer axis is not activity");
        check(decoded.get("idle").keySet().equals(Set.of("arm", "leg")), "decoded inner axis is not part");
        check(((PersistedKeyframe) decoded.get("walk").get("arm").get(0)).frame == 11, "part roundtrip lost sparse frame");
    }

    /**
     * Verifies three things: bone interpolation aliases are rewritten to canonical names on read,
     * the runtime loader turns those names into enum values, and an unknown name makes the whole
     * document fail.
     */
    private static void boneInterpolationAliasesAreCanonical() {
        // Minimal V2 document with one bone track, root, holding two keyframes that use the alias
        // spellings STEP and SMOOTH.
        String json = """
                {"version":2,"bone_animations":{"idle":{"name":"idle","total_frames":2,"fps":20,
                "bone_keyframes":{"root":[
                {"frame":0,"interpolation":"STEP"},
                {"frame":1,"interpolation":"SMOOTH"}]}}}}
                """;
        LoadResult<UnifiedModelConfig> decoded = AnimationDocumentCodec.fromJson(json);
        check(decoded.success(), decoded.message());
        List<UnifiedModelConfig.BoneKeyframeConfig> frames =
                decoded.value().getBoneAnimations().get("idle").getBoneKeyframes().get("root");
        check("CONSTANT".equals(frames.get(0).getInterpolation()), "STEP alias was not canonicalized");
        check("BEZIER".equals(frames.get(1).getInterpolation()), "SMOOTH alias was not canonicalized");
        // Feeds the decoded config into the runtime converter to prove the canonical strings are
        // ones it understands, not only ones the codec writes.
        BoneAnimationData runtime = UnifiedConfigManager.decodeBoneAnimationConfig("idle",
                decoded.value().getBoneAnimations().get("idle"));
        List<BoneKeyframe> runtimeFrames = runtime.getKeyframes("root");
        check(runtimeFrames.get(0).interpolation == BoneKeyframe.InterpolationType.CONSTANT,
                "canonical CONSTANT was not consumed by the runtime loader");
        check(runtimeFrames.get(1).interpolation == BoneKeyframe.InterpolationType.BEZIER,
                "canonical BEZIER was not consumed by the runtime loader");
        // Only the first keyframe's interpolation changes, so the rejection of this variant comes
        // from the unknown value alone.
        String unknown = json.replace("STEP", "MAGIC");
        check(!AnimationDocumentCodec.fromJson(unknown).success(), "unknown bone interpolation accepted");
    }

    /**
     * Loads a legacy document with camelCase keyframe fields, frameless keyframe lists and a
     * separate partAnimations map, and checks how it is upgraded to the V2 shape.
     */
    private static void migrateLegacySparseDefaults() {
        // The legacy keyframes carry no frame number, scale or interpolation, so the assertions
        // below pin down the defaults filled in for them.
        String legacy = """
                {
                  "modelPath":"objanim:models/entity/legacy.obj",
                  "animations":{"idle":[
                    {"rotationX":1,"offsetY":2,"soundPath":"legacy.ogg","soundChance":0.5,"soundMode":"ANY"},
                    {"rotationX":3}
                  ]},
                  "model_parts":{"arm":{"part_name":"arm","pivot_point":{"x":9,"y":8,"z":7}}},
                  "partAnimations":{"idle":{"arm":[{"rotationZ":7},{"offsetX":4}]}}
                }
                """;
        LoadResult<UnifiedModelConfig> decoded = AnimationDocumentCodec.fromJson(legacy);
        check(decoded.success(), decoded.message());
        UnifiedModelConfig value = decoded.value();
        check(value.getVersion() == 2, "legacy version not migrated");
        List<UnifiedModelConfig.KeyframeData> global = value.getAnimations().get("idle").getKeyframes();
        // Missing frame numbers are taken from list position, so the two idle entries become
        // frames 0 and 1.
        check(global.get(0).getFrame() == 0 && global.get(1).getFrame() == 1, "legacy frame defaults wrong");
        check(global.get(0).getScale().x == 1.0f && global.get(0).getInterpolation() == UnifiedModelConfig.InterpolationType.LINEAR,
                "legacy defaults wrong");
        check("legacy.ogg".equals(global.get(0).getSoundPath()), "legacy sound not migrated");
        // The second legacy arm entry only set offsetX to 4, and that value must land in
        // position.x of the arm's idle track.
        check(value.getModelParts().get("arm").getKeyframeAnimations().get("idle").get(1).getPosition().x == 4.0f,
                "legacy part animation not migrated");
        // The migrated track is merged into the existing arm part, so its pivot (9, 8, 7) from
        // model_parts must survive.
        check(value.getModelParts().get("arm").getPivotPoint().x == 9.0f,
                "legacy part animation migration discarded part metadata");
        // Writing the migrated value and reading it again must still yield exactly two idle
        // keyframes, so a second load neither duplicates nor drops data.
        String secondWrite = AnimationDocumentCodec.toJson(value);
        LoadResult<UnifiedModelConfig> secondRead = AnimationDocumentCodec.fromJson(secondWrite);
        check(secondRead.success()
                        && secondRead.value().getAnimations().get("idle").getKeyframes().size() == 2,
                "migration is not idempotent");
    }

    /**
     * Checks that structurally invalid or out-of-range values are refused, both when decoding JSON
     * and when validating an in-memory config.
     */
    private static void rejectInvalidSkeletonAndNumbers() {
        UnifiedModelConfig cycle = fullConfig();
        // Makes root a child of child while child already names root as its parent, forming a
        // two-bone cycle; the compact JSON must then fail to decode with a message naming the
        // cycle.
        cycle.getSkeletonConfig().getBones().get(0).setParent("child");
        LoadResult<UnifiedModelConfig> cycleResult = AnimationDocumentCodec.fromJson(
                AnimationDocumentCodec.toCompactJson(cycle));
        check(!cycleResult.success() && cycleResult.message().contains("cycle"), "bone cycle accepted");

        // 1e400 exceeds the range of a double, so the speed cannot be read as a finite number.
        String nonFinite = """
                {"version":2,"animations":{"idle":{"animation_name":"idle","duration":1,
                "speed":1e400,"blend_time":0.2,"keyframes":[]}}}
                """;
        check(!AnimationDocumentCodec.fromJson(nonFinite).success(), "non-finite animation value accepted");
        // A version above what the codec supports must be refused rather than read as if it were
        // V2.
        check(!AnimationDocumentCodec.fromJson("{\"version\":999}").success(), "future schema version accepted");

        // Each of the following cases starts from a fresh fullConfig and changes one nested
        // setting, so a failure points to that setting alone.
        UnifiedModelConfig nested = fullConfig();
        UnifiedModelConfig.TextureConfig texture = new UnifiedModelConfig.TextureConfig();
        texture.setTextureScale(Float.POSITIVE_INFINITY);
        nested.setTextureConfig(texture);
        check(!AnimationValidation.validateConfig(nested, false).valid(), "non-finite texture scale accepted");

        nested = fullConfig();
        UnifiedModelConfig.SoundConfig sound = new UnifiedModelConfig.SoundConfig();
        sound.setVolume(-1f);
        nested.setSoundConfig(sound);
        check(!AnimationValidation.validateConfig(nested, false).valid(), "negative sound volume accepted");

        nested = fullConfig();
        UnifiedModelConfig.RenderSettings render = new UnifiedModelConfig.RenderSettings();
        // 1.01 sits just above 1, the edge of the transparency range this case probes.
        render.setTransparency(1.01f);
        nested.setRenderSettings(render);
        check(!AnimationValidation.validateConfig(nested, false).valid(), "out-of-range transparency accepted");

        nested = fullConfig();
        UnifiedModelConfig.BehaviorConfig behavior = new UnifiedModelConfig.BehaviorConfig();
        behavior.setSearchRadius(Float.NaN);
        nested.setBehaviorConfig(behavior);
        check(!AnimationValidation.validateConfig(nested, false).valid(), "non-finite behavior radius accepted");

        nested = fullConfig();
        // Only the sound trigger text of the first idle keyframe is made long, at 513 characters.
        nested.getAnimations().get("idle").getKeyframes().get(0).setSoundTrigger("x".repeat(513));
        check(!AnimationValidation.validateConfig(nested, false).valid(), "oversized packed sound trigger accepted");
    }

    /**
     * Checks that validation refuses configs whose keyframe data would expand into too much
     * runtime data, even when each stored value is small.
     */
    private static void rejectRuntimeExpansionBudgets() {
        UnifiedModelConfig config = new UnifiedModelConfig();
        Map<String, Map<String, List<Keyframe>>> tracks = new LinkedHashMap<>();
        Map<String, List<Keyframe>> parts = new LinkedHashMap<>();
        // Thirteen parts, each with one keyframe at frame 20,000, share a single idle track. The
        // encoded config holds only thirteen keyframes, so the rejection must come from the
        // expanded size, not the stored size.
        for (int index = 0; index < 13; index++) {
            parts.put("part_" + index, List.of(keyframe(20_000, index)));
        }
        tracks.put("idle", parts);
        config.setModelParts(AnimationDocumentCodec.encodePartAnimations(tracks, null));
        check(!AnimationValidation.validateConfig(config, false).valid(), "baked part expansion budget bypassed");

        config = new UnifiedModelConfig();
        UnifiedModelConfig.SkeletonConfig skeleton = new UnifiedModelConfig.SkeletonConfig();
        List<UnifiedModelConfig.BoneConfig> bones = new ArrayList<>();
        // Thirteen bones with no keyframes at all, combined with a declared length of 20,000
        // frames, must still be refused, so the limit depends on the declared pose count.
        for (int index = 0; index < 13; index++) {
            bones.add(bone("bone_" + index, null, index));
        }
        skeleton.setBones(bones);
        config.setSkeletonConfig(skeleton);
        UnifiedModelConfig.BoneAnimationConfig animation = new UnifiedModelConfig.BoneAnimationConfig();
        animation.setName("idle");
        animation.setTotalFrames(20_000);
        animation.setBoneKeyframes(new LinkedHashMap<>());
        config.setBoneAnimations(new LinkedHashMap<>(Map.of("idle", animation)));
        check(!AnimationValidation.validateConfig(config, false).valid(),
                "bone pose expansion budget bypassed");

        // One keyframe at frame 20,000 inside an animation that declares a single frame must be
        // refused, so a small declared total cannot hide a keyframe far beyond it.
        config = new UnifiedModelConfig();
        animation = new UnifiedModelConfig.BoneAnimationConfig();
        animation.setName("idle");
        animation.setTotalFrames(1);
        UnifiedModelConfig.BoneKeyframeConfig outOfDuration =
                new UnifiedModelConfig.BoneKeyframeConfig();
        outOfDuration.setFrame(20_000);
        outOfDuration.setInterpolation("LINEAR");
        animation.setBoneKeyframes(new LinkedHashMap<>(Map.of("root", List.of(outOfDuration))));
        config.setBoneAnimations(new LinkedHashMap<>(Map.of("idle", animation)));
        check(!AnimationValidation.validateConfig(config, false).valid(),
                "bone keyframe bypassed declared duration budget");
    }

    /**
     * Turns the full fixture into an animation-set document and passes it through JSON. It then
     * checks that decoding it as animation-set data keeps the primary and material textures, and
     * that deepCopy shares no mutable state.
     */
    private static void animationSetPrimaryTextureSurvivesRestart() {
        UnifiedModelConfig document = fullConfig();
        document.setAnimationSetId("forest_work");
        document.setType("animation_set");
        // Clears the model type so the document carries only the animation-set type and
        // identifier.
        document.setModelType(null);

        LoadResult<UnifiedModelConfig> restartedDocument =
                AnimationDocumentCodec.fromJson(AnimationDocumentCodec.toJson(document));
        check(restartedDocument.success(), restartedDocument.message());
        AnimationSetManager.SetData restarted =
                UnifiedConfigManager.decodeAnimationSetDocument("forest_work", restartedDocument.value());
        check("objanim:textures/test.png".equals(restarted.texturePath),
                "animation-set primary texture was lost across restart");
        check("objanim:textures/bark.png".equals(restarted.materialTextures.get("bark")),
                "animation-set material texture was lost across restart");

        AnimationSetManager.SetData detached = AnimationSetManager.deepCopy(restarted);
        check("objanim:textures/test.png".equals(detached.texturePath),
                "animation-set deep copy lost primary texture");
        // The wheel pivot starts as (1, 2, 3) from fullConfig; writing 999 into the copy's array
        // must leave the original's first element unchanged, and the same holds for the idle
        // keyframe rotation.
        detached.partPivots.get("wheel")[0] = 999f;
        detached.animations.get("idle").get(0).rotationX = 999f;
        check(restarted.partPivots.get("wheel")[0] != 999f,
                "animation-set deep copy aliases pivot arrays");
        check(restarted.animations.get("idle").get(0).rotationX != 999f,
                "animation-set deep copy aliases keyframes");
    }

    /**
     * Builds three animations, one per loop mode (ONCE, HOLD and PING_PONG), each with distinct
     * playback values, and checks that all of them survive encoding, JSON, set decoding and deep
     * copying.
     */
    private static void animationPlaybackMetadataSurvivesSetRoundTrip() {
        Map<String, List<Keyframe>> frames = new LinkedHashMap<>();
        Map<String, UnifiedModelConfig.AnimationData> metadata = new LinkedHashMap<>();
        UnifiedModelConfig.LoopType[] modes = {
            UnifiedModelConfig.LoopType.ONCE,
            UnifiedModelConfig.LoopType.HOLD,
            UnifiedModelConfig.LoopType.PING_PONG
        };
        // For index 2 this gives activity mode_2 with a keyframe at frame 4 and base 3, duration
        // 42, PING_PONG, speed 2.5, priority 12 and blend time 2.25.
        for (int index = 0; index < modes.length; index++) {
            String activity = "mode_" + index;
            frames.put(activity, List.of(keyframe(2 + index, index + 1f)));
            UnifiedModelConfig.AnimationData value = new UnifiedModelConfig.AnimationData();
            value.setAnimationName(activity);
            value.setDuration(40 + index);
            value.setLoopType(modes[index]);
            value.setSpeed(0.5f + index);
            value.setPriority(10 + index);
            value.setBlendTime(0.25f + index);
            metadata.put(activity, value);
        }
        UnifiedModelConfig document = new UnifiedModelConfig();
        document.setAnimationSetId("metadata_modes");
        document.setType("animation_set");
        document.setModelPath("objanim:models/player/miner.obj");
        document.setSourceModelCategory("players");
        // An opaque model identifier string; it is only compared for equality after the round
        // trip.
        document.setSourceModelId("00000000-0000-0000-0000-000000000001");
        // The two-argument overload pairs each keyframe list with the metadata stored under the
        // same activity name.
        document.setAnimations(AnimationDocumentCodec.encodeGlobalAnimations(frames, metadata));

        LoadResult<UnifiedModelConfig> restarted =
                AnimationDocumentCodec.fromJson(AnimationDocumentCodec.toJson(document));
        check(restarted.success(), restarted.message());
        AnimationSetManager.SetData data =
                UnifiedConfigManager.decodeAnimationSetDocument("metadata_modes", restarted.value());
        check("players".equals(data.sourceModelCategory)
                        && "00000000-0000-0000-0000-000000000001".equals(data.sourceModelId),
                "canonical source model identity was lost");
        for (int index = 0; index < modes.length; index++) {
            UnifiedModelConfig.AnimationData value = data.animationMetadata.get("mode_" + index);
            check(value != null && value.getLoopType() == modes[index], "loop type was reset");
            check(value.getDuration() == 40 + index, "explicit duration was reset");
            // Exact float comparison works here because values like 2.5 and 2.25 are exactly
            // representable, so a lossless round trip reproduces them bit for bit.
            check(value.getSpeed() == 0.5f + index, "speed was reset");
            check(value.getPriority() == 10 + index, "priority was reset");
            check(value.getBlendTime() == 0.25f + index, "blend time was reset");
        }
        AnimationSetManager.SetData detached = AnimationSetManager.deepCopy(data);
        detached.animationMetadata.get("mode_0").setSpeed(99f);
        check(data.animationMetadata.get("mode_0").getSpeed() == 0.5f,
                "animation metadata deep copy aliases source state");
    }

    /**
     * Checks how a model path is resolved to a category and id among candidate configs: a single
     * match wins, two matches fail, and an explicit category and id break the tie.
     */
    private static void modelIdentityIncludesPlayersAndRejectsAmbiguity() {
        String path = "objanim:models/player/miner.obj";
        AnimationModelIdentity.Reference player = new AnimationModelIdentity.Reference(
                "players", "player_one");
        List<AnimationModelIdentity.Candidate> one =
                List.of(new AnimationModelIdentity.Candidate(player, path));
        // Passing null for both category and id makes the resolver infer the identity from the
        // path alone.
        LoadResult<AnimationModelIdentity.Reference> resolved =
                AnimationModelIdentity.resolve(path, null, null, one, null);
        check(resolved.success() && player.equals(resolved.value()),
                "player configs are not part of canonical path resolution");

        AnimationModelIdentity.Reference entity = new AnimationModelIdentity.Reference(
                "entities", "miner_alias");
        List<AnimationModelIdentity.Candidate> ambiguous = List.of(
                new AnimationModelIdentity.Candidate(entity, path),
                new AnimationModelIdentity.Candidate(player, path));
        // Two candidates in different categories share the same path, so inference must fail
        // rather than pick by list order.
        check(!AnimationModelIdentity.resolve(path, null, null, ambiguous, null).success(),
                "ambiguous model path silently selected the first category");

        LoadResult<AnimationModelIdentity.Reference> explicit = AnimationModelIdentity.resolve(
                path, "players", "player_one", ambiguous, null);
        check(explicit.success() && player.equals(explicit.value()),
                "explicit canonical player identity did not resolve ambiguity");
    }

    /**
     * Checks that planning the removal of an animation set finds every matching document in a
     * stable order and labels each with the right action. It also checks that execution attempts
     * every step and reports a partial failure accurately.
     */
    private static void animationSetRemovalIsDeterministicAndHonest() {
        UnifiedModelConfig canonicalRich = animationSetDocument("workday");
        UnifiedModelConfig nonCanonicalRich = animationSetDocument("workday");
        UnifiedModelConfig legacyEntity = animationSetDocument("workday");
        UnifiedModelConfig unrelated = animationSetDocument("other");
        // The candidates are given out of order and include one document for a different set,
        // which the plan must leave out.
        List<AnimationSetRemovalPlan.Candidate> shuffled = List.of(
                new AnimationSetRemovalPlan.Candidate("entities", "miner_model", legacyEntity),
                new AnimationSetRemovalPlan.Candidate(
                        "animation_sets", "set_unrelated", unrelated),
                new AnimationSetRemovalPlan.Candidate(
                        "animation_sets", "zz_noncanonical_storage", nonCanonicalRich),
                new AnimationSetRemovalPlan.Candidate(
                        "animation_sets", "set_canonical_storage", canonicalRich));

        List<AnimationSetRemovalPlan.Operation> operations =
                AnimationSetRemovalPlan.create("workday", shuffled);
        check(operations.size() == 3, "not every matching rich/V1 animation-set document was planned");
        // References take the form category/storageId; the two animation_sets documents come
        // first, in the order shown, followed by the legacy entity document.
        check("animation_sets/set_canonical_storage".equals(operations.get(0).reference())
                        && "animation_sets/zz_noncanonical_storage".equals(operations.get(1).reference())
                        && "entities/miner_model".equals(operations.get(2).reference()),
                "animation-set deletion order is not deterministic or noncanonical storage was skipped");
        // Documents under animation_sets are deleted whole, while the entities document is only
        // cleaned of its animation-set data.
        check(operations.get(0).kind() == AnimationSetRemovalPlan.Kind.DELETE_DOCUMENT
                        && operations.get(1).kind() == AnimationSetRemovalPlan.Kind.DELETE_DOCUMENT
                        && operations.get(2).kind() == AnimationSetRemovalPlan.Kind.CLEAN_LEGACY_DOCUMENT,
                "rich/V1 removal actions were classified incorrectly");

        List<String> attempted = new ArrayList<>();
        // The executor records each reference and fails only the legacy cleanup, so two of the
        // three steps succeed.
        AnimationSetRemovalResult partial = AnimationSetRemovalPlan.execute(operations, operation -> {
            attempted.add(operation.reference());
            if (operation.kind() == AnimationSetRemovalPlan.Kind.CLEAN_LEGACY_DOCUMENT) {
                return SaveResult.failure("fixture write denied", null, null);
            }
            return SaveResult.success(null);
        });
        // All three steps must be attempted even though one failed, so one failure does not leave
        // later documents untouched.
        check(attempted.size() == operations.size(),
                "removal stopped before attempting every document");
        check(!partial.success() && partial.partialFailure()
                        && partial.expectedOperations() == 3 && partial.completedOperations() == 2,
                "partial animation-set deletion was falsely reported as success");
        // The failure message must name the document and carry the executor's cause text, so the
        // failure can be traced.
        check(partial.message().contains("entities/miner_model")
                        && partial.message().contains("fixture write denied"),
                "partial animation-set failure lacks the failed document and cause");

        // Reuses the same plan with an executor that always succeeds; the completed steps must
        // equal the plan size of 3.
        AnimationSetRemovalResult complete = AnimationSetRemovalPlan.execute(operations,
                ignored -> SaveResult.success(null));
        check(complete.success() && complete.completedOperations() == operations.size(),
                "complete multi-document removal was not reported as success");
    }

    /**
     * Checks which of several documents for one animation set is chosen: the one stored under the
     * canonical storage id wins, and without it the choice among animation_sets documents is
     * stable.
     */
    private static void canonicalAnimationSetDocumentWinsOverStaleDuplicate() {
        String name = "forest_work";
        String canonicalStorageId = AnimationIdentity.animationSetStorageId(name);
        UnifiedModelConfig canonical = animationSetDocument(name);
        canonical.setTexturePath("objanim:textures/canonical.png");
        UnifiedModelConfig stale = animationSetDocument(name);
        stale.setTexturePath("objanim:textures/stale.png");

        // The stale entry's id sorts before the canonical id, so picking by plain sort order would
        // choose the wrong one; the texture paths show which document was returned.
        AnimationSetRemovalPlan.Candidate preferred =
                AnimationSetRemovalPlan.preferred(name, List.of(
                        new AnimationSetRemovalPlan.Candidate(
                                "animation_sets", "000_stale_legacy_id", stale),
                        new AnimationSetRemovalPlan.Candidate(
                                "animation_sets", canonicalStorageId, canonical)));
        check(preferred != null && canonicalStorageId.equals(preferred.storageId())
                        && "objanim:textures/canonical.png".equals(preferred.config().getTexturePath()),
                "lexicographically earlier stale rich duplicate beat the canonical saved document");

        // No candidate uses the canonical id here. a_rich is expected over b_rich and over the
        // entities entry even though it holds the stale texture, so the choice follows storage id,
        // not content.
        AnimationSetRemovalPlan.Candidate fallback = AnimationSetRemovalPlan.preferred(name,
                List.of(
                        new AnimationSetRemovalPlan.Candidate("entities", "z_legacy", stale),
                        new AnimationSetRemovalPlan.Candidate("animation_sets", "b_rich", canonical),
                        new AnimationSetRemovalPlan.Candidate("animation_sets", "a_rich", stale)));
        check(fallback != null && "a_rich".equals(fallback.storageId()),
                "noncanonical animation-set fallback is not deterministic");
    }

    /**
     * Checks that when the canonical animation-set document exists but cannot be used, lookup
     * returns nothing and never falls back to older duplicates. A truly missing canonical document
     * still permits the legacy fallback.
     */
    private static void rejectedCanonicalAnimationSetBlocksLegacyFallback() {
        String name = "forest_work";
        UnifiedModelConfig stale = animationSetDocument(name);
        stale.setTexturePath("objanim:textures/stale.png");
        // A one-element array gives the lambda a mutable flag, because locals captured by a lambda
        // must be effectively final.
        boolean[] legacyInvoked = {false};

        // Only confirms that such a canonical document is refused by the codec; the choose call
        // below models that outcome by passing null with the third argument true.
        LoadResult<UnifiedModelConfig> corruptCanonical =
                AnimationDocumentCodec.fromJson("{\"version\":999,\"animation_set_id\":\"forest_work\"}");
        check(!corruptCanonical.success(), "unsupported canonical fixture was unexpectedly valid");
        // The supplier must not run at all here, which the flag checks.
        UnifiedModelConfig rejected = AnimationSetLookupPolicy.choose(
                name, null, true, () -> { legacyInvoked[0] = true; return stale; });
        check(rejected == null && !legacyInvoked[0],
                "rejected canonical storage resurrected a stale noncanonical duplicate");

        UnifiedModelConfig wrongName = animationSetDocument("other");
        // A canonical document for another set name counts as unusable, so the result must be null
        // rather than the fallback.
        rejected = AnimationSetLookupPolicy.choose(name, wrongName, true, () -> stale);
        check(rejected == null, "name-mismatched canonical document fell back to stale data");

        // With null and the third argument false, the supplier's result is returned as is, which
        // the identity check confirms.
        UnifiedModelConfig migrated = AnimationSetLookupPolicy.choose(
                name, null, false, () -> stale);
        check(migrated == stale, "truly absent canonical storage did not permit V1 migration fallback");
    }

    /**
     * Exercises wholesale replacement of a model's bone animations in the shared manager. A new
     * map must replace the old one completely and be stored as copies, and an invalid map must be
     * rejected without touching the live data.
     */
    private static void boneMapReplacementIsWholesaleAndTransactional() {
        String modelPath = "objanim:selftest/bone_replace";
        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        // The manager is a process-wide singleton, so the model path is cleared before the test
        // and again in finally to keep runs independent.
        manager.clearModel(modelPath);
        try {
            BoneAnimationData stale = new BoneAnimationData("stale");
            manager.setAnimation(modelPath, "stale", stale);
            BoneAnimationData fresh = new BoneAnimationData("fresh");
            fresh.setTotalFrames(12);
            // After replacement the earlier stale entry must be gone, not merged with the new map.
            manager.replaceModelData(modelPath, null, Map.of("fresh", fresh));
            check(manager.getAnimation(modelPath, "stale") == null
                            && manager.getAnimation(modelPath, "fresh") != null,
                    "wholesale bone replacement retained a stale animation");
            // The identity comparison shows the manager stores its own copy, so later edits to the
            // caller's object cannot change published data.
            check(manager.getAnimation(modelPath, "fresh") != fresh,
                    "published bone animation aliases staged caller data");

            boolean rejected = false;
            try {
                // An empty animation name makes the staged map invalid, and the manager must throw
                // IllegalArgumentException.
                manager.replaceModelData(modelPath, null,
                        Map.of("", new BoneAnimationData("invalid")));
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            check(rejected, "invalid staged bone map was accepted");
            // After the rejected call exactly one animation, fresh, must remain, which shows
            // validation happens before the live map is changed.
            check(manager.getAnimation(modelPath, "fresh") != null
                            && manager.getAnimationNames(modelPath).size() == 1,
                    "failed bone staging mutated the live animation map");
        } finally {
            manager.clearModel(modelPath);
        }
    }

    /**
     * Minimal animation-set document holding only the visible set name and a model path; callers
     * add fields such as textures as needed.
     */
    private static UnifiedModelConfig animationSetDocument(String visibleName) {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setAnimationSetId(visibleName);
        config.setModelPath("objanim:models/entity/miner.obj");
        return config;
    }

    /**
     * Checks that writeAtomic replaces an existing file's contents without leaving temporary files
     * behind. It also checks that storage ids stay distinct for inputs that differ only in
     * characters a sanitizer could rewrite.
     */
    private static void atomicReplacementAndStableIds() throws Exception {
        Path directory = Files.createTempDirectory("objanim-animation-persistence-");
        Path target = directory.resolve("config.json");
        Files.writeString(target, "old");
        SaveResult saved = AnimationDocumentCodec.writeAtomic(target, "new");
        check(saved.success() && "new".equals(Files.readString(target)), "atomic replacement failed");
        try (Stream<Path> files = Files.list(directory)) {
            // Temporary files are recognized by the .tmp- marker in their names, and none may
            // remain after a successful write.
            check(files.noneMatch(path ->
                            path.getFileName().toString().contains(".tmp-")),
                    "temporary file leaked");
        }
        // a:b and a_b differ only in a colon versus an underscore, yet they must still map to
        // different ids.
        String first = AnimationIdentity.storageId("named_", "a:b");
        String second = AnimationIdentity.storageId("named_", "a_b");
        check(!first.equals(second), "sanitized ids collide");
        // The file is deleted before the directory because deleting a directory that still has
        // entries throws.
        Files.deleteIfExists(target);
        Files.deleteIfExists(directory);
    }

    /**
     * Builds a V2 config that sets each kind of field the round-trip checks inspect: identity,
     * textures, transforms, sparse global and part keyframes, a two-bone skeleton and one bone
     * animation. Several collections are wrapped in LinkedHashMap or ArrayList so later checks can
     * edit the fixture in place.
     */
    private static UnifiedModelConfig fullConfig() {
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setVersion(2);
        config.setModelId("test_model");
        config.setModelType(UnifiedModelConfig.ModelType.ENTITY);
        config.setModelPath("objanim:models/entity/test.obj");
        config.setCollisionProfile("tree_trunk_static");
        config.setTexturePath("objanim:textures/test.png");
        config.setMaterialTextures(new LinkedHashMap<>(Map.of("bark", "objanim:textures/bark.png")));
        config.transform = transform(1, 2, 3, 4, 5, 6, 2, 2, 2);
        config.setGlobalBaseTransform(transform(1, 0, 0, 0, 0, 0, 1, 2, 3));
        config.setPartGlobalTransforms(new LinkedHashMap<>(Map.of("wheel", transform(0, 0, 0, 9, 8, 7, 1, 1, 1))));
        PersistedKeyframe first = keyframe(2, 1);
        PersistedKeyframe second = keyframe(17, 4);
        second.scaleX = 1.5f;
        second.soundPath = "step.ogg";
        second.soundChance = 0.25f;
        second.soundMode = "RUNNING";
        // Only the second keyframe carries sound data, extra scale and SMOOTH interpolation; the
        // first keeps the keyframe defaults for those fields.
        second.interpolation = UnifiedModelConfig.InterpolationType.SMOOTH;
        config.setAnimations(AnimationDocumentCodec.encodeGlobalAnimations(Map.of("idle", List.of(first, second))));
        PersistedKeyframe partFrame = keyframe(5, 2);
        Map<String, Map<String, List<Keyframe>>> partAnimations = Map.of("idle", Map.of("wheel", List.of(partFrame)));
        // The pivot is set after encoding because it lives on the encoded part config; the wheel
        // part comes from the part animation that names it.
        config.setModelParts(AnimationDocumentCodec.encodePartAnimations(partAnimations, null));
        config.getModelParts().get("wheel").setPivotPoint(new UnifiedModelConfig.PivotPoint(1, 2, 3));

        UnifiedModelConfig.BoneConfig root = bone("root", null, 0);
        UnifiedModelConfig.BoneConfig child = bone("child", "root", 1);
        UnifiedModelConfig.SkeletonConfig skeleton = new UnifiedModelConfig.SkeletonConfig();
        skeleton.setName("test");
        // root has no parent and child points at root; rejectInvalidSkeletonAndNumbers later
        // changes root's parent to build a cycle.
        skeleton.setBones(new ArrayList<>(List.of(root, child)));
        config.setSkeletonConfig(skeleton);
        UnifiedModelConfig.BoneKeyframeConfig boneFrame = new UnifiedModelConfig.BoneKeyframeConfig();
        boneFrame.setFrame(13);
        boneFrame.setRotation(new UnifiedModelConfig.Vector3f(1, 2, 3));
        boneFrame.setPosition(new UnifiedModelConfig.Vector3f(4, 5, 6));
        boneFrame.setScale(new UnifiedModelConfig.Vector3f(1, 1.2f, 1));
        boneFrame.setInterpolation("CONSTANT");
        UnifiedModelConfig.BoneAnimationConfig boneAnimation = new UnifiedModelConfig.BoneAnimationConfig();
        boneAnimation.setName("idle");
        boneAnimation.setTotalFrames(20);
        boneAnimation.setFps(20f);
        boneAnimation.setBoneKeyframes(new LinkedHashMap<>(Map.of("child", new ArrayList<>(List.of(boneFrame)))));
        config.setBoneAnimations(new LinkedHashMap<>(Map.of("idle", boneAnimation)));
        return config;
    }

    /**
     * Keyframe fixture whose six channels all derive from one base value: rotation is base, base +
     * 1 and base + 2, and offsets are base + 3, base + 4 and base + 5. For example, keyframe(17,
     * 4) has rotation (4, 5, 6) and offset (7, 8, 9).
     */
    private static PersistedKeyframe keyframe(int frame, float base) {
        PersistedKeyframe value = new PersistedKeyframe(frame);
        value.rotationX = base;
        value.rotationY = base + 1;
        value.rotationZ = base + 2;
        value.offsetX = base + 3;
        value.offsetY = base + 4;
        value.offsetZ = base + 5;
        return value;
    }

    /**
     * Bone fixture whose head is (offset, 0, 0) and whose tail sits one unit up in y. The single
     * vertex-weight key is built by float-to-string concatenation, so offset 1 yields key 1.0,0,0
     * with weight 0.5.
     */
    private static UnifiedModelConfig.BoneConfig bone(String name, String parent, float offset) {
        UnifiedModelConfig.BoneConfig value = new UnifiedModelConfig.BoneConfig();
        value.setName(name);
        value.setParent(parent);
        value.setHead(new UnifiedModelConfig.Vector3f(offset, 0, 0));
        value.setTail(new UnifiedModelConfig.Vector3f(offset, 1, 0));
        value.setVertexWeights(new LinkedHashMap<>(Map.of(offset + ",0,0", 0.5f)));
        return value;
    }

    /**
     * Assembles a Transform from translation, rotation and scale triples passed in that order.
     */
    private static UnifiedModelConfig.Transform transform(
            float ox, float oy, float oz, float rx, float ry, float rz, float sx, float sy, float sz) {
        UnifiedModelConfig.Transform value = new UnifiedModelConfig.Transform();
        value.translation = new UnifiedModelConfig.Vector3f(ox, oy, oz);
        value.rotation = new UnifiedModelConfig.Vector3f(rx, ry, rz);
        value.scale = new UnifiedModelConfig.Vector3f(sx, sy, sz);
        return value;
    }

    /**
     * Throws AssertionError directly, so failures are reported even when JVM assertions are
     * disabled.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
