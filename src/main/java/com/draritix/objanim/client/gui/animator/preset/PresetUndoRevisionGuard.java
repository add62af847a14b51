package com.draritix.objanim.client.gui.animator.preset;

/** Pure ownership proof for document snapshots captured at preset commits. */
public final class PresetUndoRevisionGuard {
    /** Proof bound to the exact editor revision immediately after a preset commit. */
    public record Token(long expectedRevision) { }

    private PresetUndoRevisionGuard() {}

    /**
     * Take the revision right after the commit, so the commit itself does not void its own undo.
     */
    public static Token capture(long revisionAfterCommit) {
        return new Token(revisionAfterCommit);
    }

    /**
     * Restore only if the revision has not moved since capture; a null token never restores.
     */
    public static boolean canRestore(Token token, long currentRevision) {
        return token != null && token.expectedRevision() == currentRevision;
    }
}
