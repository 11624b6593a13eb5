package com.daldetor.atmospheric_effects_mod.diagnostics;

import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicForces;
import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsTuning;
import com.daldetor.atmospheric_effects_mod.aerodynamics.FlowSolution;
import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanels;
import com.daldetor.atmospheric_effects_mod.aerodynamics.LoadBreakdown;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;

import java.util.Locale;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Answers "is this wing placed well?" with numbers instead of a feeling, by
 * flying the construction at a sweep of angles and dividing the resulting force
 * and torque by the dynamic pressure to get coefficients.
 */
public final class AeroProbe {
    /** Angles of attack flown, in degrees. */
    private static final double[] SWEEP = {-4.0, -2.0, 0.0, 2.0, 4.0, 6.0, 8.0, 10.0, 12.0, 14.0, 16.0, 18.0, 20.0, 24.0, 28.0, 34.0};

    /** Roll rate used to measure roll damping. */
    private static final double ROLL_RATE = 0.4;
    /** Speed flown during the probe. */
    private static final double PROBE_SPEED = 80.0;
    private static final double GRAVITY = 11.0;

    /** Angles in degrees between which the lift, moment and normal-force slopes are fitted. */
    private static final double SLOPE_LOW = 0.0;
    /**
     * SWEEP must hold both slope angles exactly and stay in ascending order. indexOf falls back to
     * entry 0 for a missing angle, and crossing and interpolate assume ascending angles.
     */
    private static final double SLOPE_HIGH = 6.0;

    private AeroProbe() {
    }

    // ------------------------------------------------------------------
    // Result
    // ------------------------------------------------------------------

    public record Profile(
            double referenceArea,
            double referenceChord,
            double referenceSpan,
            /** Blocks, along the nose axis. */
            double bodyLength,
            double aspectRatio,
            /** d(CL)/d(alpha) per radian, fitted between SLOPE_LOW and SLOPE_HIGH. */
            double liftSlopePerRadian,
            /** Highest CL in the sweep. */
            double maxLiftCoefficient,
            /** Degrees at which that highest CL occurs. */
            double maxLiftAngle,
            /** How far the neutral point sits ahead of the centre of mass, in blocks. */
            double neutralPointAhead,
            /** Chord fractions; positive is stable. */
            double staticMargin,
            /** Degrees; NaN when the construction never crosses zero pitching moment. */
            double trimAngle,
            double trimLift,
            double trimGlideRatio,
            /** Degrees; NaN when roll damping never goes to zero. */
            double autorotationAngle,
            /** Speed at which trimAngle produces enough lift to hold the mass up. */
            double levelFlightSpeed,
            /** Non-zero when the model found a lifting surface at all. */
            int latticePanels,
            int upAxis,
            double[] angles,
            double[] lift,
            double[] drag,
            double[] moment,
            double[] rollDamping) {
        /**
         * A NaN margin, which comes from a flat normal-force slope, counts as unstable.
         */
        public boolean stable() {
            return staticMargin > 0.0;
        }

        public boolean trims() {
            return Double.isFinite(trimAngle) && trimLift > 0.0;
        }

        /** Degrees of margin between where it trims and where it starts to autorotate. */
        public double departureMargin() {
            // NaN unless the construction both trims and has an autorotation angle.
            if (!trims() || !Double.isFinite(autorotationAngle)) {
                return Double.NaN;
            }
            return autorotationAngle - trimAngle;
        }

        /**
         * Checks run in order of severity and the first failing one decides the message. The
         * margin warning fires only below 6 degrees.
         */
        public String verdict() {
            if (latticePanels == 0) {
                return "no lifting surface found: the model reads this as a body, not a wing. Nothing here will produce lift at a small angle";
            }
            if (!stable()) {
                return String.format(Locale.ROOT,
                        "statically unstable: the centre of mass is %.2f blocks behind the neutral point, %.0f%% of the chord. Any angle it picks up will grow, and past the stall the roll stops damping too",
                        neutralPointAhead, -100.0 * staticMargin);
            }
            if (!trims()) {
                return "stable but it trims at zero lift, so it will fly straight and descend. It needs camber, a stepped tailplane or a wing set at incidence";
            }

            double margin = departureMargin();
            if (Double.isFinite(margin) && margin < 6.0) {
                return String.format(Locale.ROOT,
                        "trims at %.1f degrees but autorotates from %.1f: only %.1f degrees of margin, so a gust or a hard pull will depart it",
                        trimAngle, autorotationAngle, margin);
            }
            return String.format(Locale.ROOT,
                    "flyable: %.0f%% static margin, trims at %.1f degrees at CL %.2f, glide %.1f, needs %.0f m/s to hold itself up",
                    100.0 * staticMargin, trimAngle, trimLift, trimGlideRatio, levelFlightSpeed);
        }
    }

