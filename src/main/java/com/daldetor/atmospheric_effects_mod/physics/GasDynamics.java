/*
 * Stateless static formulas for air as an ideal gas with fixed GAMMA and gas constant, in SI units
 * with temperatures in kelvin. The pressure-coefficient methods build on one another:
 * maxPressureCoefficient scales the pitot ratio by the free-stream dynamic pressure term, and
 * expansionPressureCoefficient maps a turning angle through prandtlMeyerAngle and its Newton
 * inverse. Inputs without a physical answer are floored or give 0, except the shock and expansion
 * coefficients, which return NaN for callers to test.
 */
package com.daldetor.atmospheric_effects_mod.physics;

/**
 * Reduced-order compressible-flow relations for air.
 */
public final class GasDynamics {
    public static final double GAMMA = 1.4;
    public static final double GAS_CONSTANT = 287.05;
    public static final double SEA_LEVEL_PRESSURE = 101_325.0;
    public static final double SEA_LEVEL_DENSITY = 1.225;
    public static final double SUTTON_GRAVES = 1.7415e-4;

    /** Temperature rise at which the effective stagnation rise is halved. */
    private static final double DISSOCIATION_SCALE = 5_200.0;
    private static final double SUTHERLAND_REFERENCE_VISCOSITY = 1.716e-5;
    private static final double SUTHERLAND_REFERENCE_TEMPERATURE = 273.15;
    private static final double SUTHERLAND_CONSTANT = 110.4;

    private GasDynamics() {
    }

    public static double speedOfSound(final double temperature) {
        // Flooring at 1 K keeps the root real; 288.15 K gives sqrt(1.4 × 287.05 × 288.15) ≈ 340.3
        // m/s.
        final double safeTemperature = Math.max(1.0, temperature);
        return Math.sqrt(GAMMA * GAS_CONSTANT * safeTemperature);
    }

    public static double density(final double pressure, final double temperature) {
        if (!(pressure > 0.0)) {
            return 0.0;
        }
        // Ideal-gas law rho = p / (R T); 101325 Pa at 288.15 K gives about 1.225 kg/m³, matching
        // SEA_LEVEL_DENSITY.
        return pressure / (GAS_CONSTANT * Math.max(1.0, temperature));
    }

    public static double dynamicPressure(final double density, final double speed) {
        return 0.5 * density * speed * speed;
    }

    public static double stagnationTemperature(final double ambientTemperature, final double mach) {
        return ambientTemperature * (1.0 + 0.5 * (GAMMA - 1.0) * mach * mach);
    }

    /**
     * Stagnation temperature with the rise above ambient damped as it grows,
     * instead of the unbounded ideal-gas total temperature.
     */
    public static double effectiveStagnationTemperature(
            final double ambientTemperature,
            final double mach
    ) {
        final double ideal = stagnationTemperature(ambientTemperature, mach);
        final double heatedRise = ideal - ambientTemperature;
        if (heatedRise <= 0.0) {
            return ambientTemperature;
        }
        final double saturationRatio = heatedRise / DISSOCIATION_SCALE;
        // Example: Mach 10 at 250 K has an ideal 5250 K, a rise of 5000 K, ratio 0.96 and a
        // divisor of about 1.97, so the result is roughly 2782 K.
        return ambientTemperature + heatedRise / (1.0 + Math.pow(saturationRatio, 0.65));
    }

    /** Pitot pressure ratio: isentropic below Mach 1, Rayleigh pitot formula above. */
    public static double pitotPressureRatio(final double mach) {
        // Mach is floored at 1e-4, so zero or negative input acts as nearly still air; both
        // branches give about 1.893 at exactly Mach 1, so the ratio is continuous across the
        // switch.
        final double m = Math.max(1.0e-4, mach);
        if (m <= 1.0) {
            return Math.pow(1.0 + 0.5 * (GAMMA - 1.0) * m * m, GAMMA / (GAMMA - 1.0));
        }

        final double mSquared = m * m;
        final double numerator = ((GAMMA + 1.0) * (GAMMA + 1.0) * mSquared)
                / (4.0 * GAMMA * mSquared - 2.0 * (GAMMA - 1.0));
        final double denominator = (2.0 * GAMMA * mSquared - (GAMMA - 1.0)) / (GAMMA + 1.0);
        return Math.pow(numerator, GAMMA / (GAMMA - 1.0)) * denominator;
    }

