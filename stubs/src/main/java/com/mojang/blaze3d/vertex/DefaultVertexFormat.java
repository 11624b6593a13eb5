/* Stand-in for Minecraft's DefaultVertexFormat (com.mojang.blaze3d). */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position (3), UV (2), colour (4) and normal (3). */
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("POSITION_TEX_COLOR_NORMAL", 12);

    private DefaultVertexFormat() {}
}
