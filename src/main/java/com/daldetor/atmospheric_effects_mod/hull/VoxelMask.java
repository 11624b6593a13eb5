package com.daldetor.atmospheric_effects_mod.hull;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * A compact occupancy grid over a ship's hull, built from a {@link HullSnapshot}.
 *
 * <p>The grid is bit-packed, one bit per cell, and surrounded by a one-cell empty margin.
 *
 * <h3>Partial-block coverage</h3>
 *
 * When the grid is rasterised at one block per cell and the hull holds partial blocks, each cell
 * also records, per axis, the <em>projected area</em> its block presents along that direction
 * ({@link HullSnapshot#projectedAreaAt}). Rays are attenuated through such a cell in that
 * proportion, so a sparse cell lets rain through while a solid one stops it.
 *
 * <p>Cell size adapts to the hull ({@link #build}): it doubles until the cell count fits the
 * given budget.
 */
public final class VoxelMask {

    /** Hard cap on traversal length, guarding against a malformed grid. */
    private static final int MAX_STEPS = 4096;

    /** Number of cone directions sampled around the centre ray. */
    private static final int CONE_SAMPLES = 4;

    /** Share of the exposure taken from the centre ray; the rest is averaged across the cone. */
    private static final double CENTRE_WEIGHT = 0.40;

    /**
     * Cell (i, j, k) is bit idx & 63 of word idx >> 6, where idx = (k * ny + j) * nx + i, so X
     * varies fastest. build, solidCell, cellExtent and blockingFraction all share this layout.
     */
    private final long[] bits;
    /** Per-cell coverage ({@code 0..255} ≈ {@code 0.0..1.0} of the cell blocks) presented along X. */
    private final byte @Nullable [] coverX;
    /** Per-cell coverage presented along Y. */
    private final byte @Nullable [] coverY;
    /** Per-cell coverage presented along Z. */
    private final byte @Nullable [] coverZ;
    private final int nx;
    private final int ny;
    private final int nz;
    private final double cellSize;
    private final double originX;
    private final double originY;
    private final double originZ;
    private final int solidCells;
    private final double volume;
    private final Vector3d centroid;
    private final Vector3d longAxis;
    private final Vector3d shortAxis;
    private final double longExtent;
    private final double shortExtent;
    /** Extent along the axis perpendicular to the long and short axes. */
    private final double middleExtent;

    /**
     * The arrays and vectors are stored as given, not copied.
     */
    private VoxelMask(long[] bits, byte @Nullable [] coverX, byte @Nullable [] coverY, byte @Nullable [] coverZ,
                      int nx, int ny, int nz, double cellSize, double originX, double originY, double originZ,
                      int solidCells, double volume,
                      Vector3d centroid, Vector3d longAxis, Vector3d shortAxis,
                      double longExtent, double middleExtent, double shortExtent) {
        this.bits = bits;
        this.coverX = coverX;
        this.coverY = coverY;
        this.coverZ = coverZ;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.cellSize = cellSize;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.solidCells = solidCells;
        this.volume = volume;
        this.centroid = centroid;
        this.longAxis = longAxis;
        this.shortAxis = shortAxis;
        this.longExtent = longExtent;
        this.middleExtent = middleExtent;
        this.shortExtent = shortExtent;
    }

    /**
     * Rasterises {@code snapshot} into a mask of at most roughly {@code maxCells} cells, choosing
     * the cell size to fit the hull's bounding box.
     *
     * @return the mask, or {@code null} when no cell holds any block volume
     */
    public static VoxelMask build(HullSnapshot snapshot, long maxCells) {
        Objects.requireNonNull(snapshot, "snapshot");
        int size = 1;
        while (estimatedCells(snapshot, size) > maxCells) size *= 2;
        int nx = ceilDiv(snapshot.sizeX(), size) + 2; // +2 for a one-cell empty margin.
        int ny = ceilDiv(snapshot.sizeY(), size) + 2;
        int nz = ceilDiv(snapshot.sizeZ(), size) + 2;
        // The origin sits one cell below the hull minimum, so index 0 on each axis is the empty
        // margin.
        double originX = snapshot.minX() - size;
        double originY = snapshot.minY() - size;
        double originZ = snapshot.minZ() - size;
        int total = nx * ny * nz;
        // Rounds up to whole longs: 13728 cells need 215 words.
        long[] bits = new long[(total + 63) >> 6];
        // Coverage only earns its keep where a block is sparser than a cell — i.e. at 1 block.
        boolean wantCoverage = size == 1 && snapshot.hasPartialBlocks();
        byte[] coverX = wantCoverage ? new byte[total] : null;
        byte[] coverY = wantCoverage ? new byte[total] : null;
        byte[] coverZ = wantCoverage ? new byte[total] : null;
        int solidCells = 0;
        double volume = 0.0;
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    // Fractional occupancy (slope / slab / plate shapes fill less than their cube),
                    // summed into the volume. Direction-dependent coverage comes from
                    // projectedAreaAt and is used only for ray shadowing.
                    double occ = cellVolume(snapshot, originX, originY, originZ, size, i, j, k);
                    if (occ <= 0.0) continue;
                    // Must match the index used by every reader of bits and the coverage arrays.
                    int idx = (k * ny + j) * nx + i;
                    bits[idx >> 6] |= 1L << (idx & 63);
                    solidCells++;
                    volume += occ;
                    if (wantCoverage) {
                        // At size 1, cell i covers exactly the block at the rounded origin plus i.
                        int baseX = (int) Math.round(originX) + i;
                        int baseY = (int) Math.round(originY) + j;
                        int baseZ = (int) Math.round(originZ) + k;
                        coverX[idx] = quantize(snapshot.projectedAreaAt(baseX, baseY, baseZ, 0));
                        coverY[idx] = quantize(snapshot.projectedAreaAt(baseX, baseY, baseZ, 1));
                        coverZ[idx] = quantize(snapshot.projectedAreaAt(baseX, baseY, baseZ, 2));
                    }
                }
            }
        }
        // Callers must handle a null result here.
        if (solidCells == 0) return null;

        Matrix3d cov = snapshot.covariance(new Matrix3d());
        Vector3d centroidVec = new Vector3d(snapshot.materialCentre());
        return principalAxes(bits, coverX, coverY, coverZ, nx, ny, nz, size, originX, originY, originZ,
                solidCells, volume, centroidVec, cov);
    }

    /**
     * Fractional occupancy of one cell: the sum of each of its blocks' own fill, so slopes,
     * slabs and plates count for the smaller share of the cube they actually fill. A fully filled
     * cell totals {@code size³}; an empty cell 0.
     */
    private static double cellVolume(HullSnapshot snapshot, double originX, double originY, double originZ,
                                     int size, int i, int j, int k) {
        int bx0 = (int) Math.round(originX) + i * size;
        int by0 = (int) Math.round(originY) + j * size;
        int bz0 = (int) Math.round(originZ) + k * size;
        double volume = 0.0;
        for (int lz = 0; lz < size; lz++) {
            for (int ly = 0; ly < size; ly++) {
                for (int lx = 0; lx < size; lx++) {
                    // Margin cells, and end cells where the hull size is not a multiple of size,
                    // also query blocks outside the hull's bounds.
                    volume += snapshot.volumeFractionAt(bx0 + lx, by0 + ly, bz0 + lz);
                }
            }
        }
        return volume;
    }

    private static byte quantize(float f) {
        // Clamps to 0..255, and 0.5 maps to 128. Readers undo the signed byte with & 0xff.
        int v = Math.round(f * 255f);
        return (byte) Math.max(0, Math.min(255, v));
    }

    /**
     * Jacobi eigen-decomposition of the (symmetric) material covariance, yielding the hull's
     * principal axes: {@code longAxis} is the axis of largest variance, {@code shortAxis} the
     * smallest.
     *
     * <p>Each extent is {@code 2·sqrt(3·variance)}, the full span of a uniform distribution with
     * that variance.
     */
    private static VoxelMask principalAxes(long[] bits, byte @Nullable [] coverX, byte @Nullable [] coverY,
                                           byte @Nullable [] coverZ,
                                           int nx, int ny, int nz, double cellSize,
                                           double originX, double originY, double originZ,
                                           int solidCells, double volume, Vector3d centroid, Matrix3d cov) {
        // JOML names fields column first (m10 is column 1, row 0), so this lays the matrix out row
        // by row.
        double[][] a = {
                {cov.m00, cov.m10, cov.m20},
                {cov.m01, cov.m11, cov.m21},
                {cov.m02, cov.m12, cov.m22}
        };
        // Accumulates the rotations; its columns end up as the eigenvectors.
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        // At most 24 sweeps. The loop stops early once the squared off-diagonals sum below 1e-14.
        for (int sweep = 0; sweep < 24; sweep++) {
            double off = 0.0;
            for (int p = 0; p < 3; p++) for (int q = p + 1; q < 3; q++) off += a[p][q] * a[p][q];
            if (off < 1e-14) break;
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    if (Math.abs(a[p][q]) < 1e-18) continue;
                    // t is the tangent of the rotation angle. The sign/(|t| + sqrt(t²+1)) form
                    // picks the smaller root, which avoids cancellation; c and s are its cosine
                    // and sine.
                    double t = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
                    t = (t >= 0.0 ? 1.0 : -1.0) / (Math.abs(t) + Math.sqrt(t * t + 1.0));
                    double c = 1.0 / Math.sqrt(t * t + 1.0);
                    double s = t * c;
                    // Applying the rotation to columns and then rows forms Jᵀ·A·J and zeroes
                    // a[p][q]. v only takes the column update.
                    for (int r = 0; r < 3; r++) {
                        double arp = a[r][p], arq = a[r][q];
                        a[r][p] = c * arp - s * arq;
                        a[r][q] = s * arp + c * arq;
                    }
                    for (int r = 0; r < 3; r++) {
                        double apr = a[p][r], aqr = a[q][r];
                        a[p][r] = c * apr - s * aqr;
                        a[q][r] = s * apr + c * aqr;
                    }
                    for (int r = 0; r < 3; r++) {
                        double vrp = v[r][p], vrq = v[r][q];
                        v[r][p] = c * vrp - s * vrq;
                        v[r][q] = s * vrp + c * vrq;
                    }
                }
            }
        }
        // Sort the three eigenpairs by variance, descending.
        int[] order = {0, 1, 2};
        // Insertion sort of the indices by diagonal (eigenvalue), largest first.
        for (int i = 1; i < 3; i++) {
            for (int j = i; j > 0 && a[order[j]][order[j]] > a[order[j - 1]][order[j - 1]]; j--) {
                int tmp = order[j];
                order[j] = order[j - 1];
                order[j - 1] = tmp;
            }
        }
        int big = order[0];
        int mid = order[1];
        int small = order[2];
        // Only the long and short axes are kept; extentAlong rebuilds the middle one. An
        // eigenvector's sign is arbitrary.
        Vector3d longAxis = new Vector3d(v[0][big], v[1][big], v[2][big]).normalize();
        Vector3d shortAxis = new Vector3d(v[0][small], v[1][small], v[2][small]).normalize();
        // A uniform spread of length L has variance L²/12, so L = 2·sqrt(3·variance). For example,
        // a 10-block rod has variance 8.33, giving an extent of 10. max(0, ·) absorbs tiny
        // negative eigenvalues from rounding.
        double longExt = 2.0 * Math.sqrt(Math.max(0.0, a[big][big])) * Math.sqrt(3.0);
        double midExt = 2.0 * Math.sqrt(Math.max(0.0, a[mid][mid])) * Math.sqrt(3.0);
        double shortExt = 2.0 * Math.sqrt(Math.max(0.0, a[small][small])) * Math.sqrt(3.0);
        // Floor each extent so an axis with no measured spread still has a non-zero size.
        double floor = 0.0625;
        return new VoxelMask(bits, coverX, coverY, coverZ, nx, ny, nz, cellSize, originX, originY, originZ,
                solidCells, volume,
                centroid, longAxis, shortAxis, Math.max(floor, longExt), Math.max(floor, midExt), Math.max(floor, shortExt));
    }

    private static long estimatedCells(HullSnapshot snapshot, int size) {
        // The product is taken in long so large hulls cannot overflow int while the size is still
        // being searched.
        return (long) (ceilDiv(snapshot.sizeX(), size) + 2)
                * (ceilDiv(snapshot.sizeY(), size) + 2)
                * (ceilDiv(snapshot.sizeZ(), size) + 2);
    }

    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    /** True for a cell coordinate inside the grid that holds a block. */
    public boolean solidCell(int x, int y, int z) {
        // Coordinates outside the grid read as empty, which transmittance relies on while
        // marching.
        if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) return false;
        int idx = (z * ny + y) * nx + x;
        return (bits[idx >> 6] & (1L << (idx & 63))) != 0L;
    }

    /**
     * Effective extent (blocks) of one cell along an axis: {@code axis} 0 = X, 1 = Y, 2 = Z.
     *
     * <p>Without a coverage table a solid cell spans the full {@code cellSize}. Otherwise the
     * extent is {@code cellSize · sqrt(b·c / a)}, capped at {@code cellSize}, where {@code a} is the
     * coverage along the axis and {@code b}, {@code c} the coverages along the other two; a cell
     * with negligible coverage along the axis has zero extent.
     */
    public double cellExtent(int x, int y, int z, int axis) {
        if (!solidCell(x, y, z)) return 0.0;
        if (coverX == null) return cellSize;
        int idx = (z * ny + y) * nx + x;
        double cx = (coverX[idx] & 0xff) / 255.0;
        double cy = (coverY[idx] & 0xff) / 255.0;
        double cz = (coverZ[idx] & 0xff) / 255.0;
        double a = axis == 0 ? cx : (axis == 1 ? cy : cz);
        double b = axis == 0 ? cy : cx;
        // b and c are the two other axes: Y,Z for X; X,Z for Y; X,Y for Z.
        double c = axis == 2 ? cy : cz;
        if (a <= 1e-4) return 0.0;
        // This is exact for a box inside the cell. A half slab with coverages X 0.5, Y 1, Z 0.5
        // gives a Y extent of sqrt(0.5·0.5/1) = 0.5 and an X extent of 1.
        return cellSize * Math.min(1.0, Math.sqrt(b * c / a));
    }

    public int gridSizeX() {
        return nx;
    }

    public int gridSizeY() {
        return ny;
    }

    public int gridSizeZ() {
        return nz;
    }

    /** Grid-space origin (block coordinates) on an axis: {@code 0→X, 1→Y, 2→Z}. */
    public double gridOrigin(int axis) {
        return axis == 0 ? originX : (axis == 1 ? originY : originZ);
    }

    public int gridSize(int axis) {
        return axis == 0 ? nx : (axis == 1 ? ny : nz);
    }

    /**
     * Is a ray shadowed by the hull?
     *
     * <p>True when less than half of the ray gets through, as measured by {@link #transmittance}.
     */
    public boolean occluded(double bx, double by, double bz, double dx, double dy, double dz, double skip) {
        return transmittance(bx, by, bz, dx, dy, dz, skip) < 0.5f;
    }

    /**
     * Share of a ray that gets through the hull, in {@code [0, 1]}: {@code 1} is fully open,
     * {@code 0} fully blocked.
     *
     * <p>The ray leaves {@code (bx,by,bz)} along the <em>unit</em> vector {@code (dx,dy,dz)},
     * starting {@code skip} blocks out, and is marched cell by cell through the grid. Each solid
     * cell it crosses removes its {@linkplain #blockingFraction blocking fraction} of what remains.
     * The march ends once the ray is almost fully blocked or it leaves the grid.
     */
    public float transmittance(double bx, double by, double bz, double dx, double dy, double dz, double skip) {
        // skip moves the start out of the source's own cell.
        double ox = bx + dx * skip;
        double oy = by + dy * skip;
        double oz = bz + dz * skip;

        // Grid units. Since (dx,dy,dz) is unit length, tMax and tDelta count distance in cells.
        double gx = (ox - originX) / cellSize;
        double gy = (oy - originY) / cellSize;
        double gz = (oz - originZ) / cellSize;

        // floor rather than a cast, so negative coordinates map to the right cell.
        int cx = (int) Math.floor(gx);
        int cy = (int) Math.floor(gy);
        int cz = (int) Math.floor(gz);

        // A zero component still gets a step. Its tMax is infinite, so that axis never advances.
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;

        double tMaxX = boundaryDistance(gx, cx, dx, stepX);
        double tMaxY = boundaryDistance(gy, cy, dy, stepY);
        double tMaxZ = boundaryDistance(gz, cz, dz, stepZ);
        double tDeltaX = Math.abs(dx) > 1e-12 ? 1.0 / Math.abs(dx) : Double.POSITIVE_INFINITY;
        double tDeltaY = Math.abs(dy) > 1e-12 ? 1.0 / Math.abs(dy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = Math.abs(dz) > 1e-12 ? 1.0 / Math.abs(dz) : Double.POSITIVE_INFINITY;

        // Remaining openness at or below which the ray counts as fully blocked.
        final float BLOCKED = 0.02f;
        double absX = Math.abs(dx);
        double absY = Math.abs(dy);
        double absZ = Math.abs(dz);
        // For a unit vector this lies between 1 and sqrt(3). The floor only matters for a zero
        // direction.
        double weightSum = Math.max(1e-9, absX + absY + absZ);
        float open = 1f;

        for (int step = 0; step < MAX_STEPS; step++) {
            // The start cell is tested before any step.
            if (solidCell(cx, cy, cz)) {
                open *= 1f - blockingFraction(cx, cy, cz, absX, absY, absZ, weightSum);
                if (open <= BLOCKED) return 0f;
            }

            // Exit only past the far side in the direction of travel. A start outside the grid
            // heading inwards keeps stepping until it enters, bounded by MAX_STEPS.
            if (leftGrid(cx, nx, stepX) || leftGrid(cy, ny, stepY) || leftGrid(cz, nz, stepZ)) return open;

            // One axis advances per step. Ties go to Y over X and to Z over either.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { cx += stepX; tMaxX += tDeltaX; }
                else { cz += stepZ; tMaxZ += tDeltaZ; }
            } else {
                if (tMaxY < tMaxZ) { cy += stepY; tMaxY += tDeltaY; }
                else { cz += stepZ; tMaxZ += tDeltaZ; }
            }
        }
        // Reached only when MAX_STEPS runs out; the openness so far is returned.
        return open;
    }

    /**
     * Share of a ray <em>travelling along {@code (dx,dy,dz)}</em> the cell blocks.
     *
     * <p>The coverage table stores per-<em>axis</em> projections — blocks presented to a ray running
     * along X, along Y, along Z. They are blended by the ray's absolute direction components, so a
     * vertical ray tests the Y coverage, a horizontal one the X or Z coverage, and a diagonal a mix.
     * A cell with no coverage table is a full block and blocks entirely.
     *
     * @param absX absolute X component of the ray direction
     * @param weightSum sum of the absolute direction components, used to normalise the blend
     */
    private float blockingFraction(int cx, int cy, int cz, double absX, double absY, double absZ, double weightSum) {
        if (coverX == null) return 1f;
        int idx = (cz * ny + cy) * nx + cx;
        // A vertical ray uses only coverY. A (0.6, 0.8, 0) ray through a cell with full X coverage
        // and zero Y coverage blocks 0.6/1.4 ≈ 0.43.
        double blocking = absX * (coverX[idx] & 0xff) + absY * (coverY[idx] & 0xff) + absZ * (coverZ[idx] & 0xff);
        return (float) Math.min(1.0, blocking / (weightSum * 255.0));
    }

    private static double boundaryDistance(double g, int cell, double d, int step) {
        if (Math.abs(d) < 1e-12) return Double.POSITIVE_INFINITY;
        // This is the distance to the next cell face in the step direction. On a face with a
        // negative step it is 0, so the first step is immediate.
        double next = step > 0 ? (cell + 1) - g : g - cell;
        return next / Math.abs(d);
    }

    private static boolean leftGrid(int c, int n, int step) {
        return step > 0 ? c >= n : c < 0;
    }

    /**
     * Exposure of a point to rays arriving over a <em>cone</em> rather than a single ray:
     * {@code 1} is fully open, {@code 0} fully blocked.
     *
     * <p>The centre ray's transmittance is blended with the average over {@link #CONE_SAMPLES}
     * rays spread evenly around it, so partial cover gives a soft result instead of depending on
     * the centre ray alone.
     *
     * @param spread tangent of the cone's half-angle (0 collapses to the centre ray)
     * @return exposure in {@code [0, 1]}
     */
    public float exposureTo(double bx, double by, double bz, double dx, double dy, double dz,
                            double skip, double spread) {
        float centre = transmittance(bx, by, bz, dx, dy, dz, skip);
        if (spread <= 0) return centre; // a perfectly collimated beam has no penumbra

        // A stable perpendicular basis: two unit vectors across the beam.
        double ax, ay, az; // perpendicular one
        double cx2, cy2, cz2; // perpendicular two (= beam × perpendicular one)
        {
            // Use Y as the reference axis unless the beam is nearly vertical, then X.
            double rx = Math.abs(dy) < 0.9 ? 0.0 : 1.0;
            double ry = Math.abs(dy) < 0.9 ? 1.0 : 0.0;
            double rz = 0.0;
            // a = beam × r
            ax = dy * rz - dz * ry;
            ay = dz * rx - dx * rz;
            az = dx * ry - dy * rx;
            double len = Math.sqrt(ax * ax + ay * ay + az * az);
            if (len < 1e-9) return centre; // beam is along r; no basis, and no cone to average
            ax /= len;
            ay /= len;
            az /= len;
            // a and the beam are orthogonal unit vectors, so this is already unit length.
            cx2 = dy * az - dz * ay;
            cy2 = dz * ax - dx * az;
            cz2 = dx * ay - dy * ax;
        }

        float cone = 0f;
        for (int i = 0; i < CONE_SAMPLES; i++) {
            // Four samples at 0°, 90°, 180° and 270° around the beam.
            double angle = 2 * Math.PI * i / CONE_SAMPLES;
            // Each sample tilts by atan(spread) before renormalising: spread 0.1 gives about 5.7°.
            double sx = dx + spread * (Math.cos(angle) * ax + Math.sin(angle) * cx2);
            double sy = dy + spread * (Math.cos(angle) * ay + Math.sin(angle) * cy2);
            double sz = dz + spread * (Math.cos(angle) * az + Math.sin(angle) * cz2);
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            cone += transmittance(bx, by, bz, sx / len, sy / len, sz / len, skip);
        }
        cone /= CONE_SAMPLES;
        // With the centre fully open and the cone at 0.5, this gives 0.4 + 0.3 = 0.7.
        return (float) (CENTRE_WEIGHT * centre + (1 - CENTRE_WEIGHT) * cone);
    }

    /** A starting distance along a ray, a little over half a cell, that clears the source's own cell. */
    public double surfaceSkip() {
        // With a cell size of 2, this is 1.1 blocks.
        return cellSize * 0.55;
    }

    public double cellSize() {
        return cellSize;
    }

    public double volume() {
        return volume;
    }

    /** Number of occupied cells. */
    public int solidCells() {
        return solidCells;
    }

    /**
     * Returns the internal vector, not a copy; mutating it changes this mask. The same holds for
     * the axes.
     */
    public Vector3d centroid() {
        return centroid;
    }

    public Vector3d longAxis() {
        return longAxis;
    }

    public Vector3d shortAxis() {
        return shortAxis;
    }

    public double longExtent() {
        return longExtent;
    }

    public double middleExtent() {
        return middleExtent;
    }

    public double shortExtent() {
        return shortExtent;
    }

    /** Slenderness: the long extent over the geometric mean of the middle and short extents. */
    public double fineness() {
        // Extents 12, 4 and 1 give 12 / sqrt(4) = 6.
        return longExtent / Math.max(0.001, Math.sqrt(middleExtent * shortExtent));
    }

    /** Flatness: the short extent as a fraction of the middle extent. */
    public double flatness() {
        // Extents 4 and 1 give 0.25.
        return shortExtent / Math.max(0.001, middleExtent);
    }

    /**
     * Depth of the hull along a world-space direction.
     *
     * <p>The direction is projected onto the long, middle and short axes, each projection is scaled
     * by that axis's extent, and the length of the resulting vector is returned.
     */
    public double extentAlong(double dx, double dy, double dz) {
        // Along the long axis this returns longExtent; in between it blends like an ellipsoid.
        double along = longAxis.dot(dx, dy, dz) * longExtent;
        double across = shortAxis.dot(dx, dy, dz) * shortExtent;
        // The middle axis is the cross product of the long and short axes.
        double mx = longAxis.y * shortAxis.z - longAxis.z * shortAxis.y;
        double my = longAxis.z * shortAxis.x - longAxis.x * shortAxis.z;
        double mz = longAxis.x * shortAxis.y - longAxis.y * shortAxis.x;
        double middle = (mx * dx + my * dy + mz * dz) * middleExtent;
        return Math.sqrt(along * along + across * across + middle * middle);
    }

    /** Whether per-axis coverage was recorded (one-block cells over a hull with partial blocks). */
    public boolean hasCoverage() {
        return coverX != null;
    }

    /** Approximate size of the grid data in bytes. */
    public int byteSize() {
        // Counts one byte per cell for each of the three coverage arrays, plus 8 bytes per bit
        // word; array headers are not counted.
        int covBytes = coverX == null ? 0 : coverX.length * 3;
        return bits.length * 8 + covBytes;
    }
}
