package com.draritix.objanim.common;

/**
 * Standalone check of CustomSoundManager.isSafeSoundFilename.
 *
 * It does not start Minecraft; run via main. Plain file names ending in .ogg
 * must be accepted, while paths, traversal, padding and other extensions
 * must be rejected.
 */
public final class CustomSoundPathPolicySelfTest {
    private CustomSoundPathPolicySelfTest() {}

    /**
     * The first mismatch throws AssertionError, so reaching the final println means every case
     * passed.
     */
    public static void main(String[] args) {
        accept("step.ogg");
        // The extension check must ignore case: ".OGG" and mixed-case names are accepted.
        accept("Villager_01.OGG");

        reject(null);
        reject("");
        // Surrounding whitespace must be rejected rather than trimmed.
        reject(" step.ogg");
        reject("step.ogg ");
        reject("step.wav");
        reject("../step.ogg");
        reject("..\\step.ogg");
        reject("folder/step.ogg");
        reject("folder\\step.ogg");
        reject("C:\\temp\\step.ogg");
        reject("/tmp/step.ogg");

        System.out.println("CustomSoundPathPolicySelfTest: OK");
    }

    private static void accept(String value) {
        if (!CustomSoundManager.isSafeSoundFilename(value)) {
            throw new AssertionError("Expected safe sound filename: " + value);
        }
    }

    private static void reject(String value) {
        if (CustomSoundManager.isSafeSoundFilename(value)) {
            throw new AssertionError("Expected rejected sound filename: " + value);
        }
    }
}
