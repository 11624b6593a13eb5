package com.daldetor.atmospheric_effects_mod.client.aero;

import org.joml.Vector3f;

/**
 * The per-frame aerodynamic solution for one craft, laid over the mesh's vertices. Arrays grow to
 * the largest mesh seen and are reused thereafter; the solver writes every entry, so they are
 * not cleared frame to frame.
 *
 * <p>The scalar fields are per-craft values, one number per craft rather than one per vertex.
 */
public final class AeroSolution {

    /**
     * Entries at or beyond this count in the per-vertex arrays are left over from a larger mesh
     * and carry no meaning.
     */
    private int vertexCount;

    private float[] windward = new float[0];
    private float[] plasma = new float[0];
    private float[] shock = new float[0];
    private float[] temperature = new float[0];
    /** 1 = fully exposed, 0 = fully occluded. Re-traced only when the flow direction turns. */
    private float[] exposure = new float[0];

    /** Direction the {@link #exposure} array was last traced for, and whether it is still valid. */
    private final Vector3f exposureDirection = new Vector3f();
    private boolean exposureValid;

    /**
     * Flow defaults to +Z until the first solve that reaches setFlow.
     */
    private final Vector3f flowLocal = new Vector3f(0f, 0f, 1f);
    private final Vector3f flowWorld = new Vector3f(0f, 0f, 1f);

    // ---- Per-craft shock-layer state ----
    private double speed;
    private double mach;
    private double dynamicPressure;
    private double stagnationTemperature;
    private double ambientTemperature;
    private double densityRatio;

    private double bodyNoseRadius;
    private double frontalRadius;
    private double shockStandoff;
    private double sheathThickness;
    private double wakeLength;
    private double unsteadiness;
    private double plasmaFill;

    private double peakPlasma;
    private double peakShock;

    void resize(int vertexCount) {
        if (windward.length < vertexCount) {
            // Capacity doubles so a slowly growing mesh does not reallocate every frame. For
            // example, length 100 and a request for 120 gives 200. The arrays never shrink.
            int capacity = Math.max(vertexCount, windward.length * 2);
            windward = new float[capacity];
            plasma = new float[capacity];
            shock = new float[capacity];
            temperature = new float[capacity];
            exposure = new float[capacity];
        }
        // Growth only happens when the count changes, so freshly zeroed exposure is never reported
        // as valid. Any other change of count also forces a re-trace, even if the flow direction
        // is the same.
        if (this.vertexCount != vertexCount) exposureValid = false;
        this.vertexCount = vertexCount;
    }

    /**
     * Returns the backing array, which may be longer than vertexCount.
     */
    float[] exposure() {
        return exposure;
    }

    /** Whether the exposure array was traced for a direction close enough to {@code direction}. */
    boolean exposureMatches(Vector3f direction, float tolerance) {
        // The tolerance is a cosine and both vectors are unit length. The solver passes 0.9981,
        // which allows a turn of about 3.5 degrees.
        return exposureValid && exposureDirection.dot(direction) >= tolerance;
    }

    void markExposureTraced(Vector3f direction) {
        exposureDirection.set(direction);
        exposureValid = true;
    }

    /** Forces the exposure array to be re-traced on the next solve. */
    public void invalidateExposure() {
        exposureValid = false;
    }

    /**
     * The arrays below are shared and reused, not copied. Read only the first vertexCount entries.
     */
    public int vertexCount() { return vertexCount; }
    public float[] windward() { return windward; }
    public float[] plasma() { return plasma; }
    public float[] shock() { return shock; }
    public float[] temperature() { return temperature; }
    public Vector3f flowLocal() { return flowLocal; }
    public Vector3f flowWorld() { return flowWorld; }

    public double speed() { return speed; }
    public double mach() { return mach; }
    public double dynamicPressure() { return dynamicPressure; }
    /** Effective stagnation temperature of the freestream (K). */
    public double stagnationTemperature() { return stagnationTemperature; }
    public double ambientTemperature() { return ambientTemperature; }
    public double densityRatio() { return densityRatio; }
    /** Effective nose radius of the body, in blocks. */
    public double bodyNoseRadius() { return bodyNoseRadius; }
    public double frontalRadius() { return frontalRadius; }
    /** Standoff of the detached shock ahead of the body. */
    public double shockStandoff() { return shockStandoff; }
    public double sheathThickness() { return sheathThickness; }
    public double wakeLength() { return wakeLength; }
    public double unsteadiness() { return unsteadiness; }
    /** Shock-layer fill level for the current Mach number. */
    public double plasmaFill() { return plasmaFill; }

    /** The highest per-vertex plasma level. */
    public double peakPlasma() { return peakPlasma; }
    public double peakShock() { return peakShock; }
    /**
     * The solver returns the negation of this as its "worth rendering" flag. A craft stays dark
     * until a peak reaches 0.004.
     */
    public boolean isDark() { return peakPlasma < 0.004 && peakShock < 0.004; }

    void setFlow(Vector3f local, Vector3f world) {
        flowLocal.set(local);
        flowWorld.set(world);
    }

    void setFreestreamState(double speed, double mach, double dynamicPressure,
                            double stagnationTemperature, double ambientTemperature, double densityRatio) {
        this.speed = speed;
        this.mach = mach;
        this.dynamicPressure = dynamicPressure;
        this.stagnationTemperature = stagnationTemperature;
        this.ambientTemperature = ambientTemperature;
        this.densityRatio = densityRatio;
    }

    void setGeometryState(double bodyNoseRadius, double frontalRadius, double shockStandoff,
                          double sheathThickness, double wakeLength, double unsteadiness, double plasmaFill) {
        this.bodyNoseRadius = bodyNoseRadius;
        this.frontalRadius = frontalRadius;
        this.shockStandoff = shockStandoff;
        this.sheathThickness = sheathThickness;
        this.wakeLength = wakeLength;
        this.unsteadiness = unsteadiness;
        this.plasmaFill = plasmaFill;
    }

    void setPeaks(double peakPlasma, double peakShock) {
        this.peakPlasma = peakPlasma;
        this.peakShock = peakShock;
    }
}
