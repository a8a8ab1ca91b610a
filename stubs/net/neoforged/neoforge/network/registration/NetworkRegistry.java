// Stand-in for NeoForge's NetworkRegistry: the table of registered payloads.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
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

    public static PayloadRegistration<?> serverbound(Identifier id) {
        return SERVERBOUND.get(id);
    }

    public static PayloadRegistration<?> clientbound(Identifier id) {
        return CLIENTBOUND.get(id);
    }

    // Loopback: a connected client knows every registered channel.
    public static boolean hasChannel(ServerCommonPacketListener listener, Identifier id) {
        return listener != null && (CLIENTBOUND.containsKey(id) || SERVERBOUND.containsKey(id));
    }
}
