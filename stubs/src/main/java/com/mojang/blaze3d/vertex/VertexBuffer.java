// Stand-in for Mojang's VertexBuffer (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    public void close() { }
    public enum Usage { STATIC, DYNAMIC }
}
