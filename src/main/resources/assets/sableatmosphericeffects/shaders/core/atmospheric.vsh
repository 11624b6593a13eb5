#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 CraftCenter;
uniform vec3 CameraLocal;
uniform vec3 FlowLocal;
uniform float EffectTime;
uniform float FlowSpeed;
uniform float BodyScale;
uniform float Unsteadiness;

out vec4 vertexColor;
out vec2 texCoord0;
out float rim;

void main() {
    // Unsteady flow ripples the shell along the flow, in steps scaled to the body.
    float phase = dot(Position - CraftCenter, FlowLocal) / max(BodyScale, 0.6) - EffectTime * (1.0 + FlowSpeed * 0.02);
    vec3 offset = Normal * sin(phase * 6.2831853) * Unsteadiness * 0.05 * BodyScale;
    gl_Position = ProjMat * ModelViewMat * vec4(Position + offset, 1.0);
    rim = 1.0 - abs(dot(Normal, normalize(CameraLocal - Position)));
    vertexColor = Color;
    texCoord0 = UV0;
}
