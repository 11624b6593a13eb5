/* Stand-in for Minecraft's VertexBuffer (com.mojang.blaze3d). No GPU: it keeps the uploaded vertex
 * count and tells the shader each draw's vertices. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class VertexBuffer implements AutoCloseable {
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(final Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(final MeshData data) {
        if (this.closed) throw new IllegalStateException("Upload to a closed vertex buffer");
        this.vertexCount = data.vertexCount();
    }

    public boolean isInvalid() {
        return this.closed;
    }

    /**
     * No draw call is made, unlike Minecraft; the shader only records the vertex count of the last
     * upload.
     */
    public void drawWithShader(final Matrix4f modelView, final Matrix4f projection, final ShaderInstance shader) {
        if (this.closed) throw new IllegalStateException("Draw from a closed vertex buffer");
        shader.recordDraw(this.vertexCount);
    }

    @Override
    public void close() {
        this.closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
