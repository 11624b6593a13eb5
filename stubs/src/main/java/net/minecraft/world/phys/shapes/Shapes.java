/* Stand-in for Minecraft 1.21.1's Shapes: the full block, the empty shape and single boxes. */
package net.minecraft.world.phys.shapes;

import java.util.List;

public final class Shapes {
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {}

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape box(final double minX, final double minY, final double minZ,
                                 final double maxX, final double maxY, final double maxZ) {
        // No check that each min is at most its max, unlike Minecraft's Shapes.box, which throws
        // IllegalArgumentException otherwise.
        return new VoxelShape(List.<double[]>of(new double[]{minX, minY, minZ, maxX, maxY, maxZ}));
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
