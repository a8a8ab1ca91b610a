// Stand-in for NeoForge's ClientPacketDistributor: payloads go out on the client's connection (encoded at once).
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send serverbound payloads while not in-game");
        }
        connection.send(new ServerboundCustomPayloadPacket(payload));
        for (CustomPacketPayload extra : payloads) {
            connection.send(new ServerboundCustomPayloadPacket(extra));
        }
    }
}
