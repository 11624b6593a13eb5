/* Stand-in for Minecraft's Uniform (com.mojang.blaze3d): a declared uniform keeping the values last set. */
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

public final class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values;

    public Uniform(final String name, final int count) {
        this.name = name;
        this.values = new float[count];
    }

    @Override
    public void set(final float x) {
        this.values[0] = x;
    }

    @Override
    public void set(final float x, final float y, final float z) {
        if (this.values.length < 3) throw new IllegalArgumentException(this.name + " holds " + this.values.length + " floats, not 3");
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }

    public String getName() {
        return this.name;
    }

    public FloatBuffer getFloatBuffer() {
        // Returns a copy; Minecraft's Uniform hands out its own live buffer.
        return FloatBuffer.wrap(this.values.clone());
    }
}
