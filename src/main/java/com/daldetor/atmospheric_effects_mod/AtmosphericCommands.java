/*
 * Registers an operator-only command tree under sable atmospheric_effects with two branches: one
 * reads or sets the world-wide multiplier kept in saved data, the other reports flight recorder
 * state. Setting writes the saved data, reads the stored value back, broadcasts it to every online
 * player and reports it. Each handler returns a count Brigadier uses as the command result: 1 for
 * multiplier actions, 0 when diagnostics have nothing to list, otherwise the number of recorders.
 */
package com.daldetor.atmospheric_effects_mod;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.daldetor.atmospheric_effects_mod.diagnostics.AeroProbe;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightLog;
import com.daldetor.atmospheric_effects_mod.diagnostics.FlightRecorder;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * <pre>
 * /sable atmospheric_effects multiplier [value]
 * /sable atmospheric_effects diagnose
 * </pre>
 *
 * <p>Queries the shared world setting or changes it for every player. The command is operator-only.
 */
public final class AtmosphericCommands {
    private AtmosphericCommands() {}

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("sable")
                .then(Commands.literal("atmospheric_effects")
                        .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("multiplier")
                                .executes(context -> queryMultiplier(context.getSource()))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(
                                                AtmosphericSettings.MIN_MULTIPLIER,
                                                AtmosphericSettings.MAX_MULTIPLIER))
                                        .executes(context -> setMultiplier(
                                                context.getSource(),
                                                DoubleArgumentType.getDouble(context, "value")))))
                        .then(Commands.literal("diagnose")
                                .executes(context -> diagnose(context.getSource())))));
    }

    private static int queryMultiplier(final CommandSourceStack source) {
        final double value = AtmosphericSettingsSavedData.get(source.getServer()).multiplier();
        source.sendSuccess(() -> Component.translatable(
                "commands.sable.atmospheric_effects.multiplier.current", formatted(value)), false);
        return 1;
    }

    private static int setMultiplier(final CommandSourceStack source, final double requested) {
        final AtmosphericSettingsSavedData data = AtmosphericSettingsSavedData.get(source.getServer());
        data.setMultiplier(requested);
        // Reading the value back instead of reusing the request makes the broadcast and the
        // message report exactly what the saved data holds.
        final double applied = data.multiplier();
        AtmosphericNetwork.sendToAll(source.getServer(), applied);
        source.sendSuccess(() -> Component.translatable(
                "commands.sable.atmospheric_effects.multiplier.set", formatted(applied)), true);
        return 1;
    }

    /**
     * Lists the constructions the flight recorder is logging and each one's current verdict.
     */
    private static int diagnose(final CommandSourceStack source) {
        if (!FlightLog.isEnabled()) {
            source.sendFailure(Component.literal("The flight recorder is off. Turn on "
                    + "diagnostics.enabled in the server config for this world, then fly "
                    + "the construction."));
            return 0;
        }
        final List<FlightRecorder> all = FlightLog.all();
        if (all.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Recording to "
                    + FlightLog.directory()
                    + ", but nothing has flown yet."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(all.size()
                + " construction(s) recording to "
                + FlightLog.directory()), false);
        for (final FlightRecorder recorder : all) {
            final AeroProbe.Profile profile = recorder.profile();
            // A null profile means the recorder's sweep has not produced a verdict yet, and that
            // text is shown in its place.
            final String verdict = profile == null ? "sweep not finished yet" : profile.verdict();
            source.sendSuccess(() -> Component.literal("  " + recorder.file().getFileName()
                    + " - " + verdict), false);
        }
        return all.size();
    }

    private static String formatted(final double value) {
        // Four significant digits in the root locale, so the decimal separator is always a dot:
        // 0.01 prints as 0.01000 and 1000 as 1000.
        return String.format(Locale.ROOT, "%.4g", value);
    }
}
