// Stand-in for Mojang's MeshData (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    public void close() { }
}
