// Stand-in for Mojang's RenderSystem (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static class AutoStorageIndexBuffer {
    }
}
