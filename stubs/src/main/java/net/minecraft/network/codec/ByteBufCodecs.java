/* Stand-in for Minecraft 1.21.1's ByteBufCodecs: the codecs the mod's payloads are built from. */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.function.IntFunction;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override
        public Double decode(final ByteBuf buffer) {
            return buffer.readDouble();
        }

        @Override
        public void encode(final ByteBuf buffer, final Double value) {
            buffer.writeDouble(value);
        }
    };

    private ByteBufCodecs() {}

    /** A size-prefixed collection of at most {@code maxSize} elements; a larger one fails either way. */
    public static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            final IntFunction<C> factory, final StreamCodec<? super B, V> codec, final int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(final B buffer) {
                // Sizes are four-byte ints here, where the real codec uses a VarInt. A bad size
                // throws IllegalArgumentException, not netty's DecoderException or
                // EncoderException.
                final int size = checked(buffer.readInt(), maxSize);
                final C values = factory.apply(size);
                for (int i = 0; i < size; i++) values.add(codec.decode(buffer));
                return values;
            }

            @Override
            public void encode(final B buffer, final C values) {
                buffer.writeInt(checked(values.size(), maxSize));
                for (final V value : values) codec.encode(buffer, value);
            }
        };
    }

    private static int checked(final int size, final int maxSize) {
        if (size < 0 || size > maxSize) throw new IllegalArgumentException(size + " elements is more than " + maxSize);
        return size;
    }
}
