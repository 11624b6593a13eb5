/* Stand-in for Minecraft's VertexFormat (com.mojang.blaze3d): a named vertex layout and draw modes. */
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;
    private final int floatsPerVertex;

    public VertexFormat(final String name, final int floatsPerVertex) {
        this.name = name;
        this.floatsPerVertex = floatsPerVertex;
    }

    public int floatsPerVertex() {
        return this.floatsPerVertex;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Mode {
        TRIANGLES
    }
}
