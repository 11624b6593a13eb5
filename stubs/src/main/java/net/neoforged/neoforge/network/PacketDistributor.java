/* Stand-in for NeoForge 21.1's PacketDistributor: encodes each payload with its registered codec,
 * decodes it as the player's client would, and runs the client handler in this process. */
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        deliver(player, payload);
        for (final CustomPacketPayload other : payloads) deliver(player, other);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(final ServerPlayer player, final CustomPacketPayload payload) {
        final PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.clientbound(payload.type());
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        try {
            registration.codec().encode(buffer, (T) payload);
            final T received = registration.codec().decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException(buffer.readableBytes() + " bytes left unread of " + payload.type().id());
            // Runs the handler within this call, with the ServerPlayer as the context player;
            // NeoForge sends the packet, and the client handles it later with its own player.
            registration.handler().handle(received, () -> player);
        } finally {
            buffer.release();
        }
    }
}