    // ------------------------------------------------------------------
    // Probe
    // ------------------------------------------------------------------

    public static Profile sweep(HullPanels panels, Vector3dc travel, Vector3dc centreOfMass,
            Freestream air, AerodynamicsTuning tuning, double mass) {
        // The up axis is the one with the largest projected area. Forward is the longest of the
        // other two, and right = forward x up completes the frame.
        int upAxis = liftingAxis(panels);
        Vector3d forward = noseAxis(panels, upAxis, travel);
        Vector3d up = new Vector3d(upAxis == 0 ? 1.0 : 0.0, upAxis == 1 ? 1.0 : 0.0, upAxis == 2 ? 1.0 : 0.0);
        Vector3d right = new Vector3d(forward).cross(up);

        // These floors keep the coefficient divisions finite for an empty or flat hull. chord is
        // the mean chord, area over span.
        double area = Math.max(1.0e-6, panels.projectedArea(upAxis));
        double span = extentAlong(panels, right);
        double chord = Math.max(1.0e-6, area / Math.max(1.0e-6, span));
        double bodyLength = extentAlong(panels, forward);

        // Dynamic pressure in solver units. At PROBE_SPEED 80 it is 3200 times density over block
        // mass.
        double dynamic = 0.5 * air.density() / tuning.blockMassKilograms() * PROBE_SPEED * PROBE_SPEED;

        int n = SWEEP.length;
        double[] cl = new double[n];
        double[] cd = new double[n];
        double[] cm = new double[n];
        double[] normalCoefficient = new double[n];
        double[] damping = new double[n];

        Sweeper sweeper = new Sweeper(panels, air, tuning, centreOfMass);
        Vector3d wind = new Vector3d();
        Vector3d lift = new Vector3d();
        Vector3d force = new Vector3d();
        int latticePanels = 0;

        for (int i = 0; i < n; i++) {
            double alpha = Math.toRadians(SWEEP[i]);
            // wind is the unit direction of travel in body axes. It equals forward at 0 degrees
            // and tilts away from up by alpha.
            wind.set(forward).mul(Math.cos(alpha)).fma(-Math.sin(alpha), up);
            // Lift is whatever is left of the force once the wind direction is taken out.
            lift.set(up).fma(-up.dot(wind), wind).normalize();

            // Every reading for the level attitude is taken here, before the rolled flight solves
            // again with the same buffers.
            sweeper.fly(wind, 0.0, forward);
            force.set(sweeper.force());
            double momentNose = sweeper.torque().dot(wind);
            // Any attitude that finds a lifting surface counts.
            latticePanels = Math.max(latticePanels, sweeper.latticePanels());

            cl[i] = force.dot(lift) / (dynamic * area);
            // Drag is the force component against the direction of travel, so it is positive when
            // the force opposes motion.
            cd[i] = -force.dot(wind) / (dynamic * area);
            cm[i] = sweeper.torque().dot(right) / (dynamic * area * chord);
            normalCoefficient[i] = force.dot(up) / (dynamic * area);

            // Roll about the nose axis; the change in rolling moment about the wind,
            // normalised by the helix angle, is the roll damping.
            sweeper.fly(wind, ROLL_RATE, forward);
            double momentRolled = sweeper.torque().dot(wind);
            // Helix angle p*b/(2V). At span 10 this is 0.4 * 10 / 160 = 0.025.
            double halfCycle = ROLL_RATE * span / (2.0 * PROBE_SPEED);
            damping[i] = (momentRolled - momentNose) / (dynamic * area * span * halfCycle);
        }

        return assemble(cl, cd, cm, normalCoefficient, damping, area, chord, span, bodyLength,
                latticePanels, upAxis, mass, air, tuning);
    }

