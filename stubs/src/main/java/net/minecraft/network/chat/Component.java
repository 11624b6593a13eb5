/* Stand-in for Minecraft 1.21.1's Component: chat text, translated through the en_us lang files of
 * the mods on the classpath (each META-INF/neoforge.mods.toml names its modId). */
package net.minecraft.network.chat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Component {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static Map<String, String> language;

    private final Supplier<String> text;

    private Component(final Supplier<String> text) {
        this.text = text;
    }

    public static Component literal(final String text) {
        return new Component(() -> text);
    }

    /** The key's en_us text formatted with the arguments; the key itself when no lang file has it. */
    public static Component translatable(final String key, final Object... args) {
        // String.format takes any Formatter syntax, while the real class fills only %s and %n$s
        // and falls back to the key on a bad format; here a bad format throws.
        return new Component(() -> String.format(Locale.ROOT, language().getOrDefault(key, key),
                Arrays.stream(args).map(arg -> arg instanceof Component c ? c.getString() : arg).toArray()));
    }

    public String getString() {
        return this.text.get();
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Only the mods' en_us files are read: no vanilla lang file and no choice of language.
     */
    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        final Map<String, String> loaded = new HashMap<>();
        final ClassLoader loader = Component.class.getClassLoader();
        try {
            for (final URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                final Matcher mods = MOD_ID.matcher(read(toml.openStream()));
                while (mods.find()) {
                    final InputStream lang = loader.getResourceAsStream("assets/" + mods.group(1) + "/lang/en_us.json");
                    if (lang != null) loaded.putAll(parse(read(lang)));
                }
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return language = loaded;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> parse(final String json) {
        return new Gson().fromJson(json, Map.class);
    }

    private static String read(final InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            final StringBuilder text = new StringBuilder();
            final char[] chunk = new char[4096];
            for (int n; (n = reader.read(chunk)) > 0; ) text.append(chunk, 0, n);
            return text.toString();
        }
    }
}
