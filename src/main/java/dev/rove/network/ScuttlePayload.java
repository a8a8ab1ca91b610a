/*
 * Carries a scuttle request from client to server as a single entity id. On the server, the id is
 * resolved to a ship, and the request is handed over with the current game time.
 */
package dev.rove.network;

import dev.rove.vehicle.ScuttleCapableShip;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server request to scuttle a ship.
 * Only a non-negative entity id is accepted; the ship decides whether the player may scuttle it.
 */
public record ScuttlePayload(int entityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ScuttlePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "scuttle")
    );

    /**
     * The id travels as a VarInt, so small ids take fewer bytes; a negative id still decodes and
     * is rejected only in routeOnServer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScuttlePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ScuttlePayload::entityId,
                    ScuttlePayload::new
            );

    public static ScuttlePayload from(int entityId) {
        return new ScuttlePayload(entityId);
    }

    @Override
    public CustomPacketPayload.Type<ScuttlePayload> type() {
        return TYPE;
    }

    /**
     * Only a server-side player context routes the request; the boolean result is discarded here.
     */
    static void handle(ScuttlePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            routeOnServer(payload, player);
        }
    }

    /**
     * Returns true only when the ship takes the request. Each of these gives false: a null
     * argument, a negative id, an id with no entity in the player's level, an entity that is not a
     * ScuttleCapableShip, or a ship refusing this player.
     */
    static boolean routeOnServer(ScuttlePayload payload, ServerPlayer player) {
        if (payload == null
                || player == null
                || payload.entityId < 0) {
            return false;
        }
        Entity entity = player.level().getEntity(payload.entityId);
        if (!(entity instanceof ScuttleCapableShip vehicle)
                || !vehicle.acceptsScuttleFrom(player)) {
            return false;
        }
        vehicle.acceptScuttle(player, player.level().getGameTime());
        return true;
    }
}
