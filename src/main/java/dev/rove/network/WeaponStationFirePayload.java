/*
 * Asks the server to fire one named weapon on an armed vehicle. The client sends the vehicle's
 * entity id and a weapon id. The server validates both, then asks the vehicle to queue the shot
 * with the current game time.
 */
package dev.rove.network;

import dev.rove.entity.RuntimeArmedVehicle;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponStationFirePayload(
        int entityId,
        String weaponId
) implements CustomPacketPayload {
    /**
     * Bounds the weapon id in two places: in the codec, where a longer string fails to decode, and
     * again in routeOnServer.
     */
    private static final int MAX_WEAPON_ID_LENGTH = 256;
    private static final StreamCodec<ByteBuf, String> WEAPON_ID_CODEC =
            ByteBufCodecs.stringUtf8(MAX_WEAPON_ID_LENGTH);

    public static final CustomPacketPayload.Type<WeaponStationFirePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "weapon_station_fire")
    );

    public static final StreamCodec<FriendlyByteBuf, WeaponStationFirePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WeaponStationFirePayload::entityId,
                    WEAPON_ID_CODEC, WeaponStationFirePayload::weaponId,
                    WeaponStationFirePayload::new
            );

    public static WeaponStationFirePayload from(int entityId, String weaponId) {
        return new WeaponStationFirePayload(entityId, weaponId);
    }

    @Override
    public CustomPacketPayload.Type<WeaponStationFirePayload> type() {
        return TYPE;
    }

    static void handle(WeaponStationFirePayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            routeOnServer(payload, player);
        }
    }

    /**
     * Returns false on any rejected input without touching an entity.
     */
    static boolean routeOnServer(WeaponStationFirePayload payload, ServerPlayer player) {
        if (payload == null || player == null) {
            return false;
        }
        // The length check repeats the codec's limit, so payloads built through from, which skip
        // decoding, are held to it too. A blank id and a level that is not a ServerLevel are also
        // rejected here.
        if (payload.entityId() < 0
                || payload.weaponId() == null
                || payload.weaponId().isBlank()
                || payload.weaponId().length() > MAX_WEAPON_ID_LENGTH
                || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        Entity entity = level.getEntity(payload.entityId());
        if (!(entity instanceof RuntimeArmedVehicle armedVehicle)) {
            return false;
        }
        // The vehicle decides whether the fire is queued, and its answer becomes the result; this
        // method itself fires nothing.
        return armedVehicle.queueRuntimeWeaponFire(
                level,
                player,
                payload.weaponId(),
                level.getGameTime()
        );
    }
}
