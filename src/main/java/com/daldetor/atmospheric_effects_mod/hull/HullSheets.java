package com.daldetor.atmospheric_effects_mod.hull;

/**
 * Per-axis sheet geometry of a {@link VoxelMask}: for every column of cells along an axis, how
 * thick the material is and where its mid-surface lies. Column (u, v) of axis {@code a} runs along
 * {@code a} through cell {@code u} of {@link #axisU(int)} and cell {@code v} of {@link #axisV(int)}.
 */
public final class HullSheets {
    private final VoxelMask mask;
    /** Material thickness in blocks per axis, column (u, v) at [v * sizeU + u]. */
    private final float[][] depth = new float[3][];
    /** Absolute coordinate along the axis of each column's mid-surface. */
    private final double[][] height = new double[3][];

    /**
     * Both tables are filled once here, all three axes up front, and never change afterwards.
     */
    private HullSheets(final VoxelMask mask) {
        this.mask = mask;
        final int[] cell = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            final int sizeU = sizeU(axis);
            final int sizeV = sizeV(axis);
            final int sizeW = mask.gridSize(axis);
            // Column (u, v) is stored at v * sizeU + u. For example, with sizeU 4, column (1, 2)
            // is entry 9.
            this.depth[axis] = new float[sizeU * sizeV];
            this.height[axis] = new double[sizeU * sizeV];
            for (int v = 0; v < sizeV; v++) {
                for (int u = 0; u < sizeU; u++) {
                    double thickness = 0.0;
                    double weighted = 0.0;
                    cell[axisU(axis)] = u;
                    cell[axisV(axis)] = v;
                    for (int w = 0; w < sizeW; w++) {
                        cell[axis] = w;
                        final double extent = mask.cellExtent(cell[0], cell[1], cell[2], axis);
                        // The summed extents along the column give its depth.
                        thickness += extent;
                        // The mid-surface is the extent-weighted mean of cell centres. For
                        // example, two full cells at w = 2 and 3, with origin 0 and cell size 1,
                        // give centres 2.5 and 3.5, so the height is 3.0.
                        weighted += extent * (mask.gridOrigin(axis) + (w + 0.5) * mask.cellSize());
                    }
                    this.depth[axis][v * sizeU + u] = (float) thickness;
                    // An empty column stores 0 rather than dividing by zero. Callers tell it apart
                    // by its depth of 0.
                    this.height[axis][v * sizeU + u] = thickness > 0.0 ? weighted / thickness : 0.0;
                }
            }
        }
    }

    public static HullSheets of(final VoxelMask mask) {
        return new HullSheets(mask);
    }

    /** First axis across a column along {@code axis}: 0 -> 1, 1 -> 0, 2 -> 0. */
    public static int axisU(final int axis) {
        // Together with axisV, this gives the two other axes in ascending order.
        return axis == 0 ? 1 : 0;
    }

    /** Second axis across a column along {@code axis}: 0 -> 2, 1 -> 2, 2 -> 1. */
    public static int axisV(final int axis) {
        return axis == 2 ? 1 : 2;
    }

    public int sizeU(final int axis) {
        return this.mask.gridSize(axisU(axis));
    }

    public int sizeV(final int axis) {
        return this.mask.gridSize(axisV(axis));
    }

    public VoxelMask mask() {
        return this.mask;
    }

    /** Material thickness in blocks along {@code axis} in column (u, v); 0 for an empty column. */
    public float depthAt(final int axis, final int u, final int v) {
        // Columns outside the grid read as empty.
        if (u < 0 || v < 0 || u >= sizeU(axis) || v >= sizeV(axis)) {
            return 0.0F;
        }
        return this.depth[axis][v * sizeU(axis) + u];
    }

    /** Absolute coordinate along {@code axis} of the column's mid-surface; 0 for an empty column. */
    public double heightAt(final int axis, final int u, final int v) {
        if (u < 0 || v < 0 || u >= sizeU(axis) || v >= sizeV(axis)) {
            return 0.0;
        }
        return this.height[axis][v * sizeU(axis) + u];
    }
}
