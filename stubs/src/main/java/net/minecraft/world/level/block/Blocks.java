/* Stand-in for Minecraft 1.21.1's Blocks: the three states the jobs build with. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final BlockState AIR = new BlockState("air", Shapes.empty());
    public static final BlockState STONE = new BlockState("stone", Shapes.block());
    /** A bottom slab. */
    public static final BlockState STONE_SLAB = new BlockState("stone_slab[type=bottom]", Shapes.box(0, 0, 0, 1, 0.5, 1));

    private Blocks() {}
}
