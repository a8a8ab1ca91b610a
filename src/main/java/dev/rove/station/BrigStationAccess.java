/*
 * Handles main-hand right-clicks on blocks that belong to a Brig station. When the player is
 * sneaking, helm inspection is tried first, and a PASS from it falls through to occupying the
 * clicked station. Both paths look for brig entities within 32 blocks that map the block to a
 * station. No owner gives PASS, so normal block handling continues, and two or more owners give
 * FAIL. Any result other than PASS cancels the event and reports that result.
 */
package dev.rove.station;

import dev.rove.entity.RoveBrigEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-click entry point for occupying Brig stations and inspecting the helm.
 */
public final class BrigStationAccess {
    private static final double OWNER_SEARCH_RADIUS = 32.0;

    private BrigStationAccess() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand events are ignored so a single click is not handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        InteractionResult result = event.getEntity().isSecondaryUseActive()
                ? tryInspectHelm(event.getEntity(), event.getPos())
                : InteractionResult.PASS;
        // Sneaking on a cannon station or on no station passes here, so occupying is still tried.
        if (result == InteractionResult.PASS) result = tryOccupy(event.getEntity(), event.getPos());
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    public static InteractionResult tryOccupy(Player player, BlockPos interactionBlock) {
        if (player == null || interactionBlock == null) return InteractionResult.FAIL;
        // The search box is the clicked block grown by 32 blocks on every side, and only ships
        // whose stationAt maps this exact block are kept.
        var owners = player.level().getEntitiesOfClass(RoveBrigEntity.class,
                new AABB(interactionBlock).inflate(OWNER_SEARCH_RADIUS), ship -> ship.stationAt(interactionBlock) != null);
        if (owners.isEmpty()) return InteractionResult.PASS;
        // Two ships claiming the same block is ambiguous, so nothing is occupied.
        if (owners.size() != 1) return InteractionResult.FAIL;
        RoveBrigEntity ship = owners.getFirst();
        BrigStation station = ship.stationAt(interactionBlock);
        if (station == null) return InteractionResult.FAIL;
        // The client reports success without changing anything; only the server calls
        // tryOccupyStation and decides the real outcome.
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        return ship.tryOccupyStation(player, station);
    }

    public static InteractionResult tryInspectHelm(Player player, BlockPos interactionBlock) {
        if (player == null || interactionBlock == null) return InteractionResult.FAIL;
        var owners = player.level().getEntitiesOfClass(RoveBrigEntity.class,
                new AABB(interactionBlock).inflate(OWNER_SEARCH_RADIUS), ship -> ship.stationAt(interactionBlock) != null);
        if (owners.isEmpty()) return InteractionResult.PASS;
        if (owners.size() != 1) return InteractionResult.FAIL;

        RoveBrigEntity ship = owners.getFirst();
        BrigStation station = ship.stationAt(interactionBlock);
        // A non-helm station gives PASS so the caller falls back to occupying that station.
        if (station != BrigStation.HELM) return InteractionResult.PASS;
        return ship.inspectIntegrityAtHelm(player, station);
    }
}
