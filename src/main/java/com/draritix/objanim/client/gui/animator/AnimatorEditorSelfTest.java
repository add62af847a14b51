/*
 * Runs a chain of contract checks over the animator editor: panel layout, inspector scrolling, the
 * playback session, activity collection, sparse keyframe tracks and their codec, set staging and
 * buffer replacement, per-clip runtime clocks, metadata-driven preview, unpublished bone drafts,
 * live refresh cadence and timeline pixel math. Each check builds its own inputs, calls the editor
 * code and stops the run by throwing AssertionError at the first unmet condition. Checks that
 * touch the shared BoneAnimationManager singleton use their own model paths and clear their
 * skeleton and animation entries at the end, so later checks see an empty registry for those
 * paths.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.client.gui.animator.preset.AnimationPresetLibrarySelfTest;
import com.draritix.objanim.client.gui.animator.preset.PresetReplaceConfirmationSelfTest;
import com.draritix.objanim.client.gui.animator.preset.PresetUndoRevisionGuardSelfTest;
import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.PersistedKeyframe;
import com.draritix.objanim.common.animation.runtime.PlaybackClock;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lightweight assertions for animator editor contracts. */
public final class AnimatorEditorSelfTest {
    /**
     * Holds only static checks and is never instantiated.
     */
    private AnimatorEditorSelfTest() {}

    /**
     * Local checks run first, then the nested self-tests; any failure escapes main as an
     * AssertionError, so the OK line prints only after every check passed.
     */
    public static void main(String[] args) {
        testLayouts();
        testScroll();
        testPlayback();
        testActivityUnion();
        testSparseTracksAndCodecRoundTrip();
        testTransactionalSetReplacement();
        testFailedLoadStaging();
        testIndependentRuntimeClocks();
        testPlaybackMetadataPreview();
        testEditorLocalBoneDraft();
        testCadence();
        testTimeline();

        // Each nested self-test is started through its own main with an empty argument array.
        InspectorSectionLayoutSelfTest.main(new String[0]);
        AnimationPresetLibrarySelfTest.main(new String[0]);
        PresetReplaceConfirmationSelfTest.main(new String[0]);
        PresetUndoRevisionGuardSelfTest.main(new String[0]);
        ViewportFitScaleSelfTest.main(new String[0]);
        PartHierarchyListLayoutSelfTest.main(new String[0]);
        EditorRenderOrderContractSelfTest.main(new String[0]);
        NormalApplyAnimationRoundTripSelfTest.main(new String[0]);

        System.out.println("AnimatorEditorSelfTest: OK");
    }

    /**
     * Sizes range from a tiny 240x150 window up to 1920x1080, including odd heights such as 505
     * and 1009. For each size the columns must run left to right as hierarchy, viewport and
     * inspector, with the timeline below the viewport, and every panel must stay inside the
     * window.
     */
    private static void testLayouts() {
        int[][] sizes = {{240, 150}, {320, 180}, {480, 270}, {854, 480},
            {960, 505}, {1920, 1009}, {1920, 1080}};
        for (int[] size : sizes) {
            AnimatorLayout l = AnimatorLayout.compute(size[0], size[1]);
            require(l.hierarchy.x() >= 0 && l.hierarchy.right() <= size[0], "hierarchy bounds");
            require(l.viewport.x() >= l.hierarchy.right(), "column ordering");
            require(l.inspector.x() >= l.viewport.right(), "inspector ordering");
            require(l.inspector.right() <= size[0], "inspector bounds");
            require(l.timeline.y() >= l.viewport.bottom(), "timeline ordering");
            require(l.toolbar.bottom() <= size[1], "toolbar bounds");
            // The live preview inset must lie wholly inside the viewport on both axes.
            AnimatorLayout.Rect inset = l.liveInset();
            require(inset.x() >= l.viewport.x() && inset.right() <= l.viewport.right(), "inset x");
            require(inset.y() >= l.viewport.y() && inset.bottom() <= l.viewport.bottom(), "inset y");
            // Row and scrollbar positions are derived from the hierarchy panel's x and width
            // alone, so they are checked against that panel's edges. The scrollbar x must be
            // strictly less than the right edge so it stays inside the panel.
            int rowLeft = AnimatorLayout.selectionListRowLeft(l.hierarchy.x(), l.hierarchy.width());
            int rowWidth = AnimatorLayout.selectionListRowWidth(l.hierarchy.width());
            int scrollbarX = AnimatorLayout.selectionListScrollbarX(l.hierarchy.x(), l.hierarchy.width());
            require(rowLeft >= l.hierarchy.x()
                            && rowLeft + rowWidth <= l.hierarchy.right(),
                    "hierarchy row clipped outside panel");
            require(scrollbarX >= l.hierarchy.x()
                            && scrollbarX < l.hierarchy.right(),
                    "hierarchy scrollbar outside panel");
        }
    }

