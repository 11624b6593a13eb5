/*
 * Turns a sampled distance field into a smoothed triangle envelope. build picks an iso level and a
 * sampling stride. extract then walks the grid two sample planes at a time. It places one vertex
 * in each cell whose corners straddle the iso level and joins the four cells around each crossing
 * sample edge into a quad. Neighbour lists from buildAdjacency drive smooth, and project pulls the
 * relaxed vertices back toward the iso surface. The result is stored relative to the snapshot's
 * minimum corner, with gradient normals, curvature values, a centroid and a bounding radius, and
 * is bundled with the snapshot's voxel mask into a HullMesh.
 */
package com.daldetor.atmospheric_effects_mod.client.hull;

import com.daldetor.atmospheric_effects_mod.hull.HullSnapshot;
import com.daldetor.atmospheric_effects_mod.hull.VoxelMask;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Extracts a smoothed hull envelope from a distance field and pairs it with a voxel mask of the captured
 * snapshot.
 */
public final class HullMeshBuilder {
	public static final int DEFAULT_VERTEX_BUDGET = 12_000;

	/**
	 * Bounds both the target in build and the number of vertices extract will place; cells reached
	 * after this count get no vertex, so quads touching them are dropped.
	 */
	private static final int MAX_VERTICES = 60_000;
	/**
	 * Cell limit passed to VoxelMask.build; a null mask from it makes build return null.
	 */
	private static final long MAX_MASK_CELLS = 1_500_000L;

	/**
	 * Each pass is a shrinking relax with TAUBIN_LAMBDA followed by an inflating one with the
	 * slightly larger negative TAUBIN_MU, which smooths noise while keeping the hull from
	 * contracting as plain averaging would.
	 */
	private static final int SMOOTHING_PASSES = 3;
	private static final float TAUBIN_LAMBDA = 0.55f;
	private static final float TAUBIN_MU = -0.58f;
	/**
	 * Largest move per projection step, in cells; with a cell size of 0.5 a step is clamped to
	 * 0.75.
	 */
	private static final double MAX_PROJECTION_BLOCKS = 1.5;

	/**
	 * Corner pairs for the twelve cube edges, two entries per edge. Corner index bits are x (1), y
	 * (2) and z (4), matching the corner order in extract, so the pairs run along x, then y, then
	 * z, four each.
	 */
	private static final int[] EDGE_CORNERS = {
		0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7
	};

	private HullMeshBuilder() {
	}

