// Stand-in for Minecraft's ClientboundCustomPayloadPacket: the payload is encoded through its STREAM_CODEC when built.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ClientboundCustomPayloadPacket(Identifier id, byte[] data) implements Packet<ClientCommonPacketListener> {
    public ClientboundCustomPayloadPacket(CustomPacketPayload payload) {
        // Keeps only the id and encoded bytes; Minecraft's record keeps the payload object.
        this(payload.type().id(), NetworkRegistry.encode(payload, false));
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