    /** Impact pressure coefficient relative to the undisturbed free-stream. */
    public static double maxPressureCoefficient(final double mach) {
        final double m = Math.max(1.0e-3, mach);
        // Free-stream dynamic pressure equals 0.5 GAMMA p M², so this turns the pitot ratio into a
        // coefficient; Mach 1 gives (1.893 − 1) / 0.7 ≈ 1.28, and low Mach tends toward 1.
        return (pitotPressureRatio(m) - 1.0) / (0.5 * GAMMA * m * m);
    }

    /** Newtonian pressure coefficient; zero on surfaces facing away from the flow. */
    public static double pressureCoefficient(final double maxCoefficient, final double cosine) {
        if (cosine <= 0.0) {
            return 0.0;
        }
        return maxCoefficient * cosine * cosine;
    }

    /** Oblique-shock pressure coefficient for a ramp; NaN when no attached shock exists. */
    public static double wedgePressureCoefficient(final double freestreamMach, final double deflection) {
        // Subsonic flow, non-positive deflection and deflections of 90° or more have no attached
        // oblique shock; SurfacePressure.tabulate replaces the NaN with a Newtonian value.
        if (freestreamMach <= 1.0 || deflection <= 0.0) {
            return Double.NaN;
        }
        if (deflection >= Math.PI * 0.5) {
            return Double.NaN;
        }

        final double mSquared = freestreamMach * freestreamMach;
        final double sinSquared = mSquared - 1.0;
        final double tanTheta = Math.tan(deflection);
        final double tanSquared = tanTheta * tanTheta;
        final double compressibility = 1.0 + 0.5 * (GAMMA - 1.0) * mSquared;

        // Closed-form weak-shock root of the theta-beta-Mach relation.
        final double lambdaSquared = sinSquared * sinSquared
                - 3.0 * compressibility * (1.0 + (GAMMA + 1.0) * 0.5 * mSquared)
                * tanSquared;
        // A non-positive value means the deflection is too steep for an attached weak shock, so no
        // solution is reported.
        if (lambdaSquared <= 0.0) {
            return Double.NaN;
        }

        final double lambda = Math.sqrt(lambdaSquared);
        final double chi = (sinSquared * sinSquared * sinSquared
                - 9.0 * compressibility * (compressibility + (GAMMA + 1.0) * 0.25 * mSquared * mSquared)
                * tanSquared) / (lambda * lambda * lambda);

        // Outside [-1, 1] acos would give NaN, so this is reported as no solution up front.
        if (chi < -1.0 || chi > 1.0) {
            return Double.NaN;
        }

        final double shockAngle = Math.atan((sinSquared + 2.0 * lambda * Math.cos(
                (4.0 * Math.PI + Math.acos(chi)) / 3.0
        )) / (3.0 * compressibility * tanTheta));
        // atan returns an angle in (-π/2, π/2); a negative result is moved into the upper half by
        // adding π.
        final double stableShockAngle = shockAngle < 0.0 ? shockAngle + Math.PI : shockAngle;
        final double normalMach = freestreamMach * Math.sin(stableShockAngle);
        return 4.0 * (normalMach * normalMach - 1.0) / ((GAMMA + 1.0) * mSquared);
    }