    private static Profile assemble(double[] cl, double[] cd, double[] cm, double[] cn, double[] damping,
            double area, double chord, double span, double bodyLength, int latticePanels, int upAxis,
            double mass, Freestream air, AerodynamicsTuning tuning) {
        // The slopes are two-point differences between 0 and 6 degrees, a step of 0.1047 radians.
        int idx0 = indexOf(SLOPE_LOW);
        int idx1 = indexOf(SLOPE_HIGH);
        double slope = (cl[idx1] - cl[idx0]) / Math.toRadians(SWEEP[idx1] - SWEEP[idx0]);
        double dCmDa = (cm[idx1] - cm[idx0]) / Math.toRadians(SWEEP[idx1] - SWEEP[idx0]);
        double dCnDa = (cn[idx1] - cn[idx0]) / Math.toRadians(SWEEP[idx1] - SWEEP[idx0]);

        // Neutral point from the ratio of the pitching-moment slope to the
        // normal-force slope, scaled by the chord.
        double neutralAhead = Math.abs(dCnDa) < 1.0e-9 ? Double.NaN : (dCmDa / dCnDa) * chord;
        // The static margin works out to -dCm/dCn. A falling moment slope against a rising
        // normal-force slope gives a positive margin.
        double staticMargin = Double.isFinite(neutralAhead) ? -neutralAhead / chord : Double.NaN;

        // Index 0 means no trim was found. A crossing needs a previous entry, so a found one is
        // always at least 1.
        int trimIndex = 0;
        double peak = 0.0;
        // If no CL is positive, peak stays 0 and its angle stays NaN.
        double peakAngle = Double.NaN;
        for (int i = 0; i < cl.length; i++) {
            if (cl[i] > peak) {
                peak = cl[i];
                peakAngle = SWEEP[i];
            }
        }
        for (int i = 1; i < cm.length; i++) {
            if (cm[i - 1] <= 0.0 || cm[i] > 0.0 || SWEEP[i] <= 0.0) {
                continue;
            }
            // First crossing from nose-up to nose-down moment at a positive angle.
            trimIndex = i;
            break;
        }

        double trimAngle = Double.NaN;
        if (trimIndex > 0) {
            // cm[i - 1] is positive and cm[i] is not, so the interpolation divisor is never zero.
            trimAngle = crossing(trimIndex, cm);
        }

        double trimLift = Double.NaN;
        double trimDrag = Double.NaN;
        if (Double.isFinite(trimAngle)) {
            trimLift = interpolate(cl, trimAngle);
            trimDrag = interpolate(cd, trimAngle);
        }

        double autorotationAngle = Double.NaN;
        for (int i = 1; i < damping.length; i++) {
            if (damping[i - 1] < 0.0 && damping[i] >= 0.0) {
                // damping[i - 1] is negative and damping[i] is non-negative, so the divisor is
                // never zero.
                autorotationAngle = crossing(i, damping);
                break;
            }
        }

        double weight = mass * tuning.blockMassKilograms() * GRAVITY;
        double levelSpeed = Double.NaN;
        if (Double.isFinite(trimLift) && trimLift > 0.0) {
            // This is the lift balance W = 0.5 * rho * V^2 * S * CL, solved for V at trim.
            levelSpeed = Math.sqrt(2.0 * weight / (air.density() * area * trimLift));
        }

        // The sweep angles are cloned so callers cannot alter the constant. Aspect ratio is span
        // squared over area, and the glide ratio needs positive drag at trim.
        return new Profile(area, chord, span, bodyLength, span * span / area, slope, peak, peakAngle,
                neutralAhead, staticMargin, trimAngle, trimLift,
                Double.isFinite(trimDrag) && trimDrag > 0.0 ? trimLift / trimDrag : Double.NaN,
                autorotationAngle, levelSpeed, latticePanels, upAxis, SWEEP.clone(),
                cl, cd, cm, damping);
    }

    // ------------------------------------------------------------------
    // Flying one attitude
    // ------------------------------------------------------------------

    /**
     * Holds the same solver buffers for the whole sweep, so nothing is
     * re-allocated between angles.
     */
    private static final class Sweeper {
        private final HullPanels panels;
        private final Freestream air;
        private final AerodynamicsTuning tuning;
        private final Vector3dc centreOfMass;
        private final FlowSolution flow = new FlowSolution();
        private final AerodynamicForces forces = new AerodynamicForces();
        private final LoadBreakdown ledger = new LoadBreakdown();
        private final Vector3d velocity = new Vector3d();
        private final Vector3d spin = new Vector3d();

