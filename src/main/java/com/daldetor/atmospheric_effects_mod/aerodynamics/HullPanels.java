package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.hull.HullSheets;
import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;

/** Immutable panel arrays used by physics. */
public final class HullPanels {
    /**
     * Normals indexed by the direction byte: 0 is -X, 1 is +X, 2 is -Y, 3 is +Y, 4 is -Z, 5 is +Z.
     */
    static final float[] NORMAL_X = {-1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    static final float[] NORMAL_Y = {0.0F, 0.0F, -1.0F, 1.0F, 0.0F, 0.0F};
    static final float[] NORMAL_Z = {0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 1.0F};

    /**
     * Parallel arrays: index i of each describes one panel, and count() is their common length.
     */
    private final byte[] direction;
    private final float[] area;
    private final float[] slope;
    private final double[] centreX;
    private final double[] centreY;
    private final double[] centreZ;
    private final double totalArea;
    /** Exact area of projections of all material faces onto the X, Y and Z planes. */
    private final double[] axisArea;
    private final double hullRadius;
    private final double cellSize;
    private final VoxelMask mask;
    /** Per-cell analytic face geometry behind the simplified force panels. */
    private final HullSheets sheets;

    /**
     * Arrays are stored without copying, and the getters return them directly, so nothing may
     * write to them after construction.
     */
    HullPanels(final byte[] direction, final float[] area, final float[] slope,
               final double[] centreX, final double[] centreY, final double[] centreZ,
               final double totalArea, final double[] axisArea, final double hullRadius,
               final double cellSize, final VoxelMask mask) {
        this.direction = direction;
        this.mask = mask;
        // Sheets are derived once per hull, here in the constructor.
        this.sheets = HullSheets.of(mask);
        this.area = area;
        this.slope = slope;
        this.centreX = centreX;
        this.centreY = centreY;
        this.centreZ = centreZ;
        this.totalArea = totalArea;
        this.axisArea = axisArea;
        this.hullRadius = hullRadius;
        this.cellSize = cellSize;
    }

    public int count() {
        return this.direction.length;
    }

    public boolean isEmpty() {
        return this.direction.length == 0;
    }

    public byte[] direction() {
        return this.direction;
    }

    public float[] area() {
        return this.area;
    }

    public float[] slope() {
        return this.slope;
    }

    public double[] centreX() {
        return this.centreX;
    }

    public double[] centreY() {
        return this.centreY;
    }

    public double[] centreZ() {
        return this.centreZ;
    }

    public double totalArea() {
        return this.totalArea;
    }

    /**
     * Actual rectilinear projected area presented to the flow. Axis {@code a}
     * uses panels whose normal is ±{@code e_a}.
     */
    public double projectedArea(final int axis) {
        // Each axis total counts the opposing faces on both sides, so half is the silhouette. A
        // lone unit cube gives 2 on each axis and projects 1. Axis must be 0, 1 or 2.
        return this.axisArea[axis] * 0.5D;
    }

    public double hullRadius() {
        return this.hullRadius;
    }

    public double cellSize() {
        return this.cellSize;
    }

    public VoxelMask mask() {
        return this.mask;
    }

    /** Per-cell face geometry derived from the voxel mask. */
    public HullSheets sheets() {
        return this.sheets;
    }
}