	/**
	 * Returns null when the sampled grid is too small, no triangle is produced or the voxel mask
	 * cannot be built. The mask is checked before smoothing, so no smoothing work is spent on a
	 * mesh that will be discarded.
	 */
	@Nullable
	public static HullMesh build(HullSnapshot snapshot, DistanceField field, int desiredVertices) {
		Objects.requireNonNull(snapshot, "snapshot");
		Objects.requireNonNull(field, "field");

		double cellSize = field.cellSize();
		// Iso level sits 0.45 cells out from the field's zero, never below 0.3; with cellSize 0.25
		// that is max(0.3, 0.1125) = 0.3.
		double iso = Math.max(0.3, 0.45 * cellSize);
		int targetVertices = Math.max(256, Math.min(MAX_VERTICES, desiredVertices));
		// Coarsens sampling so the boundary face count divided by stride squared roughly meets the
		// target; 100000 faces and a target of 12000 give ceil(sqrt(8.33)) = 3.
		int surfaceBased = (int) Math.ceil(Math.sqrt((double) field.boundaryFaces() / targetVertices));
		// Keeps sampled points at most one unit apart: cell size 0.25 allows up to 4, sizes of 1
		// or more force 1, so the example above keeps stride 3.
		int nativeStride = Math.max(1, (int) Math.floor(1.0 / cellSize));
		int stride = Math.max(1, Math.min(surfaceBased, nativeStride));

		Extraction extraction = extract(field, iso, stride);
		if (extraction == null) {
			return null;
		}

		VoxelMask mask = VoxelMask.build(snapshot, MAX_MASK_CELLS);
		if (mask == null) {
			return null;
		}
		// Smoothing and projection only move positions and never change triangles, so adjacency
		// built once stays valid.
		int[] adjacency = buildAdjacency(extraction.vertexCount, extraction.triangles);
		smooth(extraction.positions, extraction.vertexCount, adjacency);
		project(extraction.positions, extraction.vertexCount, field, iso);

		int minX = snapshot.minX();
		int minY = snapshot.minY();
		int minZ = snapshot.minZ();

		float[] vertices = new float[extraction.vertexCount * 3];
		float[] normals = new float[extraction.vertexCount * 3];
		float[] noseRadius = new float[extraction.vertexCount];
		float[] curvatures = new float[extraction.vertexCount];
		float[] gradient = new float[3];
		double sumX = 0.0;
		double sumY = 0.0;
		double sumZ = 0.0;

		for (int vertex = 0; vertex < extraction.vertexCount; vertex++) {
			int index = vertex * 3;
			double worldX = extraction.positions[index];
			double worldY = extraction.positions[index + 1];
			double worldZ = extraction.positions[index + 2];
			// Subtracting the snapshot's minimum corner before narrowing to float keeps the stored
			// values small.
			vertices[index] = (float) (worldX - minX);
			vertices[index + 1] = (float) (worldY - minY);
			vertices[index + 2] = (float) (worldZ - minZ);

			field.gradient(worldX, worldY, worldZ, gradient);
			normals[index] = gradient[0];
			normals[index + 1] = gradient[1];
			normals[index + 2] = gradient[2];

			double meanCurvature = field.meanCurvature(worldX, worldY, worldZ);
			// Curvature is clamped to [-8, 8] for storage, while the radius below uses the
			// unclamped value.
			curvatures[vertex] = (float) Math.max(-8.0, Math.min(8.0, meanCurvature));
			noseRadius[vertex] = (float) curvatureRadius(meanCurvature);
			sumX += vertices[index];
			sumY += vertices[index + 1];
			sumZ += vertices[index + 2];
		}

		// The centre is the vertex average, not the box midpoint; vertexCount is at least one
		// because extraction only succeeds with triangles.
		float centerX = (float) (sumX / extraction.vertexCount);
		float centerY = (float) (sumY / extraction.vertexCount);
		float centerZ = (float) (sumZ / extraction.vertexCount);
		double boundsRadiusSquared = 0.0;
		for (int vertex = 0; vertex < extraction.vertexCount; vertex++) {
			int index = vertex * 3;
			double dx = vertices[index] - centerX;
			double dy = vertices[index + 1] - centerY;
			double dz = vertices[index + 2] - centerZ;
			boundsRadiusSquared = Math.max(boundsRadiusSquared, dx * dx + dy * dy + dz * dz);
		}

		// The spacing passed on is cellSize * stride, the distance between the samples actually
		// used.
		return new HullMesh(
			minX, minY, minZ,
			vertices, normals, noseRadius, curvatures, extraction.triangles,
			centerX, centerY, centerZ, (float) Math.sqrt(boundsRadiusSquared),
			iso, cellSize * stride,
			mask
		);
	}

	/**
	 * Radius is 2 / H clamped to [0.2, 16]: H = 0.5 gives 4, H = 20 gives 0.1 raised to 0.2. Zero,
	 * negative and NaN curvature fail the comparison below and get 16.
	 */
	private static double curvatureRadius(double meanCurvature) {
		if (!(meanCurvature > 1.0e-4)) {
			return 16.0;
		}
		return Math.max(0.2, Math.min(16.0, 2.0 / meanCurvature));
	}

