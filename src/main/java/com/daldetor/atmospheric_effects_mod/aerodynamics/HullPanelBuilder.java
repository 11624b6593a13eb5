/*
 * Turns a block snapshot into the panel set for aerodynamics by trying lattice resolutions in
 * turn. build first gets a VoxelMask. For each resolution, attempt builds a Lattice, floods its
 * exterior, gathers face tiles whose outer cell is wetted, and then merge groups those tiles into
 * panels within a budget. A Lattice must be rasterized and filled before collectFaces asks it
 * whether a cell is wetted, and the same voxel mask is passed on unchanged into the result. Only a
 * tile overflow makes build try the next resolution; any other outcome, including an empty one, is
 * final.
 */
package com.daldetor.atmospheric_effects_mod.aerodynamics;

import com.daldetor.atmospheric_effects_mod.hull.BlockAerodynamicShape;
import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;
import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a {@link HullSnapshot} into wetted {@link HullPanels}.
 *
 * <p>The hull is rasterized into a lattice at the finest sub-block resolution
 * that fits, the exterior is flood-filled from the lattice border, every
 * exposed face that borders a wetted cell becomes a tile, and tiles are merged
 * into panels by coarsening their cell coordinates until the panel budget is
 * met.
 */
public final class HullPanelBuilder {
    /** Default panel budget for a whole hull. */
    public static final int DEFAULT_PANEL_BUDGET = 384;

    /**
     * Cap on lattice cells, also handed to VoxelMask.build; fits and chooseBlockSize both count
     * the empty ring around the hull against it.
     */
    private static final long MAX_CELLS = 2_000_000L;
    /**
     * Ceiling on FaceTiles capacity; hitting it makes a per-block attempt return null tiles, while
     * the grouped coarse path just stops collecting.
     */
    private static final int MAX_TILES = 1_000_000;
    /** Largest number of bits each 20-bit cell coordinate is shifted right when merging tiles. */
    private static final int MAX_MERGE_SHIFT = 20 - 8;
    /** Coverage below which a coarse cell is treated as passable along an axis. */
    private static final float SEAL_COVERAGE = 0.50f;

    private HullPanelBuilder() {
    }

    /**
     * Returns null when the voxel mask cannot be built within MAX_CELLS, when every tried
     * resolution overflows its tiles, or when the chosen resolution gives no wetted tiles.
     * Subdivision 1 never goes through fits, so it is always attempted if the loop reaches it.
     */
    @Nullable
    public static HullPanels build(HullSnapshot snapshot, LongSet excludedBlocks, int panelBudget) {
        Objects.requireNonNull(snapshot, "snapshot");
        VoxelMask voxels = VoxelMask.build(snapshot, MAX_CELLS);
        if (voxels == null) {
            return null;
        }
        // Walks SUBDIVISIONS from its last entry to its first; entries above 1 are skipped unless
        // fits allows them.
        for (int level = BlockAerodynamicShape.SUBDIVISIONS.length - 1; level >= 0; level--) {
            int subdivision = BlockAerodynamicShape.SUBDIVISIONS[level];
            if (subdivision > 1 && !fits(snapshot, subdivision)) {
                continue;
            }
            Attempt attempt = attempt(snapshot, excludedBlocks, panelBudget, subdivision, voxels);
            // coarsen is true only after a tile overflow, so an empty result at this resolution is
            // returned rather than retried.
            if (!attempt.coarsen()) {
                return attempt.panels();
            }
        }
        // Reached only when every attempted resolution overflowed its tiles.
        return null;
    }

    /**
     * Outcome of one resolution: coarsen asks build to move to the next entry, otherwise panels,
     * which may be null, is the final answer.
     */
    private record Attempt(@Nullable HullPanels panels, boolean coarsen) {
    }

    /**
     * Returns false for every subdivision above 1 on a snapshot without partial blocks, so such
     * hulls are only built at whole-block resolution.
     */
    private static boolean fits(HullSnapshot snapshot, int subdivision) {
        if (!snapshot.hasPartialBlocks()) {
            // Without shaped blocks the sub-block resolutions are skipped.
            return false;
        }

        // The +2 adds one empty block on each side; a 10×10×10 hull at subdivision 4 needs 48 × 48
        // × 48 = 110,592 cells, well under MAX_CELLS.
        long cells = (long) ((snapshot.sizeX() + 2) * subdivision)
                * ((snapshot.sizeY() + 2) * subdivision)
                * ((snapshot.sizeZ() + 2) * subdivision);
        return cells <= MAX_CELLS;
    }

