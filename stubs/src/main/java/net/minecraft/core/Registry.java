/* Stand-in for Minecraft 1.21.1's Registry: values by id. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class Registry<T> {
    private final Map<ResourceLocation, T> values = new HashMap<>();

    public T register(final ResourceLocation id, final T value) {
        // A duplicate id replaces the old value, where the real registry throws.
        this.values.put(id, value);
        return value;
    }

    @Nullable
    public T get(final ResourceLocation id) {
        return this.values.get(id);
    }
}
