package com.daldetor.atmospheric_effects_mod;

/**
 * Allowed range of the world multiplier and the client's copy of the value last received from the server.
 */
public final class AtmosphericSettings {
    public static final double DEFAULT_MULTIPLIER = 1.0;

    /**
     * These bounds also limit the command argument, so operators cannot enter values outside them.
     */
    public static final double MIN_MULTIPLIER = 0.01;
    public static final double MAX_MULTIPLIER = 1_000.0;

    /** Last multiplier received from the server, clamped to the allowed range. */
    private static volatile double clientMultiplier = DEFAULT_MULTIPLIER;

    private AtmosphericSettings() {}

    public static double clientMultiplier() {
        return clientMultiplier;
    }

    public static double getClientMultiplier() {
        return clientMultiplier();
    }

    public static void setClientMultiplier(final double serverMultiplier) {
        clientMultiplier = clampMultiplier(serverMultiplier);
    }

    public static void resetClientMultiplier() {
        clientMultiplier = DEFAULT_MULTIPLIER;
    }

    /**
     * NaN and infinities are never valid.
     */
    public static boolean isValidMultiplier(final double requested) {
        return Double.isFinite(requested)
                && requested >= MIN_MULTIPLIER
                && requested <= MAX_MULTIPLIER;
    }

    public static double clampMultiplier(final double requested) {
        // Non-finite input maps to the default rather than a bound, e.g. NaN gives 1.0 while 5000
        // gives 1000.
        if (!Double.isFinite(requested)) return DEFAULT_MULTIPLIER;
        return Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, requested));
    }
}
