/* Stand-in for Minecraft's AbstractUniform (com.mojang.blaze3d): a uniform that ignores what is set. */
package com.mojang.blaze3d.shaders;

public class AbstractUniform {
    public void set(final float x) {
    }

    public void set(final float x, final float y, final float z) {
    }
}
