/*
 * Computes lift, induced drag and torque on the hull's thin, plate-like regions with a vortex
 * lattice in body space. update runs first: for each body axis oblique enough to the flight axis,
 * layOut bins the hull's sheet columns into spanwise strips and chordwise bins, panelSection and
 * addPanel append horseshoe panels to flat arrays that all sheets share, and buildInfluence fills
 * and LU-factors that sheet's matrix. accumulate then solves each non-singular sheet twice, once
 * raw and once with a per-strip attenuated right-hand side, computes the Trefftz downwash per
 * spanwise station, and adds Kutta-Joukowski loads into the caller's force and torque. Each Sheet
 * holds index ranges into the shared panel and station arrays, and all scratch vectors are
 * instance fields, so accumulate must follow update and one call must finish before another
 * begins.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.hull.HullSheets;
import com.daldetor.atmospheric_effects_mod.physics.GasDynamics;

import java.util.Arrays;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Vortex-lattice lift for the thin, plate-like parts of the hull.
 *
 * For each body axis that is not nearly parallel to the flight direction, the hull's sheet along that
 * axis is cut into spanwise strips and cosine-spaced chordwise panels. Each panel is a horseshoe vortex
 * whose bound leg lies at the panel's quarter chord and whose trailing legs run downstream.
 *
 * The influence matrix of each sheet is LU-factored once per update. Circulation is solved per call,
 * attenuated by a thickness-dependent section lift ceiling and an incidence-based separation fade, and
 * turned into force and torque by Kutta-Joukowski on the bound legs plus a Trefftz-plane induced drag.
 *
 * Storage grows to the high-water count and is reused.
 */
final class LiftingLattice {
    /** Axes whose 1 - cos^2 to the flight axis is below this carry no sheet. */
    private static final double MIN_OBLIQUITY = 0.08;
    /** Spanwise strip cap per sheet. */
    private static final int MAX_STRIPS = 22;
    /** Chordwise panels per strip. */
    private static final int MAX_CHORDWISE = 4;
    /** Panel cap per sheet. */
    private static final int MAX_PANELS_PER_SHEET = 112;
    /** Chordwise bins sampled per sheet. */
    private static final int MAX_BINS = 64;
    /** Shortest chord, in cells, that gets panels. */
    private static final double MIN_CHORD_CELLS = 1.5;
    /** Wake length as a multiple of the sheet's summed bound-leg span. */
    private static final double WAKE_LENGTH = 60.0;
    /** Vortex core as a fraction of the local panel scale, so near-filaments stay finite. */
    private static final double CORE_FRACTION = 0.05;
    /** Steepest surface slope the panels represent. */
    private static final double MAX_CAMBER_SLOPE = 0.5;
    /** Thickness to spanwise run width below which a cell counts fully as a plate. */
    private static final double SHEET_DEPTH_RATIO = 0.15;
    /** Thickness to spanwise run width above which a cell counts as a bluff body. */
    private static final double BODY_DEPTH_RATIO = 0.50;
    /** Cells less plate-like than this are dropped from the lattice. */
    private static final double MIN_SHEETNESS = 0.25;

    // Section lift ceilings and the incidence range over which the flow separates.
    private static final double THIN_PLATE_CL_MAX = 0.80;
    private static final double THICK_SECTION_CL_MAX = 1.45;
    /**
     * Compared with the asin of the strip incidence, so these are radians: lift starts fading near
     * 17 degrees and is gone by about 43 degrees.
     */
    private static final double SEPARATION_START = 0.30;
    private static final double SEPARATION_END = 0.75;

    /**
     * Scratch vectors. axisVector, down and span are the current sheet's frame, set by layOut and
     * read by addPanel; point is the last column position from columnPoint; induced, local,
     * segment and load carry per-call results.
     */
    private final Vector3d axisVector = new Vector3d();
    private final Vector3d down = new Vector3d();
    private final Vector3d span = new Vector3d();
    private final Vector3d point = new Vector3d();
    private final Vector3d induced = new Vector3d();
    private final Vector3d local = new Vector3d();
    private final Vector3d segment = new Vector3d();
    private final Vector3d load = new Vector3d();

    // Panel geometry. Bound leg at the 1/4 chord, control point at 3/4.
    private double[] boundAx = new double[0];
    private double[] boundAy = new double[0];
    private double[] boundAz = new double[0];
    private double[] boundBx = new double[0];
    private double[] boundBy = new double[0];
    private double[] boundBz = new double[0];
    private double[] controlX = new double[0];
    private double[] controlY = new double[0];
    private double[] controlZ = new double[0];
    private double[] normalX = new double[0];
    private double[] normalY = new double[0];
    private double[] normalZ = new double[0];
    /**
     * Strip id of each panel, indexing the strip arrays below; all chordwise panels of one section
     * share it.
     */
    private int[] strip = new int[0];
    private double[] stripChord = new double[0];     // section chord of the strip
    private double[] stripThickness = new double[0]; // mean section thickness the strip covers
    private double[] stripSheetness = new double[0]; // 0 pressure-driven bluff section .. 1 plate
    /**
     * Global station index of each strip, pendingFirstStation plus its strip number; two sections
     * on one strip share a station.
     */
    private int[] stripStation = new int[0];

    /**
     * Indexed by row within the sheet being solved (0 to count - 1), not by global panel, and
     * reused for each sheet in turn; stripCirculation and stripIncidence are indexed by strip id.
     */
    private double[] circulation = new double[0];
    private double[] rightHand = new double[0];
    private double[] attenuation = new double[0];
    private double[] stripCirculation = new double[0];
    private double[] stripIncidence = new double[0];