	/**
	 * Only two sample planes and two layers of cell-to-vertex indices are held at once. Returns
	 * null when any axis has fewer than two samples or no triangle is made.
	 */
	@Nullable
	private static Extraction extract(DistanceField field, double iso, int stride) {
		// Samples per axis at the stride: size 10 with stride 3 gives 9 / 3 + 1 = 4 samples, at
		// indices 0, 3, 6 and 9.
		int gx = (field.sizeX() - 1) / stride + 1;
		int gy = (field.sizeY() - 1) / stride + 1;
		int gz = (field.sizeZ() - 1) / stride + 1;
		if (gx < 2 || gy < 2 || gz < 2) {
			return null;
		}

		int planeSize = gx * gy;
		int previousCells = (gx - 1) * (gy - 1);
		int currentCells = previousCells;

		float[] plane0 = new float[planeSize];
		float[] plane1 = new float[planeSize];
		// Cell-to-vertex maps for the finished layer and the one being filled; -1 marks a cell
		// without a vertex.
		int[] previousIndex = new int[previousCells];
		int[] currentIndex = new int[currentCells];
		Arrays.fill(previousIndex, -1);

		readPlane(field, plane0, gx, gy, 0, stride, iso);
		DoubleBuffer vertices = new DoubleBuffer();
		IntArrayList triangles = new IntArrayList();
		double[] corners = new double[8];

		for (int z = 0; z < gz - 1; z++) {
			readPlane(field, plane1, gx, gy, (z + 1) * stride, stride, iso);
			Arrays.fill(currentIndex, -1);

			for (int y = 0; y < gy - 1; y++) {
				for (int x = 0; x < gx - 1; x++) {
					corners[0] = plane0[y * gx + x];
					corners[1] = plane0[y * gx + x + 1];
					corners[2] = plane0[(y + 1) * gx + x];
					corners[3] = plane0[(y + 1) * gx + x + 1];
					corners[4] = plane1[y * gx + x];
					corners[5] = plane1[y * gx + x + 1];
					corners[6] = plane1[(y + 1) * gx + x];
					corners[7] = plane1[(y + 1) * gx + x + 1];

					int cubeIndex = 0;
					for (int corner = 0; corner < 8; corner++) {
						// A negative value is below the iso level and counts as inside; a cube
						// wholly inside or outside (255 or 0) holds no surface.
						if (corners[corner] < 0.0) {
							cubeIndex |= 1 << corner;
						}
					}
					if (cubeIndex == 0 || cubeIndex == 255) {
						continue;
					}

					double intersectionX = 0.0;
					double intersectionY = 0.0;
					double intersectionZ = 0.0;
					int intersections = 0;
					for (int edge = 0; edge < 12; edge++) {
						int cornerA = EDGE_CORNERS[edge * 2];
						int cornerB = EDGE_CORNERS[edge * 2 + 1];
						boolean insideA = (cubeIndex & (1 << cornerA)) != 0;
						boolean insideB = (cubeIndex & (1 << cornerB)) != 0;
						if (insideA == insideB) {
							continue;
						}
						double distA = corners[cornerA];
						double distB = corners[cornerB];
						// Places the crossing where the value reaches zero: distA = -0.2 and distB
						// = 0.6 give t = 0.25 from corner A. The signs differ, so the denominator
						// is never zero.
						double t = distA / (distA - distB);
						// Each crossing is accumulated in cell-local 0..1 coordinates read off the
						// corner bits, then averaged below.
						intersectionX += (cornerA & 1) + t * ((cornerB & 1) - (cornerA & 1));
						intersectionY += ((cornerA >> 1) & 1) + t * (((cornerB >> 1) & 1) - ((cornerA >> 1) & 1));
						intersectionZ += ((cornerA >> 2) & 1) + t * (((cornerB >> 2) & 1) - ((cornerA >> 2) & 1));
						intersections++;
					}

					int vertex = vertices.size() / 3;
					if (intersections == 0 || vertex >= MAX_VERTICES) {
						continue;
					}
					double gridX = intersectionX / intersections;
					double gridY = intersectionY / intersections;
					double gridZ = intersectionZ / intersections;
					// Cell-local average is scaled by stride and cell size into field coordinates
					// from the field origin.
					vertices.add(field.originX() + (x + gridX) * stride * field.cellSize());
					vertices.add(field.originY() + (y + gridY) * stride * field.cellSize());
					vertices.add(field.originZ() + (z + gridZ) * stride * field.cellSize());
					currentIndex[y * (gx - 1) + x] = vertex;
				}
			}

			// Quads for this layer need the previous layer's indices, so they are emitted before
			// the swap.
			emitQuads(triangles, plane0, plane1, previousIndex, currentIndex, gx, gy, z);
			// The swapped-out arrays are reused: plane1 is overwritten by the next readPlane and
			// currentIndex is reset to -1 at the loop top.
			float[] swapDistances = plane0;
			plane0 = plane1;
			plane1 = swapDistances;
			int[] swapIndices = previousIndex;
			previousIndex = currentIndex;
			currentIndex = swapIndices;
		}

		if (triangles.isEmpty()) {
			return null;
		}
		return new Extraction(vertices.toArray(), vertices.size() / 3, triangles.toIntArray());
	}

