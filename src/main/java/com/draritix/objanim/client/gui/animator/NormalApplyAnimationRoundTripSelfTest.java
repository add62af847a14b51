/*
 * Round-trips one animation set through the normal editor Apply path and checks that nothing is
 * lost or rewritten. It builds a set with sparse global and part keys, event fields and
 * non-default playback metadata. The set goes through AnimationSetEditorBridge into an
 * OBJEntityData buffer, which EditorAnimationPayloadCodec writes to JSON and reads back. The
 * decoded result is then checked field by field. The first failed check throws an AssertionError;
 * if every check passes, the test prints OK.
 */
package com.draritix.objanim.client.gui.animator;

import com.draritix.objanim.common.AnimationSetManager;
import com.draritix.objanim.common.Keyframe;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.animation.EditorAnimationPayloadCodec;
import com.draritix.objanim.common.animation.LoadResult;
import com.draritix.objanim.common.animation.PersistedKeyframe;
import com.draritix.objanim.common.config.UnifiedModelConfig;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Protects the ordinary editor Apply path from silently baking authored timelines or clearing playback settings. */
public final class NormalApplyAnimationRoundTripSelfTest {
    private NormalApplyAnimationRoundTripSelfTest() {
    }

    public static void main(String[] arguments) {
        final AnimationSetManager.SetData original = new AnimationSetManager.SetData();
        original.name = "normal-apply";
        original.modelPath = "objanim:models/entity/miner.obj";
        // The start key uses STEP and carries every sound and behavior field, so one key covers
        // both the interpolation and the event data on restore.
        final PersistedKeyframe globalStart = frame(3, 10.0f, UnifiedModelConfig.InterpolationType.STEP);
        globalStart.soundPath = "footstep.ogg";
        globalStart.soundChance = 0.4f;
        globalStart.soundMode = "RUNNING";
        globalStart.behaviorTrigger = "begin_work";
        final PersistedKeyframe globalEnd = frame(47, 170.0f, UnifiedModelConfig.InterpolationType.BEZIER);
        original.animations.put("work", List.of(globalStart, globalEnd));
        // The part keys sit on frames 5 and 51, which differ from the global keys at 3 and 47, so
        // the checks can tell the two tracks apart.
        final PersistedKeyframe partStart = frame(5, -30.0f, UnifiedModelConfig.InterpolationType.SMOOTH);
        final PersistedKeyframe partEnd = frame(51, 65.0f, UnifiedModelConfig.InterpolationType.LINEAR);
        original.partAnimations.put("work", Map.of("drill", List.of(partStart, partEnd)));
        // Every value here is non-default. The duration of 64 is above the last authored frame,
        // 51, so the check can tell a kept explicit duration from one taken from the keys.
        final UnifiedModelConfig.AnimationData metadata = new UnifiedModelConfig.AnimationData();
        metadata.setAnimationName("work");
        metadata.setDuration(64);
        metadata.setSpeed(0.5f);
        metadata.setLoopType(UnifiedModelConfig.LoopType.PING_PONG);
        metadata.setPriority(7);
        metadata.setBlendTime(0.35f);
        original.animationMetadata.put("work", metadata);

        // The payload below is built only from this buffer's getters, so anything the bridge drops
        // or changes shows up in the later checks.
        final AnimationSetEditorBridge.PreparedSet prepared = AnimationSetEditorBridge.prepare(original, null);
        final OBJEntityData buffer = new OBJEntityData();
        AnimationSetEditorBridge.replaceBuffer(buffer, prepared);
        // The drill pivot lives only in baseModelParts and has no keys of its own; the last check
        // requires it to survive.
        final UnifiedModelConfig.ModelPartConfig drill = new UnifiedModelConfig.ModelPartConfig();
        drill.setPartName("drill");
        drill.setPivotPoint(new UnifiedModelConfig.PivotPoint(1.0f, 2.0f, 3.0f));
        final Map<String, UnifiedModelConfig.ModelPartConfig> baseModelParts =
                new LinkedHashMap<>(Map.of("drill", drill));

        final JsonObject payload = new JsonObject();
        EditorAnimationPayloadCodec.write(payload, buffer.getAnimations(), buffer.getAllAnimationMetadata(),
                buffer.getAllPartAnimations(), baseModelParts);
        // The payload must carry exactly the canonical animations and model_parts keys and no
        // separate partAnimations key.
        require(payload.has("animations") && payload.has("model_parts") && !payload.has("partAnimations"),
                "normal Apply did not write one canonical payload");
        final LoadResult<EditorAnimationPayloadCodec.Decoded> loaded = EditorAnimationPayloadCodec.read(payload);
        require(loaded.success(), "normal Apply payload rejected: " + loaded.message());
        final EditorAnimationPayloadCodec.Decoded decoded = loaded.value();
        // Metadata is looked up by animation name in the decoded animations map; a missing entry
        // fails the first check.
        final UnifiedModelConfig.AnimationData persistedMetadata = decoded.animations().get("work");
        require(persistedMetadata != null && persistedMetadata.getDuration() == 64, "explicit duration was reset");
        require(close(persistedMetadata.getSpeed(), 0.5f)
                        && persistedMetadata.getLoopType() == UnifiedModelConfig.LoopType.PING_PONG
                        && persistedMetadata.getPriority() == 7
                        && close(persistedMetadata.getBlendTime(), 0.35f),
                "playback metadata changed during normal Apply");

        final List<Keyframe> globalFrames = AnimationDocumentCodec.decodeGlobalAnimations(decoded.animations()).get("work");
        // Exactly two keys at their authored frames means the sparse track was neither filled in
        // nor trimmed.
        require(globalFrames != null && globalFrames.size() == 2
                        && frameOf(globalFrames.get(0)) == 3 && frameOf(globalFrames.get(1)) == 47,
                "sparse global frames were densified or dropped");
        // The cast holds because frameOf returned 3, and it returns -1 for anything that is not a
        // PersistedKeyframe.
        final PersistedKeyframe restoredGlobal = (PersistedKeyframe) globalFrames.get(0);
        require(restoredGlobal.interpolation == UnifiedModelConfig.InterpolationType.STEP
                        && "footstep.ogg".equals(restoredGlobal.soundPath)
                        && close(restoredGlobal.soundChance, 0.4f)
                        && "RUNNING".equals(restoredGlobal.soundMode)
                        && "begin_work".equals(restoredGlobal.behaviorTrigger),
                "global interpolation/event fields were lost");
        // If the animation or the part is missing, the chained get calls fail with an exception
        // instead of the message below.
        final List<Keyframe> partFrames =
                AnimationDocumentCodec.decodePartAnimations(decoded.modelParts()).get("work").get("drill");
        require(partFrames.size() == 2 && frameOf(partFrames.get(0)) == 5 && frameOf(partFrames.get(1)) == 51,
                "sparse part frames were replaced by the old 21-frame bake");
        require(((PersistedKeyframe) partFrames.get(0)).interpolation == UnifiedModelConfig.InterpolationType.SMOOTH,
                "authored part interpolation was reset");

        final UnifiedModelConfig.PivotPoint pivot = decoded.modelParts().get("drill").getPivotPoint();
        require(pivot != null && close(pivot.x, 1.0f) && close(pivot.y, 2.0f) && close(pivot.z, 3.0f),
                "unanimated model-part snapshot was not retained");
        System.out.println("NormalApplyAnimationRoundTripSelfTest: OK");
    }

    /**
     * Only rotationY and the interpolation are set; every other transform field keeps the
     * PersistedKeyframe default.
     */
    private static PersistedKeyframe frame(int frame, float rotationY,
                                           UnifiedModelConfig.InterpolationType interpolation) {
        final PersistedKeyframe keyframe = new PersistedKeyframe(frame);
        keyframe.rotationY = rotationY;
        keyframe.interpolation = interpolation;
        return keyframe;
    }

    private static int frameOf(Keyframe keyframe) {
        // Returning -1 for other Keyframe types makes the frame-number checks fail instead of
        // matching by accident.
        return keyframe instanceof PersistedKeyframe persisted ? persisted.frame : -1;
    }

    private static boolean close(float value, float expected) {
        return Math.abs(value - expected) <= 1.0e-6f;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
