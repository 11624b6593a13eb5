/* Stand-in for Minecraft's BufferBuilder (com.mojang.blaze3d): collects whole vertices; build()
 * answers null when none was emitted and refuses a vertex left incomplete. */
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public final class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private float[] data = new float[1024];
    private int size;
    private int vertices;

    /**
     * The ByteBufferBuilder is ignored and vertices go into this object's own float array, whereas
     * Minecraft writes them into that builder's memory.
     */
    public BufferBuilder(final ByteBufferBuilder buffer, final VertexFormat.Mode mode, final VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(final float x, final float y, final float z) {
        checkComplete();
        this.vertices++;
        return put(x, y, z);
    }

    @Override
    public VertexConsumer setUv(final float u, final float v) {
        return put(u, v);
    }

    @Override
    public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
        return put(red / 255F, green / 255F, blue / 255F, alpha / 255F);
    }

    @Override
    public VertexConsumer setNormal(final float x, final float y, final float z) {
        return put(x, y, z);
    }

    @Nullable
    public MeshData build() {
        checkComplete();
        return this.vertices == 0 ? null
                : new MeshData(this.format, this.mode, this.vertices, Arrays.copyOf(this.data, this.size));
    }

    private VertexConsumer put(final float... values) {
        if (this.size + values.length > this.data.length) this.data = Arrays.copyOf(this.data, this.data.length * 2 + values.length);
        System.arraycopy(values, 0, this.data, this.size, values.length);
        this.size += values.length;
        return this;
    }

    private void checkComplete() {
        if (this.size != this.vertices * this.format.floatsPerVertex()) throw new IllegalStateException("Vertex " + this.vertices + " is incomplete");
    }
}
