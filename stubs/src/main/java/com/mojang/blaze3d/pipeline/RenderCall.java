// Stand-in for Mojang's RenderCall (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.pipeline;

public interface RenderCall {
    void execute();
}
