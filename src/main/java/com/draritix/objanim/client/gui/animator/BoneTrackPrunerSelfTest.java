/*
 * Exercises BoneTrackPruner and BoneAnimationData keyframe removal from main. The first check
 * prunes a bone from two staged drafts and an unsaved current draft, then removes the bone from
 * the skeleton, and confirms that copies of the pruned animations do not bring the track back. The
 * second check requires that removing a keyframe changes the revision only when an authored frame
 * exists at exactly that time.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoneTrackPrunerSelfTest {
  private BoneTrackPrunerSelfTest() { }

  public static void main(String[] args) {
    deletionPrunesEveryDraftAndSurvivesCopyRoundTrip();
    exactFrameRemovalIsRevisionSafe();
    System.out.println("BoneTrackPrunerSelfTest: OK");
  }

  private static void deletionPrunesEveryDraftAndSurvivesCopyRoundTrip() {
    Skeleton skeleton = new Skeleton("test:model");
    skeleton.createBone("arm", 0, 0, 0, 0, 1, 0);
    skeleton.createBone("leg", 0, 0, 0, 0, -1, 0);
    BoneAnimationData idle = animation("idle", "arm", "leg");
    BoneAnimationData walk = animation("walk", "arm");
    BoneAnimationData currentUnsaved = animation("attack", "arm");
    Map<String, BoneAnimationData> staged = new LinkedHashMap<>();
    staged.put("idle", idle);
    staged.put("walk", walk);

    // arm has tracks in idle, walk and attack, so three animations change; the leg track in idle
    // must survive.
    int changed = BoneTrackPruner.removeBoneTracks(
        "arm", currentUnsaved, staged.values());
    require(changed == 3, "not every staged/current animation was pruned: " + changed);

    // The bone is removed and the bind pose recomputed only after pruning, so the checks below
    // confirm the pruned tracks stay empty after the skeleton changes.
    skeleton.removeBone("arm");
    skeleton.computeBindPose();
    require(skeleton.getBone("arm") == null, "bone remained in skeleton");
    require(idle.getKeyframes("arm").isEmpty(), "idle retained missing-bone track");
    require(walk.getKeyframes("arm").isEmpty(), "walk retained missing-bone track");
    require(currentUnsaved.getKeyframes("arm").isEmpty(), "current draft retained track");
    require(!idle.getKeyframes("leg").isEmpty(), "unrelated track was removed");

    // Each animation is copied into a fresh map, and none of the copies may list arm again.
    Map<String, BoneAnimationData> reloaded = new LinkedHashMap<>();
    staged.forEach((name, animation) -> reloaded.put(name, animation.copy()));
    reloaded.put(currentUnsaved.getName(), currentUnsaved.copy());
    require(reloaded.values().stream()
        .noneMatch(a -> a.getAnimatedBones().contains("arm")),
        "copy round-trip resurrected missing-bone track");
  }

  private static BoneAnimationData animation(String name, String... bones) {
    BoneAnimationData animation = new BoneAnimationData(name);
    // Each listed bone gets one keyframe at time 0, which is enough for it to appear in
    // getAnimatedBones.
    for (String bone : bones) animation.addKeyframe(bone, new BoneKeyframe(0));
    return animation;
  }

  private static void exactFrameRemovalIsRevisionSafe() {
    BoneAnimationData animation = new BoneAnimationData("exact-frame");
    animation.addKeyframe("leg", new BoneKeyframe(0));
    require(animation.hasKeyframeAt("leg", 0)
        && !animation.hasKeyframeAt("leg", 1),
        "exact keyframe lookup confused an interpolated frame with an authored frame");
    // Frame 1 holds no authored key, so removing it must leave the revision unchanged; removing
    // frame 0 must raise the revision by exactly one.
    long beforeNoOp = animation.getRevision();
    animation.removeKeyframe("leg", 1);
    require(animation.getRevision() == beforeNoOp
        && animation.hasKeyframeAt("leg", 0),
        "missing-frame removal changed revision or deleted a neighboring key");
    animation.removeKeyframe("leg", 0);
    require(animation.getRevision() == beforeNoOp + 1
        && !animation.hasKeyframeAt("leg", 0),
        "exact-frame removal failed or changed revision more than once");
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new AssertionError(message);
  }
}
