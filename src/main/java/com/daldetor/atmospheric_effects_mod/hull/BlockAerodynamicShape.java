package com.daldetor.atmospheric_effects_mod.hull;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A block's shape as a fixed voxel lattice over the unit cube, with the quantities derived
 * from it: projected areas, per-face exposure against a neighbour, face centres and slopes,
 * mass properties and per-tile occupancy and passability.
 *
 * <p>Shapes are cached per blockstate and interned by geometry, so blockstates with the
 * same cells share one instance.</p>
 */
public final class BlockAerodynamicShape {

    /** Per-axis resolution of the lattice. */
    public static final int RESOLUTION = 16;

    /** Supported tile subdivisions per axis; each divides {@link #RESOLUTION} exactly. */
    public static final int[] SUBDIVISIONS = {1, 2, 4};

    private static final int FACE_CELLS = RESOLUTION * RESOLUTION;
    /**
     * 4096 cells fill 64 words and 256 face cells fill 4. RESOLUTION must keep both counts
     * multiples of 64.
     */
    private static final int VOLUME_LONGS = (RESOLUTION * RESOLUTION * RESOLUTION) / Long.SIZE;
    private static final int FACE_LONGS = FACE_CELLS / Long.SIZE;

    /** One lattice cell's edge length in block units. */
    private static final double CELL = 1.0 / RESOLUTION;

    /** Fit roughness, in cells, up to which a face still counts fully as a smooth ramp. */
    private static final double SMOOTH_RAMP_CELLS = 0.9;

    /** Fit roughness, in cells, from which a face counts as stepped walls and keeps its flow. */
    private static final double STEPPED_WALL_CELLS = 2.4;

    /**
     * {@code TILE_MASKS[subdivision][tile]}: the face cells each tile covers, indexed per
     * {@link #tileIndex}, so restricting a face to one tile is an AND.
     */
    private static final long[][][] TILE_MASKS = buildTileMasks();

    /** Second moment of one cell about its own centre along one axis, in block units: CELL²/12. */
    private static final double CELL_SELF_MOMENT = 1.0 / (12.0 * RESOLUTION * RESOLUTION);

    /** Every cell solid. */
    public static final BlockAerodynamicShape FULL = fullCube();

    /** No solid cells: air, fluids and other shapeless states. */
    public static final BlockAerodynamicShape EMPTY =
            new BlockAerodynamicShape(
                    new long[VOLUME_LONGS], new long[3 * FACE_LONGS], new float[3],
                    new long[6 * FACE_LONGS], centredFaces(), flatFaces(), 0F, false, true,
                    0D, new double[]{0.5D, 0.5D, 0.5D}, new double[6]);

    private static final Map<BlockState, BlockAerodynamicShape> CACHE = new ConcurrentHashMap<>();

    /** Shapes interned by voxel geometry, so blockstates with identical cells share one instance. */
    private static final Map<Geometry, BlockAerodynamicShape> SHAPES = new ConcurrentHashMap<>();

    /** Occupied cells, cell (x, y, z) at bit (y·16 + z)·16 + x. */
    private final long[] voxels;
    /** Projected cells along X, Y and Z, {@link #FACE_LONGS} words per axis. */
    private final long[] projection;
    /** Per-axis projected area in [0,1]. */
    private final float[] projectedArea;
    /** Occupied cells in the outermost layer of each face; see {@link #exposedArea}. */
    private final long[] boundary;

    /** Surface centroid per face as (x, y, z). */
    private final float[] faceCentres;
    /** Per-face slope factor; see {@link #fitFaceSlope}. */
    private final float[] faceSlopes;
    /** Summed box volume, capped at 1. */
    private final float volumeFraction;
    /** Every lattice cell occupied, as {@link #FULL}. */
    private final boolean full;
    /** No lattice cell occupied, as {@link #EMPTY}. */
    private final boolean empty;

    /** Solid volume of the lattice in block units. */
    private final double latticeVolume;
    /** Volume centroid (x, y, z) in block coordinates. */
    private final double[] centroid;
    /** Second moments about {@link #centroid}: xx, yy, zz, xy, xz, yz, in block units. */
    private final double[] secondMoment;

    /** Per subdivision level, one bit per tile that holds any solid cell. */
    private final long[] subOccupancy;

    /** Per subdivision level and axis, one bit per tile that flow along that axis can pass. */
    private final long[][] subPassable;

    /** Per subdivision level, one bit per tile whose cells are all solid. */
    private final long[] subFull;

    /** Per-tile face centres for the subdivision last asked for, computed lazily. */
    private volatile FaceTiles faceTiles;

    /** A tile blocks flow along an axis once this fraction of its columns holds a solid cell. */
    private static final float SEAL_COVERAGE = 0.5F;

    private record FaceTiles(int subdivision, float[] centres) {}

