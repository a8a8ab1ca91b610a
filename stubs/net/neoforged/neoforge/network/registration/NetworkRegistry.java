// Stand-in for NeoForge's NetworkRegistry: the table of registered payloads.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<Identifier, PayloadRegistration<?>> SERVERBOUND = new ConcurrentHashMap<>();
    private static final Map<Identifier, PayloadRegistration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(PayloadRegistration<?> registration) {
        Map<Identifier, PayloadRegistration<?>> table = registration.serverbound() ? SERVERBOUND : CLIENTBOUND;
        if (table.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " registered twice");
        }
    }

    // Used by the client payload-handler event to attach the handler of a playToClient(type, codec) registration.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void setClientHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        PayloadRegistration<T> registration = (PayloadRegistration<T>) CLIENTBOUND.get(type.id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + type.id() + " is not registered as clientbound");
        }
        CLIENTBOUND.put(type.id(), registration.withHandler(handler));
    }

    // A connected loopback client knows every registered channel.
    public static boolean hasChannel(ServerCommonPacketListener listener, Identifier id) {
        // Any registration in either direction counts here, whereas NeoForge checks the channels
        // negotiated with that connection.
        return listener instanceof ServerGamePacketListenerImpl game && game.connection.isConnected()
                && (CLIENTBOUND.containsKey(id) || SERVERBOUND.containsKey(id));
    }

    private static PayloadRegistration<?> registration(Identifier id, boolean serverbound) {
        PayloadRegistration<?> registration = (serverbound ? SERVERBOUND : CLIENTBOUND).get(id);
        if (registration == null) {
            throw new IllegalStateException("Payload " + id + " is not registered as " + (serverbound ? "serverbound" : "clientbound"));
        }
        return registration;
    }

    public static byte[] encode(CustomPacketPayload payload, boolean serverbound) {
        // Both encode and handle use empty registry access, so codecs that need registry entries
        // cannot resolve them; in the game, play payload buffers carry the connection's
        // registries.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        registration(payload.type().id(), serverbound).encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    // Decodes the bytes with the registered codec (all of them must be read) and runs the handler.
    public static void handle(Identifier id, byte[] data, boolean serverbound, IPayloadContext context) {
        PayloadRegistration<?> registration = registration(id, serverbound);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), RegistryAccess.EMPTY);
        CustomPacketPayload payload = registration.decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        registration.handle(payload, context);
    }
}