	/**
	 * Stores values minus iso, so the surface lies where a stored value changes sign.
	 */
	private static void readPlane(
		DistanceField field, float[] plane, int gx, int gy, int iz, int stride, double iso
	) {
		for (int y = 0; y < gy; y++) {
			int row = y * gx;
			int iy = y * stride;
			for (int x = 0; x < gx; x++) {
				plane[row + x] = (float) (field.at(x * stride, iy, iz) - iso);
			}
		}
	}

	/**
	 * For each sample on plane z, checks the edges leaving it in +x, +y and +z. The x and y edges
	 * lie on plane z and are shared by cells in layers z-1 and z, so they need z >= 1. The z edge
	 * spans planes z and z+1 and touches cells of layer z only.
	 */
	private static void emitQuads(
		IntArrayList triangles, float[] plane0, float[] plane1, int[] previousIndex, int[] currentIndex,
		int gx, int gy, int z
	) {
		int quadWidth = gx - 1;
		for (int y = 0; y < gy - 1; y++) {
			for (int x = 0; x < gx - 1; x++) {
				// The start sample's inside flag picks the winding, so face orientation follows
				// the crossing direction.
				boolean inside = plane0[y * gx + x] < 0.0f;

				if (y >= 1 && z >= 1) {
					boolean neighbor = plane0[y * gx + x + 1] < 0.0f;
					if (inside != neighbor) {
						quad(triangles, previousIndex[(y - 1) * quadWidth + x], previousIndex[y * quadWidth + x],
							currentIndex[y * quadWidth + x], currentIndex[(y - 1) * quadWidth + x], inside);
					}
				}

				if (x >= 1 && z >= 1) {
					boolean neighbor = plane0[(y + 1) * gx + x] < 0.0f;
					if (inside != neighbor) {
						quad(triangles, previousIndex[y * quadWidth + x - 1], currentIndex[y * quadWidth + x - 1],
							currentIndex[y * quadWidth + x], previousIndex[y * quadWidth + x], inside);
					}
				}

				if (x >= 1 && y >= 1) {
					boolean neighbor = plane1[y * gx + x] < 0.0f;
					if (inside != neighbor) {
						quad(triangles, currentIndex[(y - 1) * quadWidth + x - 1], currentIndex[(y - 1) * quadWidth + x],
							currentIndex[y * quadWidth + x], currentIndex[y * quadWidth + x - 1], inside);
					}
				}
			}
		}
	}

	/**
	 * Splits quad a-b-c-d along the a-c diagonal, reversing the order when invert is false; a quad
	 * with any -1 index is dropped whole.
	 */
	private static void quad(IntArrayList triangles, int a, int b, int c, int d, boolean invert) {
		if (a < 0 || b < 0 || c < 0 || d < 0) {
			return;
		}
		if (invert) {
			triangles.add(a); triangles.add(b); triangles.add(c);
			triangles.add(a); triangles.add(c); triangles.add(d);
		} else {
			triangles.add(a); triangles.add(c); triangles.add(b);
			triangles.add(a); triangles.add(d); triangles.add(c);
		}
	}

	/**
	 * Packs a neighbour list: the first vertexCount + 1 ints are start offsets, followed by the
	 * entries. Every corner receives the other two corners of each of its triangles, so (0,1,2)
	 * and (0,2,3) give vertex 0 the list 1, 2, 2, 3, weighting vertex 2 double.
	 */
	private static int[] buildAdjacency(int vertexCount, int[] triangles) {
		int[] degree = new int[vertexCount + 1];
		for (int triangle = 0; triangle < triangles.length; triangle += 3) {
			degree[triangles[triangle]] += 2;
			degree[triangles[triangle + 1]] += 2;
			degree[triangles[triangle + 2]] += 2;
		}
		int[] offset = new int[vertexCount + 1];
		int entries = 0;
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			offset[vertex] = entries;
			entries += degree[vertex];
		}
		offset[vertexCount] = entries;
		int[] fill = Arrays.copyOf(offset, vertexCount);
		int[] scratch = new int[entries];
		for (int triangle = 0; triangle < triangles.length; triangle += 3) {
			int a = triangles[triangle];
			int b = triangles[triangle + 1];
			int c = triangles[triangle + 2];
			scratch[fill[a]++] = b; scratch[fill[a]++] = c;
			scratch[fill[b]++] = a; scratch[fill[b]++] = c;
			scratch[fill[c]++] = a; scratch[fill[c]++] = b;
		}

