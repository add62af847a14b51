// Stand-in for Mojang's NativeImage (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public void close() { }
    public enum Format { RGBA }
}
