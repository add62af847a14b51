// Stand-in for Minecraft's GameRenderer (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** No shaders are loaded here, so the shader getters answer null. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    public static ShaderInstance getPositionColorShader() { return null; }
    public static ShaderInstance getPositionTexShader() { return null; }
    public static ShaderInstance getRendertypeSolidShader() { return null; }
    public static ShaderInstance getRendertypeTextShader() { return null; }
    public static ShaderInstance getRendertypeLeashShader() { return null; }
}