    // Per-spanwise-station circulation lookup for the Trefftz downwash. Each face occupies a
    // contiguous, disjoint slice of these by its firstStation.
    private double[] stationCoord = new double[0];
    private double[] stationCirculation = new double[0];
    private double[] stationDownwash = new double[0];
    private int stationCount;

    /**
     * One lattice sheet: its panel and station ranges in the shared arrays and its in-place LU
     * factors, stored row-major as count by count with the row permutation in pivot.
     */
    private static final class Sheet {
        private int first;
        private int count;
        private int firstStation;
        private int stationCount;
        private double stationWidth;
        private double[] factored = new double[0];
        private int[] pivot = new int[0];
        private boolean singular;

        /**
         * Buffers only grow; stale contents are harmless because buildInfluence writes all count *
         * count entries and factor rewrites every pivot slot.
         */
        private void reserve(int size) {
            if (factored.length < size * size) {
                factored = new double[size * size];
            }
            if (pivot.length < size) {
                pivot = new int[size];
            }
        }
    }

    /**
     * At most one sheet per body axis, so three slots suffice; sheetCount says how many are live
     * after update. The parameter named sheets in update and layOut is the hull data, not this
     * array.
     */
    private final Sheet[] sheets = {new Sheet(), new Sheet(), new Sheet()};
    private int sheetCount;
    /**
     * Set by layOut for the sheet it just laid out and read back by update, since layOut returns
     * nothing.
     */
    private int pendingFirstStation;
    private double pendingStationWidth;
    private int panelCount;
    private int stripCount;
    /**
     * Prandtl-Glauert factor from update's Mach number; scales every load through strength in
     * accumulate.
     */
    private double compressibility = 1.0;

    /**
     * Sum of absolute circulation over solved sheets divided by speed, from the last accumulate;
     * singularSheets counts sheets whose factorisation failed.
     */
    private double solvedCirculation;
    private int singularSheets;

    /** Lays the lattice over the hull. {@code travel} is the flight axis in body space, unit length. */
    void update(HullSheets sheets, Vector3dc travel, double mach) {
        // Counts are reset but arrays keep their size; layout overwrites entries from index 0
        // again.
        panelCount = 0;
        stripCount = 0;
        stationCount = 0;
        sheetCount = 0;
        singularSheets = 0;
        solvedCirculation = 0.0;
        compressibility = GasDynamics.prandtlGlauert(mach);

        // Every body axis not nearly parallel to the flight axis gets its own sheet.
        for (int axis = 0; axis < 3; axis++) {
            // Since travel is unit length, along is the cosine between this axis and the flight
            // axis and 1 - along^2 its squared sine. Flying along z, the z axis gives 0 < 0.08 and
            // is skipped while x and y give 1; the cut is about 16 degrees from an axis.
            double along = axis == 0 ? travel.x() : axis == 1 ? travel.y() : travel.z();
            if (1.0 - along * along < MIN_OBLIQUITY) {
                continue;
            }
            // Recorded before layOut so its per-sheet panel cap counts only this sheet's panels.
            int firstPanel = panelCount;
            layOut(sheets, axis, along, travel, firstPanel);
            int faceCount = panelCount - firstPanel;
            if (faceCount == 0) {
                continue;
            }
            // Only axes that produced panels claim a slot; an axis whose layout ended with no
            // panels may still have advanced stationCount, which no sheet then refers to.
            Sheet sheet = this.sheets[sheetCount++];
            sheet.first = firstPanel;
            sheet.count = faceCount;
            sheet.firstStation = pendingFirstStation;
            sheet.stationCount = stationCount - pendingFirstStation;
            sheet.stationWidth = pendingStationWidth;
            // Must precede buildInfluence, which writes count * count entries into factored.
            sheet.reserve(faceCount);
            buildInfluence(sheet, travel);
        }

        // Run after every sheet exists: panelCount bounds the row count of any sheet, so the row
        // buffers fit each solve.
        ensureSolveCapacity();
    }

    boolean isEmpty() {
        return panelCount == 0;
    }

    int sheetCount() {
        return sheetCount;
    }

    int singularSheets() {
        return singularSheets;
    }

    /**
     * Reset to zero by update until the next accumulate.
     */
    double solvedCirculation() {
        return solvedCirculation;
    }

    int panelCount() {
        return panelCount;
    }

