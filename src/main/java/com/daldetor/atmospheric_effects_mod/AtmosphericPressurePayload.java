/*
 * Captures a dimension's pressure curve from Sable on the server, ships it to clients as a
 * dimension id, a base pressure and a list of knots, and rebuilds the same record on decode. Both
 * the from path and network decoding end in the record constructors, so the same checks run on
 * both sides: a finite base pressure, at most MAX_POINTS knots, and knots with finite altitude and
 * slope and a finite, non-negative value. Failed checks throw IllegalArgumentException; a null
 * dimension throws NullPointerException instead.
 */
package com.daldetor.atmospheric_effects_mod;

import dev.ryanhcode.sable.physics.config.dimension_physics.BezierResourceFunction;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysics;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-authored pressure profile for a dimension. Pressure points hold a dimensionless multiplier that is scaled
 * by the dimension's base pressure, so the base pressure is synchronized alongside them.
 *
 * <p>Points are Sable's Hermite knots: altitude, normalized value, and slope. Interpolation needs all three fields.
 */
public record AtmosphericPressurePayload(
        ResourceLocation dimension,
        double basePressure,
        List<AtmosphericPressurePayload.PressurePoint> points) implements CustomPacketPayload {
    /**
     * Caps both the profile built in from and the list length accepted while decoding, bounding
     * what one packet can make a client allocate.
     */
    public static final int MAX_POINTS = 4096;

    public static final CustomPacketPayload.Type<AtmosphericPressurePayload> TYPE =
            new CustomPacketPayload.Type<>(SableAtmosphericEffects.id("pressure_sync"));

    private static final StreamCodec<RegistryFriendlyByteBuf, List<PressurePoint>> POINTS_STREAM_CODEC =
            ByteBufCodecs.collection(ArrayList::new, PressurePoint.STREAM_CODEC, MAX_POINTS);

    public static final StreamCodec<RegistryFriendlyByteBuf, AtmosphericPressurePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ResourceLocation.STREAM_CODEC,
                    AtmosphericPressurePayload::dimension,
                    ByteBufCodecs.DOUBLE,
                    AtmosphericPressurePayload::basePressure,
                    POINTS_STREAM_CODEC,
                    AtmosphericPressurePayload::points,
                    AtmosphericPressurePayload::new);

    public AtmosphericPressurePayload {
        dimension = Objects.requireNonNull(dimension, "dimension");
        validateFinite("base pressure", basePressure);

        if (points == null)
            throw new IllegalArgumentException("Pressure point list cannot be null");
        if (points.size() > MAX_POINTS) {
            throw new IllegalArgumentException(
                    "Pressure profile has " + points.size() + " points; maximum is " + MAX_POINTS);
        }

        // An unmodifiable copy, so the record's list cannot change through the caller's reference;
        // List.copyOf also rejects null elements.
        points = List.copyOf(points);
    }

    public static AtmosphericPressurePayload from(final ServerLevel level) {
        final DimensionPhysics data = DimensionPhysicsData.of(level);
        final DimensionPhysics defaults = DimensionPhysicsData.getDefault(level);
        // A dimension without its own base pressure or curve uses the default dimension physics;
        // if the defaults lack one as well, orElseThrow fails.
        final double basePressure = data.basePressure()
                .orElseGet(() -> defaults.basePressure().orElseThrow());
        final BezierResourceFunction pressureFunction = data.pressureFunction()
                .orElseGet(() -> defaults.pressureFunction().orElseThrow());

        final int pointCount = pressureFunction.pointSize();
        // Checked before copying so an oversized curve fails early with its real count; the
        // constructor repeats the check for payloads built elsewhere or decoded.
        if (pointCount > MAX_POINTS) {
            throw new IllegalArgumentException(
                    "Pressure profile has " + pointCount + " points; maximum is " + MAX_POINTS);
        }

        final List<PressurePoint> points = new ArrayList<>(pointCount);
        for (final BezierResourceFunction.BezierPoint point : pressureFunction.getPoints()) {
            // Each knot passes through the PressurePoint checks here, so one bad knot makes the
            // whole call throw.
            points.add(new PressurePoint(point.altitude(), point.value(), point.slope()));
        }

        return new AtmosphericPressurePayload(
                level.dimension().location(), basePressure, points);
    }

    @Override
    public CustomPacketPayload.Type<AtmosphericPressurePayload> type() {
        return TYPE;
    }

    private static void validateNonNegative(final String field, final double value) {
        validateFinite(field, value);
        // NaN is caught by the finite check first; -0.0 passes because it does not compare below
        // 0.0.
        if (value < 0.0) {
            throw new IllegalArgumentException(field + " cannot be negative: " + value);
        }
    }

    private static void validateFinite(final String field, final double value) {
        if (!Double.isFinite(value))
            throw new IllegalArgumentException(field + " is not finite: " + value);
    }

    public record PressurePoint(double altitude, double value, double slope) {
        /**
         * Three doubles per knot, 24 bytes, so a full 4096-knot profile carries 98,304 bytes of
         * knot data plus the length prefix.
         */
        private static final StreamCodec<ByteBuf, PressurePoint> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.DOUBLE,
                        PressurePoint::altitude,
                        ByteBufCodecs.DOUBLE,
                        PressurePoint::value,
                        ByteBufCodecs.DOUBLE,
                        PressurePoint::slope,
                        PressurePoint::new);

        public PressurePoint {
            validateFinite("pressure point altitude", altitude);
            // Only the value must be non-negative; altitudes and slopes may be negative.
            validateNonNegative("pressure point value", value);
            validateFinite("pressure point slope", slope);
        }
    }
}
