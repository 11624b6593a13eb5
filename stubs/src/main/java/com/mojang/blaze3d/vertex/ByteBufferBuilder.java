/* Stand-in for Minecraft's ByteBufferBuilder (com.mojang.blaze3d): the memory a BufferBuilder
 * writes into; here BufferBuilder keeps its own array. */
package com.mojang.blaze3d.vertex;

public final class ByteBufferBuilder {
    public ByteBufferBuilder(final int capacity) {
    }
}
