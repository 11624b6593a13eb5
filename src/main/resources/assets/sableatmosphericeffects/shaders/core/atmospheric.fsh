#version 150

uniform float MachLevel;

in vec4 vertexColor;
in vec2 texCoord0;
in float rim;

out vec4 fragColor;

void main() {
    // Shells seen edge-on glow most; hypersonic flow whitens the colour.
    vec3 colour = mix(vertexColor.rgb, vec3(1.0), MachLevel * 0.35);
    float alpha = vertexColor.a * (0.35 + 0.65 * rim);
    if (alpha <= 0.002) {
        discard;
    }
    fragColor = vec4(colour, alpha);
}
