/*
 * Server-side handlers that decide whether block placements and breaks near RoveSloopEntity ships
 * go ahead, canceling the event when they don't. A placement is allowed only if exactly one nearby
 * ship has the target inside its build volume and owns an adjacent cell; that ship then records
 * the placement. A break is handed to the single ship that owns the broken cell. Events outside a
 * ServerLevel are ignored.
 */
package dev.rove.composition;

import dev.rove.entity.RoveSloopEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Routes block placements and breaks near materialized Sloops to the owning ship. */
public final class SloopSnapshotEvents {
	/**
	 * Distance in blocks by which the target's box grows on every side for entity queries, so
	 * ships beyond it are never considered.
	 */
	private static final double SHIP_QUERY_RADIUS = 40.0;

	private SloopSnapshotEvents() {}

	public static void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		var target = event.getPos();
		var relevant = relevantShips(level, target);
		if (relevant.isEmpty()) {
			return;
		}
		// Once any ship is relevant, non-player placers and multi-block placements are refused
		// outright.
		if (!(event.getEntity() instanceof Player)
				|| event instanceof BlockEvent.EntityMultiPlaceEvent) {
			event.setCanceled(true);
			return;
		}
		var candidates = new ArrayList<PlacementCandidate>();
		for (var ship : relevant) {
			var ownedNeighbor = firstOwnedNeighbor(ship, target);
			if (ship.snapshotBuildVolumeContains(target) && ownedNeighbor != null) {
				candidates.add(new PlacementCandidate(ship, ownedNeighbor));
			}
		}
		// No candidate means no ship can take the block, and several mean ownership is ambiguous,
		// so both cases cancel.
		if (candidates.size() != 1) {
			event.setCanceled(true);
			return;
		}
		var candidate = candidates.getFirst();
		var result = candidate.ship().captureSnapshotPlacement(
				target,
				event.getPlacedBlock(),
				event.getBlockSnapshot().getState(),
				candidate.ownedNeighbor());
		if (result != SloopBuildSnapshot.EditResult.ACCEPTED) {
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
	 * Returns true whenever some ship owns the cell, whether or not the break was allowed, and
	 * false when no ship owns it.
	 */
	static boolean captureOwnedRemoval(BreakBlockEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		var owners = level.getEntitiesOfClass(
				RoveSloopEntity.class,
				new AABB(event.getPos()).inflate(SHIP_QUERY_RADIUS),
				ship -> ship.ownsMaterializedSnapshotCell(event.getPos()));
		if (owners.isEmpty()) {
			return false;
		}
		// A cell claimed by more than one ship, or a removal the owner rejects, cancels the break
		// and sets client notification.
		if (owners.size() != 1
				|| owners.getFirst().captureSnapshotRemoval(event.getPos(), event.getState())
						!= SloopBuildSnapshot.EditResult.ACCEPTED) {
			event.setCanceled(true);
			event.setNotifyClient(true);
		}
		return true;
	}

	private static List<RoveSloopEntity> relevantShips(ServerLevel level, BlockPos target) {
		return level.getEntitiesOfClass(
				RoveSloopEntity.class,
				new AABB(target).inflate(SHIP_QUERY_RADIUS),
				ship -> ship.snapshotBuildVolumeContains(target)
						|| ship.ownsMaterializedSnapshotCell(target)
						|| firstOwnedNeighbor(ship, target) != null);
	}

	private static BlockPos firstOwnedNeighbor(RoveSloopEntity ship, BlockPos target) {
		// The six faces are checked in Direction.values() order, and the first owned neighbor
		// found is returned.
		for (Direction direction : Direction.values()) {
			BlockPos neighbor = target.relative(direction);
			if (ship.ownsMaterializedSnapshotCell(neighbor)) {
				return neighbor;
			}
		}
		return null;
	}

	private record PlacementCandidate(RoveSloopEntity ship, BlockPos ownedNeighbor) {}
}
