/*
 * Carries two kinds of weapon request from client to server: switching a vehicle's active fire
 * group, or nudging one group's elevation up or down by a degree. Each request is an entity id, an
 * action byte and a fire group id string. The server resolves the action first, then the entity,
 * and hands the request to a RuntimeArmedVehicle.
 */
package dev.rove.network;

import dev.rove.entity.RuntimeArmedVehicle;
import dev.rove.platform.runtime.WeaponFireGroup;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-to-server fire-group toggle and elevation intent. */
public record WeaponControlPayload(
        int entityId,
        byte actionCode,
        String fireGroupId
) implements CustomPacketPayload {
    private static final int MAX_FIRE_GROUP_ID_LENGTH = 16;
    /**
     * Caps the decoded id at 16 characters, the same limit the constructor enforces, so an
     * oversized string is refused during decoding.
     */
    private static final StreamCodec<ByteBuf, String> FIRE_GROUP_ID_CODEC =
            ByteBufCodecs.stringUtf8(MAX_FIRE_GROUP_ID_LENGTH);

    public static final CustomPacketPayload.Type<WeaponControlPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "weapon_control")
    );

    public static final StreamCodec<FriendlyByteBuf, WeaponControlPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WeaponControlPayload::entityId,
                    ByteBufCodecs.BYTE, WeaponControlPayload::actionCode,
                    FIRE_GROUP_ID_CODEC, WeaponControlPayload::fireGroupId,
                    WeaponControlPayload::new
            );

    /**
     * Decoding builds records through this constructor too, so a null id or one longer than 16
     * characters throws here, both for client code and for incoming packets.
     */
    public WeaponControlPayload {
        if (fireGroupId == null || fireGroupId.length() > MAX_FIRE_GROUP_ID_LENGTH) {
            throw new IllegalArgumentException("bounded fire group identifier is required");
        }
    }

    public static WeaponControlPayload toggleGroup(int entityId) {
        // A toggle carries an empty group id, and routeOnServer refuses a toggle whose id is
        // anything else.
        return new WeaponControlPayload(entityId, Action.TOGGLE_GROUP.code(), "");
    }

    public static WeaponControlPayload elevationUp(int entityId, String fireGroupId) {
        return new WeaponControlPayload(entityId, Action.ELEVATION_UP.code(), fireGroupId);
    }

    public static WeaponControlPayload elevationDown(int entityId, String fireGroupId) {
        return new WeaponControlPayload(entityId, Action.ELEVATION_DOWN.code(), fireGroupId);
    }

    @Override
    public CustomPacketPayload.Type<WeaponControlPayload> type() {
        return TYPE;
    }

    static void handle(WeaponControlPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            routeOnServer(payload, player);
        }
    }

    static boolean routeOnServer(WeaponControlPayload payload, ServerPlayer player) {
        if (payload == null || player == null || payload.entityId() < 0) {
            return false;
        }
        Action action = Action.fromCode(payload.actionCode()).orElse(null);
        if (action == null) {
            return false;
        }
        Entity entity = player.level().getEntity(payload.entityId());
        if (!(entity instanceof RuntimeArmedVehicle armedVehicle)) {
            return false;
        }
        if (action == Action.TOGGLE_GROUP) {
            // The isEmpty test runs first, so a toggle with a non-empty id returns false without
            // calling the vehicle.
            return payload.fireGroupId().isEmpty() && armedVehicle.toggleActiveFireGroup(player);
        }
        // An id that names no WeaponFireGroup gives false. Otherwise the action's delta is passed
        // in degrees: +1 for ELEVATION_UP or -1 for ELEVATION_DOWN.
        WeaponFireGroup group = WeaponFireGroup.fromStableId(payload.fireGroupId()).orElse(null);
        return group != null && armedVehicle.adjustWeaponGroupElevation(
                player,
                group,
                action.deltaDegrees()
        );
    }

    /**
     * The byte codes are the wire values matched by fromCode, so client and server must agree on
     * them.
     */
    public enum Action {
        TOGGLE_GROUP((byte) 0, 0.0),
        ELEVATION_UP((byte) 1, 1.0),
        ELEVATION_DOWN((byte) 2, -1.0);

        private final byte code;
        private final double deltaDegrees;

        Action(byte code, double deltaDegrees) {
            this.code = code;
            this.deltaDegrees = deltaDegrees;
        }

        public byte code() {
            return code;
        }

        public double deltaDegrees() {
            return deltaDegrees;
        }

        /**
         * Runs a linear search over the constants. An unknown byte, such as 3, yields an empty
         * Optional, which routeOnServer treats as a rejected request.
         */
        public static Optional<Action> fromCode(byte code) {
            for (Action action : values()) {
                if (action.code == code) {
                    return Optional.of(action);
                }
            }
            return Optional.empty();
        }
    }
}
