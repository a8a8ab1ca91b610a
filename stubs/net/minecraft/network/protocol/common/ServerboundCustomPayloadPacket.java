// Stand-in for Minecraft's ServerboundCustomPayloadPacket: the payload is encoded through its STREAM_CODEC when built.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ServerboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<ServerCommonPacketListener> {
    public ServerboundCustomPayloadPacket(CustomPacketPayload payload) {
        // Keeps only the id and encoded bytes; Minecraft's record keeps the payload object.
        this(payload.type().id(), NetworkRegistry.encode(payload, true));
    }

    @Override
    public void handle(ServerCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
