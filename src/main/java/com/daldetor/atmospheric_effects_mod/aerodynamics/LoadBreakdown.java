/*
 * Collects the force and torque that each load component contributes to one plot, as paired
 * vectors plus panel and circulation counters. reset() zeroes every vector in place and clears
 * every counter, so one instance can be reused across steps without reallocating.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import org.joml.Vector3d;

/** Resultant of the load components applied to one plot. */
public final class LoadBreakdown {
    /**
     * Vectors are final and changed in place; readers holding a reference see later changes and
     * resets.
     */
    public final Vector3d pressureForce = new Vector3d();
    public final Vector3d pressureTorque = new Vector3d();
    public final Vector3d frictionForce = new Vector3d();
    public final Vector3d frictionTorque = new Vector3d();
    public final Vector3d waveForce = new Vector3d();
    public final Vector3d waveTorque = new Vector3d();
    public final Vector3d circulationForce = new Vector3d();
    public final Vector3d circulationTorque = new Vector3d();
    /**
     * Counters and scalars default to zero and are cleared by reset().
     */
    public int panelCount;
    public double meanExposure;
    public int latticePanels;
    public double circulationScale;
    public double solvedCirculation;
    public int singularSheets;

    public void reset() {
        this.pressureForce.zero();
        this.pressureTorque.zero();
        this.frictionForce.zero();
        this.frictionTorque.zero();
        this.waveForce.zero();
        this.waveTorque.zero();
        this.circulationForce.zero();
        this.circulationTorque.zero();
        this.panelCount = 0;
        this.meanExposure = 0.0D;
        this.latticePanels = 0;
        this.circulationScale = 0.0D;
        this.solvedCirculation = 0.0D;
        this.singularSheets = 0;
    }
}
