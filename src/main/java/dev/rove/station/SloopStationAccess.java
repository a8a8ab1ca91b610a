/*
 * Sends main-hand right-clicks on blocks to the one sloop within reach that reports a station at
 * the clicked position. Sneaking first tries the helm inspection. If that passes, or the player is
 * not sneaking, the click tries to occupy the station. Both lookups search for sloops the same
 * way: no owner passes, so vanilla handling continues, and two or more owners fail. Any result
 * other than PASS cancels the event and becomes its cancellation result.
 */
package dev.rove.station;

import dev.rove.entity.RoveSloopEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Routes right-clicks on sloop station blocks to the owning sloop. Only the
 * main hand is considered and a non-pass result cancels the vanilla block
 * interaction.
 */
public final class SloopStationAccess {
    /** Search radius around the clicked block for the owning sloop. */
    private static final double OWNER_SEARCH_RADIUS = 24.0;

    private SloopStationAccess() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks return without cancelling, so vanilla keeps handling them.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Sneaking first tries the helm inspection; anything it passes on
        // falls through to occupying the station.
        InteractionResult result = event.getEntity().isSecondaryUseActive()
                ? tryInspectHelm(event.getEntity(), event.getPos())
                : InteractionResult.PASS;
        if (result == InteractionResult.PASS) {
            result = tryOccupy(event.getEntity(), event.getPos());
        }
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    public static InteractionResult tryOccupy(Player player, BlockPos interactionBlock) {
        // A one-block box inflated by 24 on every side makes a 49-block cube centred on the click.
        // The filter keeps only sloops that claim this exact block.
        List<RoveSloopEntity> owners = player.level().getEntitiesOfClass(
                RoveSloopEntity.class,
                new AABB(interactionBlock).inflate(OWNER_SEARCH_RADIUS),
                candidate -> candidate.stationAt(interactionBlock) != null);
        if (owners.isEmpty()) {
            return InteractionResult.PASS;
        }
        // When two ships claim the block, the click fails rather than picking one.
        if (owners.size() != 1) {
            return InteractionResult.FAIL;
        }
        RoveSloopEntity ship = owners.getFirst();
        SloopStationAuthority.Station station = ship.stationAt(interactionBlock);
        if (station == null) {
            return InteractionResult.FAIL;
        }
        // The client reports success without changing state. Only the server asks the ship to seat
        // the player.
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        return ship.tryOccupyStation(player, station);
    }

    /**
     * Sneak-click inspection at the helm. Clicks on any other station pass.
     */
    public static InteractionResult tryInspectHelm(Player player, BlockPos interactionBlock) {
        // Null input gives FAIL, which is not PASS, so the handler then skips tryOccupy.
        if (player == null || interactionBlock == null) {
            return InteractionResult.FAIL;
        }
        List<RoveSloopEntity> owners = player.level().getEntitiesOfClass(
                RoveSloopEntity.class,
                new AABB(interactionBlock).inflate(OWNER_SEARCH_RADIUS),
                candidate -> candidate.stationAt(interactionBlock) != null);
        if (owners.isEmpty()) {
            return InteractionResult.PASS;
        }
        if (owners.size() != 1) {
            return InteractionResult.FAIL;
        }
        RoveSloopEntity ship = owners.getFirst();
        SloopStationAuthority.Station station = ship.stationAt(interactionBlock);
        // Sneak-clicks on any other station pass, so they fall through to occupying it.
        if (station == SloopStationAuthority.Station.RAISED_CONTROL) {
            return ship.inspectIntegrityAtHelm(player, station);
        }
        return InteractionResult.PASS;
    }
}
