/*
 * Clears one bone's keyframe tracks from the current animation and every staged one, and returns
 * how many animations held that bone rather than how many keyframes were removed; a null or blank
 * name changes nothing and returns 0.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.bone.BoneAnimationData;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Removes the tracks of one deleted bone from the current and staged animations. */
public final class BoneTrackPruner {
  private BoneTrackPruner() { }

  public static int removeBoneTracks(String boneName, BoneAnimationData current,
      Collection<BoneAnimationData> staged) {
    if (boneName == null || boneName.isBlank()) return 0;
    // An identity set means a current animation that is also in staged is cleared and counted
    // once, while distinct objects that compare equal are each handled.
    Set<BoneAnimationData> unique =
        Collections.newSetFromMap(new IdentityHashMap<>());
    if (staged != null) unique.addAll(staged);
    if (current != null) unique.add(current);
    int removed = 0;
    for (BoneAnimationData animation : unique) {
      // Null entries in staged are skipped, and an animation without the bone is neither touched
      // nor counted.
      if (animation != null && animation.getAnimatedBones().contains(boneName)) {
        animation.clearBone(boneName);
        removed++;
      }
    }
    return removed;
  }
}
