// Stand-in for Minecraft's ShaderInstance (Minecraft is not served here): only what objanim calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/** Nothing is compiled here: a shader hands out a uniform for every name and applies nothing. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
    }

    public String getName() { return name; }

    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, Uniform::new); }

    public void setSampler(String name, Object texture) { }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) { }

    public void apply() { }

    public void clear() { }

    public void close() { }
}
