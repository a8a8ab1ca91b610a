/*
 * Pushes a brig's current snapshot to a server player as soon as that player starts tracking the
 * brig entity; any other tracker or target type is ignored.
 */
package dev.rove.network;

import dev.rove.entity.RoveBrigEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class BrigSnapshotSync {
    private BrigSnapshotSync() {
    }

    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof RoveBrigEntity brig) {
            brig.sendSnapshotTo(player);
        }
    }
}
