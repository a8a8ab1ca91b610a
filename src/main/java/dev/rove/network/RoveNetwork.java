/*
 * Registers all of the mod's custom payloads on one channel version. Four of them are sent by
 * clients to the server, and three are snapshots the server sends to clients. Each server-bound
 * handler passes its packet to that payload's own routing.
 */
package dev.rove.network;

import dev.rove.localmap.LocalMapSnapshotPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RoveNetwork {
    /**
     * This string is given to event.registrar, so both sides must carry the same version for these
     * payloads to be used.
     */
    public static final String PROTOCOL_VERSION = "sloop-alpha-1";

    private RoveNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        registrar.playToServer(
                VehicleControlPayload.TYPE,
                VehicleControlPayload.STREAM_CODEC,
                VehicleControlPayload::handle
        );
        registrar.playToServer(
                ScuttlePayload.TYPE,
                ScuttlePayload.STREAM_CODEC,
                ScuttlePayload::handle
        );
        registrar.playToServer(
                WeaponStationFirePayload.TYPE,
                WeaponStationFirePayload.STREAM_CODEC,
                WeaponStationFirePayload::handle
        );
        registrar.playToServer(
                WeaponControlPayload.TYPE,
                WeaponControlPayload.STREAM_CODEC,
                WeaponControlPayload::handle
        );
        registrar.playToClient(
                SloopSnapshotPayload.TYPE,
                SloopSnapshotPayload.STREAM_CODEC,
                SloopSnapshotPayload::handle
        );
        registrar.playToClient(
                BrigSnapshotPayload.TYPE,
                BrigSnapshotPayload.STREAM_CODEC,
                BrigSnapshotPayload::handle
        );
        // Unlike the other two snapshots, this one is registered with only its type and codec, so
        // this call attaches no handler.
        registrar.playToClient(
                LocalMapSnapshotPayload.TYPE,
                LocalMapSnapshotPayload.STREAM_CODEC
        );
    }
}
