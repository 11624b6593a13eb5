/*
 * Appends a construction's diagnostics to its own text file as three kinds of record. A record
 * with its size, mass and panel figures is written at each panel build. On the first build only, a
 * sweep of the probe's coefficients is added when config allows. Trace lines come with a tick
 * interval and a cap on their number. travel() must be called before the first construction() so
 * the probe knows which way the nose points. Every write opens, appends to and closes the file
 * while the recorder's lock is held.
 */
package com.daldetor.atmospheric_effects_mod.diagnostics;

import com.daldetor.atmospheric_effects_mod.SableAtmosphericEffects;
import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicForces;
import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsConfig;
import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanels;
import com.daldetor.atmospheric_effects_mod.aerodynamics.LoadBreakdown;
import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;
import com.daldetor.atmospheric_effects_mod.physics.Freestream;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Log of one construction: its record at each panel build, the probe sweep of the first build and a
 * trace line every {@link DiagnosticsConfig#traceIntervalTicks()} physics ticks, up to
 * {@link DiagnosticsConfig#maxLinesPerConstruction()} of them. Thread-safe.
 */
public final class FlightRecorder {
    /**
     * Sea-level temperature in kelvin, used only for the probe's reference air.
     */
    private static final double SEA_LEVEL_TEMPERATURE = 288.15;

    private final Path file;
    /** Last body-frame velocity, the direction of travel the probe signs the nose by. */
    private final Vector3d travel = new Vector3d();
    /**
     * Set by the first construction() call whether or not the probe ran, so a probe left off at
     * that moment never runs later for this recorder.
     */
    private boolean built;
    /**
     * Starts at 0, so the first trace call writes a line at once.
     */
    private long nextTraceTick;
    private int traceLines;
    @Nullable
    private volatile AeroProbe.Profile profile;

    FlightRecorder(final UUID id) {
        this.file = FlightLog.directory().resolve(id + ".log");
    }

    public Path file() {
        return this.file;
    }

    /** The sweep of the first build; null until it has run. */
    @Nullable
    public AeroProbe.Profile profile() {
        return this.profile;
    }

    /** Notes the construction's body-frame velocity. */
    public synchronized void travel(final Vector3dc localVelocity) {
        this.travel.set(localVelocity);
    }

    /** Writes the construction's figures and, on the first build, the probe's table and verdict. */
    public synchronized void construction(final long tick, final String name, final HullSnapshot snapshot,
                                          final HullPanels panels, final double mass, final Vector3dc centreOfMass) {
        final StringBuilder out = new StringBuilder();
        out.append(String.format(Locale.ROOT, "construction %s at tick %d%n", name, tick));
        out.append(String.format(Locale.ROOT, "  blocks %d..%d x %d..%d x %d..%d (%d x %d x %d), partial blocks %s%n",
                snapshot.minX(), snapshot.maxX(), snapshot.minY(), snapshot.maxY(), snapshot.minZ(), snapshot.maxZ(),
                snapshot.sizeX(), snapshot.sizeY(), snapshot.sizeZ(), snapshot.hasPartialBlocks() ? "yes" : "no"));
        // Counts are present only when the snapshot was captured in detail.
        if (snapshot.blockCounts() != null) {
            out.append("  states ").append(snapshot.blockCounts()).append(System.lineSeparator());
        }
        out.append(String.format(Locale.ROOT, "  mass %.2f, centre of mass %s, material centre %s%n",
                mass, vector(centreOfMass), vector(snapshot.materialCentre())));
        out.append(String.format(Locale.ROOT,
                "  panels %d, wetted area %.2f, projected area x %.2f y %.2f z %.2f, hull radius %.2f, cell %.2f%n",
                panels.count(), panels.totalArea(), panels.projectedArea(0), panels.projectedArea(1),
                panels.projectedArea(2), panels.hullRadius(), panels.cellSize()));
        if (!this.built && DiagnosticsConfig.probeOnFirstBuild()) {
            // The probe uses fixed sea-level air from the gas constants, not the air where the
            // construction flies, so its tables compare across flights.
            final Freestream air = new Freestream(1.0, GasDynamics.SEA_LEVEL_PRESSURE, SEA_LEVEL_TEMPERATURE,
                    GasDynamics.SEA_LEVEL_DENSITY, GasDynamics.speedOfSound(SEA_LEVEL_TEMPERATURE));
            // travel is whatever travel() last noted; if it was never called the sweep gets a zero
            // vector.
            final AeroProbe.Profile swept = AeroProbe.sweep(panels, this.travel, centreOfMass, air,
                    AerodynamicsConfig.tuning(), mass);
            out.append(table(swept));
            this.profile = swept;
        }
        this.built = true;
        write(out.toString());
    }

    /** A trace line when {@link DiagnosticsConfig#traceIntervalTicks()} have passed since the last one. */
    public synchronized void trace(final long tick, final Freestream air, final boolean applied,
                                   final AerodynamicForces forces, final LoadBreakdown loads) {
        // With an interval of 20, a line at tick 100 moves the next allowed line to tick 120, and
        // ticks 101 to 119 return here; once the cap is reached nothing more is traced.
        if (this.traceLines >= DiagnosticsConfig.maxLinesPerConstruction()
                || tick < this.nextTraceTick) {
            return;
        }
        this.nextTraceTick = tick + DiagnosticsConfig.traceIntervalTicks();
        this.traceLines++;
        final Vector3dc velocity = forces.localVelocity();
        // Impulse and torque print as "-" on ticks where the solver applied nothing, while the
        // load breakdown is printed either way.
        write(String.format(Locale.ROOT,
                "tick %d speed %.2f mach %.3f density %.4f velocity %s impulse %s torque %s pressure %s friction %s"
                        + " wave %s circulation %s panels %d exposure %.2f lattice %d circulation %.3f%n",
                tick, velocity.length(), velocity.length() / air.speedOfSound(), air.density(), vector(velocity),
                applied ? vector(forces.force()) : "-", applied ? vector(forces.torque()) : "-",
                vector(loads.pressureForce), vector(loads.frictionForce), vector(loads.waveForce),
                vector(loads.circulationForce), loads.panelCount, loads.meanExposure, loads.latticePanels,
                loads.solvedCirculation));
    }

    /**
     * One row per probed angle, then the fitted figures and the verdict, all indented two spaces.
     */
    private static String table(final AeroProbe.Profile p) {
        final StringBuilder out = new StringBuilder(String.format(Locale.ROOT,
                "  probe: reference area %.2f, chord %.2f, span %.2f, aspect ratio %.2f, lattice panels %d%n"
                        + "  alpha      CL      CD      Cm    roll damping%n",
                p.referenceArea(), p.referenceChord(), p.referenceSpan(), p.aspectRatio(), p.latticePanels()));
        for (int i = 0; i < p.angles().length; i++) {
            out.append(String.format(Locale.ROOT, "  %5.1f %7.3f %7.3f %7.3f %7.3f%n",
                    p.angles()[i], p.lift()[i], p.drag()[i], p.moment()[i], p.rollDamping()[i]));
        }
        out.append(String.format(Locale.ROOT,
                "  lift slope %.3f /rad, max CL %.3f at %.1f, static margin %.3f, trim %.1f%n  verdict: %s%n",
                p.liftSlopePerRadian(), p.maxLiftCoefficient(), p.maxLiftAngle(), p.staticMargin(),
                p.trimAngle(), p.verdict()));
        return out.toString();
    }

    private static String vector(final Vector3dc v) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x(), v.y(), v.z());
    }

    /**
     * Creates the log folder if needed and appends with UTF-8; an I/O error is logged and
     * swallowed, so the tick that called it carries on.
     */
    private void write(final String text) {
        try {
            Files.createDirectories(this.file.getParent());
            Files.writeString(this.file, text, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (final IOException exception) {
            SableAtmosphericEffects.LOGGER.error("Cannot write flight log {}", this.file, exception);
        }
    }
}