    /**
     * Makes two passes over columns with positive depth: the first finds the bounding box in span
     * and chord coordinates, the second averages height and thickness into strip-by-bin cells.
     * down is -travel with its component along the axis removed, so chord coordinates grow
     * downstream and chordMin is the leading edge; span completes the triad.
     */
    private void layOut(HullSheets sheets, int axis, double along, Vector3dc travel, int sheetFirst) {
        axisVector.set(axis == 0 ? 1.0 : 0.0, axis == 1 ? 1.0 : 0.0, axis == 2 ? 1.0 : 0.0);
        // The obliquity test in update keeps this vector's length at least sqrt(0.08) before
        // normalising.
        down.set(travel).mul(-1.0).fma(along, axisVector).normalize();
        span.set(axisVector).cross(down);

        int axisU = HullSheets.axisU(axis);
        int axisV = HullSheets.axisV(axis);
        int sizeU = sheets.sizeU(axis);
        int sizeV = sheets.sizeV(axis);
        double cell = sheets.mask().cellSize();
        double originU = sheets.mask().gridOrigin(axisU);
        double originV = sheets.mask().gridOrigin(axisV);

        double spanMin = Double.MAX_VALUE;
        double spanMax = -Double.MAX_VALUE;
        double chordMin = Double.MAX_VALUE;
        double chordMax = -Double.MAX_VALUE;
        for (int v = 0; v < sizeV; v++) {
            for (int u = 0; u < sizeU; u++) {
                if (sheets.depthAt(axis, u, v) <= 0.0f) {
                    continue;
                }
                columnPoint(sheets, axis, axisU, axisV, u, v, originU, originV, cell);
                double s = point.dot(span);
                double c = point.dot(down);
                spanMin = Math.min(spanMin, s);
                spanMax = Math.max(spanMax, s);
                chordMin = Math.min(chordMin, c);
                chordMax = Math.max(chordMax, c);
            }
        }
        // No positive-depth column left spanMin at MAX_VALUE, so this axis gets no panels.
        if (spanMin > spanMax) {
            return;
        }
        // Recorded columns are cell centres, so a box cell occupies +-h/2 around each centre.
        spanMin -= cell * 0.5;
        spanMax += cell * 0.5;
        chordMin -= cell * 0.5;
        chordMax += cell * 0.5;

        double spanExtent = spanMax - spanMin;
        double chordExtent = chordMax - chordMin;
        // Rejects sheets narrower than one cell across the span or shorter than 1.5 cells along
        // the chord.
        if (spanExtent < cell || chordExtent < MIN_CHORD_CELLS * cell) {
            return;
        }

        // When the strip count is capped, keep the natural count's parity so the paneling stays
        // symmetric about the centreline.
        long natural = Math.round(spanExtent / cell);
        long capped = Math.min(natural, MAX_STRIPS);
        if (capped < natural && ((capped ^ natural) & 1L) != 0L) {
            capped--;
        }
        // At least two strips even for a one-cell span, so the Trefftz sum always has an interior
        // edge.
        int strips = (int) GasDynamics.clamp(capped, 2.0, MAX_STRIPS);
        // About one bin per cell along the chord, kept between 3 and 64.
        int bins = (int) GasDynamics.clamp(Math.round(chordExtent / cell), 3.0, MAX_BINS);
        double stripWidth = spanExtent / strips;
        double binWidth = chordExtent / bins;

        // Row-major by strip: cell index = s * bins + b; samples of 0 marks an empty cell.
        double[] height = new double[strips * bins];
        double[] thickness = new double[strips * bins];
        int[] samples = new int[strips * bins];
        for (int v = 0; v < sizeV; v++) {
            for (int u = 0; u < sizeU; u++) {
                float depth = sheets.depthAt(axis, u, v);
                if (depth <= 0.0f) {
                    continue;
                }
                columnPoint(sheets, axis, axisU, axisV, u, v, originU, originV, cell);
                // Clamping keeps rounding at the padded box edges inside the grid; the value is
                // non-negative, so the cast floors. With strips one cell wide, the first column
                // centre sits at 0.5 and lands in strip 0.
                int s = (int) GasDynamics.clamp((point.dot(span) - spanMin) / stripWidth, 0.0, strips - 1);
                int b = (int) GasDynamics.clamp((point.dot(down) - chordMin) / binWidth, 0.0, bins - 1);
                int index = s * bins + b;
                // Height is the column's coordinate along the sheet axis, from heightAt, averaged
                // per cell below.
                height[index] += point.dot(axisVector);
                thickness[index] += depth;
                samples[index]++;
            }
        }
        for (int index = 0; index < height.length; index++) {
            if (samples[index] > 0) {
                height[index] /= samples[index];
                thickness[index] /= samples[index];
            }
        }

        // Cells too thick for their spanwise run are bluff, not plates, and drop out of the lattice.
        double[] sheetness = sheetness(samples, thickness, strips, bins, stripWidth);
        // Zeroing samples removes these cells from the chordwise runs and from height lookups,
        // which both test samples.
        for (int index = 0; index < samples.length; index++) {
            if (sheetness[index] < MIN_SHEETNESS) {
                samples[index] = 0;
            }
        }

        double spanBase = spanMin;
        int stationBase = stationCount;
        pendingFirstStation = stationBase;
        pendingStationWidth = stripWidth;
        // Every strip gets a station even if it yields no panels, so station index stays
        // pendingFirstStation + s.
        ensureStationCapacity(stationBase + strips);
        for (int s = 0; s < strips; s++) {
            // Station coordinate is the strip centre along span.
            stationCoord[stationCount++] = spanBase + (s + 0.5) * stripWidth;
        }

        // Each contiguous run of non-empty bins becomes its own section with its own strip id, so
        // a strip broken by a gap yields two sections on one station.
        for (int s = 0; s < strips; s++) {
            int bin = 0;
            while (bin < bins) {
                if (samples[s * bins + bin] == 0) {
                    bin++;
                    continue;
                }
                int end = bin;
                while (end + 1 < bins && samples[s * bins + end + 1] > 0) {
                    end++;
                }
                panelSection(height, thickness, samples, sheetness, s, bins, bin, end,
                        chordMin, binWidth, spanBase, stripWidth, strips, cell, sheetFirst);
                bin = end + 1;
            }
        }
    }

    /** Per-cell plate likeness: 1 for thin cells, fading to 0 as thickness grows against the spanwise run width. */
    private static double[] sheetness(int[] samples, double[] thickness, int strips, int bins, double stripWidth) {
        double[] result = new double[strips * bins];
        for (int bin = 0; bin < bins; bin++) {
            int start = 0;
            while (start < strips) {
                if (samples[start * bins + bin] == 0) {
                    start++;
                    continue;
                }
                int end = start;
                while (end + 1 < strips && samples[(end + 1) * bins + bin] > 0) {
                    end++;
                }
                double width = (end - start + 1) * stripWidth;
                for (int s = start; s <= end; s++) {
                    int index = s * bins + bin;
                    // Going by the constants' comments, a ratio up to 0.15 gives 1 and one of 0.50
                    // or more gives 0.
                    result[index] = 1.0 - GasDynamics.smoothstep(SHEET_DEPTH_RATIO, BODY_DEPTH_RATIO, thickness[index] / width);
                }
                start = end + 1;
            }
        }
        return result;
    }