        private Sweeper(HullPanels panels, Freestream air, AerodynamicsTuning tuning, Vector3dc centreOfMass) {
            this.panels = panels;
            this.air = air;
            this.tuning = tuning;
            this.centreOfMass = centreOfMass;
            // The ledger is attached once, before any solve, and latticePanels reads it after each
            // one.
            forces.recordInto(ledger);
        }

        private void fly(Vector3dc wind, double rollRate, Vector3dc rollAxis) {
            // The wind is renormalised and scaled to PROBE_SPEED. spin is the roll axis times the
            // rate, so it is zero for level flight.
            velocity.set(wind).normalize().mul(PROBE_SPEED);
            spin.set(rollAxis).mul(rollRate);
            forces.solve(panels, flow, air, velocity, spin, centreOfMass, tuning);
        }

        private Vector3dc force() {
            return forces.force();
        }

        private Vector3dc torque() {
            return forces.torque();
        }

        private int latticePanels() {
            return ledger.latticePanels;
        }
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    private static int liftingAxis(HullPanels panels) {
        int best = 0;
        double most = -1.0;
        for (int axis = 0; axis < 3; axis++) {
            double area = panels.projectedArea(axis);
            // Ties go to the lower axis.
            if (area > most) {
                most = area;
                best = axis;
            }
        }
        return best;
    }

    /**
     * The longest axis other than the up axis is taken as the nose, signed so that
     * it points along the direction of travel.
     */
    private static Vector3d noseAxis(HullPanels panels, int upAxis, Vector3dc travel) {
        int longest = -1;
        double most = -1.0;
        Vector3d axis = new Vector3d();
        for (int candidate = 0; candidate < 3; candidate++) {
            if (candidate == upAxis) {
                continue;
            }
            axis.set(candidate == 0 ? 1.0 : 0.0, candidate == 1 ? 1.0 : 0.0, candidate == 2 ? 1.0 : 0.0);
            double extent = extentAlong(panels, axis);
            if (extent > most) {
                most = extent;
                longest = candidate;
            }
        }

        Vector3d nose = new Vector3d(longest == 0 ? 1.0 : 0.0, longest == 1 ? 1.0 : 0.0, longest == 2 ? 1.0 : 0.0);
        // Flipped only when the axis points against travel. A travel vector perpendicular to it
        // leaves it positive.
        return nose.dot(travel) < 0.0 ? nose.negate() : nose;
    }

    private static double extentAlong(HullPanels panels, Vector3dc direction) {
        double[] x = panels.centreX();
        double[] y = panels.centreY();
        double[] z = panels.centreZ();
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (int i = 0; i < panels.count(); i++) {
            double d = x[i] * direction.x() + y[i] * direction.y() + z[i] * direction.z();
            low = Math.min(low, d);
            high = Math.max(high, d);
        }
        // Measured between panel centres. With no panels, or all centres at one position, it
        // returns 1 so span and chord stay finite.
        return high > low ? high - low : 1.0;
    }

    private static int indexOf(double degrees) {
        for (int i = 0; i < SWEEP.length; i++) {
            if (Math.abs(SWEEP[i] - degrees) < 1.0e-9) {
                return i;
            }
        }
        // Falls back to entry 0 when the angle is not in SWEEP.
        return 0;
    }

    /** Zero crossing of {@code values} between the sweep entries {@code index - 1} and {@code index}. */
    private static double crossing(int index, double[] values) {
        double a = values[index - 1];
        double b = values[index];
        double t = a / (a - b);
        return SWEEP[index - 1] + t * (SWEEP[index] - SWEEP[index - 1]);
    }

    private static double interpolate(double[] values, double angle) {
        for (int i = 1; i < SWEEP.length; i++) {
            if (SWEEP[i] >= angle) {
                // An angle below the first entry is extrapolated from the first interval. Above
                // the last entry, the last value is returned.
                double t = (angle - SWEEP[i - 1]) / (SWEEP[i] - SWEEP[i - 1]);
                return values[i - 1] + t * (values[i] - values[i - 1]);
            }
        }
        return values[values.length - 1];
    }
}
