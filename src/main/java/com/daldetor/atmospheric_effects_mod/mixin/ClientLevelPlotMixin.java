/*
 * Hooks Sable's LevelPlot so the shared HullMeshCache instance follows client-side hull changes.
 * Block changes and newly added chunk holders both go through one helper that invalidates the
 * sublevel's entry, and plot removal drops the entry. Only plots whose sublevel is a
 * ClientSubLevel reach the cache; other sublevel types are ignored.
 */
package com.daldetor.atmospheric_effects_mod.mixin;

import com.daldetor.atmospheric_effects_mod.client.hull.HullMeshCache;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates cached sublevel render meshes on Sable's block change and chunk
 * add hooks, and drops them when the plot is removed.
 */
@Mixin(value = LevelPlot.class, remap = false)
public abstract class ClientLevelPlotMixin {

    /**
     * TAIL runs after Sable's own handler body, so the block change has already been applied when
     * the cache is invalidated.
     */
    @Inject(method = "onBlockChange", at = @At("TAIL"), remap = false)
    private void atmosphericEffects$onBlockChange(
            final BlockPos localPos,
            final BlockState state,
            final CallbackInfo callbackInfo
    ) {
        atmosphericEffects$invalidate();
    }

    @Inject(method = "addChunkHolder", at = @At("TAIL"), remap = false)
    private void atmosphericEffects$onChunkAdded(
            final ChunkPos localPos,
            final PlotChunkHolder holder,
            final boolean initializeLighting,
            final CallbackInfo callbackInfo
    ) {
        atmosphericEffects$invalidate();
    }

    /**
     * HEAD runs before Sable's onRemove body, so the sublevel is looked up and its entry removed
     * before that body executes.
     */
    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void atmosphericEffects$onRemoved(final CallbackInfo callbackInfo) {
        // The cast through Object is needed because the mixin class does not extend LevelPlot at
        // compile time; at runtime this is the hooked LevelPlot.
        final LevelPlot plot = (LevelPlot) (Object) this;
        if (plot.getSubLevel() instanceof ClientSubLevel clientSubLevel) {
            HullMeshCache.getInstance().remove(clientSubLevel);
        }
    }

    private void atmosphericEffects$invalidate() {
        final LevelPlot plot = (LevelPlot) (Object) this;
        if (plot.getSubLevel() instanceof ClientSubLevel clientSubLevel) {
            HullMeshCache.getInstance().invalidate(clientSubLevel);
        }
    }
}