    /**
     * Body-space position of column (u, v): cell centre in the two grid coordinates and the
     * sheet's surface height along the axis, left in point.
     */
    private void columnPoint(HullSheets sheets, int axis, int axisU, int axisV, int u, int v,
                             double originU, double originV, double cell) {
        double coordU = originU + (u + 0.5) * cell;
        double coordV = originV + (v + 0.5) * cell;
        double coordAxis = sheets.heightAt(axis, u, v);
        point.set(0.0, 0.0, 0.0);
        setComponent(point, axisU, coordU);
        setComponent(point, axisV, coordV);
        setComponent(point, axis, coordAxis);
    }

    /**
     * Any axis other than 0 or 1 writes z.
     */
    private static void setComponent(Vector3d vector, int axis, double value) {
        switch (axis) {
        case 0 -> vector.x = value;
        case 1 -> vector.y = value;
        default -> vector.z = value;
        }
    }

    /**
     * Panels one chordwise run [firstBin, lastBin] of strip s. The leading and trailing edges are
     * bin boundaries, so a one-bin run with one-cell bins has chord 1 cell and is dropped below.
     */
    private void panelSection(double[] height, double[] thickness, int[] samples, double[] sheetness,
                              int s, int bins, int firstBin, int lastBin, double chordMin, double binWidth,
                              double spanBase, double stripWidth, int strips, double cell, int sheetFirst) {
        double leadingEdge = chordMin + firstBin * binWidth;
        double trailingEdge = chordMin + (lastBin + 1) * binWidth;
        double chord = trailingEdge - leadingEdge;
        if (chord < MIN_CHORD_CELLS * cell) {
            return;
        }

        double meanThickness = 0.0;
        double meanSheetness = 0.0;
        int counted = 0;
        for (int bin = firstBin; bin <= lastBin; bin++) {
            if (samples[s * bins + bin] > 0) {
                meanThickness += thickness[s * bins + bin];
                meanSheetness += sheetness[s * bins + bin];
                counted++;
            }
        }
        meanThickness = counted > 0 ? meanThickness / counted : cell;
        meanSheetness = counted > 0 ? meanSheetness / counted : 0.0;

        // Chordwise panel count scales with the chord, capped at four; a section that would overflow
        // the sheet's panel cap is dropped.
        int chordwise = (int) GasDynamics.clamp(Math.round(chord / (1.6 * cell)), 1.0, MAX_CHORDWISE);
        // Checked before a strip id is taken, so a dropped section leaves no strip; a later,
        // shorter section may still fit.
        if (panelCount - sheetFirst + chordwise > MAX_PANELS_PER_SHEET) {
            return;
        }
        // Capacity is ensured for stripCount, which already includes stripId.
        int stripId = stripCount++;
        ensureStripCapacity(stripCount);
        stripChord[stripId] = chord;
        stripThickness[stripId] = meanThickness;
        stripSheetness[stripId] = meanSheetness;
        stripStation[stripId] = pendingFirstStation + s;

        // Every chordwise panel spans the full strip width.
        double leftSpan = spanBase + s * stripWidth;
        double rightSpan = leftSpan + stripWidth;
        double midSpan = 0.5 * (leftSpan + rightSpan);

        for (int index = 0; index < chordwise; index++) {
            // For four panels the stations are 0, 0.146, 0.5, 0.854 and 1 of the chord, so the
            // first bound leg sits at 0.037 of the chord.
            double t0 = cosineStation(index, chordwise);
            double t1 = cosineStation(index + 1, chordwise);
            double quarter = leadingEdge + chord * (t0 + 0.25 * (t1 - t0));
            double threeQuarter = leadingEdge + chord * (t0 + 0.75 * (t1 - t0));

            // Bound-leg end heights are averaged with the neighbouring strip so adjacent panels
            // meet at nearly the same height.
            double leftHeight = boundaryHeight(height, samples, s, strips, bins, firstBin, lastBin, chordMin, binWidth, quarter, -1);
            double rightHeight = boundaryHeight(height, samples, s, strips, bins, firstBin, lastBin, chordMin, binWidth, quarter, +1);
            double controlHeight = stripHeight(height, samples, s, bins, firstBin, lastBin, chordMin, binWidth, threeQuarter);

            // Central difference half a bin either side of the control point, with the sample
            // points kept inside the section.
            double step = 0.5 * binWidth;
            double aft = stripHeight(height, samples, s, bins, firstBin, lastBin, chordMin, binWidth, Math.min(trailingEdge, threeQuarter + step));
            double fore = stripHeight(height, samples, s, bins, firstBin, lastBin, chordMin, binWidth, Math.max(leadingEdge, threeQuarter - step));
            // Slopes are clamped to 0.5, a tilt of about 26.6 degrees.
            double chordSlope = GasDynamics.clamp((aft - fore) / Math.max(1.0e-6, 2.0 * step),
                    -MAX_CAMBER_SLOPE, MAX_CAMBER_SLOPE);
            double spanSlope = GasDynamics.clamp((rightHeight - leftHeight) / stripWidth, -MAX_CAMBER_SLOPE, MAX_CAMBER_SLOPE);

            addPanel(quarter, leftSpan, leftHeight, rightSpan, rightHeight, midSpan, threeQuarter, controlHeight,
                    chordSlope, spanSlope, stripId);
        }
    }

    /** Chordwise station at {@code index} of {@code count}, clustered at the edges. */
    private static double cosineStation(int index, int count) {
        return 0.5 * (1.0 - Math.cos(Math.PI * index / count));
    }

