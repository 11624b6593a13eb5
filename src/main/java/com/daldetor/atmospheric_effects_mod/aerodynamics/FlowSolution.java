/*
 * Caches, for one flow direction in hull-local space, per-panel exposure, an axial cross-section
 * area profile, a wave drag estimate and the lifting lattice state. update must run before any
 * accessor means anything. It sets the direction and the centroid origin, traces shadows, bins
 * panels into stations along the direction, fits the detrended profile for wave drag, and finally
 * updates the lattice. matches lets callers reuse the result while the flow stays inside the
 * tolerance cone, and invalidate makes the next check fail. Arrays only grow and are reused across
 * updates.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import java.util.Arrays;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Flow-direction-dependent state of a hull: panel exposure, cross-section area
 * distribution, wave drag and the lifting lattice.
 */
public final class FlowSolution {
    private static final double DIRECTION_TOLERANCE = 0.9981;  // cosine of about 3.5 deg

    /**
     * Bounds on how many axial slices the hull is cut into along the flow.
     */
    private static final int MIN_STATIONS = 6;
    private static final int MAX_STATIONS = 64;
    private static final int MAX_MODES = 24;
    /**
     * Modes per unit of length-over-radius when choosing how many spectral terms to sum.
     */
    private static final double MODE_HEADROOM = 1.5;
    /**
     * Midpoint samples per mode in the theta quadrature.
     */
    private static final int KERNEL_SAMPLES = 96;

    private final Vector3d direction = new Vector3d();
    private final Vector3d origin = new Vector3d();
    private final LiftingLattice lattice = new LiftingLattice();
    private boolean valid;

    private float[] exposed = new float[0];
    private double[] stationArea = new double[0];
    private double[] stationCurvature = new double[0];
    /**
     * Detrended station areas, written by computeWaveDrag and read afterwards by areaAt and
     * centreOfAreaChange.
     */
    private double[] scratch = new double[0];

    private int stationCount;
    private double stationWidth;
    private double axisStart;
    private double cellSize = 1.0;

    private double waveDragArea;
    private double waveDragStation;
    private double baseArea;
    private double frontalArea;
    private double maxArea;
    private double flowLength;

    /**
     * For unit vectors the dot product is the cosine of the angle between the cached and requested
     * directions, so any direction within about 3.5 degrees reuses the solution. It is always
     * false before the first update and after invalidate.
     */
    boolean matches(double ux, double uy, double uz) {
        return valid && direction.x * ux + direction.y * uy + direction.z * uz >= DIRECTION_TOLERANCE;
    }

    void update(HullPanels panels, Vector3dc flowLocal, double spread, double mach) {
        direction.set(flowLocal);
        valid = true;

        int count = panels.count();
        // Grown only; entries past count are left over from earlier, larger hulls.
        if (exposed.length < count) exposed = new float[count];

        VoxelMask mask = panels.mask();
        origin.set(mask.centroid());

        // Order matters: station() reads origin and direction, and computeWaveDrag reads the
        // station arrays that buildAreaDistribution sizes and fills.
        traceShadows(panels, mask, count, spread);
        buildAreaDistribution(panels, mask, count);
        computeWaveDrag();
        lattice.update(panels.sheets(), flowLocal, mach);
    }

    LiftingLattice lattice() { return lattice; }
    public int latticeSheets() { return lattice.sheetCount(); }
    public int latticeSingularSheets() { return lattice.singularSheets(); }
    public double latticeCirculation() { return lattice.solvedCirculation(); }

    private void traceShadows(HullPanels panels, VoxelMask mask, int count, double spread) {
        double[] cx = panels.centreX();
        double[] cy = panels.centreY();
        double[] cz = panels.centreZ();
        byte[] dir = panels.direction();
        double skip = mask.surfaceSkip();

        for (int panel = 0; panel < count; panel++) {
            int axis = dir[panel];
            double cos = HullPanels.NORMAL_X[axis] * direction.x
                       + HullPanels.NORMAL_Y[axis] * direction.y
                       + HullPanels.NORMAL_Z[axis] * direction.z;
            // Panels whose normal is perpendicular to the direction or opposite it get zero
            // exposure without a mask query.
            if (cos <= 0) { exposed[panel] = 0.0F; continue; }

            exposed[panel] = mask.exposureTo(cx[panel], cy[panel], cz[panel],
                    direction.x, direction.y, direction.z, skip, spread);
        }
    }