    private static Attempt attempt(HullSnapshot snapshot, LongSet excludedBlocks, int panelBudget,
                                   int subdivision, VoxelMask voxels) {
        // Whole-block cells are grouped only at subdivision 1, sized up front
        // so the lattice stays under MAX_CELLS.
        int blocksPerCell = subdivision == 1 ? chooseBlockSize(snapshot) : 1;
        Lattice lattice = Lattice.of(snapshot, subdivision, blocksPerCell);
        lattice.fillExterior();

        FaceTiles tiles = collectFaces(snapshot, excludedBlocks, lattice);
        if (tiles == null) {
            return new Attempt(null, true);
        }
        if (tiles.count == 0) {
            return new Attempt(null, false);
        }
        // Budgets below 24 are raised to 24 before merging.
        return new Attempt(merge(tiles, lattice, Math.max(24, panelBudget), voxels), false);
    }

    /**
     * Doubles the group size until the lattice fits; a 300×100×300 hull needs 302·102·302 =
     * 9,302,808 cells at size 1 but 152·52·152 = 1,201,408 at size 2, so it returns 2.
     */
    private static int chooseBlockSize(HullSnapshot snapshot) {
        int blocksPerCell = 1;
        while (estimatedCells(snapshot, blocksPerCell) > MAX_CELLS) {
            blocksPerCell *= 2;
        }
        return blocksPerCell;
    }

    /**
     * Same count that Lattice.of uses at subdivision 1: each axis is rounded up to whole groups
     * plus one ring cell per side.
     */
    private static long estimatedCells(HullSnapshot snapshot, int blocksPerCell) {
        return (long) (ceilDiv(snapshot.sizeX(), blocksPerCell) + 2)
                * (ceilDiv(snapshot.sizeY(), blocksPerCell) + 2)
                * (ceilDiv(snapshot.sizeZ(), blocksPerCell) + 2);
    }

