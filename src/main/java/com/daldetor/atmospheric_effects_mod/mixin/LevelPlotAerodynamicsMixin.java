/*
 * Passes server-side hull edits to the shared HullPanelCache instance, keyed by the sublevel's
 * unique id. Each block change sends the local position and new block state for the cache to act
 * on, and plot removal drops that id's entry. Plots whose sublevel is not a ServerSubLevel are
 * skipped.
 */
package com.daldetor.atmospheric_effects_mod.mixin;

import com.daldetor.atmospheric_effects_mod.aerodynamics.HullPanelCache;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates cached panels when the hull changes and discards the sublevel's
 * cache entry when Sable releases the plot.
 */
@Mixin(value = LevelPlot.class, remap = false)
public abstract class LevelPlotAerodynamicsMixin {

    /**
     * TAIL runs after Sable's handler, so the cache is told about the change once the new state is
     * in place.
     */
    @Inject(method = "onBlockChange", at = @At("TAIL"), remap = false)
    private void atmosphericEffects$invalidatePanels(
            final BlockPos localPos,
            final BlockState newState,
            final CallbackInfo callbackInfo
    ) {
        final LevelPlot plot = (LevelPlot) (Object) this;
        if (plot.getSubLevel() instanceof ServerSubLevel serverSubLevel) {
            HullPanelCache.getInstance().invalidate(serverSubLevel.getUniqueId(), localPos, newState);
        }
    }

    /**
     * HEAD runs before Sable's own removal logic, so the unique id is read while the plot still
     * reports its sublevel.
     */
    @Inject(method = "onRemove", at = @At("HEAD"), remap = false)
    private void atmosphericEffects$dropPanels(final CallbackInfo callbackInfo) {
        final LevelPlot plot = (LevelPlot) (Object) this;
        if (plot.getSubLevel() instanceof ServerSubLevel serverSubLevel) {
            HullPanelCache.getInstance().remove(serverSubLevel.getUniqueId());
        }
    }
}
