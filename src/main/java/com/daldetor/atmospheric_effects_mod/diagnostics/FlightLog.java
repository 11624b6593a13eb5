package com.daldetor.atmospheric_effects_mod.diagnostics;

import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/** The flight recorders, one per construction, while diagnostics are on. */
public final class FlightLog {
    private static final Map<UUID, FlightRecorder> RECORDERS = new ConcurrentHashMap<>();

    private FlightLog() {
    }

    public static boolean isEnabled() {
        return DiagnosticsConfig.isEnabled();
    }

    /** A copy of the recorders, by file name. */
    public static List<FlightRecorder> all() {
        // A sorted copy, so callers can iterate while recorders are still being added.
        final List<FlightRecorder> all = new ArrayList<>(RECORDERS.values());
        all.sort(Comparator.comparing(FlightRecorder::file));
        return all;
    }

    /** Where the logs go, under the game directory. */
    public static Path directory() {
        // For example, <game dir>/logs/<mod id>.
        return FMLPaths.GAMEDIR.get().resolve("logs").resolve(SableAtmosphericEffects.MOD_ID);
    }

    /** The construction's recorder, made on first use; null while diagnostics are off. */
    @Nullable
    public static FlightRecorder of(final UUID id) {
        // Checked on every call. Turning diagnostics off stops handing out recorders, but ones
        // already made stay in the map.
        return isEnabled() ? RECORDERS.computeIfAbsent(id, FlightRecorder::new) : null;
    }
}