    private void buildAreaDistribution(HullPanels panels, VoxelMask mask, int count) {
        double[] cx = panels.centreX();
        double[] cy = panels.centreY();
        double[] cz = panels.centreZ();
        float[] panelArea = panels.area();
        byte[] dir = panels.direction();

        // The first pass finds the span of panel centres projected on the direction, measured from
        // the centroid.
        double minStation = Double.MAX_VALUE;
        double maxStation = -Double.MAX_VALUE;
        for (int panel = 0; panel < count; panel++) {
            double station = station(cx[panel], cy[panel], cz[panel]);
            minStation = Math.min(minStation, station);
            maxStation = Math.max(maxStation, station);
        }
        this.cellSize = mask.cellSize();
        // The length never drops below one cell, so even a flat hull seen edge-on gets a positive
        // station width.
        this.flowLength = Math.max(cellSize, maxStation - minStation);
        this.axisStart = minStation;

        double targetWidth = Math.max(mask.cellSize(), flowLength / MAX_STATIONS);
        // With cellSize 1, a length of 20 gives width 1 and 20 stations. A length of 200 gives
        // width 3.125 and 64 stations. A length of 2 rounds to 2 and is raised to 6 stations of
        // width 1/3.
        stationCount = (int) GasDynamics.clamp(Math.round(flowLength / targetWidth), MIN_STATIONS, MAX_STATIONS);
        stationWidth = flowLength / stationCount;

        if (stationArea.length < stationCount) {
            stationArea = new double[stationCount];
            stationCurvature = new double[stationCount];
            scratch = new double[stationCount];
        }
        Arrays.fill(stationArea, 0, stationCount, 0.0);

        double frontal = 0.0;
        for (int panel = 0; panel < count; panel++) {
            int axis = dir[panel];
            double cos = HullPanels.NORMAL_X[axis] * direction.x
                       + HullPanels.NORMAL_Y[axis] * direction.y
                       + HullPanels.NORMAL_Z[axis] * direction.z;
            double station = station(cx[panel], cy[panel], cz[panel]);
            // The panel at maxStation yields slot stationCount, which the clamp folds into the
            // last station.
            int slot = (int) ((station - axisStart) / stationWidth);
            slot = Math.max(0, Math.min(stationCount - 1, slot));
            // Each panel adds its projected area: positive when its normal opposes the direction,
            // negative when the normal points along it.
            stationArea[slot] -= cos * panelArea[panel];
            // frontal sums the projected area of the opposing panels only.
            if (cos < 0.0) frontal -= cos * panelArea[panel];
        }

        // Running sum over face normals is the cross-section
        double running = 0.0;
        for (int i = 0; i < stationCount; i++) {
            running += stationArea[i];
            // Take a box with 4 units of opposing face in station 0 and the matching 4 units in
            // the last station. It gives 4 at every station and 0 at the last. The clamp keeps
            // rounding leftovers from going negative.
            stationArea[i] = Math.max(0.0, running);
        }
        // Taken before the end replacement below, so it keeps the raw running sum at the first
        // station.
        baseArea = stationArea[0];
        frontalArea = frontal;

        // The two end stations jump by whole face areas; replace them with their neighbour.
        if (stationCount >= 3) {
            stationArea[0] = stationArea[1];
            stationArea[stationCount - 1] = stationArea[stationCount - 2];
        }

        maxArea = 0.0;
        // Taken after the end replacement, so the end jumps do not inflate the peak.
        for (int i = 0; i < stationCount; i++) maxArea = Math.max(maxArea, stationArea[i]);
    }

    private double station(double x, double y, double z) {
        return (x - origin.x) * direction.x + (y - origin.y) * direction.y + (z - origin.z) * direction.z;
    }

