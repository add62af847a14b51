// Stand-in for Mojang's Window (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

/** No window is opened: a fixed 854x480 frame at GUI scale 2. */
public final class Window {
    public long getWindow() { return 0L; }
    public int getWidth() { return 854; }
    public int getHeight() { return 480; }
    public double getGuiScale() { return 2.0; }
    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
}