    /**
     * With a visible extent of 100 and content of 380 the maximum offset is 380 - 100 = 280;
     * oversized scrolls in either direction must clamp to 280 and 0, and the thumb keeps a
     * 12-pixel minimum.
     */
    private static void testScroll() {
        InspectorScrollModel s = new InspectorScrollModel();
        s.configure(100, 380);
        require(s.maxOffset() == 280, "scroll extent");
        s.scrollBy(1000);
        require(s.offset() == 280, "scroll upper clamp");
        s.scrollBy(-2000);
        require(s.offset() == 0, "scroll lower clamp");
        require(s.thumbHeight(100) >= 12, "thumb minimum");
    }

    /**
     * If the playhead counts 20 fps frames, 25 ms of play from frame 9 adds 0.5 frame (about 9.5).
     * A further 50 ms gives 10.5, which wraps to 0.5 in a 10-frame loop and equals 5.25 frames at
     * 10 fps, matching both frameAt expectations.
     */
    private static void testPlayback() {
        AnimatorEditorSession s = new AnimatorEditorSession("m", "walk");
        s.seekFrame(9.0, 20.0, 10);
        long beforePlay = s.revision();
        s.setPlaying(true, 1_000_000_000L);
        // The revision counter is what tells the live inset to redraw, so starting and stopping
        // playback must bump it, while repeating the same state must not.
        require(s.revision() > beforePlay, "play transition dirties live inset");
        s.advanceTime(1_025_000_000L);
        require(s.playhead() > 9.4 && s.playhead() < 9.6, "fraction retained");
        s.advanceTime(1_075_000_000L);
        require((int) s.frameAt(20.0, 10, true) == 0, "loop mapping");
        require((int) s.frameAt(10.0, 40, false) == 5, "independent fps/hold mapping");
        long beforePause = s.revision();
        s.setPlaying(false, 1_075_000_001L);
        require(s.revision() > beforePause, "pause transition dirties exact final inset pose");
        long afterPause = s.revision();
        s.setPlaying(false, 1_075_000_002L);
        require(s.revision() == afterPause, "unchanged playback state does not churn revisions");
        // Seeking in a clip with zero frames must still land on frame 0, and switching activity
        // resets the frame to 0.
        s.seekFrame(5.0, 20.0, 0);
        require(s.frame() == 0, "zero frames");
        s.setActivity("attack");
        require(s.frame() == 0 && "attack".equals(s.activity()), "activity reset");
    }

    /**
     * An activity whose global track list is empty still counts, because its key is present. Bone
     * names are trimmed and blank names dropped, and the default list keeps its order at the
     * front.
     */
    private static void testActivityUnion() {
        List<String> activities = EditorActivityCatalog.collect(
            List.of("idle", "walk"),
            Map.of("global_only", List.of()),
            Map.of("part_only", Map.<String, List<Keyframe>>of()),
            List.of("bone_only", "  bone_trimmed  ", ""),
            "current_only");
        require(activities.subList(0, 2).equals(List.of("idle", "walk")),
                "default activity order stays stable");
        require(activities.containsAll(List.of("global_only", "part_only",
                        "bone_only", "bone_trimmed", "current_only")),
                "activity cycle includes global, part, bone and current tracks");
        require(!activities.contains(""), "activity cycle rejects blank names");
    }

