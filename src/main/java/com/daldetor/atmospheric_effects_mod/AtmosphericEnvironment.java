/*
 * Holds one optional sampling callback per logical side and forwards freestream queries to it,
 * returning null when none is registered. Each registration replaces the previous provider; reads
 * copy the volatile field once so a concurrent swap cannot slip between the null check and the
 * call. Samples normalize their inputs in the record constructor and hand out copies of the
 * velocity vector.
 */
package com.daldetor.atmospheric_effects_mod;

import com.daldetor.atmospheric_effects_mod.physics.Freestream;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Optional bridge to an external environment provider. Sampling returns null when no provider is
 * registered for the requested side.
 */
public final class AtmosphericEnvironment {
    private static volatile Provider serverProvider;
    private static volatile Provider clientProvider;

    /**
     * Provides one freestream sample, or null when none is available for that construction/frame.
     */
    @FunctionalInterface
    public interface Provider {
        @Nullable
        Sample sample(
                final Level level,
                final UUID craftId,
                final Vector3dc physicalPosition,
                final Vector3dc physicalSecondsVelocity,
                final float partialTick);
    }

    /**
     * visualSpeedScale is forced non-negative, and NaN or infinite values become 1.0; for example
     * -2.5 becomes 0.0.
     */
    public record Sample(Freestream freestream, Vector3d relativeSecondsVelocity, double visualSpeedScale) {
        public Sample {
            if (freestream == null) throw new IllegalArgumentException("freestream");
            // A null velocity becomes a zero vector and a given one is copied, so later changes by
            // the provider do not reach the sample.
            relativeSecondsVelocity = relativeSecondsVelocity == null
                    ? new Vector3d() : new Vector3d(relativeSecondsVelocity);
            visualSpeedScale = Double.isFinite(visualSpeedScale)
                    ? Math.max(0.0, visualSpeedScale) : 1.0;
        }

        @Override
        public Vector3d relativeSecondsVelocity() {
            // Returns a fresh copy on each call so callers may modify it without touching the
            // stored vector.
            return new Vector3d(relativeSecondsVelocity);
        }
    }

    private AtmosphericEnvironment() {}

    public static void registerServerProvider(final Provider provider) {
        serverProvider = provider;
    }

    public static void registerClientProvider(final Provider provider) {
        clientProvider = provider;
    }

    @Nullable
    public static Sample serverSample(
            final Level level,
            final UUID craftId,
            final Vector3dc physicalPosition,
            final Vector3dc physicalSecondsVelocity) {
        final Provider provider = serverProvider;
        return provider == null
                ? null
                : provider.sample(level, craftId, physicalPosition, physicalSecondsVelocity, 0.0F);
    }

    @Nullable
    public static Sample clientSample(
            final Level level,
            final UUID craftId,
            final Vector3dc physicalPosition,
            final Vector3dc physicalSecondsVelocity,
            final float partialTick) {
        final Provider provider = clientProvider;
        return provider == null
                ? null
                : provider.sample(level, craftId, physicalPosition, physicalSecondsVelocity, partialTick);
    }
}
