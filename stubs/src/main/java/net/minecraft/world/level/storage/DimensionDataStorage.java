/* Stand-in for Minecraft 1.21.1's DimensionDataStorage: saved data by id, kept as <id>.dat files
 * in one folder, loaded from there on first use and written back by save(). */
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(final Path folder) {
        this.folder = folder;
    }

    public synchronized <T extends SavedData> T computeIfAbsent(final SavedData.Factory<T> factory, final String id) {
        @SuppressWarnings("unchecked") final T cached = (T) this.cache.get(id);
        if (cached != null) return cached;
        final Path file = this.folder.resolve(id + ".dat");
        final T data;
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                // The registries are passed as null, where the real storage passes the server's
                // HolderLookup.Provider.
                data = factory.deserializer().apply(CompoundTag.read(in), null);
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        } else {
            data = factory.constructor().get();
        }
        this.cache.put(id, data);
        return data;
    }

    public synchronized void save() {
        try {
            for (final Map.Entry<String, SavedData> entry : this.cache.entrySet()) {
                if (!entry.getValue().isDirty()) continue;
                Files.createDirectories(this.folder);
                // The file is written in CompoundTag's own layout here, not the real storage's
                // compressed NBT.
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(this.folder.resolve(entry.getKey() + ".dat")))) {
                    entry.getValue().save(new CompoundTag(), null).write(out);
                }
                entry.getValue().setDirty(false);
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
