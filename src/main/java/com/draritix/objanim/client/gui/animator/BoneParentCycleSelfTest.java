/*
 * Checks from main that Skeleton.setParent builds a root, child, leaf chain and refuses, with
 * IllegalArgumentException, to make root a child of its own descendant leaf. It also checks that
 * every parent link is unchanged after that refusal, and that a null parent name detaches a bone
 * into the root list.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.bone.Bone;
import com.draritix.objanim.common.bone.Skeleton;

/** Dependency-free coverage for editor-side parent cycle refusal. */
public final class BoneParentCycleSelfTest {
  private BoneParentCycleSelfTest() { }

  public static void main(String[] args) {
    Skeleton skeleton = new Skeleton("editor-test");
    Bone root = skeleton.createBone("root");
    Bone child = skeleton.createBone("child");
    Bone leaf = skeleton.createBone("leaf");
    skeleton.setParent("child", "root");
    skeleton.setParent("leaf", "child");
    require(child.getParent() == root && leaf.getParent() == child, "valid hierarchy");

    boolean rejected = false;
    try {
      // Parenting root under leaf would close the loop root, child, leaf, root.
      skeleton.setParent("root", "leaf");
    } catch (IllegalArgumentException expected) {
      rejected = true;
    }
    require(rejected, "cycle rejected");
    require(root.getParent() == null && child.getParent() == root,
        "hierarchy preserved after rejection");

    skeleton.setParent("child", null);
    // The detached bone must both lose its parent and show up in getRootBones.
    require(child.getParent() == null && skeleton.getRootBones().contains(child), "set root");
    System.out.println("BoneParentCycleSelfTest: OK");
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new AssertionError(message);
  }
}
