package com.daldetor.atmospheric_effects_mod.hull;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Immutable copy of the solid block shapes of a Sable plot, captured on the thread that owns the
 * level and then read by the panel builder and mesher threads.
 *
 * <p>Coordinates are the plot's block coordinates. Every point query accepts coordinates outside
 * the bounds and answers null, false or 0 there.
 */
public final class HullSnapshot {
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /** Interned shapes, x fastest, then y, then z; null for no block. */
    private final BlockAerodynamicShape[] shapes;
    private final boolean partialBlocks;
    private final Vector3d materialCentre;
    private final Matrix3d covariance;
    /** Solid blocks per block state, kept only for a detailed capture. */
    @Nullable
    private final Map<String, Integer> blockCounts;

    private HullSnapshot(final int minX, final int minY, final int minZ, final int sizeX, final int sizeY, final int sizeZ,
                         final BlockAerodynamicShape[] shapes, final boolean partialBlocks, final Vector3d materialCentre,
                         final Matrix3d covariance, @Nullable final Map<String, Integer> blockCounts) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.shapes = shapes;
        this.partialBlocks = partialBlocks;
        this.materialCentre = materialCentre;
        this.covariance = covariance;
        this.blockCounts = blockCounts;
    }

    @Nullable
    public static HullSnapshot capture(final LevelPlot plot) {
        return capture(plot, false);
    }

    /**
     * Copies the plot's solid blocks.
     *
     * @param detail also tally the blocks per state, for the flight recorder
     * @return the snapshot, or null when the plot holds no solid block
     */
    @Nullable
    public static HullSnapshot capture(final LevelPlot plot, final boolean detail) {
        final BoundingBox3i bounds = plot.getBoundingBox();
        // A plot with no bounding box is treated the same as one with no solid block.
        if (bounds == null) {
            return null;
        }
        final List<int[]> positions = new ArrayList<>();
        final List<BlockAerodynamicShape> solid = new ArrayList<>();
        final Map<String, Integer> counts = detail ? new TreeMap<>() : null;
        // Tracks the tight bounds of the solid blocks only, so the snapshot can be smaller than
        // the plot's bounding box.
        int[] low = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] high = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    final BlockState state = plot.getBlockState(new BlockPos(x, y, z));
                    final BlockAerodynamicShape shape = BlockAerodynamicShape.of(state);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    final int[] position = {x, y, z};
                    for (int axis = 0; axis < 3; axis++) {
                        low[axis] = Math.min(low[axis], position[axis]);
                        high[axis] = Math.max(high[axis], position[axis]);
                    }
                    positions.add(position);
                    solid.add(shape);
                    if (counts != null) {
                        // State strings are the keys of a TreeMap, so the tally is listed in
                        // sorted order.
                        counts.merge(state.toString(), 1, Integer::sum);
                    }
                }
            }
        }
        if (solid.isEmpty()) {
            return null;
        }

        // For example, solid blocks at x = 3 and x = 7 give sizeX 5.
        final int sizeX = high[0] - low[0] + 1;
        final int sizeY = high[1] - low[1] + 1;
        final int sizeZ = high[2] - low[2] + 1;
        final BlockAerodynamicShape[] shapes = new BlockAerodynamicShape[sizeX * sizeY * sizeZ];
        boolean partial = false;
        double volume = 0.0;
        final Vector3d centre = new Vector3d();
        for (int i = 0; i < solid.size(); i++) {
            final int[] p = positions.get(i);
            final BlockAerodynamicShape shape = solid.get(i);
            // x runs fastest, then y, then z. For example, with sizeX 3 and sizeY 3, offset (1, 2,
            // 0) lands at (0 * 3 + 2) * 3 + 1 = 7.
            shapes[((p[2] - low[2]) * sizeY + (p[1] - low[1])) * sizeX + (p[0] - low[0])] = shape;
            // An identity comparison, which relies on shapes being interned.
            partial |= shape != BlockAerodynamicShape.FULL;
            final double v = shape.latticeVolume();
            volume += v;
            // Each block contributes its own centroid inside the block, weighted by its lattice
            // volume.
            centre.add(v * (p[0] + shape.centroid(0)), v * (p[1] + shape.centroid(1)), v * (p[2] + shape.centroid(2)));
        }
        centre.div(volume);

        // Each block's own second moments about its centroid, moved to the material centre.
        final double[] sum = new double[6];
        for (int i = 0; i < solid.size(); i++) {
            final int[] p = positions.get(i);
            final BlockAerodynamicShape shape = solid.get(i);
            final double v = shape.latticeVolume();
            final double dx = p[0] + shape.centroid(0) - centre.x;
            final double dy = p[1] + shape.centroid(1) - centre.y;
            final double dz = p[2] + shape.centroid(2) - centre.z;
            // Parallel-axis step: the block's own moment plus volume times the squared offset.
            // Indices 0 to 2 are xx, yy and zz; indices 3 to 5 are xy, xz and yz.
            sum[0] += shape.secondMoment(0) + v * dx * dx;
            sum[1] += shape.secondMoment(1) + v * dy * dy;
            sum[2] += shape.secondMoment(2) + v * dz * dz;
            sum[3] += shape.secondMoment(3) + v * dx * dy;
            sum[4] += shape.secondMoment(4) + v * dx * dz;
            sum[5] += shape.secondMoment(5) + v * dy * dz;
        }
        // Dividing by the total volume turns the sums into a covariance in blocks squared,
        // independent of how much material there is.
        for (int k = 0; k < 6; k++) {
            sum[k] /= volume;
        }
        // The matrix is symmetric, so JOML's column-major argument order does not change it.
        final Matrix3d covariance = new Matrix3d(
                sum[0], sum[3], sum[4],
                sum[3], sum[1], sum[5],
                sum[4], sum[5], sum[2]);
        return new HullSnapshot(low[0], low[1], low[2], sizeX, sizeY, sizeZ, shapes, partial, centre, covariance, counts);
    }

    public int minX() {
        return this.minX;
    }

    public int minY() {
        return this.minY;
    }

    public int minZ() {
        return this.minZ;
    }

    public int maxX() {
        return this.minX + this.sizeX - 1;
    }

    public int maxY() {
        return this.minY + this.sizeY - 1;
    }

    public int maxZ() {
        return this.minZ + this.sizeZ - 1;
    }

    public int sizeX() {
        return this.sizeX;
    }

    public int sizeY() {
        return this.sizeY;
    }

    public int sizeZ() {
        return this.sizeZ;
    }

    public int longestEdge() {
        return Math.max(this.sizeX, Math.max(this.sizeY, this.sizeZ));
    }

    /** Whether some solid block is not a full cube. */
    public boolean hasPartialBlocks() {
        return this.partialBlocks;
    }

    /** The block's interned shape; null for no block and outside the bounds. */
    @Nullable
    public BlockAerodynamicShape shapeAt(final int x, final int y, final int z) {
        // Offsets are taken from the tight bounds; anything outside answers null.
        final int i = x - this.minX;
        final int j = y - this.minY;
        final int k = z - this.minZ;
        if (i < 0 || j < 0 || k < 0 || i >= this.sizeX || j >= this.sizeY || k >= this.sizeZ) {
            return null;
        }
        return this.shapes[(k * this.sizeY + j) * this.sizeX + i];
    }

    public boolean isSolid(final int x, final int y, final int z) {
        return shapeAt(x, y, z) != null;
    }

    public float projectedAreaAt(final int x, final int y, final int z, final int axis) {
        final BlockAerodynamicShape shape = shapeAt(x, y, z);
        return shape == null ? 0.0F : shape.projectedArea(axis);
    }

    /** The block's fill fraction, above 0 for every solid block. */
    public double volumeFractionAt(final int x, final int y, final int z) {
        final BlockAerodynamicShape shape = shapeAt(x, y, z);
        return shape == null ? 0.0 : Math.max(shape.volumeFraction(), shape.latticeVolume());
    }

    /** Volume-weighted centroid of the material, in plot block coordinates. */
    public Vector3dc materialCentre() {
        return this.materialCentre;
    }

    /** Volume-normalised covariance of the material about {@link #materialCentre()}, in blocks squared. */
    public Matrix3d covariance(final Matrix3d dest) {
        // Copies into dest, so the snapshot's own matrix is never handed out.
        return dest.set(this.covariance);
    }

    /** Whether some block's solid cells overlap the box, in plot block coordinates. */
    public boolean occupiesBox(final double minX, final double minY, final double minZ,
                               final double maxX, final double maxY, final double maxZ) {
        // The box is clamped to the snapshot's bounds.
        final int x0 = Math.max(this.minX, (int) Math.floor(minX));
        final int y0 = Math.max(this.minY, (int) Math.floor(minY));
        final int z0 = Math.max(this.minZ, (int) Math.floor(minZ));
        // ceil - 1 keeps a box that ends exactly on a block boundary from reaching the next block.
        // For example, maxX 5.0 stops at block 4, and 5.2 reaches block 5.
        final int x1 = Math.min(maxX(), (int) Math.ceil(maxX) - 1);
        final int y1 = Math.min(maxY(), (int) Math.ceil(maxY) - 1);
        final int z1 = Math.min(maxZ(), (int) Math.ceil(maxZ) - 1);
        for (int z = z0; z <= z1; z++) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    final BlockAerodynamicShape shape = shapeAt(x, y, z);
                    // The box is shifted into the block's own coordinates before the shape test.
                    if (shape != null && shape.intersects(minX - x, minY - y, minZ - z, maxX - x, maxY - y, maxZ - z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Solid blocks per block state for a detailed capture; null otherwise. */
    @Nullable
    public Map<String, Integer> blockCounts() {
        return this.blockCounts;
    }
}
