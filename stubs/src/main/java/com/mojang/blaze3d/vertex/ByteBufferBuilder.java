// Stand-in for Mojang's ByteBufferBuilder (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public void close() { }
}
