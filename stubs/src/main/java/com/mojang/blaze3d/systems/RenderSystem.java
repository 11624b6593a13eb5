/* Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d): the projection in use. */
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    /**
     * Fixed here; Minecraft's projection changes as the renderer sets it.
     */
    private static final Matrix4f PROJECTION = new Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 1024.0F);

    private RenderSystem() {}

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