    /** Height along one strip at a chordwise station, interpolated between neighbouring bins. */
    private static double stripHeight(double[] height, int[] samples, int s, int bins, int firstBin, int lastBin,
                                      double chordMin, double binWidth, double station) {
        // Bin centres lie at (b + 0.5) * binWidth, hence the -0.5. A station 1.5 bins in gives
        // grid 1.0, exactly bin 1; 2.0 bins in gives halfway between bins 1 and 2.
        double grid = (station - chordMin) / binWidth - 0.5;
        int low = (int) Math.floor(grid);
        double fraction = grid - low;
        // Clamped to this section so interpolation never reads another section of the same strip.
        int a = clampBin(low, firstBin, lastBin);
        int b = clampBin(low + 1, firstBin, lastBin);
        double first = samples[s * bins + a] > 0 ? height[s * bins + a] : height[s * bins + b];
        double second = samples[s * bins + b] > 0 ? height[s * bins + b] : first;
        return first + (second - first) * GasDynamics.saturate(fraction);
    }

    private static int clampBin(int bin, int firstBin, int lastBin) {
        return Math.max(firstBin, Math.min(lastBin, bin));
    }

    /** Quad-edge height shared with the neighboring strip, or the strip's own where it ends. */
    private static double boundaryHeight(double[] height, int[] samples, int s, int strips, int bins,
                                         int firstBin, int lastBin, double chordMin, double binWidth,
                                         double station, int side) {
        // The neighbour's value is read from the single bin containing the station, with no
        // interpolation, and that bin index is clamped to this strip's section, not the
        // neighbour's.
        double own = stripHeight(height, samples, s, bins, firstBin, lastBin, chordMin, binWidth, station);
        int neighbour = s + side;
        if (neighbour < 0 || neighbour >= strips) {
            return own;
        }
        int bin = clampBin((int) Math.floor((station - chordMin) / binWidth), firstBin, lastBin);
        if (samples[neighbour * bins + bin] == 0) {
            return own;
        }
        return 0.5 * (own + height[neighbour * bins + bin]);
    }

    /**
     * Maps sheet-frame coordinates (span, chord station, height) into body space as span * s +
     * down * c + axisVector * h for both bound-leg ends and the control point.
     */
    private void addPanel(double boundStation, double leftSpan, double leftHeight, double rightSpan, double rightHeight,
                          double midSpan, double controlStation, double controlHeight,
                          double chordSlope, double spanSlope, int stripId) {
        ensurePanelCapacity(panelCount + 1);
        int panel = panelCount++;

        boundAx[panel] = span.x * leftSpan + down.x * boundStation + axisVector.x * leftHeight;
        boundAy[panel] = span.y * leftSpan + down.y * boundStation + axisVector.y * leftHeight;
        boundAz[panel] = span.z * leftSpan + down.z * boundStation + axisVector.z * leftHeight;
        boundBx[panel] = span.x * rightSpan + down.x * boundStation + axisVector.x * rightHeight;
        boundBy[panel] = span.y * rightSpan + down.y * boundStation + axisVector.y * rightHeight;
        boundBz[panel] = span.z * rightSpan + down.z * boundStation + axisVector.z * rightHeight;
        controlX[panel] = span.x * midSpan + down.x * controlStation + axisVector.x * controlHeight;
        controlY[panel] = span.y * midSpan + down.y * controlStation + axisVector.y * controlHeight;
        controlZ[panel] = span.z * midSpan + down.z * controlStation + axisVector.z * controlHeight;

        // Unit normal: the sheet axis tilted by the local chordwise and spanwise slopes.
        double length = Math.sqrt(1.0 + chordSlope * chordSlope + spanSlope * spanSlope);
        double nAxis = 1.0 / length;
        double nDown = -chordSlope / length;
        double nSpan = -spanSlope / length;
        normalX[panel] = axisVector.x * nAxis + down.x * nDown + span.x * nSpan;
        normalY[panel] = axisVector.y * nAxis + down.y * nDown + span.y * nSpan;
        normalZ[panel] = axisVector.z * nAxis + down.z * nDown + span.z * nSpan;

        strip[panel] = stripId;
    }

    /** Builds and factors this face's dense normal-velocity influence matrix once per update. */
    private void buildInfluence(Sheet sheet, Vector3dc travel) {
        int n = sheet.count;
        int base = sheet.first;
        double wake = WAKE_LENGTH * Math.max(1.0, spanOf(sheet));
        double wakeX = -travel.x() * wake;
        double wakeY = -travel.y() * wake;
        double wakeZ = -travel.z() * wake;

        for (int row = 0; row < n; row++) {
            int p = base + row;
            double px = controlX[p];
            double py = controlY[p];
            double pz = controlZ[p];
            for (int column = 0; column < n; column++) {
                int q = base + column;
                // Core radius is 5% of the source panel's bound-leg length.
                horseshoe(px, py, pz, q, wakeX, wakeY, wakeZ, CORE_FRACTION * panelSize(q));
                sheet.factored[row * n + column] = induced.x * normalX[p] + induced.y * normalY[p] + induced.z * normalZ[p];
            }
        }
        // factor overwrites the matrix with its LU factors; accumulate skips a singular sheet, so
        // it adds no load.
        sheet.singular = !factor(sheet.factored, sheet.pivot, n);
        if (sheet.singular) {
            singularSheets++;
        }
    }

