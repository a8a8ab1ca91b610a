// Stand-in for NeoForge's PacketDistributor: clientbound sends go to a sink the game layer's loopback sets.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sink = (player, payload) -> {
    };

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.accept(player, payload);
        for (CustomPacketPayload extra : payloads) {
            sink.accept(player, extra);
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