		int[] adjacency = new int[vertexCount + 1 + entries];
		System.arraycopy(offset, 0, adjacency, 0, vertexCount + 1);
		System.arraycopy(scratch, 0, adjacency, vertexCount + 1, entries);
		return adjacency;
	}

	private static void smooth(double[] vertices, int vertexCount, int[] adjacency) {
		int offsets = vertexCount + 1;
		double[] scratch = new double[vertexCount * 3];
		for (int pass = 0; pass < SMOOTHING_PASSES; pass++) {
			relax(vertices, scratch, vertexCount, adjacency, offsets, TAUBIN_LAMBDA);
			relax(vertices, scratch, vertexCount, adjacency, offsets, TAUBIN_MU);
		}
	}

	/**
	 * Moves each vertex the given fraction toward its neighbour average, writing to scratch so all
	 * reads see pre-step positions. With the average fixed at 1, a coordinate at 0 goes to 0.55
	 * with lambda, then 0.55 - 0.58 * 0.45 = 0.289 with mu.
	 */
	private static void relax(
		double[] vertices, double[] scratch, int vertexCount, int[] adjacency,
		int offsets, float amount
	) {
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int from = adjacency[vertex];
			int to = adjacency[vertex + 1];
			int index = vertex * 3;
			// A vertex in no triangle has an empty range and is copied unchanged, avoiding
			// division by zero.
			if (to <= from) {
				scratch[index] = vertices[index];
				scratch[index + 1] = vertices[index + 1];
				scratch[index + 2] = vertices[index + 2];
				continue;
			}
			double x = 0.0;
			double y = 0.0;
			double z = 0.0;
			for (int entry = from; entry < to; entry++) {
				int neighbor = adjacency[offsets + entry] * 3;
				x += vertices[neighbor];
				y += vertices[neighbor + 1];
				z += vertices[neighbor + 2];
			}
			double count = to - from;
			scratch[index] = vertices[index] + amount * (x / count - vertices[index]);
			scratch[index + 1] = vertices[index + 1] + amount * (y / count - vertices[index + 1]);
			scratch[index + 2] = vertices[index + 2] + amount * (z / count - vertices[index + 2]);
		}
		System.arraycopy(scratch, 0, vertices, 0, vertexCount * 3);
	}

	/**
	 * Up to two steps per vertex against the gradient by the residual, clamped to moveLimit,
	 * stopping once the residual is under 0.001; with cellSize 0.5, a residual of 2 becomes a step
	 * of 0.75 times the gradient.
	 */
	private static void project(double[] vertices, int vertexCount, DistanceField field, double iso) {
		float[] gradient = new float[3];
		double moveLimit = MAX_PROJECTION_BLOCKS * field.cellSize();
		for (int vertex = 0; vertex < vertexCount; vertex++) {
			int index = vertex * 3;
			double x = vertices[index];
			double y = vertices[index + 1];
			double z = vertices[index + 2];
			for (int iteration = 0; iteration < 2; iteration++) {
				double residual = field.sample(x, y, z) - iso;
				if (Math.abs(residual) < 1.0e-3) {
					break;
				}
				field.gradient(x, y, z, gradient);
				double step = Math.max(-moveLimit, Math.min(moveLimit, residual));
				x -= step * gradient[0];
				y -= step * gradient[1];
				z -= step * gradient[2];
			}
			vertices[index] = x;
			vertices[index + 1] = y;
			vertices[index + 2] = z;
		}
	}

	private record Extraction(double[] positions, int vertexCount, int[] triangles) {
	}

	/**
	 * Growable list that doubles capacity when full; toArray returns a copy trimmed to size.
	 */
	private static final class DoubleBuffer {
		private double[] data = new double[4096];
		private int size;

		void add(double value) {
			if (this.size == this.data.length) {
				this.data = Arrays.copyOf(this.data, this.data.length * 2);
			}
			this.data[this.size++] = value;
		}

		int size() {
			return this.size;
		}

		double[] toArray() {
			return Arrays.copyOf(this.data, this.size);
		}
	}
}
