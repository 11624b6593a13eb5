/*
 * Registers the two server-to-client payloads and routes each to its client-side store: the
 * multiplier to AtmosphericSettings, the pressure profile to AtmosphericPressure. The other
 * methods build payloads on the server and send them to one player or to everyone online.
 */
package com.daldetor.atmospheric_effects_mod;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Play-to-client registration for server-owned settings and pressure profiles. */
@EventBusSubscriber(modid = SableAtmosphericEffects.MOD_ID)
public final class AtmosphericNetwork {
    private static final String NETWORK_VERSION = "1";

    private AtmosphericNetwork() {}

    @SubscribeEvent
    public static void registerPayloadHandlers(final RegisterPayloadHandlersEvent event) {
        event.registrar(NETWORK_VERSION)
                .playToClient(
                        AtmosphericSettingsPayload.TYPE,
                        AtmosphericSettingsPayload.STREAM_CODEC,
                        (payload, context) ->
                                AtmosphericSettings.setClientMultiplier(payload.multiplier()))
                .playToClient(
                        AtmosphericPressurePayload.TYPE,
                        AtmosphericPressurePayload.STREAM_CODEC,
                        (payload, context) -> AtmosphericPressure.acceptClientPayload(payload));
    }

    /** Sends the world's saved multiplier to one player. */
    public static void syncTo(final ServerPlayer player) {
        sendTo(player, AtmosphericSettingsSavedData.get(player.server).multiplier());
    }

    /** Sends a multiplier to one player's client. */
    public static void sendTo(final ServerPlayer player, final double multiplier) {
        PacketDistributor.sendToPlayer(player, new AtmosphericSettingsPayload(multiplier));
    }

    /**
     * Sends one payload to every player currently on the server.
     */
    public static void sendToAll(final MinecraftServer server, final double multiplier) {
        // Built once and reused for every player, since the payload is an immutable record holding
        // only the multiplier.
        final AtmosphericSettingsPayload payload =
                new AtmosphericSettingsPayload(multiplier);

        for (final ServerPlayer player : server.getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Builds the profile for the player's current dimension, which is why it is resent after a
     * dimension change.
     */
    public static void syncPressureTo(final ServerPlayer player) {
        try {
            PacketDistributor.sendToPlayer(
                    player, AtmosphericPressurePayload.from(player.serverLevel()));
        } catch (final IllegalArgumentException exception) {
            SableAtmosphericEffects.LOGGER.error(
                    "Cannot synchronize Sable pressure profile for dimension {} to {}",
                    player.serverLevel().dimension().location(),
                    player.getGameProfile().getName(), exception);
        }
    }

}
