package com.daldetor.atmospheric_effects_mod.client.hull;

import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Signed distance field over the carved hull, discretised onto a regular 3D
 * grid of world-space cells.
 *
 * <p>Sign convention: {@code phi < 0} inside the solid, {@code phi > 0}
 * outside, and {@code phi == 0} on the boundary — in blocks. Distances are
 * measured to cell centres, so for a solid voxel at distance {@code d} the
 * stored value is {@code -(d - 0.5) * cellSize}.
 *
 * <p>The field is built with a linear-time exact Euclidean distance transform
 * (Felzenszwalb &amp; Huttenlocher), run once outside-in and once inside-out.
 * The grid is padded by {@link #MAX_USEFUL_OFFSET} blocks (plus two cells) on
 * every side of the hull bounds.
 */
public final class DistanceField {

    /** Padding, in blocks, kept around the hull bounds on every side of the grid. */
    public static final double MAX_USEFUL_OFFSET = 6.0;

    /** Effectively infinite squared distance for the DT initialisation pass. */
    private static final float FAR = 1.0e20f;

    /** Cap on any single grid dimension. Keeps memory and bake time bounded for large hulls. */
    private static final int MAX_CELLS_PER_AXIS = 192;

    /** Cap on the total cell count actually built; the cell size grows until the grid fits. */
    private static final int MAX_TOTAL_CELLS = 3_500_000;

    private final float[] phi;
    private final int nx, ny, nz;
    private final double cellSize;
    private final double originX, originY, originZ;
    private final int boundaryFaces;

    private DistanceField(float[] phi, int nx, int ny, int nz, double cellSize,
            double originX, double originY, double originZ, int boundaryFaces) {
        this.phi = phi;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.cellSize = cellSize;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.boundaryFaces = boundaryFaces;
    }

    // ---------------------------------------------------------------
    // Build
    // ---------------------------------------------------------------

    public static DistanceField build(HullSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");

        double cellSize = chooseCellSize(snapshot);
        // This is the padding in cells. At cellSize 0.5 it is ceil(12) + 2 = 14 cells, or 7 blocks
        // per side. It must match estimatedCells.
        int pad = (int) Math.ceil(MAX_USEFUL_OFFSET / cellSize) + 2;
        int nx = (int) Math.ceil(snapshot.sizeX() / cellSize) + 2 * pad;
        int ny = (int) Math.ceil(snapshot.sizeY() / cellSize) + 2 * pad;
        int nz = (int) Math.ceil(snapshot.sizeZ() / cellSize) + 2 * pad;

        // Grid cell (0,0,0) sits on the padded bound corner; cell centre = corner + 0.5 cellSize.
        double originX = snapshot.minX() - pad * cellSize + 0.5 * cellSize;
        double originY = snapshot.minY() - pad * cellSize + 0.5 * cellSize;
        double originZ = snapshot.minZ() - pad * cellSize + 0.5 * cellSize;

        boolean[] solid = rasterize(snapshot, nx, ny, nz, cellSize, originX, originY, originZ);

        // Seal enclosed air first so the field describes the outermost
        // watertight surface (see fillSealedCavities).
        fillSealedCavities(solid, nx, ny, nz);
        int boundaryFaces = countBoundaryFaces(solid, nx, ny, nz);

        float[] outsideSq = squaredDistanceTo(solid, true, nx, ny, nz);
        float[] insideSq = squaredDistanceTo(solid, false, nx, ny, nz);

        // Phi reuses the outside array. This works because each iteration reads outsideSq[i]
        // before writing phi[i], and nothing reads outsideSq afterwards.
        float[] phi = outsideSq;
        for (int i = 0; i < phi.length; i++) {
            // Distances are in cells between cell centres, so subtracting half a cell puts zero on
            // the shared face. A solid cell next to air has insideSq 1 and gets -0.5 * cellSize;
            // its air neighbour gets +0.5 * cellSize.
            double d = solid[i]
                    ? -(Math.sqrt(insideSq[i]) - 0.5)
                    :  (Math.sqrt(outsideSq[i]) - 0.5);
            phi[i] = (float) (d * cellSize);
        }
        return new DistanceField(phi, nx, ny, nz, cellSize, originX, originY, originZ, boundaryFaces);
    }

    private static double chooseCellSize(HullSnapshot snapshot) {
        double cellSize = 0.5;
        double longest = snapshot.longestEdge() + 2.0 * MAX_USEFUL_OFFSET;
        // The cell size is at least 0.5, and larger when needed so the longest edge plus padding
        // spans about MAX_CELLS_PER_AXIS cells.
        cellSize = Math.max(cellSize, longest / MAX_CELLS_PER_AXIS);
        // estimatedCells repeats the sizing done in build, so the two formulas must stay identical
        // or this cap stops bounding the real grid. For example, longestEdge 100 gives 112 / 192,
        // about 0.583 blocks, before this loop runs.
        while (estimatedCells(snapshot, cellSize) > MAX_TOTAL_CELLS) {
            cellSize *= 1.25;
        }
        return cellSize;
    }

    /**
     * The arithmetic is done in long so a small trial cell size on a large hull cannot overflow
     * before the comparison.
     */
    private static long estimatedCells(HullSnapshot snapshot, double cellSize) {
        int pad = (int) Math.ceil(MAX_USEFUL_OFFSET / cellSize) + 2;
        long x = (long) Math.ceil(snapshot.sizeX() / cellSize) + 2L * pad;
        long y = (long) Math.ceil(snapshot.sizeY() / cellSize) + 2L * pad;
        long z = (long) Math.ceil(snapshot.sizeZ() / cellSize) + 2L * pad;
        return x * y * z;
    }

    private static boolean[] rasterize(HullSnapshot snapshot, int nx, int ny, int nz,
            double cellSize, double originX, double originY, double originZ) {
        // This product fits in an int only because chooseCellSize kept it at or below
        // MAX_TOTAL_CELLS.
        boolean[] solid = new boolean[nx * ny * nz];
        double half = 0.5 * cellSize;

        // Test the cell box against the carved mask, inset slightly so boxes
        // that only touch a neighbouring face do not count as occupied.
        double inset = 1.0e-6 * cellSize;
        for (int k = 0; k < nz; k++) {
            double cz = originZ + k * cellSize;
            for (int j = 0; j < ny; j++) {
                double cy = originY + j * cellSize;
                int base = (k * ny + j) * nx;
                for (int i = 0; i < nx; i++) {
                    double cx = originX + i * cellSize;
                    solid[base + i] = snapshot.occupiesBox(
                            cx - half + inset, cy - half + inset, cz - half + inset,
                            cx + half - inset, cy + half - inset, cz + half - inset);
                }
            }
        }
        return solid;
    }

    /**
     * Marks every air cell that is not connected to the grid border as solid.
     *
     * <p>The flood fill starts from the non-solid cells on the bounding-space
     * border and spreads through 6-connected air; whatever air it never
     * reaches is an enclosed cavity and becomes solid.
     */
    private static void fillSealedCavities(boolean[] solid, int nx, int ny, int nz) {
        int total = solid.length;
        boolean[] reached = new boolean[total];
        // Each cell is marked reached before it is pushed, so it is pushed at most once and a
        // stack of one slot per cell cannot overflow.
        int[] stack = new int[total];
        int top = 0;

        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    boolean border = i == 0 || j == 0 || k == 0
                            || i == nx - 1 || j == ny - 1 || k == nz - 1;
                    if (!border) {
                        continue;
                    }
                    int idx = (k * ny + j) * nx + i;
                    if (!solid[idx] && !reached[idx]) {
                        reached[idx] = true;
                        stack[top++] = idx;
                    }
                }
            }
        }

        int slice = nx * ny;
        while (top > 0) {
            int idx = stack[--top];
            // Decodes idx = (k * ny + j) * nx + i, the same layout used by rasterize and at.
            int i = idx % nx;
            int j = (idx / nx) % ny;
            int k = idx / slice;
            if (i > 0) top = push(solid, reached, stack, top, idx - 1);
            if (i < nx - 1) top = push(solid, reached, stack, top, idx + 1);
            if (j > 0) top = push(solid, reached, stack, top, idx - nx);
            if (j < ny - 1) top = push(solid, reached, stack, top, idx + nx);
            if (k > 0) top = push(solid, reached, stack, top, idx - slice);
            if (k < nz - 1) top = push(solid, reached, stack, top, idx + slice);
        }

        // Solid cells are never reached either, so this only changes air with no path to a border
        // seed. If the border holds no air, the whole grid becomes solid.
        for (int idx = 0; idx < total; idx++) {
            if (!reached[idx]) {
                solid[idx] = true;
            }
        }
    }

    private static int push(boolean[] solid, boolean[] reached, int[] stack, int top, int idx) {
        if (!solid[idx] && !reached[idx]) {
            reached[idx] = true;
            stack[top] = idx;
            return top + 1;
        }
        return top;
    }

    /**
     * Counts the axis-aligned faces where a solid voxel borders an air voxel
     * (or the grid edge), after {@link #fillSealedCavities} has run.
     */
    private static int countBoundaryFaces(boolean[] solid, int nx, int ny, int nz) {
        int slice = nx * ny;
        int count = 0;
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                int base = (k * ny + j) * nx;
                for (int i = 0; i < nx; i++) {
                    int idx = base + i;
                    if (!solid[idx]) {
                        continue;
                    }
                    // The edge test comes first so the neighbour index is never read across a row,
                    // a slice or the array end.
                    if (i == 0 || !solid[idx - 1]) count++;
                    if (i == nx - 1 || !solid[idx + 1]) count++;
                    if (j == 0 || !solid[idx - nx]) count++;
                    if (j == ny - 1 || !solid[idx + nx]) count++;
                    if (k == 0 || !solid[idx - slice]) count++;
                    if (k == nz - 1 || !solid[idx + slice]) count++;
                }
            }
        }
        return count;
    }

    /**
     * Full 3D exact squared Euclidean distance from every cell to the nearest cell
     * whose solidity equals {@code toSolid}, via separable 1D passes.
     */
    private static float[] squaredDistanceTo(boolean[] solid, boolean toSolid, int nx, int ny, int nz) {
        int total = nx * ny * nz;
        float[] field = new float[total];
        for (int i = 0; i < total; i++) {
            // Target cells start at 0 and all others at FAR. If no cell matches toSolid, every
            // result stays on the order of FAR.
            field[i] = (solid[i] == toSolid) ? 0f : FAR;
        }

        int maxDim = Math.max(nx, Math.max(ny, nz));
        float[] f = new float[maxDim];
        float[] d = new float[maxDim];
        int[] v = new int[maxDim];
        // z needs one more slot than v because transform writes z[k + 1]. The same scratch buffers
        // serve every row and column of all three passes.
        float[] z = new float[maxDim + 1];

        // Pass along X: rows are contiguous.
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                int base = (k * ny + j) * nx;
                System.arraycopy(field, base, f, 0, nx);
                transform(f, d, v, z, nx);
                System.arraycopy(d, 0, field, base, nx);
            }
        }
        // Pass along Y: stride nx.
        for (int k = 0; k < nz; k++) {
            for (int i = 0; i < nx; i++) {
                int base = k * ny * nx + i;
                for (int j = 0; j < ny; j++) f[j] = field[base + j * nx];
                transform(f, d, v, z, ny);
                for (int j = 0; j < ny; j++) field[base + j * nx] = d[j];
            }
        }
        // Pass along Z: stride nx*ny.
        int slice = nx * ny;
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                int base = j * nx + i;
                for (int k = 0; k < nz; k++) f[k] = field[base + k * slice];
                transform(f, d, v, z, nz);
                for (int k = 0; k < nz; k++) field[base + k * slice] = d[k];
            }
        }
        return field;
    }

    /** One 1D squared-Euclidean distance transform (Felzenszwalb &amp; Huttenlocher). */
    private static void transform(float[] f, float[] d, int[] v, float[] z, int n) {
        // A single cell has no neighbour to compare with, so its value passes through unchanged.
        if (n == 1) {
            d[0] = f[0];
            return;
        }
        int k = 0;
        v[0] = 0;
        z[0] = -FAR;
        z[1] = FAR;
        for (int q = 1; q < n; q++) {
            float s = intersection(f, v[k], q);
            // Parabolas hidden by the one rooted at q are dropped from the lower envelope. z[0] =
            // -FAR keeps k from going below zero, since s stays above -FAR for these inputs.
            while (s <= z[k]) {
                k--;
                s = intersection(f, v[k], q);
            }
            k++;
            v[k] = q;
            z[k] = s;
            z[k + 1] = FAR;
        }
        k = 0;
        // Walks the envelope left to right; z[k + 1] is where the parabola rooted at v[k] stops
        // being lowest.
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            int p = v[k];
            float dq = q - p;
            d[q] = dq * dq + f[p];
        }
    }

    private static float intersection(float[] f, int p, int q) {
        // This is where the parabolas rooted at p and q cross. With f all zero, p = 0 and q = 2
        // give (4 - 0) / 4 = 1, the midpoint.
        return ((f[q] + (float) q * q) - (f[p] + (float) p * p)) / (2.0f * (q - p));
    }

    private static int floor(double value) {
        // A cast truncates toward zero, so negative non-integers need one less: -0.5 casts to 0
        // and returns -1, while 1.5 returns 1.
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /** Exposes a defensive copy of the raw values. */
    float[] rawCopy() {
        // Returns a copy, so callers cannot alter the field through the returned array.
        return Arrays.copyOf(phi, phi.length);
    }

    // ---------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------

    /** Clamped cell lookup, for stencils that reach one cell past the grid edge. */
    public float at(int i, int j, int k) {
        // Clamping repeats the edge value beyond the grid, so samples past the padding see a field
        // that no longer changes.
        return phi[(clamp(k, nz) * ny + clamp(j, ny)) * nx + clamp(i, nx)];
    }

    private static int clamp(int value, int size) {
        return value < 0 ? 0 : Math.min(value, size - 1);
    }

    /** Trilinearly sampled value at a block-space position. */
    public double sample(double x, double y, double z) {
        // Grid coordinates are measured from the first cell centre, so x = originX + 1.25 *
        // cellSize gives i = 1 and fx = 0.25.
        double gx = (x - originX) / cellSize;
        double gy = (y - originY) / cellSize;
        double gz = (z - originZ) / cellSize;

        int i = floor(gx), j = floor(gy), k = floor(gz);
        double fx = gx - i, fy = gy - j, fz = gz - k;

        double c000 = at(i, j, k),         c100 = at(i + 1, j, k);
        double c010 = at(i, j + 1, k),     c110 = at(i + 1, j + 1, k);
        double c001 = at(i, j, k + 1),     c101 = at(i + 1, j, k + 1);
        double c011 = at(i, j + 1, k + 1), c111 = at(i + 1, j + 1, k + 1);

        double c00 = c000 + (c100 - c000) * fx;
        double c10 = c010 + (c110 - c010) * fx;
        double c01 = c001 + (c101 - c001) * fx;
        double c11 = c011 + (c111 - c011) * fx;
        double c0 = c00 + (c10 - c00) * fy;
        double c1 = c01 + (c11 - c01) * fy;
        return c0 + (c1 - c0) * fz;
    }

    /** Unit outward gradient at a block-space position, written into {@code out[0..2]}. */
    public void gradient(double x, double y, double z, float[] out) {
        // Central differences one cell either side; falls back to +Y where the
        // gradient vanishes.
        double e = cellSize;
        // The differences span two cell widths and are not divided by 2e, since only the direction
        // is kept. Phi grows outward, so the vector points away from the solid. out must hold at
        // least three floats.
        double gx = sample(x + e, y, z) - sample(x - e, y, z);
        double gy = sample(x, y + e, z) - sample(x, y - e, z);
        double gz = sample(x, y, z + e) - sample(x, y, z - e);
        double length = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (length < 1.0e-9) {
            out[0] = 0.0f;
            out[1] = 1.0f;
            out[2] = 0.0f;
            return;
        }
        out[0] = (float) (gx / length);
        out[1] = (float) (gy / length);
        out[2] = (float) (gz / length);
    }

    /**
     * Curvature estimate at a block-space position, in 1/blocks.
     *
     * <p>Computed as the discrete Laplacian of the field with a six-point
     * stencil two cell widths wide.
     */
    public double meanCurvature(double x, double y, double z) {
        // For an exact signed distance the Laplacian equals the sum of the principal curvatures.
        // Outside a sphere, at distance r from its centre, it gives 2 / r.
        double h = cellSize * 2.0;
        double centre = sample(x, y, z);
        double sum = sample(x + h, y, z) + sample(x - h, y, z)
                + sample(x, y + h, z) + sample(x, y - h, z)
                + sample(x, y, z + h) + sample(x, y, z - h);
        return (sum - 6.0 * centre) / (h * h);
    }

    // ---------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------

    public int sizeX() { return nx; }

    public int sizeY() { return ny; }

    public int sizeZ() { return nz; }

    public double cellSize() { return cellSize; }

    public double originX() { return originX; }

    public double originY() { return originY; }

    public double originZ() { return originZ; }

    /**
     * Faces where a solid voxel borders air or the grid edge, counted once in
     * {@link #build}. Each face measures {@link #cellSize()} squared in blocks.
     */
    public int boundaryFaces() {
        return boundaryFaces;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal point fixed whatever the default locale.
        return "DistanceField[" + nx + "x" + ny + "x" + nz + " @ "
                + String.format(Locale.ROOT, "%.3f", cellSize) + " blocks]";
    }
}
