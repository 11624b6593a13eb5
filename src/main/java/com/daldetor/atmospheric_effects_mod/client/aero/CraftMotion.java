package com.daldetor.atmospheric_effects_mod.client.aero;

import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The filtered motion the aero field is derived from.
 * <p>
 * Linear and angular velocity are differenced between two poses, bounded, and exponentially
 * smoothed; the disagreement between raw and smoothed samples feeds an unsteadiness measure.
 */
public final class CraftMotion {

    private static final double MAX_SPEED = 40_000.0;
    private static final double MAX_ANGULAR_RATE = 200.0;
    private static final double TIME_CONSTANT = 0.11;

    private final Vector3d velocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Vector3d rawVelocity = new Vector3d();
    private final Vector3d rawAngularVelocity = new Vector3d();
    private final Quaterniond delta = new Quaterniond();
    private final Quaterniond inverse = new Quaterniond();

    private boolean initialized;
    private double unsteadiness;

    public void update(Pose3dc logicalPose, Pose3dc lastPose, double speedScale, double frameSeconds) {
        // The pose difference is scaled by speedScale to turn one step into a rate.
        rawVelocity.set(logicalPose.position()).sub(lastPose.position()).mul(speedScale);

        // The rotation between the two samples, converted to an angular-velocity vector.
        inverse.set(lastPose.orientation()).conjugate();
        delta.set(logicalPose.orientation()).mul(inverse).normalize();
        // q and -q are the same rotation. Forcing w ≥ 0 takes the short way round, so the angle
        // stays within π.
        if (delta.w < 0.0) delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        final double vecSq = delta.x * delta.x + delta.y * delta.y + delta.z * delta.z;
        // A near-identity rotation has no usable axis, so dividing by vecLen would blow up.
        if (vecSq > 1.0e-18) {
            final double vecLen = Math.sqrt(vecSq);
            // Angle is 2·atan2(|xyz|, w). For example, 90° about Y, (0, 0.7071, 0, 0.7071), gives
            // π/2, scaled along the unit axis.
            final double angle = 2.0 * Math.atan2(vecLen, delta.w);
            final double scale = angle * speedScale / vecLen;
            rawAngularVelocity.set(delta.x * scale, delta.y * scale, delta.z * scale);
        } else {
            rawAngularVelocity.zero();
        }
        // Bound both rates and drop non-finite samples.
        clampLength(rawVelocity, MAX_SPEED);
        clampLength(rawAngularVelocity, MAX_ANGULAR_RATE);
        // The first sample is taken unsmoothed, and unsteadiness starts at 0.
        if (!initialized) {
            initialized = true;
            velocity.set(rawVelocity);
            angularVelocity.set(rawAngularVelocity);
            return;
        }

        // Blending is frame-rate independent: a 0.11 s frame blends 63%, and 1/60 s blends about
        // 14%. A negative frame time blends nothing.
        final double motionBlend = 1.0 - Math.exp(-Math.max(0.0, frameSeconds) / TIME_CONSTANT);
        velocity.lerp(rawVelocity, motionBlend);
        angularVelocity.lerp(rawAngularVelocity, motionBlend);

        // How far the raw sample strays from the smoothed velocity, plus the spin rate, drives the
        // unsteadiness.
        final double recentScale = velocity.length();
        // The velocity error is relative to the current speed. It is dropped near rest to avoid
        // dividing by almost zero.
        final double velocityTracking = recentScale > 1.0e-3
                ? rawVelocity.distance(velocity) / recentScale : 0.0;
        final double rotationTracking = angularVelocity.length() / 6.0;
        // A 40% relative velocity error, or an angular rate of 6, saturates the target on its own.
        final double target = GasDynamics.saturate(2.5 * velocityTracking + rotationTracking);
        unsteadiness += (target - unsteadiness) * motionBlend;
    }

    private static void clampLength(Vector3d vector, double maxLength) {
        // Non-finite samples are zeroed rather than scaled, since their length cannot be bounded.
        if (!Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z)) {
            vector.zero();
            return;
        }
        final double length = vector.length();
        if (length > maxLength) vector.mul(maxLength / length);
    }

    /** Smoothed linear velocity, in blocks per second. */
    public Vector3d velocity() {
        return velocity;
    }

    public Vector3d angularVelocity() {
        return angularVelocity;
    }

    public double speed() {
        return velocity.length();
    }

    /** Smoothed 0..1 measure of jittery or spinning motion. */
    public double unsteadiness() {
        return unsteadiness;
    }
}
