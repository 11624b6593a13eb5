/*
 * Keeps the last received pressure profile on the client and answers queries from it when the
 * level's dimension matches, otherwise deferring to Sable's DimensionPhysicsData. Each profile is
 * copied once into parallel primitive arrays, and each query scans them for the bracketing knots
 * and evaluates a cubic Hermite segment scaled by the base pressure. Only the Y coordinate affects
 * the cached profile.
 */
package com.daldetor.atmospheric_effects_mod;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Client-side view of Sable's synchronized pressure profile. Falls back to Sable's ordinary query when a dimension
 * has no accepted profile.
 */
public final class AtmosphericPressure {
    /**
     * A reused vector per thread lets the Y-only path call Sable without allocating, and keeps
     * concurrent callers from overwriting each other's coordinates.
     */
    private static final ThreadLocal<Vector3d> FALLBACK_POSITION = ThreadLocal.withInitial(Vector3d::new);
    private static volatile ClientProfile clientProfile;

    private AtmosphericPressure() {}

    public static void acceptClientPayload(final AtmosphericPressurePayload payload) {
        clientProfile = new ClientProfile(Objects.requireNonNull(payload, "payload"));
    }

    /**
     * Drops exact profile arrays and thread-local fallback storage. A later payload lazily recreates both.
     */
    public static void clearClientCache() {
        clientProfile = null;
        FALLBACK_POSITION.remove();
    }

    /**
     * Queries one physical-coordinate position.
     */
    public static double clientPressure(final Level level, final Vector3dc physicalPosition) {
        Objects.requireNonNull(physicalPosition, "position");
        final ClientProfile profile = profileFor(level);
        if (profile != null)
            return profile.pressureAt(physicalPosition.y());
        // The fallback receives the full position, whereas the Y-only overloads pass x and z as
        // zero.
        return DimensionPhysicsData.getAirPressure(level, physicalPosition);
    }

    /**
     * Allocation-free variant for callers that already own a physical-coordinate Y value.
     */
    public static double clientPressure(final Level level, final double physicalY) {
        return pressureAt(level, physicalY);
    }

    public static double pressureAt(final Level level, final double y) {
        final ClientProfile profile = profileFor(level);
        if (profile != null) return profile.pressureAt(y);
        return DimensionPhysicsData.getAirPressure(level,
                FALLBACK_POSITION.get().set(0.0, y, 0.0));
    }

    private static ClientProfile profileFor(final Level level) {
        Objects.requireNonNull(level, "level");
        final ClientProfile profile = clientProfile;
        return profile != null && profile.dimension.equals(level.dimension().location())
                ? profile : null;
    }

    /**
     * Caches the profile's knots in split primitive arrays and evaluates them with cubic Hermite interpolation.
     */
    private static final class ClientProfile {
        private final ResourceLocation dimension;
        private final double basePressure;
        private final double[] altitudes;
        private final double[] values;
        private final double[] slopes;

        private ClientProfile(final AtmosphericPressurePayload payload) {
            this.dimension = payload.dimension();
            this.basePressure = payload.basePressure();
            final List<AtmosphericPressurePayload.PressurePoint> points = payload.points();
            final int count = points.size();
            this.altitudes = new double[count];
            this.values = new double[count];
            this.slopes = new double[count];
            for (int index = 0; index < count; ++index) {
                final AtmosphericPressurePayload.PressurePoint point = points.get(index);
                this.altitudes[index] = point.altitude();
                this.values[index] = point.value();
                this.slopes[index] = point.slope();
            }
        }

        private double pressureAt(final double y) {
            // With no knots the multiplier is taken as 1, and with one knot it is the same at
            // every altitude.
            if (altitudes.length == 0) return basePressure;
            if (altitudes.length == 1) return basePressure * values[0];

            // Ends as the index of the last knot at or below y, relying on ascending altitudes:
            // for knots 0, 100, 200 and y = 150 it is 1. It stays -1 below the first knot and
            // reaches the last index at or above the last one; both cases clamp to the end values.
            int segment = -1;
            for (final double altitude : altitudes) {
                if (y < altitude) break;
                ++segment;
            }
            if (segment == -1) return basePressure * values[0];
            if (segment >= altitudes.length - 1) return basePressure * values[values.length - 1];

            // Because altitudes[segment] <= y < altitudes[segment + 1], h is positive and t lies
            // in [0, 1).
            final double h = altitudes[segment + 1] - altitudes[segment];
            final double rise = values[segment + 1] - values[segment];
            final double m1 = slopes[segment];
            final double m2 = slopes[segment + 1];
            final double t = (y - altitudes[segment]) / h;
            // Cubic Hermite in Horner form: values[segment] at t = 0, approaching values[segment +
            // 1] as t nears 1, with end slopes m1 and m2 per unit altitude. At t = 0.5 it gives
            // the midpoint of the two values plus (m1 - m2) * h / 8.
            final double value = ((((m1 + m2) * h - 2.0 * rise) * t
                    + (3.0 * rise - (m2 + 2.0 * m1) * h)) * t + m1 * h) * t + values[segment];
            // Slopes can make the curve dip below zero between knots, so the multiplier is floored
            // at 0 before scaling.
            return basePressure * Math.max(value, 0.0);
        }
    }
}
