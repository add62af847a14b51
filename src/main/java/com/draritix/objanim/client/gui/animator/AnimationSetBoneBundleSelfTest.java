/*
 * Runs a standalone check that staging an animation set with a broken bone bundle changes neither
 * the rig held by the shared BoneAnimationManager nor an editor buffer, then checks that a valid
 * bundle replaces the old rig entirely. The model path is cleared before and after the run, so the
 * global manager carries no state into or out of the test. Object identity is used to prove that
 * the installed skeleton, track and keyframe list stay the same instances.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks that a rejected bone bundle leaves the skeleton, bone tracks and live
 * GUI buffer unchanged, and that a successful install replaces the old rig.
 */
public final class AnimationSetBoneBundleSelfTest {
    private AnimationSetBoneBundleSelfTest() {}

    public static void main(String[] args) {
        String modelPath = "objanim:selftest/atomic-bone-bundle.obj";
        BoneAnimationManager manager = BoneAnimationManager.getInstance();
        // The manager is a shared singleton, so the path is cleared first to stop data from
        // earlier runs affecting the identity checks.
        manager.clearModel(modelPath);
        try {
            Skeleton originalSkeleton = new Skeleton("original");
            originalSkeleton.createBone("keep");
            BoneAnimationData originalAnimation = new BoneAnimationData("keep_track");
            manager.replaceModelData(modelPath, originalSkeleton,
                    Map.of("keep_track", originalAnimation));
            // The installed instances are read back from the manager and later compared by
            // identity, so any swap, even with equal content, is detected.
            Skeleton installedSkeleton = manager.getSkeleton(modelPath);
            BoneAnimationData installedAnimation =
                    manager.getAnimation(modelPath, "keep_track");

            // The single "sentinel" list stands in for the live editor buffer and is compared by
            // identity and size after the failed install.
            OBJEntityData live = new OBJEntityData();
            ArrayList<Keyframe> sentinelFrames = new ArrayList<>();
            sentinelFrames.add(new Keyframe());
            live.getAnimations().put("sentinel", sentinelFrames);

            // A null track makes the staged bundle invalid; it must be rejected
            // before either the rig or the GUI buffer changes.
            Map<String, BoneAnimationData> invalidTracks = new LinkedHashMap<>();
            invalidTracks.put("broken", null);
            AnimationSetManager.SetData data = new AnimationSetManager.SetData();
            data.name = "candidate";
            data.modelPath = modelPath;
            AnimationSetEditorBridge.PreparedSet candidate =
                    new AnimationSetEditorBridge.PreparedSet(data, "idle",
                            new AnimationSetEditorBridge.BoneBundle(
                                    new Skeleton("candidate"), invalidTracks));

            // This call sits outside the try, so it must accept the candidate; the null track has
            // to be caught by install instead.
            AnimationSetEditorBridge.validateBuffer(candidate);
            boolean failed = false;
            try {
                // install runs before replaceBuffer, so a throw here skips the buffer swap; only
                // IllegalArgumentException counts as the expected rejection.
                candidate.bones().install(modelPath);
                AnimationSetEditorBridge.replaceBuffer(live, candidate);
            } catch (IllegalArgumentException expected) {
                failed = true;
            }
            require(failed, "invalid staged rig was accepted");
            require(manager.getSkeleton(modelPath) == installedSkeleton
                            && manager.getAnimation(modelPath, "keep_track")
                            == installedAnimation,
                    "failed rig publication changed live skeleton/tracks");
            require(live.getAnimations().get("sentinel") == sentinelFrames
                            && live.getAnimations().size() == 1,
                    "failed rig publication changed the live GUI buffer");

            Skeleton replacementSkeleton = new Skeleton("replacement");
            replacementSkeleton.createBone("root");
            BoneAnimationData replacementAnimation = new BoneAnimationData("walk");
            // A successful install must drop "keep_track" rather than merge it with the new "walk"
            // track.
            new AnimationSetEditorBridge.BoneBundle(replacementSkeleton,
                    Map.of("walk", replacementAnimation)).install(modelPath);
            require("replacement".equals(manager.getSkeleton(modelPath).getName())
                            && manager.getAnimation(modelPath, "walk") != null
                            && manager.getAnimation(modelPath, "keep_track") == null,
                    "successful atomic replacement retained stale rig tracks");

            System.out.println("AnimationSetBoneBundleSelfTest: OK");
        } finally {
            // Clearing in finally also removes the replacement rig when an assertion fails, so the
            // singleton is left empty for later code.
            manager.clearModel(modelPath);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
