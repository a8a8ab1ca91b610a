/*
 * When a server player starts tracking a sloop entity, onStartTracking asks that sloop to send its
 * snapshot to the player; events with any other tracker or target are ignored.
 */
package dev.rove.network;

import dev.rove.entity.RoveSloopEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class SloopSnapshotSync {
    private SloopSnapshotSync() {
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof RoveSloopEntity sloop) {
            sloop.sendSnapshotTo(player);
        }
    }
}
