// Stand-in for NeoForge's ClientPacketDistributor: serverbound sends go to a sink the game layer's loopback sets.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    public static volatile Consumer<CustomPacketPayload> sink = payload -> {
    };

    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.accept(payload);
        for (CustomPacketPayload extra : payloads) {
            sink.accept(extra);
        }
    }
}
