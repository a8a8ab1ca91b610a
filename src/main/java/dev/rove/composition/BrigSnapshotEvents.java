/*
 * Server-side block event handlers that let RoveBrigEntity ships record block edits near them, or
 * cancel those edits. Both paths look for ships within 80 blocks of the target position. A
 * placement goes through only when exactly one ship's build volume contains the target and that
 * ship owns a materialized face-adjacent cell. A break goes through only when exactly one ship
 * owns the cell. In both cases the ship must also return ACCEPTED.
 */
package dev.rove.composition;

import dev.rove.entity.RoveBrigEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class BrigSnapshotEvents {
	/**
	 * The radius inflates a one-block box, so a ship entity more than 80 blocks away on any axis
	 * is never consulted.
	 */
	private static final double SHIP_QUERY_RADIUS = 80.0D;

	private BrigSnapshotEvents() {
	}

	public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		BlockPos target = event.getPos();
		List<RoveBrigEntity> relevant = relevantShips(level, target);
		if (relevant.isEmpty()) {
			return;
		}
		// Near any relevant ship, placements by non-players and multi-block placements are always
		// cancelled and never captured.
		if (!(event.getEntity() instanceof Player) || event instanceof BlockEvent.EntityMultiPlaceEvent) {
			event.setCanceled(true);
			return;
		}

		List<PlacementCandidate> candidates = new ArrayList<>();
		for (RoveBrigEntity ship : relevant) {
			BlockPos ownedNeighbor = firstOwnedNeighbor(ship, target);
			if (ship.compositionBuildVolumeContains(target) && ownedNeighbor != null) {
				candidates.add(new PlacementCandidate(ship, ownedNeighbor));
			}
		}
		// With zero candidates (inside a volume but no owned neighbour) or with overlapping ships,
		// the owner is ambiguous, so the placement is cancelled.
		if (candidates.size() != 1) {
			event.setCanceled(true);
			return;
		}

		PlacementCandidate candidate = candidates.getFirst();
		BrigBuildSnapshot.EditResult result = candidate.ship().captureCompositionPlacement(
			target,
			event.getPlacedBlock(),
			event.getBlockSnapshot().getState(),
			candidate.ownedNeighbor()
		);
		if (result != BrigBuildSnapshot.EditResult.ACCEPTED) {
			event.setCanceled(true);
		}
	}

	public static void onBreakBlock(BreakBlockEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		captureOwnedRemoval(event);
	}

	/**
	 * Returns true whenever some ship owns the position, whether or not the break was allowed, and
	 * false when the event is left untouched.
	 */
	static boolean captureOwnedRemoval(BreakBlockEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return false;
		}

		List<RoveBrigEntity> owners = level.getEntitiesOfClass(
			RoveBrigEntity.class,
			new AABB(event.getPos()).inflate(SHIP_QUERY_RADIUS),
			ship -> ship.ownsMaterializedCompositionCell(event.getPos())
		);
		if (owners.isEmpty()) {
			return false;
		}
		if (owners.size() != 1) {
			event.setCanceled(true);
			// Flags the cancelled break so that the client is notified.
			event.setNotifyClient(true);
			return true;
		}

		if (owners.getFirst().captureCompositionRemoval(event.getPos(), event.getState()) != BrigBuildSnapshot.EditResult.ACCEPTED) {
			event.setCanceled(true);
			event.setNotifyClient(true);
		}
		return true;
	}

	private static List<RoveBrigEntity> relevantShips(ServerLevel level, BlockPos target) {
		return level.getEntitiesOfClass(
			RoveBrigEntity.class,
			new AABB(target).inflate(SHIP_QUERY_RADIUS),
			ship -> ship.compositionBuildVolumeContains(target)
				|| ship.ownsMaterializedCompositionCell(target)
				|| firstOwnedNeighbor(ship, target) != null
		);
	}

	/**
	 * Returns the first owned neighbour in Direction enum order, or null if no face-adjacent cell
	 * is owned.
	 */
	private static BlockPos firstOwnedNeighbor(RoveBrigEntity ship, BlockPos target) {
		for (Direction direction : Direction.values()) {
			BlockPos neighbor = target.relative(direction);
			if (ship.ownsMaterializedCompositionCell(neighbor)) {
				return neighbor;
			}
		}
		return null;
	}

	private record PlacementCandidate(RoveBrigEntity ship, BlockPos ownedNeighbor) {
	}
}
