/* Stand-in for NeoForge 21.1's ModConfigSpec: values by dotted path with their defaults and ranges.
 * get() answers the value in force; set(path, text) changes it, refusing a value out of range. */
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(final Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean has(final String path) {
        return this.values.containsKey(path);
    }

    public void set(final String path, final String text) {
        final ConfigValue<?> value = this.values.get(path);
        if (value == null) throw new IllegalArgumentException("No config value " + path);
        value.parse(text);
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(final String... comment) {
            // Discards the comment; NeoForge writes it above the value in the config file.
            return this;
        }

        public Builder push(final String name) {
            this.path.add(name);
            return this;
        }

        public Builder pop() {
            this.path.remove(this.path.size() - 1);
            return this;
        }

        public BooleanValue define(final String name, final boolean defaultValue) {
            return add(new BooleanValue(qualified(name), defaultValue));
        }

        public IntValue defineInRange(final String name, final int defaultValue, final int min, final int max) {
            // Text outside min..max throws here; NeoForge instead resets an out-of-range value
            // read from the file to its default.
            return add(new IntValue(qualified(name), defaultValue, text -> inRange(Integer.parseInt(text.trim()), min, max)));
        }

        public DoubleValue defineInRange(final String name, final double defaultValue, final double min, final double max) {
            return add(new DoubleValue(qualified(name), defaultValue, text -> inRange(Double.parseDouble(text.trim()), min, max)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(this.values));
        }

        private String qualified(final String name) {
            return this.path.isEmpty() ? name : String.join(".", this.path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(final V value) {
            this.values.put(((ConfigValue<?>) value).path, value);
            return value;
        }

        private static <N extends Comparable<N>> N inRange(final N value, final N min, final N max) {
            if (value.compareTo(min) < 0 || value.compareTo(max) > 0)
                throw new IllegalArgumentException(value + " is outside " + min + ".." + max);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final Function<String, T> parser;
        private volatile T value;

        ConfigValue(final String path, final T defaultValue, final Function<String, T> parser) {
            this.path = path;
            this.value = defaultValue;
            this.parser = parser;
        }

        @Override
        public T get() {
            // Answers the default before anything is loaded; NeoForge's get() throws
            // IllegalStateException while the config is not loaded.
            return this.value;
        }

        void parse(final String text) {
            this.value = this.parser.apply(text);
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(final String path, final boolean defaultValue) {
            super(path, defaultValue, text -> {
                if (!text.trim().matches("true|false")) throw new IllegalArgumentException(path + " takes true or false, not " + text);
                return Boolean.parseBoolean(text.trim());
            });
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(final String path, final int defaultValue, final Function<String, Integer> parser) {
            super(path, defaultValue, parser);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(final String path, final double defaultValue, final Function<String, Double> parser) {
            super(path, defaultValue, parser);
        }
    }
}
