/*
 * Immutable bundle of tuning values whose compact constructor applies only lower bounds: a panel
 * budget of 10 becomes 24, a negative scale becomes 0, and large values pass through unchanged.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

public record AerodynamicsTuning(
        double blockMassKilograms,
        double densityScale,
        double frictionScale,
        double waveDragScale,
        double potentialLiftScale,
        double basePressureCoefficient,
        int panelBudget
) {
    public AerodynamicsTuning {
        blockMassKilograms = Math.max(1.0, blockMassKilograms);
        densityScale = Math.max(0.0, densityScale);
        frictionScale = Math.max(0.0, frictionScale);
        waveDragScale = Math.max(0.0, waveDragScale);
        potentialLiftScale = Math.max(0.0, potentialLiftScale);
        basePressureCoefficient = Math.max(0.0, basePressureCoefficient);
        panelBudget = Math.max(24, panelBudget);
    }
}