    /**
     * Runs during static initialisation for FULL and EMPTY, so SUBDIVISIONS must stay declared
     * above them.
     */
    private BlockAerodynamicShape(long[] voxels,
                                  long[] projection,
                                  float[] projectedArea,
                                  long[] boundary,
                                  float[] faceCentres,
                                  float[] faceSlopes,
                                  float volumeFraction,
                                  boolean full,
                                  boolean empty,
                                  double latticeVolume,
                                  double[] centroid,
                                  double[] secondMoment) {
        this.voxels = voxels;
        this.projection = projection;
        this.projectedArea = projectedArea;
        this.boundary = boundary;
        this.faceCentres = faceCentres;
        this.faceSlopes = faceSlopes;
        this.volumeFraction = volumeFraction;
        this.full = full;
        this.empty = empty;
        this.latticeVolume = latticeVolume;
        this.centroid = centroid;
        this.secondMoment = secondMoment;
        this.subOccupancy = subOccupancies(voxels, empty, false);
        this.subFull = subOccupancies(voxels, empty, true);
        // FULL also gets its tile fields by scanning; EMPTY skips the scans.
        this.subPassable = subPassability(voxels, empty);
    }

    /** Occupancy words for every subdivision level; all clear for an empty shape. */
    private static long[] subOccupancies(long[] voxels, boolean empty, boolean wholly) {
        long[] words = new long[SUBDIVISIONS.length];
        if (empty) {
            return words;
        }
        for (int level = 0; level < SUBDIVISIONS.length; level++) {
            words[level] = subOccupancy(voxels, SUBDIVISIONS[level], wholly);
        }
        return words;
    }

    /**
     * Per-tile passability for every level and axis: a tile passes along an axis while fewer
     * than {@link #SEAL_COVERAGE} of its columns along that axis hold a solid cell. An empty
     * shape passes everywhere.
     */
    private static long[][] subPassability(long[] voxels, boolean empty) {
        long[][] levels = new long[SUBDIVISIONS.length][3];
        if (empty) {
            // -1 sets every bit, including the unused bits above the single tile at subdivision 1
            // and the 8 tiles at subdivision 2. Non-empty shapes set only real tile bits.
            for (long[] axes : levels) {
                Arrays.fill(axes, -1L);
            }
            return levels;
        }
        for (int level = 0; level < SUBDIVISIONS.length; level++) {
            int subdivision = SUBDIVISIONS[level];
            int span = RESOLUTION / subdivision;
            float crossSection = (float) span * span;
            for (int sy = 0; sy < subdivision; sy++) {
                for (int sz = 0; sz < subdivision; sz++) {
                    for (int sx = 0; sx < subdivision; sx++) {
                        int bit = subIndex(subdivision, sx, sy, sz);
                        for (int axis = 0; axis < 3; axis++) {
                            int covered = coveredColumns(voxels, axis, sx * span, sy * span, sz * span, span);
                            // At subdivision 4 a tile is 4×4×4 with 16 columns per axis: 7 covered
                            // columns still pass and 8 seal it. At subdivision 1 the threshold is
                            // 128 of 256.
                            if (covered / crossSection < SEAL_COVERAGE) {
                                levels[level][axis] |= 1L << bit;
                            }
                        }
                    }
                }
            }
        }
        return levels;
    }

    /** How many columns along {@code axis} inside the span-sized cube hold at least one solid cell. */
    private static int coveredColumns(long[] voxels, int axis, int x0, int y0, int z0, int span) {
        // Maps (u, v, w) onto x, y, z the same way filled does, with w running along the axis.
        // Keep the two in step.
        int u0 = switch (axis) {
            case 0 -> y0;
            case 1 -> x0;
            default -> x0;
        };
        int v0 = switch (axis) {
            case 0 -> z0;
            case 1 -> z0;
            default -> y0;
        };
        int w0 = switch (axis) {
            case 0 -> x0;
            case 1 -> y0;
            default -> z0;
        };
        int covered = 0;
        for (int u = u0; u < u0 + span; u++) {
            for (int v = v0; v < v0 + span; v++) {
                for (int w = w0; w < w0 + span; w++) {
                    if (filled(voxels, axis, u, v, w)) {
                        covered++;
                        // Leaves only the w loop, so each column counts once however many solid
                        // cells it holds.
                        break;
                    }
                }
            }
        }
        return covered;
    }

    /** One bit per tile at this subdivision: set when any cell (or, {@code wholly}, every cell) is solid. */
    private static long subOccupancy(long[] voxels, int subdivision, boolean wholly) {
        int span = RESOLUTION / subdivision;
        int cells = span * span * span;
        long word = 0L;
        for (int sy = 0; sy < subdivision; sy++) {
            for (int sz = 0; sz < subdivision; sz++) {
                for (int sx = 0; sx < subdivision; sx++) {
                    int filled = countFilled(voxels, sx * span, sy * span, sz * span, span);
                    if (wholly ? filled == cells : filled > 0) {
                        word |= 1L << subIndex(subdivision, sx, sy, sz);
                    }
                }
            }
        }
        return word;
    }

