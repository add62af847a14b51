// Stand-in for Mojang's InputConstants (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

/** There is no keyboard here: no key is down. */
public class InputConstants {
    public static boolean isKeyDown(long window, int key) { return false; }
}
