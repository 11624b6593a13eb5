/* Stand-in for Minecraft 1.21.1's ResourceProvider: opens a resource pack file by id
 * ("ns:path" is assets/ns/path). */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    InputStream open(ResourceLocation location) throws IOException;

    /** The assets on a class loader's classpath, as the mods' jars provide them. */
    static ResourceProvider fromClasspath(final ClassLoader loader) {
        return location -> {
            final String path = "assets/" + location.getNamespace() + "/" + location.getPath();
            final InputStream in = loader.getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(path);
            return in;
        };
    }
}
