/* Stand-in for Minecraft 1.21.1's VoxelShape: a union of boxes in block coordinates. */
package net.minecraft.world.phys.shapes;

import java.util.List;

public final class VoxelShape {
    private final List<double[]> boxes;

    VoxelShape(final List<double[]> boxes) {
        this.boxes = boxes;
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    public void forAllBoxes(final Shapes.DoubleLineConsumer action) {
        for (final double[] b : this.boxes) action.consume(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