    /** Reversible supersonic expansion approaching an ideal vacuum. */
    public static double expansionPressureCoefficient(final double freestreamMach, final double turning) {
        // Coefficient of zero absolute pressure, -p / q with q = 0.5 GAMMA p M²; Mach 2 gives -2 /
        // 5.6 ≈ -0.357, which floors every result below.
        final double idealVacuum = -2.0 / (GAMMA * freestreamMach * freestreamMach);
        if (freestreamMach <= 1.0) {
            return Double.NaN;
        }
        final double turnedMeyer = prandtlMeyerAngle(freestreamMach) + Math.max(0.0, turning);
        // Turning at or past the limiting angle expands the flow to zero pressure, so the vacuum
        // coefficient is returned directly.
        if (turnedMeyer >= PRANDTL_MEYER_INFINITY) {
            return idealVacuum;
        }

        final double turnedMach = inversePrandtlMeyer(turnedMeyer, freestreamMach);
        final double freestreamTotal = 1.0 + 0.5 * (GAMMA - 1.0) * freestreamMach * freestreamMach;
        final double turnedTotal = 1.0 + 0.5 * (GAMMA - 1.0) * turnedMach * turnedMach;
        // Isentropic pressure ratio from the total-temperature factor raised to GAMMA / (GAMMA −
        // 1) = 3.5; the result is then floored at the vacuum coefficient.
        final double pressureRatio = Math.pow(
                freestreamTotal / turnedTotal,
                GAMMA / (GAMMA - 1.0)
        );
        return Math.max(idealVacuum, (pressureRatio - 1.0) / (0.5 * GAMMA * freestreamMach * freestreamMach));
    }

    public static double prandtlMeyerAngle(final double mach) {
        // Subsonic Mach clamps to an angle of zero; Mach 2 gives 2.449 atan(0.707) − atan(1.732) ≈
        // 1.508 − 1.047 = 0.460 rad.
        final double supersonicMeasure = Math.max(0.0, mach * mach - 1.0);
        final double root = Math.sqrt(supersonicMeasure);
        return PRANDTL_MEYER_SCALE * Math.atan(root / PRANDTL_MEYER_SCALE) - Math.atan(root);
    }

    /** Newton solve for the inverse Prandtl-Meyer function. */
    private static double inversePrandtlMeyer(final double targetAngle, final double initialMach) {
        // The lower bound keeps Mach supersonic so the derivative stays defined; after 12
        // iterations or a vanishing slope the last estimate is returned, converged or not.
        double lowerBound = 1.000001;
        double mach = Math.max(1.001, initialMach);
        for (int iteration = 0; iteration < 12; iteration++) {
            final double error = prandtlMeyerAngle(mach) - targetAngle;
            if (Math.abs(error) < 1.0e-9) {
                break;
            }
            final double supersonicMeasure = Math.max(1.0e-9, mach * mach - 1.0);
            final double derivative = Math.sqrt(supersonicMeasure)
                    / (mach * (1.0 + 0.5 * (GAMMA - 1.0) * mach * mach));
            if (derivative < 1.0e-12) {
                break;
            }
            mach = Math.max(lowerBound, mach - error / derivative);
        }
        return mach;
    }

    private static final double PRANDTL_MEYER_SCALE = Math.sqrt((GAMMA + 1.0) / (GAMMA - 1.0));
    /**
     * The scale is sqrt(6) ≈ 2.449 for GAMMA 1.4, so the limiting angle reached at infinite Mach
     * is (π/2)(2.449 − 1) ≈ 2.277 rad.
     */
    private static final double PRANDTL_MEYER_INFINITY = (Math.PI * 0.5) * (PRANDTL_MEYER_SCALE - 1.0);

    public static double stagnationHeatFlux(
            final double density,
            final double speed,
            final double noseRadius
    ) {
        if (density <= 0.0 || speed <= 0.0) {
            return 0.0;
        }
        // Heating k sqrt(rho / r) V³ in W/m², with nose radius floored at 0.05 m; rho 0.01, V 3000
        // m/s and r 1 m give about 4.7e5 W/m².
        return SUTTON_GRAVES * Math.sqrt(density / Math.max(0.05, noseRadius)) * speed * speed * speed;
    }

    public static double shockStandoff(final double noseRadius, final double mach) {
        if (mach <= 1.0) {
            return 0.0;
        }
        return 0.143 * noseRadius * Math.exp(3.24 / (mach * mach));
    }

    public static double machAngle(final double mach) {
        if (mach <= 1.0) {
            return Math.PI * 0.5;
        }
        return Math.asin(1.0 / mach);
    }

