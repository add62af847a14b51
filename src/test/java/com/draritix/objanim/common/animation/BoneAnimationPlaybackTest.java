/*
 * Saves an entity document for an arm model, then a one-bone skeleton and a twenty-frame clip
 * through UnifiedConfigManager. It clears the manager's in-memory copy, loads the data back, and
 * asks AnimationRuntime for the pose at game tick 5 to see the weighted vertex turned. An unknown
 * clip name yields no bone pose.
 */
package com.draritix.objanim.common.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.draritix.objanim.common.ConfigManager;
import com.draritix.objanim.common.UnifiedConfigManager;
import com.draritix.objanim.common.animation.runtime.AnimationRuntime;
import com.draritix.objanim.common.bone.BoneAnimationData;
import com.draritix.objanim.common.bone.BoneAnimationManager;
import com.draritix.objanim.common.bone.BoneKeyframe;
import com.draritix.objanim.common.bone.Skeleton;
import com.draritix.objanim.common.bone.VertexWeightKey;
import com.draritix.objanim.common.config.UnifiedModelConfig;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rig and its clip saved in the model's document, loaded and played by the runtime. */
class BoneAnimationPlaybackTest {
    private static final String MODEL = "objanim:models/entity/arm.obj";

    @TempDir
    Path game;

    @Test
    void aSavedBoneClipSkinsTheWeightedVertexWhenPlayed() {
        FMLPaths.loadAbsolutePaths(this.game);
        UnifiedModelConfig config = new UnifiedModelConfig();
        config.setModelType(UnifiedModelConfig.ModelType.ENTITY);
        config.setModelId("arm");
        config.setModelPath(MODEL);
        // The bone data below is stored in this model's document, so the document is saved first.
        assertTrue(ConfigManager.getInstance().saveModelConfigResult(config).success());

        Skeleton skeleton = new Skeleton("arm");
        // Vertex (1, 0, 0) is bound to root with full weight 1, so the bone's rotation alone moves
        // it.
        skeleton.createBone("root", 0, 0, 0, 0, 1, 0).setVertexWeight(VertexWeightKey.of(1, 0, 0), 1f);
        skeleton.computeBindPose();
        BoneAnimationData wave = new BoneAnimationData("wave");
        wave.setTotalFrames(20);
        wave.addKeyframe("root", new BoneKeyframe(0));
        // The three angles put 90 degrees on the third axis. At frame 5, half of that, (1, 0, 0)
        // turns 45 degrees in the XY plane to (√0.5, √0.5, 0), about 0.7071 on each of the first
        // two axes.
        wave.addKeyframe("root", new BoneKeyframe(10, 0f, 0f, 90f));
        assertTrue(UnifiedConfigManager.saveBoneAnimationDataResult(MODEL, skeleton, Map.of("wave", wave)).success());

        // Dropping the model from the manager makes the load below read the saved data, not the
        // objects built here.
        BoneAnimationManager.getInstance().clearModel(MODEL);
        assertTrue(UnifiedConfigManager.loadBoneAnimationDataResult(MODEL).success());
        // 20 fps: game tick 5 is frame 5, halfway to the 90 degree key.
        AnimationRuntime.PreparedAnimation prepared = AnimationRuntime.prepare(MODEL, "wave", null, 5L, 0f, 0f);
        float[] out = new float[3];
        prepared.bonePose().transformPositionInto(out, 1, 0, 0);
        float half = (float) Math.sqrt(0.5);
        assertEquals(half, out[0], 1e-4f);
        assertEquals(half, out[1], 1e-4f);
        assertNull(AnimationRuntime.prepare(MODEL, "missing", null, 5L, 0f, 0f).bonePose());
    }
}
