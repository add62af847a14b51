/*
 * Checks AnimationPresetLibrary from a plain main method. Each check calls the library's lookup
 * and apply-preview methods with hand-built part lists, maps or skeletons, then hands each
 * expectation to require. require throws an AssertionError at the first failure, so the run stops
 * there, and "OK" is printed only after every check has passed. Together the checks cover the
 * preset catalogue, metadata clamping, the shape and independence of the part and bone drafts, and
 * the statuses returned for inputs the library refuses.
 */
package com.draritix.objanim.client.gui.animator.preset;

import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.animation.PersistedKeyframe;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnimationPresetLibrarySelfTest {
    private AnimationPresetLibrarySelfTest() {}

    /**
     * Part names of a humanoid rig. Every built-in preset is expected to produce a draft from
     * these parts alone.
     */
    private static final List<String> HUMANOID = List.of("root", "body", "head", "arm_left", "arm_right", "leg_left", "leg_right");

    public static void main(String[] args) {
        catalogIsBoundedAndUnique();
        metadataIsClamped();
        partDraftsAreBoundedAndOwned();
        replaceAndInputGuards();
        fallbackTargetsAreCapped();
        quadrupedLocomotionNeedsAllLegs();
        System.out.println("AnimationPresetLibrarySelfTest: OK");
    }

    private static void catalogIsBoundedAndUnique() {
        Set<String> ids = new HashSet<>();
        for (AnimationPresetLibrary.PresetInfo info : AnimationPresetLibrary.list()) {
            // HashSet.add returns false for an id already seen, which is how a duplicate id is
            // caught.
            require(ids.add(info.id()), "duplicate preset id " + info.id());
            int duration = info.metadata().durationFrames();
            require(duration >= 1 && duration <= AnimationPresetLibrary.MAX_DURATION_FRAMES, "preset duration out of range: " + info.id());
        }
        // The count of built-in presets is fixed here, so adding or removing a preset means
        // changing this number.
        require(ids.size() == 12, "expected twelve built-in presets");
        // Lookups trim and lower-case the id.
        require(AnimationPresetLibrary.find(" OBJANIM:Walk ").map(AnimationPresetLibrary.PresetInfo::id)
                .filter(AnimationPresetLibrary.ID_WALK::equals).isPresent(), "padded upper-case id not found");
        // An id that is not in the catalogue must come back as an empty Optional.
        require(AnimationPresetLibrary.find("objanim:fly").isEmpty(), "unknown id found");
    }

    private static void metadataIsClamped() {
        // Every argument is out of range on purpose: 500 frames, NaN fps, speed 0, a null loop
        // type, priority 250 and blend -1. The record must clamp them to 240 frames, 20 fps, 0.01
        // speed, LOOP, priority 100 and blend 0.
        AnimationPresetLibrary.PresetMetadata m = new AnimationPresetLibrary.PresetMetadata(500, Float.NaN, 0f, null, 250, -1f);
        require(m.durationFrames() == AnimationPresetLibrary.MAX_DURATION_FRAMES, "duration not clamped to 240");
        require(m.fps() == 20f, "non-finite fps must take the fallback");
        require(m.speed() == 0.01f, "speed not clamped");
        require(m.loopType() == UnifiedModelConfig.LoopType.LOOP, "null loop type must become LOOP");
        require(m.priority() == 100 && m.blendTime() == 0f, "priority or blend not clamped");
    }

    private static void partDraftsAreBoundedAndOwned() {
        for (AnimationPresetLibrary.PresetInfo info : AnimationPresetLibrary.list()) {
            // The plain case: no selected parts, a blank activity, no existing tracks and no
            // Replace. It must succeed for every preset.
            var result = AnimationPresetLibrary.previewApplyParts(info.id(), HUMANOID, List.of(), null, null, false);
            require(result.ready(), "humanoid parts gave no draft for " + info.id());
            require(info.defaultActivity().equals(result.targetActivity()), "blank activity must take the preset default");
            for (var track : result.draft().entrySet()) {
                List<Keyframe> keys = track.getValue();
                require(!keys.isEmpty() && keys.size() <= AnimationPresetLibrary.MAX_KEYS_PER_TRACK, "track size out of range");
                int last = -1;
                for (Keyframe key : keys) {
                    // Key frames must rise strictly and stay below the duration. A 40-frame
                    // preset, for example, allows keys at frames 0..39 only, and two keys on the
                    // same frame fail the check.
                    int frame = ((PersistedKeyframe) key).frame;
                    require(frame > last && frame < info.metadata().durationFrames(), "keys not ascending inside the duration");
                    last = frame;
                }
            }
        }
        // Two previews of the same preset, so the check can see whether separate drafts share
        // keyframe objects.
        var first = AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, HUMANOID, List.of(), "walk", null, false);
        var second = AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, HUMANOID, List.of(), "walk", null, false);
        PersistedKeyframe a = (PersistedKeyframe) first.draft().get("arm_left").get(0);
        PersistedKeyframe b = (PersistedKeyframe) second.draft().get("arm_left").get(0);
        require(a != b, "drafts share keyframe objects");
        // Editing one draft's key must leave the other draft untouched. If the two drafts shared
        // an instance, both would read 999.
        a.rotationX = 999f;
        require(b.rotationX != 999f, "editing one draft changed another");
        // Built-in keys ease in and out, which part keyframes carry as SMOOTH.
        require(b.interpolation == UnifiedModelConfig.InterpolationType.SMOOTH, "ease key not mapped to SMOOTH");
    }

    private static void replaceAndInputGuards() {
        // One existing track on arm_left, a part the walk preset also writes, is enough to require
        // confirmation.
        Map<String, List<Keyframe>> existing = Map.of("arm_left", List.of(new PersistedKeyframe(0)));
        var blocked = AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, HUMANOID, List.of(), "walk", existing, false);
        // Without Replace the preview reports REPLACE_REQUIRED and carries no draft at all, not a
        // partial one.
        require(blocked.status() == AnimationPresetLibrary.ApplyStatus.REPLACE_REQUIRED && blocked.draft() == null, "existing tracks replaced without Replace");
        require(AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, HUMANOID, List.of(), "walk", existing, true).ready(),
                "confirmed Replace gave no draft");
        require(AnimationPresetLibrary.previewApplyParts("objanim:fly", HUMANOID, List.of(), null, null, false).status()
                == AnimationPresetLibrary.ApplyStatus.UNKNOWN_PRESET, "unknown preset accepted");
        // An activity of 129 characters must be rejected with INVALID_ACTIVITY.
        require(AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, HUMANOID, List.of(), "x".repeat(129), null, false).status()
                == AnimationPresetLibrary.ApplyStatus.INVALID_ACTIVITY, "over-long activity accepted");
        // With nothing selected, part names that match no role must give NO_TARGETS.
        require(AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_WALK, List.of("gizmo", "lamp"), List.of(), null, null, false).status()
                == AnimationPresetLibrary.ApplyStatus.NO_TARGETS, "unrecognised parts gave targets");
    }

    private static void fallbackTargetsAreCapped() {
        List<String> parts = new ArrayList<>();
        // Sixty-four names, p00..p63. Passing the same list as the selection makes every one of
        // them a fallback candidate.
        for (int i = 0; i < 64; i++) parts.add(String.format("p%02d", i));
        var result = AnimationPresetLibrary.previewApplyParts(AnimationPresetLibrary.ID_IDLE_BREATHE, parts, parts, null, null, false);
        require(result.ready(), "selected fallback parts gave no draft");
        // Only MAX_SELECTED_FALLBACKS of the 64 may become tracks, and that cap must also fit
        // within the output track limit.
        require(result.draft().size() == BoneRoleResolver.MAX_SELECTED_FALLBACKS
                && result.draft().size() <= AnimationPresetLibrary.MAX_OUTPUT_TRACKS, "fallback targets not capped");
    }

    private static void quadrupedLocomotionNeedsAllLegs() {
        Skeleton partial = new Skeleton("dog");
        // Only three legs are created, so the rig lacks rear_right_leg.
        for (String name : List.of("body", "front_left_leg", "front_right_leg", "rear_left_leg")) partial.createBone(name);
        var refused = AnimationPresetLibrary.previewApplyBones(AnimationPresetLibrary.ID_WALK, partial, List.of(), null, null, false);
        require(refused.status() == AnimationPresetLibrary.ApplyStatus.NO_TARGETS, "partial quadruped walk accepted");

        // Adding the fourth leg to the same skeleton must turn the refusal into a draft.
        partial.createBone("rear_right_leg");
        var walk = AnimationPresetLibrary.previewApplyBones(AnimationPresetLibrary.ID_WALK, partial, List.of(), null, null, false);
        require(walk.ready(), "complete quadruped walk refused");
        BoneAnimationData draft = walk.draft();
        // The bone draft must carry the preset's frame count and its loop flag.
        require(draft.getTotalFrames() == walk.metadata().durationFrames() && draft.isLoop(), "bone draft lost preset timing");
        for (List<BoneKeyframe> keys : draft.getAllKeyframes().values()) {
            require(keys.size() <= AnimationPresetLibrary.MAX_KEYS_PER_TRACK, "bone track too long");
        }
    }

    private static void require(boolean condition, String message) {
        // AssertionError is thrown directly, so the checks run whether or not the JVM has
        // assertions enabled.
        if (!condition) throw new AssertionError(message);
    }
}
