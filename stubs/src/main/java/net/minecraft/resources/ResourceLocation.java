/* Stand-in for Minecraft 1.21.1's ResourceLocation: a namespaced id, written as "namespace:path". */
package net.minecraft.resources;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.codec.StreamCodec;

public final class ResourceLocation {
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ResourceLocation decode(final ByteBuf buffer) {
            // The length prefix is a four-byte int, where the real codec writes the string with a
            // VarInt length.
            final byte[] bytes = new byte[buffer.readInt()];
            buffer.readBytes(bytes);
            return parse(new String(bytes, StandardCharsets.UTF_8));
        }

        @Override
        public void encode(final ByteBuf buffer, final ResourceLocation value) {
            final byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    private final String namespace;
    private final String path;

    private ResourceLocation(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(final String namespace, final String path) {
        return new ResourceLocation(namespace, path);
    }

    /** "ns:path", or "minecraft:path" without a namespace. */
    public static ResourceLocation parse(final String id) {
        // No characters are checked. Any string is accepted, where the real parse throws
        // ResourceLocationException.
        final int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ResourceLocation id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
