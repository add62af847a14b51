#version 150

#moj_import <light.glsl>
#moj_import <fog.glsl>

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform int FogShape;

// Up to four shockwaves, one per matrix column, in camera-relative space:
// origin = centre xyz and front radius; params = amplitude, front width, radial factor, max radius;
// style = heat, dust, hue, vertical squash; global = wave count, reserved, crack gate, reserved.
uniform mat4 ShockOrigin;
uniform mat4 ShockParams;
uniform mat4 ShockStyle;
uniform vec4 ShockGlobal;

const int SHOCK_MAX = 4;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightColor;
out vec2 texCoord0;
out vec3 vCamRelPos;
out vec3 vStableWorldPos;
out vec3 vMaterialNormal;
flat out int vShockMask;
flat out int vCustomTerrain;

// Signed front strength of wave i at camera-relative point p.
float shockWave(int i, vec3 p) {
    vec4 origin = ShockOrigin[i];
    vec4 par = ShockParams[i];
    vec3 d = p - origin.xyz;
    d.y /= max(ShockStyle[i].w, 0.05);
    float dist = length(d);
    float width = max(par.y, 0.05);
    float u = (dist - origin.w) / width;
    float gauss = exp(-u * u);
    float ricker = (1.0 - 2.0 * u * u) * gauss;
    float falloff = par.w / max(par.w + dist, 0.001);
    return dist > par.w ? 0.0 : par.x * ricker * falloff;
}

// True when some wave front reaches this section, padded by two blocks on each side.
bool shockTouchesSection(int count) {
    vec3 lo = ChunkOffset - vec3(2.0);
    vec3 hi = ChunkOffset + vec3(18.0);
    for (int i = 0; i < SHOCK_MAX; i++) {
        if (i >= count) break;
        vec4 origin = ShockOrigin[i];
        float reach = origin.w + 3.0 * max(ShockParams[i].y, 0.05);
        if (distance(clamp(origin.xyz, lo, hi), origin.xyz) <= reach) return true;
    }
    return false;
}

// Bit i is set where wave i's front is within three widths of p.
int shockMask(vec3 p, int count) {
    int mask = 0;
    for (int i = 0; i < SHOCK_MAX; i++) {
        if (i >= count) break;
        float band = 3.0 * max(ShockParams[i].y, 0.05);
        if (abs(distance(p, ShockOrigin[i].xyz) - ShockOrigin[i].w) <= band) mask |= 1 << i;
    }
    return mask;
}

// Lift plus radial push of every live wave; depends on position only, so corner copies of a
// vertex move together.
vec3 shockDisplacement(vec3 p, int count) {
    vec3 offset = vec3(0.0);
    for (int i = 0; i < SHOCK_MAX; i++) {
        if (i >= count) break;
        float strength = shockWave(i, p);
        vec3 radial = vec3(p.x - ShockOrigin[i].x, 0.0, p.z - ShockOrigin[i].z);
        float len = length(radial);
        if (len > 0.001) offset += radial / len * strength * ShockParams[i].z;
        offset.y += strength;
    }
    return offset;
}

void main() {
    vec3 surfaceNormal = Normal;
    vStableWorldPos = Position;
    vMaterialNormal = surfaceNormal;

    vec3 pos = Position + ChunkOffset;
    vec3 shadeNormal = surfaceNormal;
    vShockMask = 0;
    int count = int(ShockGlobal.x);
    if (count > 0 && shockTouchesSection(count)) {
        vec3 offset = shockDisplacement(pos, count);
        // The slope of the lift tilts the lighting normal.
        float slopeX = shockDisplacement(pos + vec3(0.25, 0.0, 0.0), count).y - offset.y;
        float slopeZ = shockDisplacement(pos + vec3(0.0, 0.0, 0.25), count).y - offset.y;
        shadeNormal = normalize(surfaceNormal - vec3(slopeX, 0.0, slopeZ) * 4.0);
        pos += offset;
        vShockMask = shockMask(pos, count);
    }

    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = fog_distance(pos, FogShape);
    vCamRelPos = pos;

    // Custom terrain carries its packed surface payload as negative UVs and is lit from its
    // normal in the fragment stage; vanilla blocks keep their baked vertex shade.
    bool isCustomTerrain = UV0.x < 0.0;
    vCustomTerrain = isCustomTerrain ? 1 : 0;
    vertexColor = isCustomTerrain ? vec4(shadeNormal, 1.0) : Color;
    lightColor = minecraft_sample_lightmap(Sampler2, UV2);
    texCoord0 = UV0;
}