    /**
     * Keyframes are added out of order (17, then 2) so normalizeAndSort has to reorder them.
     * Duration is the highest frame plus one: 17 + 1 = 18.
     */
    private static void testSparseTracksAndCodecRoundTrip() {
        List<Keyframe> frames = new ArrayList<>();
        PersistedKeyframe late = new PersistedKeyframe(17);
        late.offsetX = 17.0f;
        PersistedKeyframe early = new PersistedKeyframe(2);
        early.offsetX = 2.0f;
        frames.add(late);
        frames.add(early);
        SparseKeyframeTrack.normalizeAndSort(frames);

        require(SparseKeyframeTrack.frameOf(frames.get(0), 0) == 2, "sparse sort");
        require(SparseKeyframeTrack.durationFrames(frames) == 18, "sparse max+1 duration");
        // Exact lookup must return the very instance stored at frame 17, checked by reference.
        require(SparseKeyframeTrack.exact(frames, 17) == late, "exact sparse lookup");

        // Inserting at frame 9 must land between 2 and 17 (index 1). The frame-number list must
        // track the insert and later removals, even though the object inserted is the one already
        // stored at frame 2.
        SparseKeyframeTrack.put(frames, 9, early);
        require(SparseKeyframeTrack.exactIndex(frames, 9) == 1,
                "sorted sparse insert");
        require(SparseKeyframeTrack.frameNumbers(frames).equals(
                        List.of(2, 9, 17)),
                "sparse sidecar follows sorted insert");
        require(SparseKeyframeTrack.remove(frames, 9), "exact sparse remove");
        require(SparseKeyframeTrack.frameNumbers(frames).equals(List.of(2, 17)),
                "sparse sidecar follows exact remove");
        // Removing a frame that holds no keyframe returns false and leaves the track unchanged.
        require(!SparseKeyframeTrack.remove(frames, 8),
                "missing sparse remove is no-op");

        // Part data is keyed activity first, then part; after encode and decode the second arm
        // keyframe must still be frame 23, so the nesting order comes back unchanged.
        Map<String, List<Keyframe>> global = Map.of("walk", frames);
        Map<String, Map<String, List<Keyframe>>> parts = Map.of(
            "walk", Map.of("arm", List.of(
                new PersistedKeyframe(5), new PersistedKeyframe(23))));

        Map<String, List<Keyframe>> globalRoundTrip =
            AnimationDocumentCodec.decodeGlobalAnimations(
                AnimationDocumentCodec.encodeGlobalAnimations(global));
        Map<String, Map<String, List<Keyframe>>> partRoundTrip =
            AnimationDocumentCodec.decodePartAnimations(
                AnimationDocumentCodec.encodePartAnimations(parts, Map.of()));

        require(SparseKeyframeTrack.frameOf(globalRoundTrip.get("walk").get(1), 1) == 17,
                "global sparse frame roundtrip");
        require(SparseKeyframeTrack.frameOf(partRoundTrip.get("walk")
                        .get("arm").get(1), 1) == 23,
                "activity-major part roundtrip without double transpose");
    }

