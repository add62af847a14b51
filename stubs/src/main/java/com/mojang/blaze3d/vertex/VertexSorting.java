// Stand-in for Mojang's VertexSorting (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() { };
}
