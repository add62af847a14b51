/*
 * Runs as a plain main program that checks PresetReplaceConfirmation, throwing AssertionError on
 * the first failed condition and printing OK when all pass. It first checks that cancel drops an
 * armed request. It then arms one normalized request and shows that a different preset, activity,
 * target set or revision is each refused, and that the exact request is accepted once and then
 * disarmed.
 */
package com.draritix.objanim.client.gui.animator.preset;

import java.util.List;

public final class PresetReplaceConfirmationSelfTest {
    private PresetReplaceConfirmationSelfTest() {}

    public static void main(String[] args) {
        rebuildCancelsHiddenConfirmation();

        PresetReplaceConfirmation guard = new PresetReplaceConfirmation();
        // Padded, upper-case id and activity and reversed targets normalize to "objanim:walk",
        // "walk" and [Arm.L, Arm.R], so the final request written in plain form must still match.
        PresetReplaceConfirmation.Request exact = PresetReplaceConfirmation.Request.of(
            " OBJANIM:WALK ", " Walk ", List.of("Arm.R", "Arm.L"), 7L);

        guard.arm(exact);
        require(guard.isArmed(), "request was not armed");
        require(!guard.consumeIfExact(PresetReplaceConfirmation.Request.of(
                "objanim:run", "walk", List.of("Arm.L", "Arm.R"), 7L)),
            "different preset replaced data");
        require(!guard.isArmed(), "mismatch must consume stale confirmation");

        // Re-armed before each case because the preceding consumeIfExact cleared the guard even on
        // a mismatch.
        guard.arm(exact);
        require(!guard.consumeIfExact(PresetReplaceConfirmation.Request.of(
                "objanim:walk", "run", List.of("Arm.L", "Arm.R"), 7L)),
            "different activity replaced data");

        guard.arm(exact);
        require(!guard.consumeIfExact(PresetReplaceConfirmation.Request.of(
                "objanim:walk", "walk", List.of("Arm.L"), 7L)),
            "different selection replaced data");

        guard.arm(exact);
        require(!guard.consumeIfExact(PresetReplaceConfirmation.Request.of(
                "objanim:walk", "walk", List.of("Arm.L", "Arm.R"), 8L)),
            "changed draft revision replaced data");

        guard.arm(exact);
        require(guard.consumeIfExact(PresetReplaceConfirmation.Request.of(
                "objanim:walk", "walk", List.of("Arm.L", "Arm.R"), 7L)),
            "exact second confirmation was rejected");
        require(!guard.isArmed(), "successful confirmation was not consumed");
        System.out.println("PresetReplaceConfirmationSelfTest: OK");
    }

    private static void rebuildCancelsHiddenConfirmation() {
        PresetReplaceConfirmation guard = new PresetReplaceConfirmation();
        PresetReplaceConfirmation.Request request = PresetReplaceConfirmation.Request.of(
            "objanim:walk", "walk", List.of("Arm.L"), 4L);
        guard.arm(request);
        // Stands for a screen rebuild that discards the pending confirmation.
        guard.cancel();
        require(!guard.consumeIfExact(request),
            "screen rebuild retained hidden second-click replacement consent");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
