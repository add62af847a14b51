// Stand-in for Mojang's InputConstants (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

/** There is no keyboard here: no key is down. */
public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static boolean isKeyDown(long window, int key) { return false; }
}
