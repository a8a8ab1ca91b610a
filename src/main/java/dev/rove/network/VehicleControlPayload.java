/*
 * Packs a client's steering, sail and cannon intent for one vehicle into a compact packet, and on
 * the server turns it back into a ControlIntent for that vehicle. The sail command crosses the
 * wire as its enum ordinal in one byte and is mapped back in toIntent. Client and server must
 * therefore share the same SailCommand constant order.
 */
package dev.rove.network;

import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.VehicleControlSink;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server vehicle command intent. The receiver routes it through
 * {@link dev.rove.vehicle.VehicleControlSink}, which decides whether the player may control the vehicle.
 */
public record VehicleControlPayload(
        int entityId,
        boolean steerLeft,
        boolean steerRight,
        byte sailCommandCode,
        boolean fireCannon
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VehicleControlPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("rove", "vehicle_control")
    );

    /**
     * Field order here fixes the wire layout: a VarInt id, two booleans, the sail byte, then the
     * fire boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleControlPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, VehicleControlPayload::entityId,
                    ByteBufCodecs.BOOL, VehicleControlPayload::steerLeft,
                    ByteBufCodecs.BOOL, VehicleControlPayload::steerRight,
                    ByteBufCodecs.BYTE, VehicleControlPayload::sailCommandCode,
                    ByteBufCodecs.BOOL, VehicleControlPayload::fireCannon,
                    VehicleControlPayload::new
            );

    public static VehicleControlPayload from(int entityId, ControlIntent intent) {
        return new VehicleControlPayload(
                entityId,
                intent.steerLeft(),
                intent.steerRight(),
                (byte) intent.sailCommand().ordinal(),
                intent.fireCannon()
        );
    }

    @Override
    public CustomPacketPayload.Type<VehicleControlPayload> type() {
        return TYPE;
    }

    static void handle(VehicleControlPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            routeOnServer(payload, player);
            return;
        }
    }

    /**
     * Checks come before decoding: the entity must be a VehicleControlSink that accepts this
     * player, and only then is the intent built. Any failure returns false without touching the
     * vehicle.
     */
    static boolean routeOnServer(VehicleControlPayload payload, ServerPlayer player) {
        if (payload == null
                || player == null
                || payload.entityId() < 0) {
            return false;
        }
        Entity entity = player.level().getEntity(payload.entityId());
        if (!(entity instanceof VehicleControlSink sink)
                || !sink.acceptsControlFrom(player)) {
            return false;
        }
        ControlIntent intent = payload.toIntent();
        if (intent == null) {
            return false;
        }
        sink.acceptControl(player, intent, player.level().getGameTime());
        return true;
    }

    ControlIntent toIntent() {
        ControlIntent.SailCommand[] values = ControlIntent.SailCommand.values();
        // Reading the byte unsigned keeps negative bytes from indexing the array. A raw -1 becomes
        // 255, and any code at or above the number of SailCommand constants falls back to NONE
        // instead of throwing.
        int code = Byte.toUnsignedInt(sailCommandCode);
        ControlIntent.SailCommand command =
                code < values.length ? values[code] : ControlIntent.SailCommand.NONE;
        // A toggle command is not accepted from the network
        if (command == ControlIntent.SailCommand.TOGGLE) {
            return null;
        }
        return new ControlIntent(steerLeft, steerRight, command, fireCannon);
    }
}
