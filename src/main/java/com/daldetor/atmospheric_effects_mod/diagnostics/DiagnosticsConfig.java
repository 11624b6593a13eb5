/*
 * Declares the diagnostics options in the mod config and caches their values for fast reads.
 * register must run first, because it creates the config handles; refresh then copies the current
 * values into the volatile fields that the getters return. Until refresh has run with registered
 * handles, the getters return the field initialisers.
 */
package com.daldetor.atmospheric_effects_mod.diagnostics;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Config values for the diagnostics, cached in volatile fields by {@link #refresh()}. */
public final class DiagnosticsConfig {
    private static ModConfigSpec.BooleanValue enabledValue;
    private static ModConfigSpec.IntValue traceIntervalValue;
    private static ModConfigSpec.IntValue maxLinesValue;
    private static ModConfigSpec.BooleanValue probeOnBuildValue;

    /**
     * Volatile so that values written by refresh on one thread are seen by getters on other
     * threads without locking.
     */
    private static volatile boolean enabled;
    private static volatile int traceInterval = 10;
    private static volatile int maxLines = 100000;
    private static volatile boolean probeOnBuild = true;

    private DiagnosticsConfig() {
    }

    /**
     * push and pop group the four entries under a "diagnostics" section, so the push must come
     * before the defines and the pop after them.
     */
    public static void register(ModConfigSpec.Builder builder) {
        builder.comment("I don't think you need this. Off by default.").push("diagnostics");
        enabledValue = builder.comment("recorded").define("enabled", false);
        traceIntervalValue = builder.comment("\n ").defineInRange("traceIntervalTicks", 10, 1, 200);
        maxLinesValue = builder.comment("\"\\n \")").defineInRange("maxLinesPerConstruction", 100000, 1000, 10000000);
        probeOnBuildValue = builder.comment("\n ").define("probeOnFirstBuild", true);
        builder.pop();
    }

    public static void refresh() {
        // A refresh before register would find null handles, so it returns early and leaves the
        // cached defaults unchanged.
        if (enabledValue == null) {
            return;
        }
        enabled = enabledValue.get();
        traceInterval = traceIntervalValue.get();
        maxLines = maxLinesValue.get();
        probeOnBuild = probeOnBuildValue.get();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int traceIntervalTicks() {
        return traceInterval;
    }

    public static int maxLinesPerConstruction() {
        return maxLines;
    }

    public static boolean probeOnFirstBuild() {
        return probeOnBuild;
    }
}
