/*
 * Holds a finished triangle mesh as parallel per-vertex arrays plus an index array. Alongside them
 * it keeps an integer origin, a centroid and bounding radius, the iso offset and cell size it was
 * built with, and the voxel mask it came from. Instances can only be created inside this package
 * because the constructor is package-private. Every getter hands back the stored value or array
 * without copying, so callers share the same buffers.
 */
package com.daldetor.atmospheric_effects_mod.client.hull;

import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;

/**
 * Triangulated surface extracted from a {@link DistanceField}, with per-vertex
 * positions, normals, nose radius and mean curvature.
 */
public final class HullMesh {

    /** Where the interface is drawn relative to the true hull surface, in blocks. */
    private final double isoOffset;

    /** Field grid resolution, in blocks. */
    private final double cellSize;

    private final VoxelMask mask;

    private final int originX, originY, originZ;
    private final float[] positions;
    private final float[] normals;
    private final float[] noseRadius;
    private final float[] meanCurvature;
    private final int[] triangles;

    private final float centroidX, centroidY, centroidZ;
    private final float boundingRadius;

    /**
     * Stores each argument as given and checks no lengths, so callers must keep the per-vertex
     * arrays consistent with one another and with the indices in triangles.
     */
    HullMesh(int originX, int originY, int originZ,
             float[] positions, float[] normals, float[] noseRadius, float[] meanCurvature,
             int[] triangles,
             float centroidX, float centroidY, float centroidZ, float boundingRadius,
             double isoOffset, double cellSize, VoxelMask mask) {
        this.mask = mask;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.positions = positions;
        this.normals = normals;
        this.noseRadius = noseRadius;
        this.meanCurvature = meanCurvature;
        this.triangles = triangles;
        this.centroidX = centroidX;
        this.centroidY = centroidY;
        this.centroidZ = centroidZ;
        this.boundingRadius = boundingRadius;
        this.isoOffset = isoOffset;
        this.cellSize = cellSize;
    }

    // ---------------------------------------------------------------
    // Frame + sizes
    // ---------------------------------------------------------------

    public int originX() { return originX; }

    public int originY() { return originY; }

    public int originZ() { return originZ; }

    /**
     * Counts vertices by the nose-radius array, which holds one value per vertex.
     */
    public int vertexCount() { return noseRadius.length; }

    /**
     * Triangles are stored as three consecutive vertex indices, so an array of 30 ints gives 10
     * triangles.
     */
    public int triangleCount() { return triangles.length / 3; }

    /**
     * Looks only at the triangle list, so a mesh with vertices but no triangles still reports
     * empty.
     */
    public boolean isEmpty() { return triangles.length == 0; }

    // ---------------------------------------------------------------
    // Buffers
    // ---------------------------------------------------------------

    public float[] positions() { return positions; }

    public float[] normals() { return normals; }

    public float[] noseRadius() { return noseRadius; }

    public float[] meanCurvature() { return meanCurvature; }

    public int[] triangles() { return triangles; }

    // ---------------------------------------------------------------
    // Bounds
    // ---------------------------------------------------------------

    public float centroidX() { return centroidX; }

    public float centroidY() { return centroidY; }

    public float centroidZ() { return centroidZ; }

    public float boundingRadius() { return boundingRadius; }

    /** How far outside the true surface this interface is drawn. */
    public double isoOffset() { return isoOffset; }

    /** Block size of the field the interface was extracted from. */
    public double cellSize() { return cellSize; }

    /**
     * Returns the same mask object that was passed to the constructor.
     */
    public VoxelMask mask() { return mask; }
}