    /**
     * The nine transform floats read back with translation Y in the fifth slot and scale Z in the
     * ninth: 15 and 5 for the model transform, 5 and 2.5 for the global base transform.
     */
    private static void testTransactionalSetReplacement() {
        AnimationSetManager.SetData source = new AnimationSetManager.SetData();
        source.name = "roundtrip";
        source.modelPath = "objanim:test/editor.obj";
        source.texturePath = "objanim:textures/entity/editor_primary.png";
        source.animations = new LinkedHashMap<>();
        source.animations.put("walk", new ArrayList<>(List.of(
            new PersistedKeyframe(2), new PersistedKeyframe(17))));
        source.partAnimations = new LinkedHashMap<>();
        source.partAnimations.put("walk", new LinkedHashMap<>(Map.of("arm",
                new ArrayList<>(List.of(
                    new PersistedKeyframe(4), new PersistedKeyframe(21))))));
        source.transform = AnimationSetEditorBridge.transform(
            11.0f, 12.0f, 13.0f, 14.0f, 15.0f, 16.0f, 3.0f, 4.0f, 5.0f);
        source.globalBaseTransform = AnimationSetEditorBridge.transform(
            1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 1.5f, 2.0f, 2.5f);
        source.partGlobalTransforms.put("arm", AnimationSetEditorBridge.transform(
            7.0f, 8.0f, 9.0f, 1.0f, 2.0f, 3.0f, 0.5f, 0.75f, 1.25f));
        // The deep copy is what gets staged, so changing the source's texture afterwards must not
        // reach the prepared data.
        AnimationSetManager.SetData persisted = AnimationSetManager.deepCopy(source);
        // Simulate a later external binding change after the persisted candidate
        // was copied. Restart payloads must not follow the live binding object.
        source.texturePath = "objanim:textures/entity/external_binding_changed.png";

        AnimationSetEditorBridge.PreparedSet prepared =
            AnimationSetEditorBridge.prepare(persisted, null);
        require(close(AnimationSetEditorBridge.translationY(prepared.data().transform), 15.0)
                && close(AnimationSetEditorBridge.scaleZ(prepared.data().transform), 5.0),
                "model offset/scale survive rich staging");
        require("objanim:textures/entity/editor_primary.png"
                        .equals(prepared.data().texturePath),
                "saved primary texture survives restart and external binding changes");

        // The target is seeded with a "stale" activity, including a frame-number entry of 99, so
        // the test can show replaceBuffer swaps whole maps instead of merging into them.
        OBJEntityData target = new OBJEntityData();
        target.getAnimations().put("stale", new ArrayList<>(List.of(new Keyframe())));
        target.getAllPartAnimations().put("stale", new LinkedHashMap<>());
        target.setFrameNumbersForPart("stale", "arm", List.of(99));
        AnimationSetEditorBridge.replaceBuffer(target, prepared);

        require(!target.getAnimations().containsKey("stale")
                        && !target.getAllPartAnimations().containsKey("stale"),
                "wholesale map replacement");
        // Durations follow max frame plus one: frames 2 and 17 give 18, arm frames 4 and 21 give
        // 22.
        require(SparseKeyframeTrack.durationFrames(target.getAnimations().get("walk")) == 18,
                "global sparse frames survive set replacement");
        require(SparseKeyframeTrack.durationFrames(
                        target.getPartKeyframes("walk", "arm")) == 22,
                "part sparse frames survive set replacement");
        require(target.getFrameNumbersForPart("walk", "arm").equals(List.of(4, 21)),
                "legacy frame-number bridge remains exact");
        require(target.getFrameNumbersForPart("stale", "arm").isEmpty(),
                "wholesale replacement clears stale sparse sidecars");
        // Global offset Y and scale Z must come from the global base transform (5 and 2.5), not
        // from the model transform (15 and 5).
        require(close(target.getGlobalOffsetY(), 5.0)
                && close(target.getGlobalScaleZ(), 2.5),
                "offset and scale restored independently");
    }