    private static int countFilled(long[] voxels, int x0, int y0, int z0, int span) {
        int filled = 0;
        for (int y = y0; y < y0 + span; y++) {
            for (int z = z0; z < z0 + span; z++) {
                int row = (y * RESOLUTION + z) * RESOLUTION;
                for (int x = x0; x < x0 + span; x++) {
                    int bit = row + x;
                    if ((voxels[bit >> 6] & (1L << (bit & 63))) != 0L) {
                        filled++;
                    }
                }
            }
        }
        return filled;
    }

    /** One bit per tile at {@code subdivision} tiles a side — the tile fields' index. */
    public static int subIndex(int subdivision, int sx, int sy, int sz) {
        // Same y, z, x order as the voxel bits. At subdivision 4 the index runs from 0 to 63 and
        // fills one long, so a finer subdivision would no longer fit the tile words.
        return (sy * subdivision + sz) * subdivision + sx;
    }

    /** Bits of the tiles at this subdivision that are wholly solid. */
    public long subFull(int subdivision) {
        return subFull[levelOf(subdivision)];
    }

    /** Bits of the tiles at this subdivision that hold any solid cell. */
    public long subOccupancy(int subdivision) {
        return subOccupancy[levelOf(subdivision)];
    }

    /** Bits of the tiles at this subdivision that flow along {@code axis} can pass. */
    public long subPassable(int subdivision, int axis) {
        return subPassable[levelOf(subdivision)][axis];
    }

    /**
     * Any subdivision outside SUBDIVISIONS throws here.
     */
    private static int levelOf(int subdivision) {
        for (int level = 0; level < SUBDIVISIONS.length; level++) {
            if (SUBDIVISIONS[level] == subdivision) {
                return level;
            }
        }
        throw new IllegalArgumentException("unsupported subdivision " + subdivision);
    }

    private static long[][][] buildTileMasks() {
        // Indexed by the subdivision value itself, not its level, so only entries 1, 2 and 4 are
        // filled. Any other subdivision reads null here and never reaches levelOf.
        long[][][] masks = new long[RESOLUTION + 1][][];
        for (int subdivision : SUBDIVISIONS) {
            int span = RESOLUTION / subdivision;
            long[][] perTile = new long[subdivision * subdivision][FACE_LONGS];
            for (int tu = 0; tu < subdivision; tu++) {
                for (int tv = 0; tv < subdivision; tv++) {
                    long[] mask = perTile[tu * subdivision + tv];
                    for (int u = tu * span; u < (tu + 1) * span; u++) {
                        for (int v = tv * span; v < (tv + 1) * span; v++) {
                            int cell = u * RESOLUTION + v;
                            mask[cell >> 6] |= 1L << (cell & 63);
                        }
                    }
                }
            }
            masks[subdivision] = perTile;
        }
        return masks;
    }

    /** Tile index on a face grid: tile (u, v) at [u·subdivision + v]. */
    public static int tileIndex(int subdivision, int tu, int tv) {
        // Same u·subdivision + v order as the tile masks and the tile centres.
        return tu * subdivision + tv;
    }

    public static BlockAerodynamicShape of(BlockState state) {
        // Get then put rather than computeIfAbsent. Two threads may both sample a new state, but
        // intern hands both of them the same instance, so the race only costs work. Entries are
        // never removed, so the map grows with every blockstate asked about.
        BlockAerodynamicShape cached = CACHE.get(state);
        if (cached != null) {
            return cached;
        }
        BlockAerodynamicShape shared = intern(sample(state));
        CACHE.put(state, shared);
        return shared;
    }

    /**
     * Returns the already-interned instance for equal geometry, so distinct blockstates that
     * rasterize to the same cells share one {@link BlockAerodynamicShape}. Full and empty
     * shapes map to {@link #FULL} and {@link #EMPTY} and never enter the map.
     */
    private static BlockAerodynamicShape intern(BlockAerodynamicShape sampled) {
        if (sampled.full) {
            return FULL;
        }
        if (sampled.empty) {
            return EMPTY;
        }
        // putIfAbsent keeps whichever equal shape arrived first, and every later caller gets that
        // one.
        BlockAerodynamicShape existing = SHAPES.putIfAbsent(new Geometry(sampled.voxels), sampled);
        return existing == null ? sampled : existing;
    }

    /** The geometry a shape stores, as a map key that compares all of it. */
    private record Geometry(long[] voxels) {
        /**
         * Arrays must be compared by content. A record's generated equals and hashCode would use
         * the array references and never match two rasterizations.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Geometry g && Arrays.equals(voxels, g.voxels);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(voxels);
        }
    }

    private static BlockAerodynamicShape sample(BlockState state) {
        VoxelShape shape;
        // Shapes are queried against an empty world at the origin. Any exception or linkage error
        // raised while asking maps the state to FULL.
        try {
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) {
                // No outline shape: fall back to the collision shape.
                shape = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            }
        } catch (RuntimeException | LinkageError broken) {
            // A shape that throws is treated as a full block.
            return FULL;
        }
        return of(shape);
    }

    /** Rasterized and interned, like {@link #of(BlockState)}. */
    public static BlockAerodynamicShape of(VoxelShape shape) {
        if (shape.isEmpty()) {
            return EMPTY;
        }
        // An identity check against the shared full-cube shape only. Other full-cube shapes still
        // end up as FULL through the all-set check in rasterize.
        if (shape == Shapes.block()) {
            return FULL;
        }
        return intern(rasterize(shape));
    }

