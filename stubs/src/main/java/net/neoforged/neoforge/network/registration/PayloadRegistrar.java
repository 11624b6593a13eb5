/* Stand-in for NeoForge 21.1's PayloadRegistrar: keeps each play-to-client payload's codec and
 * client handler, which PacketDistributor uses. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    private final String version;

    public PayloadRegistrar(final String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            final CustomPacketPayload.Type<T> type, final StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            final IPayloadHandler<T> handler) {
        // The version is only stored; NeoForge also checks it against the other side when a
        // connection is negotiated.
        CLIENTBOUND.put(type, new Registration<>(this.version, codec, handler));
        return this;
    }

    public static Registration<?> clientbound(final CustomPacketPayload.Type<?> type) {
        final Registration<?> registration = CLIENTBOUND.get(type);
        if (registration == null) throw new IllegalStateException("No play-to-client payload registered as " + type.id());
        return registration;
    }

    public record Registration<T extends CustomPacketPayload>(
            String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
