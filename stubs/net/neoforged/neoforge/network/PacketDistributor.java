// Stand-in for NeoForge's PacketDistributor: payloads go out on the player's connection (encoded at once).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload goes out as its own packet here, unlike NeoForge, which wraps several
        // payloads in one bundle packet.
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload extra : payloads) {
            player.connection.send(new ClientboundCustomPayloadPacket(extra));
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