    private double spanOf(Sheet sheet) {
        double extent = 0.0;
        for (int panel = sheet.first; panel < sheet.first + sheet.count; panel++) {
            double dx = boundBx[panel] - boundAx[panel];
            double dy = boundBy[panel] - boundAy[panel];
            double dz = boundBz[panel] - boundAz[panel];
            extent += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return extent;
    }

    private double panelSize(int panel) {
        double dx = boundBx[panel] - boundAx[panel];
        double dy = boundBy[panel] - boundAy[panel];
        double dz = boundBz[panel] - boundAz[panel];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Unit-strength horseshoe of panel {@code q}: bound leg plus two finite trailing legs. */
    private void horseshoe(double px, double py, double pz, int q,
                           double wakeX, double wakeY, double wakeZ, double core) {
        double ax = boundAx[q];
        double ay = boundAy[q];
        double az = boundAz[q];
        double bx = boundBx[q];
        double by = boundBy[q];
        double bz = boundBz[q];
        induced.zero();
        addSegment(px, py, pz, ax + wakeX, ay + wakeY, az + wakeZ, ax, ay, az, core);
        addSegment(px, py, pz, ax, ay, az, bx, by, bz, core);
        addSegment(px, py, pz, bx, by, bz, bx + wakeX, by + wakeY, bz + wakeZ, core);
    }

    /** Biot-Savart contribution of one straight filament, cut off inside the core. */
    private void addSegment(double px, double py, double pz,
                            double x1, double y1, double z1, double x2, double y2, double z2, double core) {
        double r1x = px - x1;
        double r1y = py - y1;
        double r1z = pz - z1;
        double r2x = px - x2;
        double r2y = py - y2;
        double r2z = pz - z2;
        double cx = r1y * r2z - r1z * r2y;
        double cy = r1z * r2x - r1x * r2z;
        double cz = r1x * r2y - r1y * r2x;
        double crossSquared = cx * cx + cy * cy + cz * cz;
        double r1 = Math.sqrt(r1x * r1x + r1y * r1y + r1z * r1z);
        double r2 = Math.sqrt(r2x * r2x + r2y * r2y + r2z * r2z);
        double r0x = x2 - x1;
        double r0y = y2 - y1;
        double r0z = z2 - z1;
        double length = Math.sqrt(r0x * r0x + r0y * r0y + r0z * r0z);
        double cutoff = core * core * length * length;
        if (crossSquared < cutoff || r1 < 1.0e-9 || r2 < 1.0e-9 || length < 1.0e-12) {
            return;
        }
        double dot = (r0x * r1x + r0y * r1y + r0z * r1z) / r1
                - (r0x * r2x + r0y * r2y + r0z * r2z) / r2;
        double k = dot / (4.0 * Math.PI * crossSquared);
        induced.add(k * cx, k * cy, k * cz);
    }

    /**
     * Solves for every face's circulation and accumulates the resulting body force and torque.
     *
     * The flow at a body point is the negation of the body's velocity there, from {@code localLinear}
     * and {@code localAngular} about {@code centreOfMass}. Nothing is done without panels or with a
     * non-positive {@code speed} or {@code scale}.
     */
    void accumulate(Vector3dc localLinear, Vector3dc localAngular, Vector3dc centreOfMass, double density,
                    double scale, double speed, Vector3d force, Vector3d torque) {
        // A zero speed would also make the incidence and lift ratios in attenuate divide by zero.
        if (panelCount == 0 || speed <= 0.0 || scale <= 0.0) {
            return;
        }
        // Every load is proportional to density * scale times the Prandtl-Glauert factor.
        double strength = density * scale * compressibility;
        solvedCirculation = 0.0;
        for (int index = 0; index < sheetCount; index++) {
            Sheet sheet = sheets[index];
            if (sheet.singular) {
                continue;
            }
            solveSheet(sheet, localLinear, localAngular, centreOfMass, speed);
            for (int row = 0; row < sheet.count; row++) {
                // Only the first count entries are this sheet's; circulation is reused per sheet.
                solvedCirculation += Math.abs(circulation[row]);
            }
            applySheet(sheet, localLinear, localAngular, centreOfMass, strength, force, torque);
        }
        // Divided by speed, so the result is in length units.
        solvedCirculation /= Math.max(1.0e-9, speed);
    }

    /**
     * Enforces flow tangency: the induced normal velocity cancels the local flow's normal
     * component, scaled by strip sheetness so a half-plate section carries half the circulation.
     * The first solve gives raw circulation, attenuate turns it into per-row factors, and the
     * second solve with the scaled right-hand side overwrites circulation.
     */
    private void solveSheet(Sheet sheet, Vector3dc localLinear, Vector3dc localAngular, Vector3dc centreOfMass, double speed) {
        int n = sheet.count;
        int base = sheet.first;
        for (int row = 0; row < n; row++) {
            int panel = base + row;
            localFlow(panel, localLinear, localAngular, centreOfMass);
            rightHand[row] = -stripSheetness[strip[panel]] * (local.x * normalX[panel] + local.y * normalY[panel] + local.z * normalZ[panel]);
            attenuation[row] = 1.0;
        }
        // Solves on the unattenuated right-hand side, which attenuate also reads to find
        // incidence.
        substitute(sheet.factored, sheet.pivot, n, rightHand, circulation);
        attenuate(sheet, speed);
        for (int row = 0; row < n; row++) {
            // Scaled in place, so after this rightHand holds attenuated values.
            rightHand[row] *= attenuation[row];
        }
        substitute(sheet.factored, sheet.pivot, n, rightHand, circulation);
        // Runs on the final circulation, so drag follows the attenuated lift.
        trefftzDownwash(sheet);
    }

    /**
     * Sums the solved circulation per spanwise station and evaluates, at each station, the downwash
     * induced in the Trefftz plane by the vorticity shed at the station edges.
     */
    private void trefftzDownwash(Sheet sheet) {
        int first = sheet.firstStation;
        int stations = sheet.stationCount;
        if (stations <= 0) {
            return;
        }
        // Clears only this sheet's slice; other sheets' slices keep their values.
        Arrays.fill(stationCirculation, first, first + stations, 0.0);
        for (int row = 0; row < sheet.count; row++) {
            // Sums all chordwise panels and all sections that share a station.
            stationCirculation[stripStation[strip[sheet.first + row]]] += circulation[row];
        }
        double halfWidth = 0.5 * sheet.stationWidth;
        for (int s = 0; s < stations; s++) {
            double y = stationCoord[first + s];
            double sum = 0.0;
            for (int edge = 0; edge <= stations; edge++) {
                double inboard = edge == 0 ? 0.0 : stationCirculation[first + edge - 1];
                double outboard = edge == stations ? 0.0 : stationCirculation[first + edge];
                double shed = inboard - outboard;
                if (shed == 0.0) {
                    continue;
                }
                double position = stationCoord[first + Math.min(edge, stations - 1)]
                        + (edge == stations ? halfWidth : -halfWidth);
                sum += shed / (y - position);
            }
            stationDownwash[first + s] = sum / (2.0 * Math.PI);
        }
    }

    /**
     * Per-row attenuation: strip lift is softly capped at the section ceiling, which depends on the
     * thickness-to-chord ratio, and faded out as the strip's incidence enters the separation range.
     */
    private void attenuate(Sheet sheet, double speed) {
        int n = sheet.count;
        int base = sheet.first;
        Arrays.fill(stripCirculation, 0, stripCount, 0.0);
        Arrays.fill(stripIncidence, 0, stripCount, 0.0);
        for (int row = 0; row < n; row++) {
            int id = strip[base + row];
            stripCirculation[id] += circulation[row];
            stripIncidence[id] = Math.max(stripIncidence[id], Math.abs(rightHand[row]) / speed);
        }
        for (int row = 0; row < n; row++) {
            int id = strip[base + row];
            double chord = stripChord[id];
            if (chord <= 0.0) {
                continue;
            }
            // Section lift coefficient from Kutta-Joukowski, 2 * Gamma / (V * c): circulation 2 at
            // speed 10 on chord 0.5 gives 0.8.
            double lift = 2.0 * stripCirculation[id] / (speed * chord);
            double ceiling = sectionCeiling(stripThickness[id] / chord);
            // Soft cap: lift times this factor tends to the ceiling as lift grows. With lift 0.8
            // and ceiling 0.8 the factor is 0.707, leaving about 0.57.
            double capped = Math.abs(lift) < 1.0e-9 ? 1.0 : 1.0 / Math.sqrt(1.0 + lift * lift / (ceiling * ceiling));
            double incidence = Math.asin(GasDynamics.clamp(stripIncidence[id], -1.0, 1.0));
            double attached = 1.0 - GasDynamics.smoothstep(SEPARATION_START, SEPARATION_END, Math.abs(incidence));
            attenuation[row] = capped * attached;
        }
    }

    /**
     * With the helpers at their end values, the ceiling is 0.80 at thickness ratio 0.02 or below,
     * rises to 1.45 by 0.12, then from 0.18 to 0.50 drops by 0.7 * 0.65 = 0.455 to 0.995.
     */
    private static double sectionCeiling(double thicknessRatio) {
        double ratio = Math.max(0.0, thicknessRatio);
        double filling = GasDynamics.smoothstep(0.02, 0.12, ratio);
        double bloating = GasDynamics.smoothstep(0.18, 0.50, ratio);
        return GasDynamics.mix(THIN_PLATE_CL_MAX, THICK_SECTION_CL_MAX, filling) - 0.7 * (THICK_SECTION_CL_MAX - THIN_PLATE_CL_MAX) * bloating;
    }

    /** Kutta-Joukowski along the real bound leg, with the Trefftz downwash as an induced-drag term along the local flow. */
    private void applySheet(Sheet sheet, Vector3dc localLinear, Vector3dc localAngular, Vector3dc centreOfMass,
                            double strength, Vector3d force, Vector3d torque) {
        int n = sheet.count;
        int base = sheet.first;
        for (int row = 0; row < n; row++) {
            int panel = base + row;
            double gamma = circulation[row];
            if (!Double.isFinite(gamma) || gamma == 0.0) {
                continue;
            }
            double midX = 0.5 * (boundAx[panel] + boundBx[panel]);
            double midY = 0.5 * (boundAy[panel] + boundBy[panel]);
            double midZ = 0.5 * (boundAz[panel] + boundBz[panel]);
            localFlowAt(midX, midY, midZ, localLinear, localAngular, centreOfMass);
            segment.set(boundBx[panel] - boundAx[panel], boundBy[panel] - boundAy[panel], boundBz[panel] - boundAz[panel]);
            load.set(local).cross(segment).mul(strength * gamma);
            // Induced drag from the station's Trefftz downwash, directed along the local flow.
            double wake = stationDownwash[stripStation[strip[panel]]];
            double speedHere = local.length();
            if (wake != 0.0 && speedHere > 1.0e-6) {
                // The station's downwash times its width and circulation, put along the local flow
                // direction by dividing by its speed.
                load.fma(-0.5 * strength * gamma * wake * sheet.stationWidth / speedHere, local);
            }
            if (!Double.isFinite(load.x) || !Double.isFinite(load.y) || !Double.isFinite(load.z)) {
                continue;
            }
            force.add(load);
            double armX = midX - centreOfMass.x();
            double armY = midY - centreOfMass.y();
            double armZ = midZ - centreOfMass.z();
            // Torque is arm x load about the centre of mass, at the bound-leg midpoint where the
            // load acts.
            torque.add(armY * load.z - armZ * load.y, armZ * load.x - armX * load.z, armX * load.y - armY * load.x);
        }
    }

    /** Flow at the panel's control point relative to the body; the negation of the body velocity there. */
    private void localFlow(int panel, Vector3dc localLinear, Vector3dc localAngular, Vector3dc centreOfMass) {
        localFlowAt(controlX[panel], controlY[panel], controlZ[panel], localLinear, localAngular, centreOfMass);
    }

    /**
     * local = -(linear + angular x arm), with the arm measured from the centre of mass.
     */
    private void localFlowAt(double x, double y, double z, Vector3dc localLinear, Vector3dc localAngular,
                             Vector3dc centreOfMass) {
        double armX = x - centreOfMass.x();
        double armY = y - centreOfMass.y();
        double armZ = z - centreOfMass.z();
        local.set(localLinear.x() + localAngular.y() * armZ - localAngular.z() * armY,
                localLinear.y() + localAngular.z() * armX - localAngular.x() * armZ,
                localLinear.z() + localAngular.x() * armY - localAngular.y() * armX).mul(-1.0);
    }

    /**
     * Doolittle LU with partial pivoting, in place. {@code pivot[i]} ends holding the original row
     * that landed in factored row {@code i}. Returns false on a numerically singular matrix.
     */
    private static boolean factor(double[] a, int[] pivot, int n) {
        for (int i = 0; i < n; i++) {
            pivot[i] = i;
        }
        for (int column = 0; column < n; column++) {
            int best = column;
            double largest = Math.abs(a[column * n + column]);
            for (int row = column + 1; row < n; row++) {
                double value = Math.abs(a[row * n + column]);
                if (value > largest) {
                    largest = value;
                    best = row;
                }
            }
            if (largest < 1.0e-14) {
                return false;
            }
            if (best != column) {
                for (int k = 0; k < n; k++) {
                    double swap = a[column * n + k];
                    a[column * n + k] = a[best * n + k];
                    a[best * n + k] = swap;
                }
                int swap = pivot[column];
                pivot[column] = pivot[best];
                pivot[best] = swap;
            }
            double diagonal = a[column * n + column];
            for (int row = column + 1; row < n; row++) {
                double factor = a[row * n + column] / diagonal;
                a[row * n + column] = factor;
                for (int k = column + 1; k < n; k++) {
                    a[row * n + k] -= factor * a[column * n + k];
                }
            }
        }
        return true;
    }

    /**
     * Forward substitution with the unit-lower L on b read through pivot, then back substitution
     * with U; x is written in place through both passes and must be a different array from b.
     */
    private static void substitute(double[] a, int[] pivot, int n, double[] b, double[] x) {
        for (int i = 0; i < n; i++) {
            double sum = b[pivot[i]];
            for (int k = 0; k < i; k++) {
                sum -= a[i * n + k] * x[k];
            }
            x[i] = sum;
        }
        for (int i = n - 1; i >= 0; i--) {
            double sum = x[i];
            for (int k = i + 1; k < n; k++) {
                sum -= a[i * n + k] * x[k];
            }
            x[i] = sum / a[i * n + i];
        }
    }

    /**
     * Dense row-major matrix-vector product, out = a * x, over the leading n by n block.
     */
    private static void multiply(double[] a, int n, double[] x, double[] out) {
        for (int row = 0; row < n; row++) {
            double sum = 0.0;
            for (int column = 0; column < n; column++) {
                sum += a[row * n + column] * x[column];
            }
            out[row] = sum;
        }
    }

    /**
     * Growth can happen in the middle of a layout, so copyOf keeps the panels already written;
     * size at least doubles with a floor of 64.
     */
    private void ensurePanelCapacity(int needed) {
        if (boundAx.length >= needed) {
            return;
        }
        int size = Math.max(64, needed * 2);
        boundAx = Arrays.copyOf(boundAx, size);
        boundAy = Arrays.copyOf(boundAy, size);
        boundAz = Arrays.copyOf(boundAz, size);
        boundBx = Arrays.copyOf(boundBx, size);
        boundBy = Arrays.copyOf(boundBy, size);
        boundBz = Arrays.copyOf(boundBz, size);
        controlX = Arrays.copyOf(controlX, size);
        controlY = Arrays.copyOf(controlY, size);
        controlZ = Arrays.copyOf(controlZ, size);
        normalX = Arrays.copyOf(normalX, size);
        normalY = Arrays.copyOf(normalY, size);
        normalZ = Arrays.copyOf(normalZ, size);
        strip = Arrays.copyOf(strip, size);
    }

    /**
     * Also grows stripCirculation and stripIncidence, so attenuate can index them by any strip id
     * below stripCount.
     */
    private void ensureStripCapacity(int needed) {
        if (stripChord.length >= needed) {
            return;
        }
        int size = Math.max(32, needed * 2);
        stripChord = Arrays.copyOf(stripChord, size);
        stripThickness = Arrays.copyOf(stripThickness, size);
        stripSheetness = Arrays.copyOf(stripSheetness, size);
        stripStation = Arrays.copyOf(stripStation, size);
        stripCirculation = Arrays.copyOf(stripCirculation, size);
        stripIncidence = Arrays.copyOf(stripIncidence, size);
    }

    /**
     * Called before a sheet's stations are written, with the sheet's full strip count.
     */
    private void ensureStationCapacity(int needed) {
        if (stationCoord.length >= needed) {
            return;
        }
        int size = Math.max(64, needed * 2);
        stationCoord = Arrays.copyOf(stationCoord, size);
        stationCirculation = Arrays.copyOf(stationCirculation, size);
        stationDownwash = Arrays.copyOf(stationDownwash, size);
    }

    /**
     * Fresh arrays rather than copies, since every solve refills them before reading; panelCount
     * bounds the largest sheet's row count.
     */
    private void ensureSolveCapacity() {
        if (circulation.length >= panelCount) {
            return;
        }
        int size = Math.max(64, panelCount);
        circulation = new double[size];
        rightHand = new double[size];
        attenuation = new double[size];
    }
}
