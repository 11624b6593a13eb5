/* Stand-in for Minecraft 1.21.1's ShaderInstance. Nothing is compiled: it reads the core shader's
 * JSON (shaders/core/<name>.json), checks that the vertex and fragment programs it names exist,
 * keeps the uniforms it declares, recording what is set on them, and counts the vertices drawn with it. */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

public final class ShaderInstance {
    private static final AbstractUniform DUMMY = new AbstractUniform();

    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private long drawnVertices;

    /**
     * The format argument is never used here, while the real ShaderInstance uses it to bind the
     * vertex attributes.
     */
    public ShaderInstance(final ResourceProvider provider, final ResourceLocation id, final VertexFormat format) throws IOException {
        this.name = id.toString();
        final JsonObject json;
        try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json"))) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final RuntimeException malformed) {
            throw new IOException("Invalid shader " + id, malformed);
        }
        program(provider, json, "vertex", ".vsh");
        program(provider, json, "fragment", ".fsh");
        if (json.has("uniforms")) {
            for (final JsonElement uniform : json.getAsJsonArray("uniforms")) {
                final String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                // Only each uniform's name and count are read; the real class also reads its type
                // and default values.
                this.uniforms.put(uniformName, new Uniform(uniformName, uniform.getAsJsonObject().get("count").getAsInt()));
            }
        }
    }

    private static void program(final ResourceProvider provider, final JsonObject json, final String key, final String extension) throws IOException {
        if (!json.has(key)) throw new IOException("Shader names no " + key + " program");
        final ResourceLocation program = ResourceLocation.parse(json.get(key).getAsString());
        provider.open(ResourceLocation.fromNamespaceAndPath(program.getNamespace(), "shaders/core/" + program.getPath() + extension)).close();
    }

    public AbstractUniform safeGetUniform(final String uniformName) {
        final Uniform uniform = this.uniforms.get(uniformName);
        return uniform == null ? DUMMY : uniform;
    }

    @Nullable
    public Uniform getUniform(final String uniformName) {
        return this.uniforms.get(uniformName);
    }

    public String getName() {
        return this.name;
    }

    /** Called by VertexBuffer.drawWithShader. */
    public void recordDraw(final int vertices) {
        this.drawnVertices += vertices;
    }

    public long drawnVertices() {
        return this.drawnVertices;
    }
}
