/*
 * Overrides Sable's static universal-drag lookup so that it returns zero whenever
 * AerodynamicsConfig asks for suppression.
 */
package com.daldetor.atmospheric_effects_mod.mixin;

import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsConfig;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zeroes Sable's universal drag when the aerodynamics config suppresses it.
 */
@Mixin(value = DimensionPhysicsData.class, remap = false)
public abstract class DimensionPhysicsDataMixin {

    /**
     * HEAD plus cancellable lets setReturnValue skip the original method; when suppression is off
     * nothing is set and Sable computes drag normally. The level argument is ignored, so
     * suppression applies to every level alike.
     */
    @Inject(
            method = "getUniversalDrag",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void atmosphericEffects$replaceUniversalDrag(
            final ServerLevel level,
            final CallbackInfoReturnable<Double> callbackInfo
    ) {
        if (AerodynamicsConfig.suppressUniversalDrag()) {
            callbackInfo.setReturnValue(0.0);
        }
    }
}
