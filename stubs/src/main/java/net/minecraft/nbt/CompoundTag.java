/* Stand-in for Minecraft 1.21.1's CompoundTag: named numbers, written to and read from a stream. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Double> values = new LinkedHashMap<>();

    public boolean contains(final String key, final int type) {
        return this.values.containsKey(key) && (type == TAG_ANY_NUMERIC || type == TAG_DOUBLE);
    }

    public double getDouble(final String key) {
        return this.values.getOrDefault(key, 0.0);
    }

    public void putDouble(final String key, final double value) {
        this.values.put(key, value);
    }

    /**
     * This writes a count and then name and double pairs, not the real NBT binary layout.
     */
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.values.size());
        for (final Map.Entry<String, Double> entry : this.values.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeDouble(entry.getValue());
        }
    }

    public static CompoundTag read(final DataInput in) throws IOException {
        final CompoundTag tag = new CompoundTag();
        for (int i = in.readInt(); i > 0; i--) tag.putDouble(in.readUTF(), in.readDouble());
        return tag;
    }
}
