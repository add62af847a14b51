/*
 * Checks revision-based undo guarding against a real AnimatorEditorSession and checks the
 * animation metadata round trip, throwing AssertionError on the first failure. A token captured
 * from the session revision after a commit must allow restore while the revision is unchanged, and
 * must refuse after one more markDirty. The last check stores a metadata snapshot copied before a
 * preset applies new values and requires that putting it back restores duration, loop type, speed,
 * priority and blend time.
 */
package com.draritix.objanim.client.gui.animator.preset;

import com.draritix.objanim.client.gui.animator.AnimatorEditorSession;
import com.draritix.objanim.common.OBJEntityData;
import com.draritix.objanim.common.animation.AnimationDocumentCodec;
import com.draritix.objanim.common.config.UnifiedModelConfig;

public final class PresetUndoRevisionGuardSelfTest {
    private PresetUndoRevisionGuardSelfTest() {}

    public static void main(String[] args) {
        immediateUndoRestores();
        manualAuthoringAlwaysPreservesNewerEdits();
        sharedMetadataSnapshotRestoresExactly();
        System.out.println("PresetUndoRevisionGuardSelfTest: OK");
    }

    private static void immediateUndoRestores() {
        AnimatorEditorSession session = new AnimatorEditorSession("model", "walk");
        session.markDirty();
        // Captured with no edit in between, so the token's expected revision equals the current
        // one and restore is allowed.
        PresetUndoRevisionGuard.Token token = PresetUndoRevisionGuard.capture(session.revision());
        require(PresetUndoRevisionGuard.canRestore(token, session.revision()), "immediate preset undo was rejected");
    }

    private static void manualAuthoringAlwaysPreservesNewerEdits() {
        // The labels only name the failure message; every iteration makes the same single
        // markDirty after capture, and that call must move the revision away from the token.
        String[] edits = {"value", "keyframe", "bone", "part"};
        for (String edit : edits) {
            AnimatorEditorSession session = new AnimatorEditorSession("model", "walk");
            session.markDirty();
            PresetUndoRevisionGuard.Token token = PresetUndoRevisionGuard.capture(session.revision());
            session.markDirty();
            require(!PresetUndoRevisionGuard.canRestore(token, session.revision()),
                edit + " edit was vulnerable to stale preset undo");
        }
    }

    private static void sharedMetadataSnapshotRestoresExactly() {
        OBJEntityData data = new OBJEntityData();
        UnifiedModelConfig.AnimationData before = new UnifiedModelConfig.AnimationData();
        before.setAnimationName("sit");
        before.setDuration(73);
        before.setLoopType(UnifiedModelConfig.LoopType.HOLD);
        before.setSpeed(0.75F);
        before.setPriority(4);
        before.setBlendTime(0.35F);
        data.setAnimationMetadata("sit", before);
        // The snapshot is taken before the applied metadata overwrites the entry; the test passes
        // only if it still holds 73, HOLD, 0.75, 4 and 0.35 afterwards.
        UnifiedModelConfig.AnimationData snapshot = AnimationDocumentCodec.copyAnimationMetadata(
            data.getAnimationMetadata("sit"), "sit");

        UnifiedModelConfig.AnimationData applied = new UnifiedModelConfig.AnimationData();
        applied.setAnimationName("sit");
        applied.setDuration(12);
        applied.setLoopType(UnifiedModelConfig.LoopType.ONCE);
        data.setAnimationMetadata("sit", applied);
        data.setAnimationMetadata("sit", snapshot);
        UnifiedModelConfig.AnimationData restored = data.getAnimationMetadata("sit");
        // Floats are compared within 0.0001 rather than with == to allow for rounding.
        require(restored.getDuration() == 73 && restored.getLoopType() == UnifiedModelConfig.LoopType.HOLD
            && Math.abs(restored.getSpeed() - 0.75F) < 0.0001F && restored.getPriority() == 4
            && Math.abs(restored.getBlendTime() - 0.35F) < 0.0001F,
            "shared activity metadata was not restored exactly");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
