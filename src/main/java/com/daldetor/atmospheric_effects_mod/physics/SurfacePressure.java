package com.daldetor.atmospheric_effects_mod.physics;

/**
 * Surface pressure coefficient as a function of the cosine between the
 * surface normal and the oncoming flow.
 *
 * <p>Newtonian impact pressure is blended across the transonic range into a
 * table built from oblique-shock compression on windward surfaces and
 * Prandtl-Meyer expansion on leeward surfaces.
 */
public final class SurfacePressure {
    /**
     * Cosine from -1 to 1 in steps of 0.0125.
     */
    private static final int SAMPLES = 161;

    /** Relative Mach change below which the existing table is reused. */
    private static final double MACH_TOLERANCE = 0.02;

    /** Lowest Mach number the table is built for. */
    private static final double LOWEST_SUPERSONIC = 0.95;
    /** Mach range over which the tabulated solution is blended in. */
    private static final double BLEND_START = 0.95;
    private static final double BLEND_END = 1.25;

    private final double[] coefficient = new double[SAMPLES];
    private double tabulatedMach = -1.0;
    private double maxCoefficient = 1.0;
    private double blend;

    public void update(final double mach) {
        maxCoefficient = GasDynamics.maxPressureCoefficient(mach);
        blend = GasDynamics.smoothstep(BLEND_START, BLEND_END, mach);
        // Below BLEND_START the table is discarded, so the next supersonic call rebuilds it.
        if (blend <= 0.0) {
            tabulatedMach = -1.0;
            return;
        }
        // maxCoefficient and blend are refreshed on every call even when the table is reused; at
        // Mach 5 it is reused while Mach stays within 0.1.
        if (tabulatedMach > 0.0
                && Math.abs(mach - tabulatedMach) <= MACH_TOLERANCE * tabulatedMach) {
            return;
        }
        tabulate(Math.max(LOWEST_SUPERSONIC, mach));
    }

    /**
     * Blend the Newtonian stagnation pressure into the oblique/expansion
     * solution as local Mach increases.
     */
    public double freeStream(final double cosine) {
        final double c = GasDynamics.clamp(cosine, -1.0, 1.0);
        final double subsonic = c > 0.0 ? maxCoefficient * c * c : 0.0;
        // Negated tests, so a NaN blend also falls back to the pure Newtonian value.
        if (!(blend <= 0.0) && !(tabulatedMach <= 0.0)) {
            return GasDynamics.mix(subsonic, sample(c), blend);
        }
        return subsonic;
    }

    /** Blend weight of the tabulated solution, from 0 to 1. */
    public double leewardAuthority() {
        return blend;
    }

    private double sample(final double cosine) {
        // Cosine -1 maps to index 0 and 1 to index 160; the upper check keeps index + 1 inside the
        // array.
        final double scaled = (cosine + 1.0) * 0.5 * (SAMPLES - 1);
        final int index = (int) Math.floor(scaled);
        if (index >= SAMPLES - 1) {
            return coefficient[SAMPLES - 1];
        }
        if (index < 0) {
            return coefficient[0];
        }
        final double t = scaled - index;
        return coefficient[index] + (coefficient[index + 1] - coefficient[index]) * t;
    }

    private void tabulate(final double mach) {
        tabulatedMach = mach;
        final double stagnationMax = GasDynamics.maxPressureCoefficient(mach);
        for (int i = 0; i < SAMPLES; i++) {
            final double cosine = 2.0 * i / (SAMPLES - 1) - 1.0;
            // Incidence is the angle between flow and surface plane: positive is windward, zero or
            // negative leeward.
            final double incidence = Math.asin(GasDynamics.clamp(cosine, -1.0, 1.0));
            final double surface;
            if (incidence > 0.0) {
                final double shock = GasDynamics.wedgePressureCoefficient(mach, incidence);
                // A detached shock falls back to Newtonian impact at the tabulated Mach.
                surface = Double.isNaN(shock) ? stagnationMax * cosine * cosine : shock;
            } else {
                final double expansion = GasDynamics.expansionPressureCoefficient(
                        mach,
                        -incidence
                );
                // Subsonic tabulation, as at Mach 0.95, gives zero on leeward surfaces.
                surface = Double.isNaN(expansion) ? 0.0 : expansion;
            }
            coefficient[i] = surface;
        }
    }
}
