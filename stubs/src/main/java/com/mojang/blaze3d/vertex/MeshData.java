/* Stand-in for Minecraft's MeshData (com.mojang.blaze3d): built vertices ready to upload. */
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount, float[] vertices) {
}
