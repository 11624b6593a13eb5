/* Stand-in for Sable's BlockSubLevelLiftProvider: blocks that make their own lift (propellers). */
package dev.ryanhcode.sable.api.block;

import net.minecraft.core.BlockPos;

public interface BlockSubLevelLiftProvider {
    record LiftProviderContext(BlockPos pos) {
    }
}
