#version 150

#moj_import <light.glsl>
#moj_import <fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

// Per-draw state of the cached model VBO: ABI revision, pose normal matrix, packed light and overlay.
uniform float ObjEntityAbi;
uniform mat3 ObjEntityNormalMat;
uniform ivec2 ObjPackedLight;
uniform ivec2 ObjPackedOverlay;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    vec4 viewPosition = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPosition;
    vertexDistance = fog_distance(viewPosition.xyz, FogShape);

    // Only the ABI this shader was written for reads the per-draw uniforms; any other value keeps
    // the vertex's own normal, light and overlay.
    bool live = abs(ObjEntityAbi - 1.0) < 0.5;
    vec3 normal = live ? normalize(mat3(ObjEntityNormalMat) * Normal) : Normal;
    ivec2 light = live ? ivec2(ObjPackedLight) : UV2;
    ivec2 overlay = live ? ivec2(ObjPackedOverlay) : UV1;

    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, normal, Color);
    lightMapColor = texelFetch(Sampler2, light / 16, 0);
    overlayColor = texelFetch(Sampler1, overlay, 0);
    texCoord0 = UV0;
}