    private void computeWaveDrag() {
        int n = stationCount;
        // With fewer than four stations or a non-positive length, no fit is done and the station
        // falls back to the middle of the span.
        if (n < 4 || stationWidth <= 0.0 || flowLength <= 0.0) {
            waveDragArea = 0.0;
            waveDragStation = axisStart + flowLength * 0.5;
            return;
        }

        // Remove the linear trend between the end stations before the spectral fit.
        double endA = stationArea[0];
        double endB = stationArea[n - 1];
        for (int i = 0; i < n; i++) {
            double f = (double) i / (n - 1);
            // After this, scratch is zero at both ends; the box example above becomes all zeros
            // and so gets no wave drag.
            scratch[i] = stationArea[i] - (endA + (endB - endA) * f);
        }

        // The square root of the peak area serves as the radius scale; the floor keeps the
        // divisions below finite.
        double equivalentRadius = Math.sqrt(Math.max(1.0e-6, maxArea));
        int modes = (int) GasDynamics.clamp(
                Math.round(MODE_HEADROOM * flowLength / equivalentRadius), 2, MAX_MODES);

        double dragArea = 0.0;
        for (int k = 1; k <= modes; k++) {
            double integral = 0.0;
            for (int j = 0; j < KERNEL_SAMPLES; j++) {
                double theta = (j + 0.5) * Math.PI / KERNEL_SAMPLES;
                // Maps theta in (0, pi) onto x in (0, flowLength), placing more samples near both
                // ends.
                double x = 0.5 * flowLength * (1.0 - Math.cos(theta));
                integral += areaAt(x) * modeKernel(k, theta);
            }
            // Midpoint quadrature weight.
            integral *= Math.PI / KERNEL_SAMPLES;
            double coefficient = -4.0 / (Math.PI * flowLength) * integral;
            // Each mode adds k times its squared coefficient, so higher modes weigh more.
            dragArea += k * coefficient * coefficient;
        }
        dragArea *= 0.25 * Math.PI;

        // Fade in with slenderness; stubby shapes get no wave drag.
        double slenderness = flowLength / equivalentRadius;
        dragArea *= GasDynamics.smoothstep(1.0, 2.6, slenderness);

        // Capped at three times the peak area.
        waveDragArea = GasDynamics.clamp(dragArea, 0.0, 3.0 * maxArea);
        // The drag station is in the same centroid-relative axial coordinate that station()
        // returns.
        waveDragStation = centreOfAreaChange(n);
    }

    private double areaAt(double x) {
        // Station i's centre sits at (i + 0.5) * stationWidth. For example, x = 0 gives position
        // -0.5 and lower -1, and both neighbours clamp to station 0.
        double position = x / stationWidth - 0.5;
        int lower = (int) Math.floor(position);
        double f = position - lower;
        double a = scratch[Math.max(0, Math.min(stationCount - 1, lower))];
        double b = scratch[Math.max(0, Math.min(stationCount - 1, lower + 1))];
        return a + (b - a) * f;
    }

    /** Derivative of sin(k theta) / sin(theta) with respect to theta. */
    private static double modeKernel(int k, double theta) {
        double s = Math.sin(theta);
        if (Math.abs(s) < 1.0e-4) {
            // Series limit near either end, where the quotient is 0/0.
            double edge = theta < 0.5 * Math.PI ? theta : theta - Math.PI;
            return k * (1.0 - (double) k * k) / 3.0 * edge;
        }
        // Quotient rule applied to sin(k theta) / sin(theta).
        return (k * Math.cos(k * theta) * s - Math.sin(k * theta) * Math.cos(theta)) / (s * s);
    }

    private double centreOfAreaChange(int n) {
        double weight = 0.0;
        double moment = 0.0;
        for (int i = 1; i < n; i++) {
            double rate = Math.abs(scratch[i] - scratch[i - 1]);
            weight += rate;
            // Each weight sits on the boundary between stations i-1 and i. A flat detrended
            // profile has zero total weight and falls back to the middle of the span.
            moment += rate * (axisStart + i * stationWidth);
        }
        return weight > 1.0e-12 ? moment / weight : axisStart + flowLength * 0.5;
    }

    /**
     * Returns the reused internal array; only the first panel-count entries belong to the latest
     * update.
     */
    float[] exposed() { return exposed; }
    double waveDragArea() { return waveDragArea; }
    double waveDragStation() { return waveDragStation; }
    double baseArea() { return baseArea; }
    double frontalArea() { return frontalArea; }
    double maxArea() { return maxArea; }
    double flowLength() { return flowLength; }
    Vector3dc origin() { return origin; }
    /**
     * Makes matches return false until the next update.
     */
    void invalidate() { valid = false; }
}
