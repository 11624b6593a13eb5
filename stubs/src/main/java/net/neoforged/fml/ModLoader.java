/* Stand-in for FML's mod loading: checks that a neoforge.mods.toml declares the @Mod id, builds the
 * mod bus, constructs the mod with (IEventBus, ModContainer), registers the static @SubscribeEvent
 * methods of its @EventBusSubscriber classes (found by scanning the mod's classes) on the bus of each
 * listener's event, loads its configs and posts the setup events of the side it runs as. */
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class ModLoader {
    private ModLoader() {}

    public static ModContainer load(final Class<?> modClass, final Dist dist, final Map<String, String> config) {
        FMLEnvironment.dist = dist;
        final String modId = modClass.getAnnotation(Mod.class).value();
        if (!declared(modClass.getClassLoader(), modId))
            throw new IllegalStateException("No META-INF/neoforge.mods.toml declares modId \"" + modId + "\"");
        final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        final ModContainer container = new ModContainer(modId, modBus);
        try {
            // Only the (IEventBus, ModContainer) constructor is looked up; FML also accepts other
            // parameter lists, such as ones with Dist or with no parameters.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            for (final Class<?> type : classes(modClass)) {
                final EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(dist))
                    register(type, modBus);
            }
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load " + modId, exception);
        }
        configure(container, config, false);
        modBus.post(new RegisterPayloadHandlersEvent());
        // No FMLCommonSetupEvent or FMLDedicatedServerSetupEvent is posted, unlike FML, which
        // posts common setup on both sides.
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterShadersEvent(ResourceProvider.fromClasspath(modClass.getClassLoader())));
        }
        return container;
    }

    /** Sets config values ("aerodynamics.enabled" = "false") and posts Loading, or Reloading. */
    public static void configure(final ModContainer container, final Map<String, String> values, final boolean reload) {
        for (final Map.Entry<String, String> value : values.entrySet()) {
            container.getConfigs().stream().filter(c -> c.getSpec().has(value.getKey())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No config value " + value.getKey()))
                    .getSpec().set(value.getKey(), value.getValue());
        }
        for (final ModConfig modConfig : container.getConfigs())
            container.getEventBus().post(reload ? new ModConfigEvent.Reloading(modConfig) : new ModConfigEvent.Loading(modConfig));
    }

    @SuppressWarnings("unchecked")
    private static void register(final Class<?> type, final IEventBus modBus) {
        for (final Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) continue;
            final Class<? extends Event> event = (Class<? extends Event>) method.getParameterTypes()[0];
            final IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener(EventPriority.NORMAL, false, (Class<Event>) event, posted -> invoke(method, posted));
        }
    }

    private static void invoke(final Method method, final Event event) {
        try {
            method.setAccessible(true);
            method.invoke(null, event);
        } catch (final InvocationTargetException exception) {
            throw exception.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(exception.getCause());
        } catch (final IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static boolean declared(final ClassLoader loader, final String modId) {
        try {
            for (final URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = toml.openStream()) {
                    // Matches the raw text with a regex instead of parsing the TOML as FML does,
                    // so a matching modId line anywhere in the file counts, even one in a comment
                    // or in another section.
                    if (new String(in.readAllBytes(), StandardCharsets.UTF_8).matches("(?s).*modId\\s*=\\s*\"" + modId + "\".*")) return true;
                }
            }
            return false;
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Every class beside the mod class, in its folder or jar. */
    private static List<Class<?>> classes(final Class<?> modClass) throws ClassNotFoundException {
        final List<String> names = new ArrayList<>();
        try {
            final Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(file -> root.relativize(file).toString().replace('\\', '/')).forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(entry -> entry.getName()).forEach(names::add);
                }
            }
        } catch (final IOException | URISyntaxException exception) {
            throw new IllegalStateException("Cannot scan " + modClass.getName(), exception);
        }
        final List<Class<?>> classes = new ArrayList<>();
        for (final String name : names) {
            // Skips any path that contains mixin/ and loads each remaining class without
            // initializing it to read its annotations; FML reads annotations from the class bytes
            // instead.
            if (name.endsWith(".class") && !name.contains("mixin/") && !name.equals("module-info.class"))
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader()));
        }
        return classes;
    }
}
