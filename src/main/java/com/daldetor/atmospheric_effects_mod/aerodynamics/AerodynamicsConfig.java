/*
 * Builds one NeoForge config spec for the aerodynamics section and the diagnostics entries, then
 * copies its values into volatile statics whenever a matching server config event arrives. The
 * spec is assembled once in the static initializer. onLoad copies the two flags and packs the
 * numeric values into a single AerodynamicsTuning record, which readers fetch through the static
 * accessors. Because the whole record is swapped at once, a reader sees either the old set of
 * numbers or the new one, never a mix.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.diagnostics.DiagnosticsConfig;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side knobs for the aerodynamic loads applied to constructions. */
public final class AerodynamicsConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue ENABLED;
    private static final ModConfigSpec.BooleanValue SUPPRESS_UNIVERSAL_DRAG;

    private static final ModConfigSpec.DoubleValue BLOCK_MASS_KILOGRAMS;
    private static final ModConfigSpec.DoubleValue DENSITY_SCALE;
    private static final ModConfigSpec.DoubleValue FRICTION_SCALE;
    private static final ModConfigSpec.DoubleValue WAVE_DRAG_SCALE;
    private static final ModConfigSpec.DoubleValue POTENTIAL_LIFT_SCALE;
    private static final ModConfigSpec.DoubleValue BASE_PRESSURE;
    private static final ModConfigSpec.IntValue PANEL_BUDGET;

    /**
     * These defaults hold until the first server config event; the fields are volatile so threads
     * reading them see each update.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean suppressUniversalDrag = true;
    /**
     * Constructor order is mass, density, friction, wave drag, lift, base pressure, panel budget.
     */
    private static volatile AerodynamicsTuning tuning = new AerodynamicsTuning(
            400.0, 1.0, 1.0, 1.0, 1.0, 0.30, HullPanelBuilder.DEFAULT_PANEL_BUDGET);

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Aerodynamic loads applied to Sable constructions.").push("aerodynamics");

        ENABLED = builder.comment("server aerodynamics").define("enabled", true);
        SUPPRESS_UNIVERSAL_DRAG = builder
                .comment("removes universal_drag from Sable.")
                .define("suppressSableUniversalDrag", true);

        BLOCK_MASS_KILOGRAMS = builder
                .comment("I don't think you should touch this; essentially, it's just a second `densityScale` constant.")
                .defineInRange("blockMassKilograms", 400.0, 1.0, 100000.0);

        DENSITY_SCALE = builder
                .comment("just air density.")
                .defineInRange("densityScale", 7.0, 0.0, 20.0);

        FRICTION_SCALE = builder
                .comment("Multiplier on skin friction. The coefficient itself is computed from the, Reynolds number")
                .defineInRange("frictionScale", 1.0, 0.0, 10.0);

        WAVE_DRAG_SCALE = builder
                .comment("Wave drag multiplier at subsonic/supersonic speeds")
                .defineInRange("waveDragScale", 1.0, 0.0, 10.0);

        POTENTIAL_LIFT_SCALE = builder
                .comment("LiftScale multiplayer")
                .defineInRange("potentialLiftScale", 1.0, 0.0, 10.0);

        BASE_PRESSURE = builder
                .comment("How far below ambient the separated wake behind a construction sits, as a",
                         "fraction of dynamic pressure.")
                .defineInRange("basePressureCoefficient", 0.30, 0.0, 1.0);

        PANEL_BUDGET = builder
                .comment("How many panels the outer skin is merged down before the flow is solved.",
                         "Higher resolves the moment across large surfaces more finely, at a linear cost",
                         "every physics substep.")
                .defineInRange("panelBudget", HullPanelBuilder.DEFAULT_PANEL_BUDGET, 24, 4096);

        builder.pop();
        // Registered after pop, so the diagnostics entries sit outside the aerodynamics section
        // but in this same spec, which is built only once they are added.
        DiagnosticsConfig.register(builder);

        SPEC = builder.build();
    }

    private AerodynamicsConfig() {}

    public static void onLoad(ModConfigEvent event) {
        // Events for other specs or other config types are ignored, so they never overwrite these
        // values.
        if (event.getConfig().getSpec() != SPEC) return;
        if (event.getConfig().getType() != ModConfig.Type.SERVER) return;

        enabled = ENABLED.get();
        suppressUniversalDrag = SUPPRESS_UNIVERSAL_DRAG.get();
        // Diagnostics are refreshed from this event because their entries belong to this spec.
        DiagnosticsConfig.refresh();
        AerodynamicsTuning updated = new AerodynamicsTuning(
                BLOCK_MASS_KILOGRAMS.get(),
                DENSITY_SCALE.get(),
                FRICTION_SCALE.get(),
                WAVE_DRAG_SCALE.get(),
                POTENTIAL_LIFT_SCALE.get(),
                BASE_PRESSURE.get(),
                PANEL_BUDGET.get()
        );
        // Cached panel sets were merged under the old budget, so all of them are dropped before
        // the new tuning is published.
        if (updated.panelBudget() != tuning.panelBudget()) {
            HullPanelCache.getInstance().invalidateAll();
        }
        tuning = updated;
    }

    public static boolean isEnabled() { return enabled; }
    /**
     * Suppression applies only while aerodynamics is enabled; with enabled false this returns
     * false whatever the second flag says.
     */
    public static boolean suppressUniversalDrag() { return enabled && suppressUniversalDrag; }
    public static AerodynamicsTuning tuning() { return tuning; }
}
