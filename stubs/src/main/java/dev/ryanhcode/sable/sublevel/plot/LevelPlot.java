/* Stand-in for Sable's LevelPlot: the blocks of one sub-level in plot coordinates. onBlockChange,
 * addChunkHolder and onRemove are the mixin targets; they do nothing here. */
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    private final SubLevel subLevel;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private volatile long version;

    public LevelPlot(final SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public SubLevel getSubLevel() {
        return this.subLevel;
    }

    public BlockState getBlockState(final BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR);
    }

    public void setBlock(final BlockPos pos, final BlockState state) {
        if (state.isAir()) this.blocks.remove(pos);
        else this.blocks.put(pos, state);
        this.version++;
        onBlockChange(pos, state);
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return this.blocks;
    }

    /** Counts block changes. */
    public long version() {
        return this.version;
    }

    /** Bounds of the blocks; null for an empty plot. */
    @Nullable
    public BoundingBox3i getBoundingBox() {
        if (this.blocks.isEmpty()) return null;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (final BlockPos pos : this.blocks.keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** No stand-in block provides lift. */
    public List<BlockSubLevelLiftProvider.LiftProviderContext> getLiftProviders() {
        return List.of();
    }

    public void onBlockChange(final BlockPos pos, final BlockState state) {
    }

    public void addChunkHolder(final ChunkPos pos, final PlotChunkHolder holder, final boolean initializeLighting) {
    }

    public void onRemove() {
    }
}