    /**
     * Bones a and b name each other as parent, forming a cycle, so prepare must throw
     * IllegalArgumentException. The live snapshot is compared by reference, so any republish
     * during staging fails the check, even one with equal content.
     */
    private static void testFailedLoadStaging() {
        String modelPath = "objanim:test/failed-stage.obj";
        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        Skeleton sentinel = new Skeleton("sentinel");
        sentinel.createBone("keep");
        manager.setSkeleton(modelPath, sentinel);
        BoneAnimationManager.ModelRigSnapshot liveBefore =
            manager.getModelSnapshot(modelPath);

        AnimationSetManager.SetData invalid = new AnimationSetManager.SetData();
        invalid.name = "invalid";
        invalid.modelPath = modelPath;
        UnifiedModelConfig.SkeletonConfig skeleton =
            new UnifiedModelConfig.SkeletonConfig();
        skeleton.setName("cycle");
        skeleton.setBones(List.of(
            boneConfig("a", "b"), boneConfig("b", "a")));
        invalid.skeletonConfig = skeleton;

        boolean rejected = false;
        try {
            AnimationSetEditorBridge.prepare(invalid, null);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        require(rejected, "failed load is rejected during staging");
        require(manager.getModelSnapshot(modelPath) == liveBefore,
                "failed staging does not mutate live rig generation");
        manager.setSkeleton(modelPath, null);
    }

    /**
     * The part track has frames 2 and 17 (18 frames) at 20 fps, while the bone clip has 40 frames
     * at 10 fps without looping. The bone clip lasts 4 s, which is 80 frames at the part rate, so
     * the combined profile reports 80.
     */
    private static void testIndependentRuntimeClocks() {
        String modelPath = "objanim:test/editor-clock.obj";
        OBJEntityData data = new OBJEntityData();
        data.ensureActivity("walk");
        data.getOrCreateKeyframes("walk").add(new PersistedKeyframe(2));
        data.getOrCreateKeyframes("walk").add(new PersistedKeyframe(17));

        Skeleton skeleton = new Skeleton("clock");
        skeleton.createBone("root");
        BoneAnimationData bone = new BoneAnimationData("walk");
        bone.setFps(10f);
        bone.setTotalFrames(40);
        bone.setLoop(false);
        bone.addKeyframe("root", new BoneKeyframe(0));
        bone.addKeyframe("root", new BoneKeyframe(39, 90f, 0f, 0f));

        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        manager.setSkeleton(modelPath, skeleton);
        manager.setAnimation(modelPath, "walk", bone);

        EditorAnimationEvaluator evaluator = new EditorAnimationEvaluator();
        EditorAnimationEvaluator.TimelineProfile profile =
            evaluator.profile(data, "walk", modelPath, true, true);
        require(profile.partFrames() == 18 && close(profile.partFps(), 20.0),
                "part clock profile");
        require(profile.boneFrames() == 40 && close(profile.boneFps(), 10.0),
                "bone clock profile");
        require(profile.totalFrames() == 80,
                "combined duration uses longer independent clip");

        // At 1.25 the part clock gives 1.25 × 20 = 25 frames, wrapping to 25 mod 18 = 7. The bone
        // clock gives 1.25 × 10 = 12.5, kept with its fraction.
        EditorAnimationEvaluator.Evaluation sample =
            evaluator.evaluate(data, "walk", modelPath, 1.25, true, true);
        require(close(sample.partFrame(), 7.0),
                "part clip loops on its own clock");
        require(close(sample.boneFrame(), 12.5),
                "bone clip holds its own fps/subframe");

        // With no part keyframes the profile must fall back to the bone clip's own 40 frames and
        // 10 fps, and a pose must still be produced.
        EditorAnimationEvaluator.TimelineProfile boneOnly =
            evaluator.profile(new OBJEntityData(), "walk", modelPath, false, true);
        require(boneOnly.totalFrames() == 40 && boneOnly.fps() == 10.0,
                "bone-only activity remains playable");
        require(evaluator.evaluate(new OBJEntityData(), "walk", modelPath, 0.5, false, true)
                        .bonePose() != null,
                "bone-only pose evaluates");

        manager.removeAnimation(modelPath, "walk");
        manager.setSkeleton(modelPath, null);
    }

    /**
     * The keyframes alone (0 and 9) would give 10 frames, but the metadata duration of 20 must
     * override them. Speed 2.0 on a 20 fps base gives 40 fps.
     */
    private static void testPlaybackMetadataPreview() {
        OBJEntityData data = new OBJEntityData();
        data.getOrCreateKeyframes("ping").add(new PersistedKeyframe(0));
        data.getOrCreateKeyframes("ping").add(new PersistedKeyframe(9));

        UnifiedModelConfig.AnimationData metadata = new UnifiedModelConfig.AnimationData();
        metadata.setAnimationName("ping");
        metadata.setDuration(20);
        metadata.setLoopType(UnifiedModelConfig.LoopType.PING_PONG);
        metadata.setSpeed(2.0f);
        metadata.setPriority(7);
        metadata.setBlendTime(0.75f);
        data.setAnimationMetadata("ping", metadata);

        EditorAnimationEvaluator.TimelineProfile profile = new EditorAnimationEvaluator()
                .profile(data, "ping", "objanim:selftest/metadata.obj", true, false);
        require(profile.partFrames() == 20,
                "editor ignored explicit animation duration");
        require(close(profile.partFps(), 40.0),
                "editor ignored animation speed");
        require(profile.partMode() == PlaybackClock.Mode.PING_PONG,
                "editor ignored ping-pong playback mode");
        // 0.625 × 40 = 25 frames; ping-pong reflects this about the last frame index 19, giving 2
        // × 19 − 25 = 13.
        require(close(profile.partFrameAt(0.625), 13.0),
                "editor playhead does not use production ping-pong mapping");
    }

    /**
     * The registry entries for this path are cleared first so the later null checks show the draft
     * preview published nothing.
     */
    private static void testEditorLocalBoneDraft() {
        String modelPath = "objanim:test/editor-draft.obj";
        com.draritix.objanim.common.bone.BoneAnimationManager manager =
                com.draritix.objanim.common.bone.BoneAnimationManager.getInstance();
        manager.removeAnimation(modelPath, "draft_only");
        manager.setSkeleton(modelPath, null);

        Skeleton localSkeleton = new Skeleton("draft-rig");
        localSkeleton.createBone("root");
        BoneAnimationData localAnimation = new BoneAnimationData("draft_only");
        localAnimation.setFps(10f);
        localAnimation.setTotalFrames(20);
        localAnimation.addKeyframe("root", new BoneKeyframe(0));
        localAnimation.addKeyframe("root", new BoneKeyframe(19, 90f, 0f, 0f));

        // The local animation and skeleton are passed straight to the evaluator; at 0.5 and 10 fps
        // the bone frame is 5.0.
        EditorAnimationEvaluator.Evaluation sample = new EditorAnimationEvaluator().evaluate(
                new OBJEntityData(), "draft_only", modelPath, 0.5, false, true,
                localAnimation, localSkeleton);
        require(sample.bonePose() != null && close(sample.boneFrame(), 5.0),
                "main and inset evaluator can sample an unpublished bone draft");
        require(manager.getAnimation(modelPath, "draft_only") == null
                        && manager.getSkeleton(modelPath) == null,
                "draft preview does not publish runtime animation state");

        // Publish the draft; the caller's draft objects must remain mutable
        // without changing the live registries.
        manager.replaceModelData(modelPath, localSkeleton,
                java.util.Map.of("draft_only", localAnimation));
        // These handles are fetched before the draft is edited; the new keyframe at 7 and the new
        // bone must not show up in them.
        BoneAnimationData publishedAnimation =
                manager.getAnimation(modelPath, "draft_only");
        Skeleton publishedSkeleton = manager.getSkeleton(modelPath);
        localAnimation.addKeyframe("root", new BoneKeyframe(7, 45f, 0f, 0f));
        localSkeleton.createBone("unsaved_child");
        require(publishedAnimation.getKeyframes("root").stream()
                        .noneMatch(frame -> frame.frame == 7)
                        && publishedSkeleton.getBone("unsaved_child") == null,
                "successful publish owns copies and subsequent edits return to draft state");

        // Publishing a null skeleton with no animations clears this path from the registry for
        // later checks.
        manager.replaceModelData(modelPath, null, java.util.Map.of());
    }

    /**
     * Builds a bone config with the given parent and a unit-length head-to-tail segment along Y;
     * used to assemble the cyclic skeleton.
     */
    private static UnifiedModelConfig.BoneConfig boneConfig(String name, String parent) {
        UnifiedModelConfig.BoneConfig bone = new UnifiedModelConfig.BoneConfig();
        bone.setName(name);
        bone.setParent(parent);
        bone.setHead(new UnifiedModelConfig.Vector3f(0f, 0f, 0f));
        bone.setTail(new UnifiedModelConfig.Vector3f(0f, 1f, 0f));
        return bone;
    }

    /**
     * Absolute tolerance of 0.0001, so values that pass through float fields still compare equal.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) < 0.0001;
    }

    /**
     * Times are in nanoseconds. A call 10 ms after a refresh, with an unchanged revision while
     * playing, falls inside the 30 Hz window (about 33 ms) and is suppressed. A new revision
     * forces a refresh even 1 ms later, and when idle only a revision change refreshes.
     */
    private static void testCadence() {
        LivePreviewCadence c = new LivePreviewCadence();
        require(c.shouldRefresh(1_000_000_000L, true, 1), "initial refresh");
        require(!c.shouldRefresh(1_010_000_000L, true, 1), "30 Hz throttle");
        require(c.shouldRefresh(1_011_000_000L, true, 2), "revision refresh");
        require(!c.shouldRefresh(1_012_000_000L, false, 2), "idle cache");
        require(c.shouldRefresh(1_013_000_000L, false, 3), "idle revision refresh");
    }

    /**
     * The track spans x 10 to 109 for a width of 100: with 11 frames the first pixel maps to frame
     * 0 and the last to frame 10. Frame markers clamp to 109 even for frame 100, and with zero
     * frames any x maps to 0.
     */
    private static void testTimeline() {
        require(TimelineMath.frameForX(10, 10, 100, 0) == 0, "zero-frame scrub");
        require(TimelineMath.frameForX(10, 10, 100, 11) == 0, "first timeline pixel");
        require(TimelineMath.frameForX(109, 10, 100, 11) == 10,
                "last timeline pixel");
        require(TimelineMath.xForFrame(10, 11, 10, 100) == 109, "last frame marker");
        require(TimelineMath.xForFrame(100, 11, 10, 100) == 109, "marker clamp");
        // For 100,000 frames over 320 pixels, the chosen step must keep the number of ticks at 55
        // or fewer.
        int step = TimelineMath.tickStep(100_000, 320, 6);
        require((int) Math.ceil(100_000.0 / step) <= 55, "timeline tick complexity");
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so the checks run even
     * when JVM assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
