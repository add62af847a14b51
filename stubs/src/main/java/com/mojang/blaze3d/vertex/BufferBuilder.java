// Stand-in for Mojang's BufferBuilder (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
}
