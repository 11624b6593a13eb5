/*
 * Network record for the world multiplier, encoded as a single double.
 */
package com.daldetor.atmospheric_effects_mod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Carries the world's multiplier from the server to a client; the value is clamped on construction.
 */
public record AtmosphericSettingsPayload(double multiplier) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AtmosphericSettingsPayload> TYPE =
        new CustomPacketPayload.Type<>(SableAtmosphericEffects.id("settings_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AtmosphericSettingsPayload> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.DOUBLE, AtmosphericSettingsPayload::multiplier,
            AtmosphericSettingsPayload::new);

    public AtmosphericSettingsPayload {
        // Decoding also goes through this constructor, so a client only receives in-range values:
        // 5000 becomes 1000, and NaN becomes the default 1.0.
        multiplier = AtmosphericSettings.clampMultiplier(multiplier);
    }

    @Override
    public CustomPacketPayload.Type<AtmosphericSettingsPayload> type() {
        return TYPE;
    }
}
