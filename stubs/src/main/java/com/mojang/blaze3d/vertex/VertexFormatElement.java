// Stand-in for Mojang's VertexFormatElement (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
}
