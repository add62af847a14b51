#version 150

#moj_import <fog.glsl>

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform mat4 ShockOrigin;
uniform mat4 ShockParams;
uniform mat4 ShockStyle;
uniform vec4 ShockGlobal;

const int SHOCK_MAX = 4;

in float vertexDistance;
in vec4 vertexColor;
in vec4 lightColor;
in vec2 texCoord0;
in vec3 vCamRelPos;
in vec3 vStableWorldPos;
in vec3 vMaterialNormal;
flat in int vShockMask;
flat in int vCustomTerrain;

out vec4 fragColor;

// Signed front strength of wave i at camera-relative point p (same terms as the vertex stage).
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

// Heat, dust and hue of the fronts that pass p; w is the summed front strength.
vec4 shockSample(vec3 p) {
    vec4 result = vec4(0.0);
    for (int i = 0; i < SHOCK_MAX; i++) {
        if ((vShockMask & (1 << i)) == 0) continue;
        float strength = abs(shockWave(i, p)) / max(ShockParams[i].x, 0.001);
        result.x += ShockStyle[i].x * strength;
        result.y += ShockStyle[i].y * strength;
        result.z = max(result.z, ShockStyle[i].z);
        result.w += strength;
    }
    return result;
}

void main() {
    vec4 color;
    if (vCustomTerrain == 1) {
        // Plain material: grey stone lit from the (tilted) normal carried in vertexColor.
        float shade = 0.55 + 0.45 * clamp(normalize(vertexColor.xyz).y, 0.0, 1.0);
        color = vec4(vec3(0.6 * shade), 1.0);
    } else {
        color = texture(Sampler0, texCoord0) * vertexColor;
    }
    color *= ColorModulator * lightColor;

    if (vShockMask != 0) {
        vec4 shock = shockSample(vCamRelPos);
        float front = clamp(shock.w, 0.0, 1.0);
        if (ShockGlobal.z > 0.5) {
            // Crack noise along the front, from the undisplaced position so it does not swim.
            float noise = fract(sin(dot(floor(vStableWorldPos * 8.0), vec3(12.9898, 78.233, 37.719))) * 43758.5453);
            front *= 0.6 + 0.8 * step(0.7, noise);
        }
        vec3 heat = mix(vec3(1.0, 0.45, 0.1), vec3(0.6, 0.8, 1.0), clamp(shock.z, 0.0, 1.0));
        color.rgb = mix(color.rgb, color.rgb * vec3(0.75, 0.7, 0.62), clamp(shock.y * front, 0.0, 1.0));
        color.rgb += heat * clamp(shock.x * front, 0.0, 1.0) * 0.5;
    }
    fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
}
