/*
 * Reports ship departures that failed or were reconciled through two channels. Each report writes
 * a warning to the mod log with the ship's entity type key, entity id, status and position. When a
 * controlling player is given, that player also gets a translatable chat message built from the
 * same values. The message builders are package-visible and can be called without logging.
 */
package dev.rove.entity;

import dev.rove.RoveMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

final class LifecycleTransitionDiagnostics {
    private LifecycleTransitionDiagnostics() {
    }

    static void reportDepartureFailure(
            Entity ship,
            @Nullable ServerPlayer controller,
            Enum<?> status,
            BlockPos position) {
        // The enum constant's declared name is used instead of toString. The log line and the chat
        // message therefore show the same fixed text even if the enum overrides toString.
        var stableStatus = status.name();
        RoveMod.LOGGER.warn(
                "Rove departure transition failed: ship={} entity_id={} status={} position={}",
                BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()),
                ship.getId(),
                stableStatus,
                position.toShortString());
        // A null controller skips only the chat message; the log warning is still written.
        if (controller != null) {
            controller.sendSystemMessage(message(stableStatus, position));
        }
    }

    /**
     * Translation arguments are the status name followed by X, Y and Z as separate integers, so
     * the language entry's placeholders must follow that order.
     */
    static Component message(String stableStatus, BlockPos position) {
        return Component.translatable(
                "message.rove.departure.failed",
                stableStatus,
                position.getX(),
                position.getY(),
                position.getZ());
    }

    static void reportDepartureReconciliation(
            Entity ship,
            @Nullable ServerPlayer controller,
            int reconciledCells,
            BlockPos firstPosition) {
        // The status field is always the SUCCESS_RECONCILED constant name from the lifecycle core,
        // so this line has the same shape as the failure warning.
        RoveMod.LOGGER.warn(
                "Rove departure reconciled owned snapshot: ship={} entity_id={} status={} cells={} first_position={}",
                BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()),
                ship.getId(),
                FleetBlockLifecycleCore.Status.SUCCESS_RECONCILED.name(),
                reconciledCells,
                firstPosition.toShortString());
        if (controller != null) {
            controller.sendSystemMessage(reconciliationMessage(reconciledCells, firstPosition));
        }
    }

    static Component reconciliationMessage(int reconciledCells, BlockPos firstPosition) {
        // Arguments are the reconciled cell count, then the first position's X, Y and Z.
        return Component.translatable(
                "message.rove.departure.reconciled",
                reconciledCells,
                firstPosition.getX(),
                firstPosition.getY(),
                firstPosition.getZ());
    }
}
