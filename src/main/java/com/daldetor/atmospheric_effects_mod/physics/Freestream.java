package com.daldetor.atmospheric_effects_mod.physics;

import com.daldetor.atmospheric_effects_mod.AtmosphericPressure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Free-stream air state at an altitude.
 *
 * <p>Pressure comes from {@link AtmosphericPressure}. Temperature is derived
 * from the biome base temperature and scaled with the pressure ratio, so both
 * quantities follow the same altitude profile.
 */
public record Freestream(
        double pressureAtmospheres,
        double pressurePascals,
        double temperature,
        double density,
        double speedOfSound
) {
    /**
     * Pressures at or below this count as no atmosphere in hasAtmosphere.
     */
    public static final double VACUUM_ATMOSPHERES = 2.0e-7;

    private static final double POLYTROPIC_EXPONENT = 0.19;
    private static final double MIN_TEMPERATURE = 95.0;
    private static final double MAX_TEMPERATURE = 340.0;

    /**
     * Samples the atmosphere at a position, using the local biome for the
     * ground temperature.
     */
    public static Freestream sample(final Level level, final double x, final double y, final double z) {
        return sampleAt(level, y, groundTemperature(level, x, y, z));
    }

    /**
     * Samples the atmosphere at an altitude with a given ground temperature.
     */
    public static Freestream sampleAt(final Level level, final double altitude, final double groundTemperature) {
        final double pressureAtm = Math.max(0.0, AtmosphericPressure.pressureAt(level, altitude));
        // The clamped pressure only shapes temperature; pascals and density use the unclamped
        // value. Example: 0.5 atm over 288.15 K ground gives 288.15 * 0.5^0.19, about 252.6 K.
        final double shapedPressure = GasDynamics.clamp(pressureAtm, 1.0e-9, 8.0);
        final double temperature = GasDynamics.clamp(
                groundTemperature * Math.pow(shapedPressure, POLYTROPIC_EXPONENT),
                MIN_TEMPERATURE,
                MAX_TEMPERATURE
        );
        final double pressurePascals = pressureAtm * GasDynamics.SEA_LEVEL_PRESSURE;
        return new Freestream(
                pressureAtm,
                pressurePascals,
                temperature,
                GasDynamics.density(pressurePascals, temperature),
                GasDynamics.speedOfSound(temperature)
        );
    }

    /**
     * Converts the biome base temperature into Kelvin. Falls back to 288.15 K
     * when the biome lookup fails.
     */
    public static double groundTemperature(final Level level, final double x, final double y, final double z) {
        try {
            final Biome biome = level.getBiome(BlockPos.containing(x, y, z)).value();
            // Base temperature 0.8 maps to 288.15 K and each unit adds 24 K, so 2.0 gives about
            // 316.95 K, clamped to 220..330 K.
            return GasDynamics.clamp(288.15 + (biome.getBaseTemperature() - 0.8) * 24.0, 220.0, 330.0);
        } catch (final RuntimeException ignored) {
            return 288.15;
        }
    }

    public boolean hasAtmosphere() {
        return pressureAtmospheres > VACUUM_ATMOSPHERES && density > 0.0;
    }

    public double densityRatio() {
        return density / GasDynamics.SEA_LEVEL_DENSITY;
    }
}
