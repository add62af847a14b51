/*
 * Runs from main to check that TypeTemplateManager.deepCopy gives a Template sharing no mutable
 * state with its source, while keeping every field the checks name. It fills a source with paths,
 * a material texture, a pivot array, a nine-value part transform, base rotation and scale, a
 * keyframe, a one-bone skeleton and a bone animation. It then mutates the copy and asserts the
 * source is unchanged, and it asserts copied values survived. The first failed check throws
 * AssertionError with its message; if all pass, one line is printed.
 */
package com.draritix.objanim.common.animation;

import com.draritix.objanim.common.TypeTemplateManager;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Self-contained regression check for animation template deep copies. */
public final class AnimationTemplateRoundTripSelfTest {
    private AnimationTemplateRoundTripSelfTest() {}

    public static void main(String[] args) {
        TypeTemplateManager.Template source = new TypeTemplateManager.Template();
        source.modelPath = "objanim:models/entity/test.obj";
        source.texturePath = "objanim:textures/entity/test.png";
        source.materialTextures.put("body", "objanim:textures/body.png");
        source.partPivots.put("arm", new float[]{1f, 2f, 3f});
        source.partGlobalTransforms.put("arm", new float[]{
                1f, 2f, 3f, 4f, 5f, 6f, 1f, 1f, 1f
        });
        source.globalBaseRX = 12f;
        source.globalBaseSX = 1.25f;

        // The same keyframe instance goes into both animations and partAnimations. The aliasing
        // check below expects its frame to stay 23 in the source.
        PersistedKeyframe keyframe = new PersistedKeyframe(23);
        keyframe.scaleX = 2f;
        keyframe.soundPath = "hit.ogg";
        // STEP is used so the copy check can tell a preserved interpolation from a default one.
        keyframe.interpolation = UnifiedModelConfig.InterpolationType.STEP;
        source.animations.put("idle", List.of(keyframe));
        source.partAnimations.put("idle", Map.of("arm", List.of(keyframe)));

        UnifiedModelConfig.BoneConfig bone = new UnifiedModelConfig.BoneConfig();
        bone.setName("root");
        bone.setHead(new UnifiedModelConfig.Vector3f());
        bone.setTail(new UnifiedModelConfig.Vector3f(0f, 1f, 0f));
        UnifiedModelConfig.SkeletonConfig skeleton = new UnifiedModelConfig.SkeletonConfig();
        skeleton.setBones(new ArrayList<>(List.of(bone)));
        source.skeletonConfig = skeleton;

        UnifiedModelConfig.BoneKeyframeConfig boneFrame =
                new UnifiedModelConfig.BoneKeyframeConfig();
        boneFrame.setFrame(4);
        boneFrame.setPosition(new UnifiedModelConfig.Vector3f(7f, 8f, 9f));
        // The bone keyframe is given the string "STEP", but the check below expects "CONSTANT" in
        // the copy, so deepCopy must rewrite this value.
        boneFrame.setInterpolation("STEP");
        UnifiedModelConfig.BoneAnimationConfig boneAnimation =
                new UnifiedModelConfig.BoneAnimationConfig();
        boneAnimation.setName("idle");
        boneAnimation.setTotalFrames(10);
        boneAnimation.setBoneKeyframes(new LinkedHashMap<>(Map.of(
                "root", List.of(boneFrame))));
        source.boneAnimations.put("idle", boneAnimation);

        TypeTemplateManager.Template copy = TypeTemplateManager.deepCopy(source);
        // Each mutation hits the copy at a different depth: an array element, a keyframe inside a
        // list, and a bone inside the skeleton. A shallow copy at any of these levels would change
        // the source.
        copy.partPivots.get("arm")[0] = 99f;
        copy.animations.get("idle").get(0).frame = 99;
        copy.skeletonConfig.getBones().get(0).setName("changed");

        check(source.partPivots.get("arm")[0] == 1f, "pivot array aliased");
        check(source.animations.get("idle").get(0).frame == 23, "keyframe aliased");
        check("root".equals(source.skeletonConfig.getBones().get(0).getName()),
                "skeleton aliased");
        check("objanim:textures/entity/test.png".equals(copy.texturePath)
                && "objanim:textures/body.png".equals(copy.materialTextures.get("body")),
                "texture fields lost");
        check(copy.globalBaseRX == 12f && copy.globalBaseSX == 1.25f,
                "global base transform lost");
        check(copy.partAnimations.get("idle").get("arm").get(0).interpolation
                == UnifiedModelConfig.InterpolationType.STEP,
                "interpolation lost in copy");
        check("CONSTANT".equals(copy.boneAnimations.get("idle")
                .getBoneKeyframes().get("root").get(0).getInterpolation()),
                "bone interpolation was not migrated in template copy");
        // The bone position is changed only after the interpolation check. The source's x must
        // then still read 7.
        copy.boneAnimations.get("idle").getBoneKeyframes()
                .get("root").get(0).getPosition().x = 99f;
        check(source.boneAnimations.get("idle").getBoneKeyframes()
                .get("root").get(0).getPosition().x == 7f,
                "bone animation aliased");
        System.out.println("AnimationTemplateRoundTripSelfTest passed");
    }

    private static void check(boolean condition, String message) {
        // Throwing directly means the checks run even when JVM assertions are disabled.
        if (!condition) throw new AssertionError(message);
    }
}
