/*
 * Hooks server events: registers the commands, pushes the multiplier on login, and pushes the
 * dimension's pressure profile on datapack sync and dimension changes.
 */
package com.daldetor.atmospheric_effects_mod;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Registers administrative commands and keeps players synchronized with the saved setting and pressure profile. */
@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID)
public final class AtmosphericServerEvents {
    private AtmosphericServerEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        AtmosphericCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AtmosphericNetwork.syncTo(player);
    }

    @SubscribeEvent
    public static void onDatapackSync(final OnDatapackSyncEvent event) {
        // This event fires for a joining player and for every player after a data reload, so it
        // also delivers the first profile at login.
        event.getRelevantPlayers().forEach(AtmosphericNetwork::syncPressureTo);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        // Profiles are per dimension, so the new dimension's profile is sent.
        if (event.getEntity() instanceof ServerPlayer player) AtmosphericNetwork.syncPressureTo(player);
    }
}
