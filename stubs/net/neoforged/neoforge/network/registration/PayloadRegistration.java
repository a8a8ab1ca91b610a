// Stand-in for NeoForge's PayloadRegistration: one registered payload type with its codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record PayloadRegistration<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        boolean serverbound,
        String version) {

    public PayloadRegistration<T> withHandler(IPayloadHandler<T> newHandler) {
        return new PayloadRegistration<>(type, codec, newHandler, serverbound, version);
    }

    @SuppressWarnings("unchecked")
    public void encode(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
        codec.encode(buffer, (T) payload);
    }

    public T decode(RegistryFriendlyByteBuf buffer) {
        return codec.decode(buffer);
    }

    @SuppressWarnings("unchecked")
    public void handle(CustomPacketPayload payload, IPayloadContext context) {
        if (handler == null) {
            throw new IllegalStateException("No handler registered for payload " + type.id());
        }
        handler.handle((T) payload, context);
    }
}