    public static double viscosity(final double temperature) {
        // Sutherland's law floored at 50 K; at 273.15 K it returns exactly the reference 1.716e-5
        // Pa·s.
        final double clampedTemperature = Math.max(50.0, temperature);
        return SUTHERLAND_REFERENCE_VISCOSITY
                * Math.pow(clampedTemperature / SUTHERLAND_REFERENCE_TEMPERATURE, 1.5)
                * (SUTHERLAND_REFERENCE_TEMPERATURE + SUTHERLAND_CONSTANT)
                / (clampedTemperature + SUTHERLAND_CONSTANT);
    }

    public static double reynolds(
            final double density,
            final double speed,
            final double length,
            final double temperature
    ) {
        if (density <= 0.0 || speed <= 0.0 || length <= 0.0) {
            return 0.0;
        }
        return density * speed * length / viscosity(temperature);
    }

    public static double skinFrictionCoefficient(final double reynolds, final double mach) {
        if (reynolds <= 1.0) {
            return 0.0;
        }
        // Re 1e6 gives laminar 0.00133, turbulent 0.00447 and a transition weight near 0.167,
        // blending to about 0.00185 before the Mach divisor, which is 1 at Mach 0.
        final double laminar = 1.328 / Math.sqrt(reynolds);
        final double turbulent = 0.455 / Math.pow(Math.log10(reynolds), 2.58);
        final double transition = smoothstep(300_000.0, 3_000_000.0, reynolds);
        final double incompressible = mix(laminar, turbulent, transition);
        return incompressible / Math.pow(1.0 + 0.144 * mach * mach, 0.65);
    }

    public static double prandtlGlauert(final double mach) {
        // Capping Mach at 0.92 keeps the root away from zero; the factor rises from 1 at Mach 0 to
        // about 2.55 at the cap and stays there.
        final double m = Math.min(0.92, Math.max(0.0, mach));
        return Math.min(2.6, 1.0 / Math.sqrt(1.0 - m * m));
    }

    public static double liftCurveSlope(final double aspectRatio) {
        final double a = Math.max(0.05, aspectRatio);
        // Aspect ratio 6 gives 2π·6 / (2 + sqrt(40)) ≈ 4.53 per radian; the slope approaches 2π as
        // the ratio grows.
        return 2.0 * Math.PI * a / (2.0 + Math.sqrt(a * a + 4.0));
    }

    public static double compressionLevel(final double mach, final double dynamicPressure, final double density) {
        final double onset = smoothstep(0.72, 1.18, mach);
        final double hypersonicFade = 1.0 - 0.85 * smoothstep(2.5, 7.0, mach);
        final double pressureBridge = 0.18 + 0.82 * smoothstep(300.0, 15_000.0, dynamicPressure);
        final double densityBridge = smoothstep(1.0e-5, 0.002, density);
        // The result is zero at or below Mach 0.72 or density 1e-5, is cut to 0.15 of itself from
        // Mach 7 up, and the pressure term alone contributes at least 0.18.
        return saturate(onset * hypersonicFade * pressureBridge * densityBridge);
    }

    public static double ionizationLevel(final double effectiveTemperature) {
        return smoothstep(1_800.0, 5_000.0, effectiveTemperature);
    }

    public static double shockLayerFill(final double mach) {
        return smoothstep(3.0, 10.0, mach);
    }

    public static double shockHeating(final double mach) {
        return smoothstep(3.0, 9.0, mach);
    }

    public static double wakeSpread(final double mach) {
        // Half-angle falls from 11° below Mach 2 to 4° above Mach 9, returned as its tangent,
        // about 0.194 down to 0.070.
        final double angle = Math.toRadians(11.0 - 7.0 * smoothstep(2.0, 9.0, mach));
        return Math.tan(angle);
    }

    public static double smoothstep(final double edge0, final double edge1, final double value) {
        if (edge1 <= edge0) {
            return value >= edge1 ? 1.0 : 0.0;
        }
        final double t = saturate((value - edge0) / (edge1 - edge0));
        return t * t * (3.0 - 2.0 * t);
    }

    public static double saturate(final double value) {
        return value < 0.0 ? 0.0 : Math.min(value, 1.0);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double mix(final double a, final double b, final double amount) {
        return a + (b - a) * amount;
    }
}
