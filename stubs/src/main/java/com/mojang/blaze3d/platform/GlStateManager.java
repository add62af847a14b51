// Stand-in for Mojang's GlStateManager (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

/** There is no GL context: texture ids are counted, everything else does nothing. */
public class GlStateManager {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    public static int _genTexture() { return NEXT_TEXTURE.getAndIncrement(); }
    public static void _deleteTexture(int texture) { }
    public static void _bindTexture(int texture) { }
    public static void _activeTexture(int unit) { }
}
