/*
 * Mod entry point, built by the mod loader with the mod event bus and container. The server-side
 * aerodynamics config is registered on every physical side, and its onLoad handles both the first
 * load and later reloads. The client config and its listeners are registered only on a physical
 * client. id builds resource locations in the mod's namespace.
 */
package com.daldetor.atmospheric_effects_mod;

import com.mojang.logging.LogUtils;
import com.daldetor.atmospheric_effects_mod.aerodynamics.AerodynamicsConfig;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

// The value here should match an entry in the META-INF/neoforge.mods.toml file
@Mod(SableAtmosphericEffects.MOD_ID)
public final class SableAtmosphericEffects {
    /** Mod id and resource namespace; keep in sync with neoforge.mods.toml. */
    public static final String MOD_ID = "sableatmosphericeffects";

    /** Application logger. */
    public static final Logger LOGGER = LogUtils.getLogger();

    public SableAtmosphericEffects(final IEventBus modBus, final ModContainer modContainer) {
        // Aerodynamics settings are server-side.
        modContainer.registerConfig(ModConfig.Type.SERVER, AerodynamicsConfig.SPEC);
        // Loading and reloading share one handler, so edits made at runtime take the same path as
        // values read at startup.
        modBus.addListener(ModConfigEvent.Loading.class, AerodynamicsConfig::onLoad);
        modBus.addListener(ModConfigEvent.Reloading.class, AerodynamicsConfig::onLoad);

        // Client-only atmospheric settings.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modContainer.registerConfig(ModConfig.Type.CLIENT, AtmosphericClientConfig.SPEC);
            modBus.addListener(ModConfigEvent.Loading.class, AtmosphericClientConfig::onLoad);
            modBus.addListener(ModConfigEvent.Reloading.class, AtmosphericClientConfig::onLoad);
        }
    }

    /**
     * Example: id("drag") yields the location sableatmosphericeffects:drag.
     */
    public static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
