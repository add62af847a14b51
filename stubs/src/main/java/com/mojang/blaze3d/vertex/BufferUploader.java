// Stand-in for Mojang's BufferUploader (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

/** There is no GL here: a mesh handed over for drawing is only released. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) { mesh.close(); }
}