    private static BlockAerodynamicShape rasterize(VoxelShape shape) {
        long[] voxels = new long[VOLUME_LONGS];
        // Summed per box, so overlapping boxes overstate it; capped at 1 below.
        double[] volume = new double[1];
        // A box claims every cell it reaches, and at least one cell per axis.
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> {
            volume[0] += (maxX - minX) * (maxY - minY) * (maxZ - minZ);
            // Boxes reaching outside the unit cube are clamped to the lattice. A box from 0.3125
            // to 0.5 covers cells 5 to 7, and a zero-width box at 0.5 still gets cell 8.
            int x0 = lowCell(minX);
            int x1 = highCell(maxX, x0);
            int y0 = lowCell(minY);
            int y1 = highCell(maxY, y0);
            int z0 = lowCell(minZ);
            int z1 = highCell(maxZ, z0);
            for (int cy = y0; cy < y1; cy++) {
                for (int cz = z0; cz < z1; cz++) {
                    int row = (cy * RESOLUTION + cz) * RESOLUTION;
                    for (int cx = x0; cx < x1; cx++) {
                        int bit = row + cx;
                        voxels[bit >> 6] |= 1L << (bit & 63);
                    }
                }
            }
        });
        // An all-set lattice returns FULL before any projections are built, so no other instance
        // is ever full.
        boolean full = true;
        for (long word : voxels) {
            if (word != -1L) {
                full = false;
                break;
            }
        }
        if (full) {
            return FULL;
        }
        long[] projection = new long[3 * FACE_LONGS];
        for (int y = 0; y < RESOLUTION; y++) {
            for (int z = 0; z < RESOLUTION; z++) {
                int row = (y * RESOLUTION + z) * RESOLUTION;
                for (int x = 0; x < RESOLUTION; x++) {
                    int bit = row + x;
                    // Each solid cell marks its column on all three planes: X at y·16 + z, Y at
                    // x·16 + z and Z at x·16 + y. This is the u, v order filled uses.
                    if ((voxels[bit >> 6] & (1L << (bit & 63))) != 0L) {
                        set(projection, 0, y * RESOLUTION + z);
                        set(projection, 1, x * RESOLUTION + z);
                        set(projection, 2, x * RESOLUTION + y);
                    }
                }
            }
        }
        float[] area = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            int cells = 0;
            for (int i = 0; i < FACE_LONGS; i++) {
                cells += Long.bitCount(projection[axis * FACE_LONGS + i]);
            }
            // A bottom slab projects 256 cells along Y (area 1) and 128 along X and Z (area 0.5).
            area[axis] = cells / (float) FACE_CELLS;
        }
        double[] centroid = new double[3];
        double[] secondMoment = new double[6];
        double latticeVolume = massProperties(voxels, centroid, secondMoment);
        // volumeFraction comes from the summed boxes, while latticeVolume counts cells, so thin or
        // overlapping boxes make them differ. A box 0.01 thick adds 0.01 to the first but claims a
        // whole layer of cells.
        return new BlockAerodynamicShape(voxels, projection, area, boundaryLayers(voxels),
                faceCentres(voxels), faceSlopes(voxels),
                (float) Math.min(1.0, volume[0]), false, false, latticeVolume, centroid, secondMoment);
    }

    /**
     * Mass properties over the lattice, in block units, treating each occupied cell as its
     * volume at its centre plus {@link #CELL_SELF_MOMENT} on the diagonal.
     *
     * <p>Returns the volume, fills {@code centroid} (x, y, z) and the central second moments
     * as {@code xx, yy, zz, xy, xz, yz}. An empty lattice centres at the block's centre and
     * leaves the moments untouched.</p>
     */
    private static double massProperties(long[] voxels, double[] centroid, double[] secondMoment) {
        double cellVolume = CELL * CELL * CELL;
        long cells = 0;
        double sumX = 0;
        double sumY = 0;
        double sumZ = 0;
        double sumXX = 0;
        double sumYY = 0;
        double sumZZ = 0;
        double sumXY = 0;
        double sumXZ = 0;
        double sumYZ = 0;
        for (int y = 0; y < RESOLUTION; y++) {
            double cy = (y + 0.5) * CELL;
            for (int z = 0; z < RESOLUTION; z++) {
                double cz = (z + 0.5) * CELL;
                int row = (y * RESOLUTION + z) * RESOLUTION;
                for (int x = 0; x < RESOLUTION; x++) {
                    int bit = row + x;
                    if ((voxels[bit >> 6] & (1L << (bit & 63))) == 0L) {
                        continue;
                    }
                    double cx = (x + 0.5) * CELL;
                    cells++;
                    sumX += cx;
                    sumY += cy;
                    sumZ += cz;
                    sumXX += cx * cx;
                    sumYY += cy * cy;
                    sumZZ += cz * cz;
                    sumXY += cx * cy;
                    sumXZ += cx * cz;
                    sumYZ += cy * cz;
                }
            }
        }
        // Reached only for an empty lattice.
        if (cells == 0) {
            centroid[0] = 0.5D;
            centroid[1] = 0.5D;
            centroid[2] = 0.5D;
            return 0D;
        }
        double inv = 1.0D / cells;
        double cx0 = sumX * inv;
        double cy0 = sumY * inv;
        double cz0 = sumZ * inv;
        centroid[0] = cx0;
        centroid[1] = cy0;
        centroid[2] = cz0;
        double volume = cells * cellVolume;
        // Central moments, plus each cell's own extent about its centre on the diagonal.
        secondMoment[0] = volume * (sumXX * inv - cx0 * cx0 + CELL_SELF_MOMENT);
        secondMoment[1] = volume * (sumYY * inv - cy0 * cy0 + CELL_SELF_MOMENT);
        secondMoment[2] = volume * (sumZZ * inv - cz0 * cz0 + CELL_SELF_MOMENT);
        secondMoment[3] = volume * (sumXY * inv - cx0 * cy0);
        secondMoment[4] = volume * (sumXZ * inv - cx0 * cz0);
        secondMoment[5] = volume * (sumYZ * inv - cy0 * cz0);
        return volume;
    }

    /** Each face's surface centroid: mean column position and mean boundary depth of its columns. */
    private static float[] faceCentres(long[] voxels) {
        float[] centres = new float[6 * 3];
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            boolean positive = (face & 1) == 1;
            double sumU = 0;
            double sumV = 0;
            double sumW = 0;
            int columns = 0;
            for (int u = 0; u < RESOLUTION; u++) {
                for (int v = 0; v < RESOLUTION; v++) {
                    // The face index is axis·2, plus 1 for the positive side: 0 −X, 1 +X, 2 −Y, 3
                    // +Y, 4 −Z, 5 +Z.
                    int boundary = columnBoundary(voxels, axis, u, v, positive);
                    if (boundary >= 0) {
                        sumU += u + 0.5;
                        sumV += v + 0.5;
                        sumW += boundary;
                        columns++;
                    }
                }
            }
            int base = face * 3;
            // Any solid cell projects onto every face, so this branch runs only when no cell is
            // solid.
            if (columns == 0) {
                // Nothing projects here; the face has no area.
                centres[base] = 0.5F;
                centres[base + 1] = 0.5F;
                centres[base + 2] = 0.5F;
                continue;
            }
            float alongU = (float) (sumU / columns / RESOLUTION);
            float alongV = (float) (sumV / columns / RESOLUTION);
            // In block units: on the +Y face of a bottom slab every column stops at depth 8, so
            // alongW is 0.5.
            float alongW = (float) (sumW / columns / RESOLUTION);
            switch (axis) {
                case 0 -> {
                    centres[base] = alongW;
                    centres[base + 1] = alongU;
                    centres[base + 2] = alongV;
                }
                case 1 -> {
                    centres[base] = alongU;
                    centres[base + 1] = alongW;
                    centres[base + 2] = alongV;
                }
                default -> {
                    centres[base] = alongU;
                    centres[base + 1] = alongV;
                    centres[base + 2] = alongW;
                }
            }
        }
        return centres;
    }

    /** Slope factor 1 on every face. */
    private static float[] flatFaces() {
        float[] slopes = new float[6];
        Arrays.fill(slopes, 1F);
        return slopes;
    }

    /** Per-face slope factor; see {@link #fitFaceSlope}. */
    private static float[] faceSlopes(long[] voxels) {
        float[] slopes = new float[6];
        for (int face = 0; face < 6; face++) {
            slopes[face] = fitFaceSlope(voxels, face);
        }
        return slopes;
    }

    /**
     * Fits a plane to the face's column boundary heights by least squares. Flat faces, faces
     * with too few columns and degenerate fits give 1; otherwise the plane's incline
     * {@code 1 / (1 + |gradient|²)} is blended back toward 1 as the fit's roughness rises from
     * {@link #SMOOTH_RAMP_CELLS} to {@link #STEPPED_WALL_CELLS}.
     */
    private static float fitFaceSlope(long[] voxels, int face) {
        int axis = face >> 1;
        boolean positive = (face & 1) == 1;
        double count = 0;
        double sumU = 0;
        double sumV = 0;
        double sumH = 0;
        double sumUU = 0;
        double sumUV = 0;
        double sumVV = 0;
        double sumUH = 0;
        double sumVH = 0;
        double sumHH = 0;
        for (int u = 0; u < RESOLUTION; u++) {
            for (int v = 0; v < RESOLUTION; v++) {
                int boundary = columnBoundary(voxels, axis, u, v, positive);
                if (boundary < 0) {
                    continue;
                }
                double h = boundary;
                count += 1.0;
                sumU += u;
                sumV += v;
                sumH += h;
                sumUU += (double) u * u;
                sumUV += (double) u * v;
                sumVV += (double) v * v;
                sumUH += u * h;
                sumVH += v * h;
                sumHH += h * h;
            }
        }
        // Three points fit a plane exactly, so at least four columns are needed before the
        // roughness says anything.
        if (count < 4.0) {
            return 1F;
        }
        double meanU = sumU / count;
        double meanV = sumV / count;
        double meanH = sumH / count;
        // Centred sums: uu, vv and uv are count times the variances and covariance of the column
        // positions, and uh and vh are the same for position against height.
        double uu = sumUU - count * meanU * meanU;
        double uv = sumUV - count * meanU * meanV;
        double vv = sumVV - count * meanV * meanV;
        double uh = sumUH - count * meanU * meanH;
        double vh = sumVH - count * meanV * meanH;
        double det = uu * vv - uv * uv;
        // A near-zero determinant means all columns lie on one line in (u, v), where no plane is
        // determined.
        if (Math.abs(det) < 1.0E-6) {
            return 1F;
        }
        double a = (uh * vv - vh * uv) / det;
        double b = (vh * uu - uh * uv) / det;
        double g2 = a * a + b * b;
        // 1/(1 + |g|²) is the squared cosine between the plane's normal and the face axis.
        double incline = 1.0 / (1.0 + g2);
        if (incline > 0.999) {
            return 1F;
        }
        // The sum of squared residuals, clamped at 0 against rounding. Roughness is their root
        // mean, in cells.
        double residual = Math.max(0, sumHH - count * meanH * meanH - a * uh - b * vh);
        double roughness = Math.sqrt(residual / count);
        double fidelity = 1.0 - smoothstep(SMOOTH_RAMP_CELLS, STEPPED_WALL_CELLS, roughness);
        // Blends between the fitted incline and 1. A smooth ramp rising one cell per cell has
        // gradient 1, incline 0.5 and roughness 0, so it gives 0.5. A face whose columns stop at 8
        // cells over one half and at 16 over the other fits a gradient of about 0.75 (incline
        // about 0.64) with a roughness of about 2 cells, and ends near 0.93.
        return (float) (1.0 - fidelity * (1.0 - incline));
    }

    /** Clamped Hermite smoothstep between {@code edge0} and {@code edge1}. */
    private static double smoothstep(double edge0, double edge1, double value) {
        // Requires edge0 < edge1.
        double t = Math.max(0.0, Math.min(1.0, (value - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** The occupied cells of the outermost layer against each face. */
    private static long[] boundaryLayers(long[] voxels) {
        long[] boundary = new long[6 * FACE_LONGS];
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            // Only the single layer flush with the face counts, not each column's surface. A
            // recessed cell is therefore never subtracted as covered by a neighbour.
            int depth = (face & 1) == 1 ? RESOLUTION - 1 : 0;
            int base = face * FACE_LONGS;
            for (int u = 0; u < RESOLUTION; u++) {
                for (int v = 0; v < RESOLUTION; v++) {
                    if (filled(voxels, axis, u, v, depth)) {
                        int cell = u * RESOLUTION + v;
                        boundary[base + (cell >> 6)] |= 1L << (cell & 63);
                    }
                }
            }
        }
        return boundary;
    }

    private static boolean filled(long[] voxels, int axis, int u, int v, int w) {
        int x = axis == 0 ? w : u;
        int y = axis == 1 ? w : (axis == 0 ? u : v);
        int z = axis == 2 ? w : v;
        int bit = (y * RESOLUTION + z) * RESOLUTION + x;
        return (voxels[bit >> 6] & (1L << (bit & 63))) != 0L;
    }

    private static float[] centredFaces() {
        float[] centres = new float[6 * 3];
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            int base = face * 3;
            centres[base] = 0.5F;
            centres[base + 1] = 0.5F;
            centres[base + 2] = 0.5F;
            // Face planes sit at 0 or 1 on their own axis and are centred on the other two.
            centres[base + axis] = (face & 1) == 1 ? 1F : 0F;
        }
        return centres;
    }

    private static void set(long[] projection, int axis, int cell) {
        int bit = axis * FACE_CELLS + cell;
        projection[bit >> 6] |= 1L << (bit & 63);
    }

    /** Lowest cell an extent overlaps; the epsilon absorbs floating-point noise in the coordinates. */
    private static int lowCell(double coordinate) {
        return Math.max(0, Math.min(RESOLUTION - 1, (int) Math.floor(coordinate * RESOLUTION + 1e-6)));
    }

    /** Reaches the extent's last point and no cell past it. Never fewer than the low cell. */
    private static int highCell(double coordinate, int low) {
        int high = (int) Math.ceil(coordinate * RESOLUTION - 1e-6);
        return Math.max(low + 1, Math.min(RESOLUTION, high));
    }

    private static BlockAerodynamicShape fullCube() {
        long[] voxels = new long[VOLUME_LONGS];
        Arrays.fill(voxels, -1L);
        long[] projection = new long[3 * FACE_LONGS];
        Arrays.fill(projection, -1L);
        long[] boundary = new long[6 * FACE_LONGS];
        Arrays.fill(boundary, -1L);
        // A centred cube about its own centre: every product vanishes, every component is 1/12.
        double unit = 1.0 / 12.0;
        return new BlockAerodynamicShape(voxels, projection, new float[]{1F, 1F, 1F}, boundary,
                centredFaces(), flatFaces(), 1F, true, false, 1D, new double[]{0.5D, 0.5D, 0.5D},
                new double[]{unit, unit, unit, 0D, 0D, 0D});
    }

    public float faceCentre(int face, int axis) {
        return faceCentres[face * 3 + axis];
    }

    public float faceSlope(int face) {
        return faceSlopes[face];
    }

    /** Whether every lattice cell is solid. */
    public boolean isFull() {
        return full;
    }

    /** Solid volume of the lattice in block units. */
    public double latticeVolume() {
        return latticeVolume;
    }

    /** The volume centroid along {@code axis}, in block units. */
    public double centroid(int axis) {
        return centroid[axis];
    }

    /** A second moment about the centroid: {@code xx, yy, zz, xy, xz, yz} in block units. */
    public double secondMoment(int component) {
        return secondMoment[component];
    }

    /** Whether no cell is solid — air, fluid and other shapeless states. */
    public boolean isEmpty() {
        return empty;
    }

    /** Projection of the whole block along {@code axis}, as a fraction of the face. */
    public float projectedArea(int axis) {
        return projectedArea[axis];
    }

    /** Solid volume fraction in [0,1]. */
    public float volumeFraction() {
        return volumeFraction;
    }

    /**
     * Area of {@code face} presented to open space, given what touches it: the projection
     * along the face's axis minus the cells where this shape's boundary layer meets the
     * neighbour's opposite boundary layer.
     *
     * @param neighbour shape of the adjacent block; {@code null} is open air
     */
    public float exposedArea(int face, @Nullable BlockAerodynamicShape neighbour) {
        int axis = face >> 1;
        if (empty) {
            return 0F;
        }
        if (neighbour == null || neighbour.empty) {
            return projectedArea[axis];
        }
        if (full && neighbour.full) {
            return 0F;
        }
        int mine = face * FACE_LONGS;
        int theirs = (face ^ 1) * FACE_LONGS;
        int projected = axis * FACE_LONGS;
        int cells = 0;
        for (int i = 0; i < FACE_LONGS; i++) {
            // A column counts as covered only where both blocks have a solid cell in the layer
            // flush against the shared face. The neighbour's layer is that of the opposite face,
            // face ^ 1. A bottom slab beside a full block along X projects 128 cells, all of them
            // touching, so it exposes 0.
            long touching = boundary[mine + i] & neighbour.boundary[theirs + i];
            cells += Long.bitCount(projection[projected + i] & ~touching);
        }
        // A fraction of the whole face, not of the projection.
        return cells / (float) FACE_CELLS;
    }

    /**
     * {@link #exposedArea} restricted to one tile of a subdivided face grid, as a fraction of
     * the whole face.
     */
    public float exposedAreaInTile(int face, @Nullable BlockAerodynamicShape neighbour,
                                   int subdivision, int tile) {
        if (empty) {
            return 0F;
        }
        int axis = face >> 1;
        // subdivision must be 1, 2 or 4, and tile must come from tileIndex. Summed over all tiles
        // this gives exposedArea, so at subdivision 4 a tile gives at most 1/16.
        long[] tileMask = TILE_MASKS[subdivision][tile];
        int projected = axis * FACE_LONGS;
        if (neighbour == null || neighbour.empty) {
            int open = 0;
            for (int i = 0; i < FACE_LONGS; i++) {
                open += Long.bitCount(projection[projected + i] & tileMask[i]);
            }
            return open / (float) FACE_CELLS;
        }
        if (full && neighbour.full) {
            return 0F;
        }
        int mine = face * FACE_LONGS;
        int theirs = (face ^ 1) * FACE_LONGS;
        int cells = 0;
        for (int i = 0; i < FACE_LONGS; i++) {
            long touching = boundary[mine + i] & neighbour.boundary[theirs + i];
            cells += Long.bitCount(projection[projected + i] & tileMask[i] & ~touching);
        }
        return cells / (float) FACE_CELLS;
    }

    /** Surface centroid of one tile of a face, along {@code axis}; whole-face centres at subdivision 1. */
    public float faceCentre(int face, int subdivision, int tile, int axis) {
        if (subdivision == 1) {
            return faceCentres[face * 3 + axis];
        }
        FaceTiles tiles = faceTiles;
        // There is only one slot, so asking alternately for two subdivisions recomputes each time.
        // The volatile record swaps subdivision and centres together, so a racing reader sees a
        // matching pair and at worst repeats the work.
        if (tiles == null || tiles.subdivision() != subdivision) {
            tiles = new FaceTiles(subdivision, tileCentres(voxels, subdivision, full));
            faceTiles = tiles;
        }
        int tilesPerFace = subdivision * subdivision;
        return tiles.centres()[(face * tilesPerFace + tile) * 3 + axis];
    }

    /** Per-tile surface centroids of every face; a tile without columns centres on its own square. */
    private static float[] tileCentres(long[] voxels, int subdivision, boolean full) {
        int span = RESOLUTION / subdivision;
        int tilesPerFace = subdivision * subdivision;
        float[] centres = new float[6 * tilesPerFace * 3];
        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            boolean positive = (face & 1) == 1;
            for (int tu = 0; tu < subdivision; tu++) {
                for (int tv = 0; tv < subdivision; tv++) {
                    double sumU = 0;
                    double sumV = 0;
                    double sumW = 0;
                    int columns = 0;
                    for (int u = tu * span; u < (tu + 1) * span; u++) {
                        for (int v = tv * span; v < (tv + 1) * span; v++) {
                            // A full shape skips the scan, since every column's surface is the
                            // face plane at 16 or 0.
                            int boundary = full
                                    ? (positive ? RESOLUTION : 0)
                                    : columnBoundary(voxels, axis, u, v, positive);
                            if (boundary >= 0) {
                                sumU += u + 0.5;
                                sumV += v + 0.5;
                                sumW += boundary;
                                columns++;
                            }
                        }
                    }
                    int base = (face * tilesPerFace + tileIndex(subdivision, tu, tv)) * 3;
                    float alongU;
                    float alongV;
                    float alongW;
                    // A tile with no solid column centres on its own square at the face plane.
                    if (columns == 0) {
                        alongU = (float) ((tu + 0.5) / subdivision);
                        alongV = (float) ((tv + 0.5) / subdivision);
                        alongW = positive ? 1F : 0F;
                    } else {
                        alongU = (float) (sumU / columns / RESOLUTION);
                        alongV = (float) (sumV / columns / RESOLUTION);
                        alongW = (float) (sumW / columns / RESOLUTION);
                    }
                    switch (axis) {
                        case 0 -> {
                            centres[base] = alongW;
                            centres[base + 1] = alongU;
                            centres[base + 2] = alongV;
                        }
                        case 1 -> {
                            centres[base] = alongU;
                            centres[base + 1] = alongW;
                            centres[base + 2] = alongV;
                        }
                        default -> {
                            centres[base] = alongU;
                            centres[base + 1] = alongV;
                            centres[base + 2] = alongW;
                        }
                    }
                }
            }
        }
        return centres;
    }

    /**
     * Depth, in cells, of the column's surface as seen from the face: past the last solid cell
     * for a positive face, at the first for a negative one; -1 for an empty column.
     */
    private static int columnBoundary(long[] voxels, int axis, int u, int v, boolean positive) {
        if (positive) {
            for (int w = RESOLUTION - 1; w >= 0; w--) {
                if (filled(voxels, axis, u, v, w)) {
                    // w + 1 puts the positive surface on the far side of the last solid cell.
                    // Depths then run from 0 to 16 and divide by RESOLUTION straight into block
                    // coordinates.
                    return w + 1;
                }
            }
        } else {
            for (int w = 0; w < RESOLUTION; w++) {
                if (filled(voxels, axis, u, v, w)) {
                    return w;
                }
            }
        }
        return -1;
    }

    /** Whether the box {@code [min, max]}, in block coordinates, overlaps any solid cell. */
    public boolean intersects(double minX, double minY, double minZ,
                              double maxX, double maxY, double maxZ) {
        if (empty) {
            return false;
        }
        if (full) {
            // Strict comparisons, so a box that only touches the cube's faces is no hit.
            return maxX > 0 && minX < 1 && maxY > 0 && minY < 1 && maxZ > 0 && minZ < 1;
        }
        // Cells are tested over half-open ranges [x0, x1). A box from 0.5 to 0.6 tests cells 8 and
        // 9, and one ending at 1.0 tests up to cell 15.
        int x0 = clampCell(minX);
        int x1 = clampCellHigh(maxX);
        int y0 = clampCell(minY);
        int y1 = clampCellHigh(maxY);
        int z0 = clampCell(minZ);
        int z1 = clampCellHigh(maxZ);
        // Empty ranges, such as a box that starts at 1 or ends at 0, hit nothing.
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) {
            return false;
        }
        for (int y = y0; y < y1; y++) {
            for (int z = z0; z < z1; z++) {
                int row = (y * RESOLUTION + z) * RESOLUTION;
                for (int x = x0; x < x1; x++) {
                    int bit = row + x;
                    if ((voxels[bit >> 6] & (1L << (bit & 63))) != 0L) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Touching but not overlapping is no hit. */
    private static int clampCell(double coordinate) {
        if (coordinate <= 0) {
            return 0;
        }
        // 0.5 maps to cell 8, so a box starting exactly where the solid cells end misses them.
        return Math.min(RESOLUTION, (int) Math.floor(coordinate * RESOLUTION + 1e-9));
    }

    private static int clampCellHigh(double coordinate) {
        if (coordinate >= 1) {
            return RESOLUTION;
        }
        if (coordinate <= 0) {
            return 0;
        }
        return Math.min(RESOLUTION, (int) Math.ceil(coordinate * RESOLUTION - 1e-9));
    }

    /** Number of blockstates with a cached shape. */
    public static int cachedShapes() {
        // Counts blockstates, not distinct shapes; several blockstates can share one instance.
        return CACHE.size();
    }
}
