/* Stand-in for Minecraft 1.21.1's BlockState: a named state carrying its shape. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final String name;
    private final VoxelShape shape;

    public BlockState(final String name, final VoxelShape shape) {
        this.name = name;
        this.shape = shape;
    }

    /**
     * Level and position are ignored, and the collision shape is the same as this outline shape.
     */
    public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
        return this.shape;
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return this.shape;
    }

    public boolean isAir() {
        return this.shape.isEmpty();
    }

    @Override
    public String toString() {
        return this.name;
    }
}