    /**
     * Rounds up for non-negative inputs, e.g. ceilDiv(7, 2) = 4.
     */
    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }

    /**
     * One empty ring around the hull means the exterior BFS can enter and leave
     * contours without inventing silhouette gaps at the snapshot bounds.
     */
    private static final class Lattice {
        private final HullSnapshot snapshot;
        private final int subdivision;
        private final int blocksPerCell;
        /**
         * Cell counts per axis, ring included.
         */
        private final int nx;
        private final int ny;
        private final int nz;
        /**
         * Block coordinate of lattice cell 0, one ring group below the hull minimum on each axis.
         */
        private final int originX;
        private final int originY;
        private final int originZ;
        /**
         * Flat arrays indexed by index(x, y, z): solid marks occupied cells, outside marks cells
         * reached by fillExterior, and chamfered holds the passable and partly-filled bits.
         */
        private final boolean[] solid;
        private final boolean[] outside;
        private final byte[] chamfered;

        private Lattice(HullSnapshot snapshot, int subdivision, int blocksPerCell, int nx, int ny, int nz,
                        int originX, int originY, int originZ) {
            this.snapshot = snapshot;
            this.subdivision = subdivision;
            this.blocksPerCell = blocksPerCell;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.solid = new boolean[nx * ny * nz];
            this.outside = new boolean[nx * ny * nz];
            this.chamfered = new byte[nx * ny * nz];
        }

        /**
         * At subdivision 1 with groups of 2 and sizeX 5, nx = (3 + 2) × 1 = 5 and originX = minX −
         * 2; at subdivision 4 with sizeX 5, nx = 7 × 4 = 28 and originX = minX − 1.
         */
        static Lattice of(HullSnapshot snapshot, int subdivision, int blocksPerCell) {
            int nx = (ceilDiv(snapshot.sizeX(), blocksPerCell) + 2) * subdivision;
            int ny = (ceilDiv(snapshot.sizeY(), blocksPerCell) + 2) * subdivision;
            int nz = (ceilDiv(snapshot.sizeZ(), blocksPerCell) + 2) * subdivision;
            Lattice lattice = new Lattice(snapshot, subdivision, blocksPerCell, nx, ny, nz,
                    snapshot.minX() - blocksPerCell, snapshot.minY() - blocksPerCell, snapshot.minZ() - blocksPerCell);
            // Rasterizing here means fillExterior and wetted always see filled solid and chamfered
            // arrays.
            lattice.rasterize();
            return lattice;
        }

        private void rasterize() {
            if (subdivision > 1) {
                rasterizeFine();
                return;
            }

            // At subdivision 1 each cell covers a step-sized cube of blocks starting at its origin
            // block.
            int step = blocksPerCell;
            for (int z = 0; z < nz; z++) {
                for (int y = 0; y < ny; y++) {
                    for (int x = 0; x < nx; x++) {
                        int bx = originX + x * step;
                        int by = originY + y * step;
                        int bz = originZ + z * step;
                        int chamfer = 0;
                        // A single-block cell reads the block's one-cell masks: bit 0 of each
                        // passable mask sets that axis bit, and a clear full bit sets bit 3.
                        if (step == 1) {
                            BlockAerodynamicShape shape = snapshot.shapeAt(bx, by, bz);
                            // No shape means air, so the cell stays empty and unflagged.
                            if (shape == null) {
                                continue;
                            }
                            for (int axis = 0; axis < 3; axis++) {
                                if ((shape.subPassable(1, axis) & 1L) != 0L) {
                                    chamfer |= 1 << axis;
                                }
                            }
                            if ((shape.subFull(1) & 1L) == 0L) {
                                chamfer |= 1 << 3;
                            }
                        } else {
                            // A grouped cell is solid if any block in it is solid. Its passability
                            // comes from silhouette coverage, and it never gets bit 3, so wetted
                            // judges it only by its outside flag.
                            if (!anySolid(x, y, z, step)) {
                                continue;
                            }
                            for (int axis = 0; axis < 3; axis++) {
                                float covered = silhouetteArea(snapshot, bx, by, bz, step, axis)
                                        / ((float) step * step);
                                // With step 2 and a silhouette of 1.5, coverage is 1.5 / 4 =
                                // 0.375, below 0.5, so air may pass along that axis.
                                if (covered < SEAL_COVERAGE) {
                                    chamfer |= 1 << axis;
                                }
                            }
                        }

                        int index = index(x, y, z);
                        solid[index] = true;
                        chamfered[index] = (byte) chamfer;
                    }
                }
            }
        }

        /**
         * Each block position in the lattice, ring included, spans an m×m×m group of sub-cells;
         * dividing nx by m gives back the block count per axis.
         */
        private void rasterizeFine() {
            int m = subdivision;
            int mx = nx / m;
            int my = ny / m;
            int mz = nz / m;
            for (int cz = 0; cz < mz; cz++) {
                for (int cy = 0; cy < my; cy++) {
                    for (int cx = 0; cx < mx; cx++) {
                        // cx, cy and cz are block offsets from the origin, so ring positions are
                        // looked up too and normally hold no shape.
                        BlockAerodynamicShape shape = snapshot.shapeAt(originX + cx, originY + cy, originZ + cz);
                        if (shape == null) {
                            continue;
                        }
                        long mask = shape.subOccupancy(m);
                        // An empty occupancy mask leaves all of the block's sub-cells empty.
                        if (mask == 0L) {
                            continue;
                        }
                        long through = shape.subPassable(m, 0);
                        long across = shape.subPassable(m, 1);
                        long deep = shape.subPassable(m, 2);
                        long full = shape.subFull(m);
                        for (int y = 0; y < m; y++) {
                            for (int z = 0; z < m; z++) {
                                for (int x = 0; x < m; x++) {
                                    // The same bit selects this sub-cell in the occupancy,
                                    // passable and full masks.
                                    long bit = 1L << BlockAerodynamicShape.subIndex(m, x, y, z);
                                    if ((mask & bit) == 0L) {
                                        continue;
                                    }
                                    // Lattice coordinate of the sub-cell: block offset times m
                                    // plus its position inside the block.
                                    int ix = cx * m + x;
                                    int iy = cy * m + y;
                                    int iz = cz * m + z;
                                    int index = index(ix, iy, iz);
                                    solid[index] = true;
                                    // Bits 0-2: passable along x, y, z; bit 3: not wholly filled.
                                    chamfered[index] = (byte) (((through & bit) != 0L ? 1 : 0)
                                            | ((across & bit) != 0L ? 2 : 0)
                                            | ((deep & bit) != 0L ? 4 : 0)
                                            | ((full & bit) == 0L ? 8 : 0));
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Stops at the first solid block in the step³ cube; only grouped cells call this.
         */
        private boolean anySolid(int cellX, int cellY, int cellZ, int step) {
            int bx = originX + cellX * step;
            int by = originY + cellY * step;
            int bz = originZ + cellZ * step;
            for (int dz = 0; dz < step; dz++) {
                for (int dy = 0; dy < step; dy++) {
                    for (int dx = 0; dx < step; dx++) {
                        if (snapshot.isSolid(bx + dx, by + dy, bz + dz)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Marks cells reachable from the lattice border. A step between two
         * cells is taken only when both are open along that axis.
         */
        void fillExterior() {
            // The stack is sized to the whole lattice, and cells are marked outside before they
            // are pushed, so each enters at most once and the stack cannot overflow.
            int[] stack = new int[nx * ny * nz];
            int top = 0;
            for (int z = 0; z < nz; z++) {
                for (int y = 0; y < ny; y++) {
                    for (int x = 0; x < nx; x++) {
                        // Only cells on the six border planes seed the fill.
                        if (x != 0 && y != 0 && z != 0 && x != nx - 1 && y != ny - 1 && z != nz - 1) {
                            continue;
                        }
                        int index = index(x, y, z);
                        // Solid border cells are not seeded even when passable; the fill can still
                        // reach them later through a neighbour.
                        if (!solid[index] && !outside[index]) {
                            outside[index] = true;
                            stack[top++] = index;
                        }
                    }
                }
            }

            int layer = nx * ny;
            while (top > 0) {
                // Depth-first order, but the final outside set does not depend on visiting order.
                int index = stack[--top];
                // Inverts index(); with nx 4 and ny 3, index 17 gives x = 1, y = 4 % 3 = 1, z = 17
                // / 12 = 1, and (1·3 + 1)·4 + 1 = 17.
                int x = index % nx;
                int y = (index / nx) % ny;
                int z = index / layer;

                // Each bound check stops a ±1, ±nx or ±layer step from wrapping into another row
                // or plane.
                if (x > 0) {
                    top = push(stack, top, index, index - 1, 0);
                }
                if (x < nx - 1) {
                    top = push(stack, top, index, index + 1, 0);
                }
                if (y > 0) {
                    top = push(stack, top, index, index - nx, 1);
                }
                if (y < ny - 1) {
                    top = push(stack, top, index, index + nx, 1);
                }
                if (z > 0) {
                    top = push(stack, top, index, index - layer, 2);
                }
                if (z < nz - 1) {
                    top = push(stack, top, index, index + layer, 2);
                }
            }
        }

        private int push(int[] stack, int top, int from, int to, int axis) {
            if (outside[to]) {
                return top;
            }
            // Both cells must be open along the axis of travel, so a solid cell passable only
            // along x can be entered and left only along x.
            if (!open(from, axis) || !open(to, axis)) {
                return top;
            }
            // Marking on push rather than on pop keeps duplicate entries off the stack.
            outside[to] = true;
            stack[top] = to;
            return top + 1;
        }

        /** An empty cell is open on every axis; a solid one only along the axes it is passable on. */
        private boolean open(int index, int axis) {
            return !solid[index] || (chamfered[index] & (1 << axis)) != 0;
        }

        private int index(int x, int y, int z) {
            // x varies fastest, then y, then z, so one z step is nx × ny entries.
            return (z * ny + y) * nx + x;
        }

        /**
         * A cell is wetted when it lies outside, or when it is only partly
         * filled and borders an outside cell.
         */
        boolean wetted(int x, int y, int z) {
            // Cells past the lattice edge are never wetted, so no tile is made for faces pointing
            // off the lattice.
            if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz) {
                return false;
            }
            int index = index(x, y, z);
            if (outside[index]) {
                return true;
            }
            // A clear bit 3 covers wholly filled cells and empty cells the fill never reached, so
            // enclosed voids produce no tiles.
            if ((chamfered[index] & (1 << 3)) == 0) {
                return false;
            }
            int layer = nx * ny;
            // A partly filled cell counts only if one of its six neighbours is outside; each bound
            // check keeps the neighbour index inside the same row or plane.
            return (x > 0 && outside[index - 1])
                    || (x < nx - 1 && outside[index + 1])
                    || (y > 0 && outside[index - nx])
                    || (y < ny - 1 && outside[index + nx])
                    || (z > 0 && outside[index - layer])
                    || (z < nz - 1 && outside[index + layer]);
        }

        /**
         * Edge length of one cell in blocks: 0.25 at subdivision 4, or 2 when cells group two
         * blocks.
         */
        double cellSize() {
            return subdivision > 1 ? 1.0 / subdivision : blocksPerCell;
        }
    }

    /**
     * Parallel arrays holding one tile per slot; only the first count slots are valid, and all
     * arrays are grown together.
     */
    private static final class FaceTiles {
        private byte[] direction = new byte[4096];
        private float[] area = new float[4096];
        private float[] slope = new float[4096];
        private double[] centreX = new double[4096];
        private double[] centreY = new double[4096];
        private double[] centreZ = new double[4096];
        private long[] cell = new long[4096];
        private int count;

        /**
         * Returns false only when the store is full and cannot grow, leaving count unchanged.
         */
        boolean add(int face, float faceArea, float faceSlope, double x, double y, double z, int cellX, int cellY, int cellZ) {
            if (count == direction.length && !grow()) {
                return false;
            }
            int index = count++;
            direction[index] = (byte) face;
            area[index] = faceArea;
            slope[index] = faceSlope;
            centreX[index] = x;
            centreY[index] = y;
            centreZ[index] = z;
            cell[index] = pack(cellX, cellY, cellZ);
            return true;
        }

        private boolean grow() {
            // Capacity doubles from 4096 to 524,288 and then clamps to 1,000,000; after that next
            // equals the current length, so grow returns false.
            int next = Math.min(MAX_TILES, direction.length * 2);
            if (next == direction.length) {
                return false;
            }
            direction = Arrays.copyOf(direction, next);
            area = Arrays.copyOf(area, next);
            slope = Arrays.copyOf(slope, next);
            centreX = Arrays.copyOf(centreX, next);
            centreY = Arrays.copyOf(centreY, next);
            centreZ = Arrays.copyOf(centreZ, next);
            cell = Arrays.copyOf(cell, next);
            return true;
        }

        private static long pack(int x, int y, int z) {
            // Keeps the low 20 bits of each coordinate, packing x above y above z in one long.
            return ((long) (x & 0xFFFFF) << 40) | ((long) (y & 0xFFFFF) << 20) | (z & 0xFFFFFL);
        }

        /** Groups tiles by face direction and by cell coordinates shifted right by {@code shift} bits. */
        long key(int index, int shift) {
            // With shift 2, x cells 12 to 15 all become 3, so tiles facing the same way within a
            // 4×4×4 block of cells share a key; the direction placed at bit 60 keeps different
            // faces apart.
            long value = cell[index];
            long x = ((value >>> 40) & 0xFFFFFL) >>> shift;
            long y = ((value >>> 20) & 0xFFFFFL) >>> shift;
            long z = (value & 0xFFFFFL) >>> shift;
            return ((long) direction[index] << 60) | (x << 40) | (y << 20) | z;
        }
    }

    @Nullable
    private static FaceTiles collectFaces(HullSnapshot snapshot, LongSet excludedBlocks, Lattice lattice) {
        // Grouped lattices have no per-block sub-cells, so they use the silhouette-based
        // collector.
        if (lattice.subdivision == 1 && lattice.blocksPerCell > 1) {
            return collectCoarseFaces(snapshot, excludedBlocks, lattice);
        }

        // A null or empty set skips the per-block lookup entirely.
        boolean excludesPropellers = excludedBlocks != null && !excludedBlocks.isEmpty();
        int subdivision = lattice.subdivision;
        int tilesPerFace = subdivision * subdivision;
        FaceTiles tiles = new FaceTiles();

        // Only the snapshot's own bounds are scanned; the ring holds no blocks to face.
        for (int z = snapshot.minZ(); z <= snapshot.maxZ(); z++) {
            for (int y = snapshot.minY(); y <= snapshot.maxY(); y++) {
                for (int x = snapshot.minX(); x <= snapshot.maxX(); x++) {
                    BlockAerodynamicShape shape = snapshot.shapeAt(x, y, z);
                    if (shape == null) {
                        continue;
                    }
                    if (excludesPropellers && excludedBlocks.contains(BlockPos.asLong(x, y, z))) {
                        continue;
                    }

                    // Lattice cell of the block's lowest sub-cell; at subdivision 4 a block one
                    // past originX gets baseCellX 4.
                    int baseCellX = (x - lattice.originX) * subdivision;
                    int baseCellY = (y - lattice.originY) * subdivision;
                    int baseCellZ = (z - lattice.originZ) * subdivision;

                    // Faces come in pairs per axis: even is the negative side, odd the positive,
                    // and the axis is face >> 1, so face 3 is +y.
                    for (int face = 0; face < 6; face++) {
                        int axis = face >> 1;
                        int direction = (face & 1) == 1 ? 1 : -1;
                        // Passing the adjacent shape lets exposedAreaInTile reduce the exposed
                        // area where the neighbour covers the face.
                        BlockAerodynamicShape neighboring = snapshot.shapeAt(
                                x + (axis == 0 ? direction : 0),
                                y + (axis == 1 ? direction : 0),
                                z + (axis == 2 ? direction : 0));

                        for (int tile = 0; tile < tilesPerFace; tile++) {
                            float area = shape.exposedAreaInTile(face, neighboring, subdivision, tile);
                            if (area <= 0.0f) {
                                continue;
                            }

                            double centroidX = x + shape.faceCentre(face, subdivision, tile, 0);
                            double centroidY = y + shape.faceCentre(face, subdivision, tile, 1);
                            double centroidZ = z + shape.faceCentre(face, subdivision, tile, 2);
                            // u and v index the tile grid on the face and map to the two other
                            // axes: (y, z) for x faces, (x, z) for y faces, and (x, y) for z
                            // faces.
                            int u = tile / subdivision;
                            int v = tile % subdivision;
                            // The normal axis takes the sub-cell layer just beyond the face
                            // instead of u or v.
                            int outerLayer = outwardLayer(shape.faceCentre(face, subdivision, tile, axis), face, subdivision);
                            int cellX = baseCellX + (axis == 0 ? outerLayer : u);
                            int cellY = baseCellY + (axis == 1 ? outerLayer : (axis == 0 ? u : v));
                            int cellZ = baseCellZ + (axis == 2 ? outerLayer : v);
                            // A tile is kept only when the cell beyond it is wetted, so faces
                            // toward solid material or enclosed voids are dropped; a failed add
                            // returns null so build tries the next resolution.
                            if (lattice.wetted(cellX, cellY, cellZ)
                                    && !tiles.add(face, area, shape.faceSlope(face),
                                    centroidX, centroidY, centroidZ, cellX, cellY, cellZ)) {
                                return null;
                            }
                        }
                    }
                }
            }
        }

        return tiles;
    }

    /**
     * Layer, relative to the block, of the cell just beyond a face at the given
     * depth along its normal. The small epsilon keeps a face lying on a cell
     * boundary from rounding to the wrong side.
     */
    private static int outwardLayer(float centre, int face, int subdivision) {
        // At subdivision 4, a positive face at depth 1.0 gives floor(4.0001) = 4, the first layer
        // of the next block; a negative face at depth 0.0 gives ceil(−0.0001) − 1 = −1, the last
        // layer of the previous block.
        double scaled = centre * subdivision;
        return (face & 1) == 1 ? (int) Math.floor(scaled + 1.0e-4) : (int) Math.ceil(scaled - 1.0e-4) - 1;
    }

    /**
     * Emits one tile per face of a solid grouped cell whose neighbour is wetted. On overflow it
     * returns the tiles gathered so far rather than null, so this path never asks build to
     * coarsen.
     */
    private static FaceTiles collectCoarseFaces(HullSnapshot snapshot, LongSet excludedBlocks, Lattice lattice) {
        // Only used when whole-block cells are grouped to keep a large hull's lattice small.
        boolean excludesPropellers = excludedBlocks != null && !excludedBlocks.isEmpty();
        int blocksPerCell = lattice.blocksPerCell;
        FaceTiles tiles = new FaceTiles();

        for (int z = 0; z < lattice.nz; z++) {
            for (int y = 0; y < lattice.ny; y++) {
                for (int x = 0; x < lattice.nx; x++) {
                    if (!lattice.solid[lattice.index(x, y, z)]) {
                        continue;
                    }

                    int baseX = lattice.originX + x * blocksPerCell;
                    int baseY = lattice.originY + y * blocksPerCell;
                    int baseZ = lattice.originZ + z * blocksPerCell;
                    // Cells whose solid blocks are all excluded are skipped; a cell mixing
                    // excluded and other solid blocks still makes tiles.
                    if (excludesPropellers && allExcluded(snapshot, excludedBlocks, baseX, baseY, baseZ, blocksPerCell)) {
                        continue;
                    }

                    for (int face = 0; face < 6; face++) {
                        // The neighbour is one step along the face's normal, taken from the
                        // HullPanels tables.
                        int neighborX = x + (int) HullPanels.NORMAL_X[face];
                        int neighborY = y + (int) HullPanels.NORMAL_Y[face];
                        int neighborZ = z + (int) HullPanels.NORMAL_Z[face];
                        if (!lattice.wetted(neighborX, neighborY, neighborZ)) {
                            continue;
                        }
                        // Both faces on an axis get the same silhouette area of the group along
                        // that axis.
                        float area = silhouetteArea(snapshot, baseX, baseY, baseZ, blocksPerCell, face >> 1);
                        if (area <= 0.0f) {
                            continue;
                        }
                        // Cell centre plus half a cell along the normal, which is the centre of
                        // that cell face in block coordinates.
                        double centroidX = lattice.originX + (x + 0.5) * blocksPerCell + HullPanels.NORMAL_X[face] * blocksPerCell * 0.5;
                        double centroidY = lattice.originY + (y + 0.5) * blocksPerCell + HullPanels.NORMAL_Y[face] * blocksPerCell * 0.5;
                        double centroidZ = lattice.originZ + (z + 0.5) * blocksPerCell + HullPanels.NORMAL_Z[face] * blocksPerCell * 0.5;
                        // Records the wetted neighbour cell, as the per-block path records the
                        // outer cell. The slope is fixed at 1.
                        if (!tiles.add(face, area, 1.0f, centroidX, centroidY, centroidZ, neighborX, neighborY, neighborZ)) {
                            return tiles;
                        }
                    }
                }
            }
        }

        return tiles;
    }

    /**
     * True when no block in the cube is both solid and not excluded; callers only pass solid
     * cells.
     */
    private static boolean allExcluded(HullSnapshot snapshot, LongSet excludedBlocks, int minX, int minY, int minZ, int blocksPerCell) {
        for (int z = 0; z < blocksPerCell; z++) {
            for (int y = 0; y < blocksPerCell; y++) {
                for (int x = 0; x < blocksPerCell; x++) {
                    int blockX = minX + x;
                    int blockY = minY + y;
                    int blockZ = minZ + z;
                    if (snapshot.isSolid(blockX, blockY, blockZ)
                            && !excludedBlocks.contains(BlockPos.asLong(blockX, blockY, blockZ))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Regroups all tiles from scratch at mergeShift 0, 1, 2, … until nothing overflows and the
     * count fits the budget, or the shift reaches MAX_MERGE_SHIFT. Each step halves cell
     * coordinates, so a panel can span twice as many cells per axis. Returns null only when no
     * panel forms.
     */
    @Nullable
    private static HullPanels merge(FaceTiles tiles, Lattice lattice, int panelBudget, VoxelMask voxels) {
        int tileCount = tiles.count;
        int mergeShift = 0;
        Long2IntOpenHashMap panelIds = null;
        float[] area = null;
        float[] slope = null;
        double[] centreX = null;
        double[] centreY = null;
        double[] centreZ = null;
        byte[] direction = null;
        int panelCount = 0;

        while (true) {
            panelIds = new Long2IntOpenHashMap();
            panelIds.defaultReturnValue(-1);
            // Panels never outnumber tiles, so overflow happens only when more than 65,536
            // distinct keys appear.
            area = new float[Math.min(tileCount, 65536)];
            slope = new float[area.length];
            centreX = new double[area.length];
            centreY = new double[area.length];
            centreZ = new double[area.length];
            direction = new byte[area.length];
            panelCount = 0;

            boolean overflow = false;
            for (int index = 0; index < tileCount; index++) {
                long key = tiles.key(index, mergeShift);
                int panel = panelIds.get(key);
                if (panel < 0) {
                    if (panelCount == area.length) {
                        overflow = true;
                        break;
                    }
                    panel = panelCount++;
                    panelIds.put(key, panel);
                    // The first tile sets the direction, which all later tiles share because the
                    // key holds it.
                    direction[panel] = tiles.direction[index];
                }
                float tileArea = tiles.area[index];
                area[panel] += tileArea;
                // Slope and centres are summed weighted by tile area and divided after the loop,
                // giving area-weighted means per panel.
                slope[panel] += tiles.slope[index] * tileArea;
                centreX[panel] += tiles.centreX[index] * tileArea;
                centreY[panel] += tiles.centreY[index] * tileArea;
                centreZ[panel] += tiles.centreZ[index] * tileArea;
            }

            if (!overflow && panelCount <= panelBudget) {
                break;
            }
            // At the largest shift the loop stops with the current grouping, even if it is over
            // budget.
            if (mergeShift >= MAX_MERGE_SHIFT) {
                break;
            }
            mergeShift++;
        }
        if (panelCount == 0) {
            return null;
        }

        byte[] finalDirection = new byte[panelCount];
        float[] finalArea = new float[panelCount];
        float[] finalSlope = new float[panelCount];
        double[] finalCentreX = new double[panelCount];
        double[] finalCentreY = new double[panelCount];
        double[] finalCentreZ = new double[panelCount];
        double totalArea = 0.0;
        double[] axisArea = new double[3];
        double weightedX = 0.0;
        double weightedY = 0.0;
        double weightedZ = 0.0;
        for (int index = 0; index < panelCount; index++) {
            float panelArea = area[index];
            finalDirection[index] = direction[index];
            finalArea[index] = panelArea;
            // Tiles of area 1 at x = 0 and area 3 at x = 4 give centreX (0 + 12) / 4 = 3; every
            // kept tile has area above zero, so panelArea is never zero here.
            finalSlope[index] = slope[index] / panelArea;
            finalCentreX[index] = centreX[index] / panelArea;
            finalCentreY[index] = centreY[index] / panelArea;
            finalCentreZ[index] = centreZ[index] / panelArea;
            totalArea += panelArea;
            // Both faces of an axis add into one entry, indexed by the axis.
            axisArea[direction[index] >> 1] += panelArea;
            // Area-weighted sums for the surface centroid
            weightedX += finalCentreX[index] * panelArea;
            weightedY += finalCentreY[index] * panelArea;
            weightedZ += finalCentreZ[index] * panelArea;
        }

        // Area-weighted centroid of the panelled surface
        double centroidX = weightedX / totalArea;
        double centroidY = weightedY / totalArea;
        double centroidZ = weightedZ / totalArea;

        // Largest distance of a panel centre from the centroid
        double maxExtentSq = 0.0;
        for (int i = 0; i < panelCount; i++) {
            double dx = finalCentreX[i] - centroidX;
            double dy = finalCentreY[i] - centroidY;
            double dz = finalCentreZ[i] - centroidZ;
            maxExtentSq = Math.max(maxExtentSq, dx * dx + dy * dy + dz * dz);
        }

        // The largest centre distance is passed as a radius, along with the lattice cell size and
        // the unchanged voxel mask.
        return new HullPanels(
                finalDirection, finalArea, finalSlope,
                finalCentreX, finalCentreY, finalCentreZ,
                totalArea, axisArea,
                Math.sqrt(maxExtentSq),
                lattice.cellSize(),
                voxels);
    }

    /**
     * At one block this is the block's projected area. For larger groups, each column along the
     * axis contributes the largest projected area found through its depth, stopping early at 1.0,
     * and the columns are summed; a column holding 0.5 and 0.25 gives 0.5, and the total is at
     * most blocksPerCell².
     */
    private static float silhouetteArea(HullSnapshot snapshot, int minX, int minY, int minZ, int blocksPerCell, int axis) {
        if (blocksPerCell == 1) {
            return snapshot.projectedAreaAt(minX, minY, minZ, axis);
        }

        float area = 0.0f;
        for (int u = 0; u < blocksPerCell; u++) {
            for (int v = 0; v < blocksPerCell; v++) {
                float blocked = 0.0f;
                for (int depth = 0; depth < blocksPerCell && blocked < 1.0f; depth++) {
                    int x = minX + (axis == 0 ? depth : u);
                    // u and v map onto the two other axes in the same order as the tile grid in
                    // collectFaces.
                    int y = minY + (axis == 1 ? depth : (axis == 0 ? u : v));
                    int z = minZ + (axis == 2 ? depth : v);
                    blocked = Math.max(blocked, snapshot.projectedAreaAt(x, y, z, axis));
                }
                area += blocked;
            }
        }
        return area;
    }

}
