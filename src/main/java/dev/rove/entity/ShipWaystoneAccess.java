/*
 * Connects sloops and the brig and galleon hull profiles of RoveBrigEntity to the optional
 * waystone integration through a bell at a fixed ship-local cell. The refresh method maps that
 * cell to world space, searches nearby deck cells for an arrival spot, and pushes the bell,
 * arrival, facing and name to OptionalShipWaystones. A sneaking main-hand right-click on a bell
 * finds the single anchored ship that owns it, refreshes it and opens the waystone screen. Join
 * events schedule a refresh for ships without a binding, and leave events drop the binding when
 * the ship is destroyed.
 */
package dev.rove.entity;

import dev.rove.compat.OptionalShipWaystones;
import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class ShipWaystoneAccess {
	private ShipWaystoneAccess() {
	}

	/**
	 * A null result marks an entity with no waystone bell, which every public entry point uses as
	 * its first filter; brigs with any other hull profile also get null.
	 */
	public static BlockPos localBell(Entity ship) {
		if (ship instanceof RoveSloopEntity) {
			return new BlockPos(0, 5, -2);
		}
		if (ship instanceof RoveBrigEntity brig) {
			if (brig.hullProfile() == ArmedShipHullProfile.BRIG) {
				return new BlockPos(0, 6, -5);
			}
			if (brig.hullProfile() == ArmedShipHullProfile.GALLEON) {
				return new BlockPos(-1, 5, 7);
			}
		}
		return null;
	}

	private static BlockPos worldBell(Entity ship) {
		BlockPos local = localBell(ship);
		if (local == null) {
			return null;
		}
		// The cast to RoveBrigEntity holds because localBell is non-null only for sloops and
		// brigs.
		return ship instanceof RoveSloopEntity s ? s.snapshotWorldPosition(local)
				: ((RoveBrigEntity) ship).compositionWorldPosition(local);
	}

	/**
	 * A sloop counts only while anchored and not sinking, a brig only while its composition is
	 * materialized and not sinking; null or removed entities never count.
	 */
	private static boolean anchored(Entity ship) {
		return ship != null && !ship.isRemoved() && (ship instanceof RoveSloopEntity s
				? s.isAnchored() && !s.isSinking()
				: ship instanceof RoveBrigEntity b && b.isCompositionMaterialized() && !b.isSinking());
	}

	private static boolean owns(Entity ship, BlockPos pos) {
		return ship instanceof RoveSloopEntity s ? s.ownsMaterializedSnapshotCell(pos)
				: ship instanceof RoveBrigEntity b && b.ownsMaterializedCompositionCell(pos);
	}

	private static boolean safeArrival(ServerLevel level, Entity ship, BlockPos pos) {
		// The cell below must belong to this ship, so an arrival always stands on the ship's own
		// blocks.
		return owns(ship, pos.below()) && safeArrivalBlocks(level, pos);
	}

	private static boolean safeArrivalBlocks(ServerLevel level, BlockPos pos) {
		// All three cells (floor, feet, head) must be in loaded chunks before any block state is
		// read.
		if (!RoveLoadedChunkAccess.contains(level, pos) || !RoveLoadedChunkAccess.contains(level, pos.above())
				|| !RoveLoadedChunkAccess.contains(level, pos.below())) {
			return false;
		}
		if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
			return false;
		}
		if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty()) {
			return false;
		}
		// Tests a 0.6 by 1.8 player-sized box centred in the cell; for pos (10, 64, -3) it spans x
		// 10.2 to 10.8, y 64 to 65.8 and z -2.8 to -2.2.
		return !level.getBlockCollisions(null, new AABB(pos.getX() + .2, pos.getY(), pos.getZ() + .2,
				pos.getX() + .8, pos.getY() + 1.8, pos.getZ() + .8)).iterator().hasNext();
	}

	/**
	 * Checks a stored binding without looking up the ship; distSqr of 36 allows up to 6 blocks, so
	 * an offset of (4, -2, 4) gives 16 + 4 + 16 = 36 and passes, while (5, 0, 4) gives 41 and
	 * fails.
	 */
	public static boolean validPersistedDestination(ServerLevel level, BlockPos bell, BlockPos arrival) {
		return RoveLoadedChunkAccess.contains(level, bell) && level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL) && arrival.distSqr(bell) <= 36.0 && safeArrivalBlocks(level, arrival);
	}

	public static boolean validDestination(ServerLevel level, UUID shipId, BlockPos bell, BlockPos arrival) {
		// The ship must be loaded in this level, and the stored bell must still equal its current
		// world bell.
		Entity ship = level.getEntity(shipId);
		return anchored(ship) && bell.equals(worldBell(ship)) && owns(ship, bell)
				&& RoveLoadedChunkAccess.contains(level, bell)
				&& level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL)
				&& arrival.distSqr(bell) <= 36.0 && safeArrival(level, ship, arrival);
	}

	public static void refresh(Entity ship) {
		// Returns early when the integration is absent, on the client, or for entities without a
		// bell.
		if (!OptionalShipWaystones.available() || !(ship.level() instanceof ServerLevel level) || localBell(ship) == null) {
			return;
		}
		BlockPos bell = worldBell(ship);
		BlockPos arrival = null;
		if (anchored(ship) && owns(ship, bell) && RoveLoadedChunkAccess.contains(level, bell)
				&& level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL)) {
			// search square rings around the bell, nearest ring first
			for (int radius = 1; radius <= 4 && arrival == null; radius++) {
				// Within a ring, the bell's own level is tried first, then one below, one above
				// and two below.
				for (int dy : new int[] { 0, -1, 1, -2 }) {
					for (int dx = -radius; dx <= radius; dx++) {
						for (int dz = -radius; dz <= radius; dz++) {
							// The arrival check keeps the first hit in scan order, since the inner
							// loops do not stop early.
							if (arrival == null && Math.max(Math.abs(dx), Math.abs(dz)) == radius) {
								BlockPos candidate = bell.offset(dx, dy, dz);
								if (safeArrival(level, ship, candidate)) {
									arrival = candidate;
								}
							}
						}
					}
				}
			}
		}
		// Uses the bell's facing when the bell block is present and loaded, otherwise falls back
		// to NORTH.
		Direction facing = RoveLoadedChunkAccess.contains(level, bell)
				&& level.getBlockState(bell).is(net.minecraft.world.level.block.Blocks.BELL)
				? level.getBlockState(bell).getValue(net.minecraft.world.level.block.BellBlock.FACING)
				: Direction.NORTH;
		// Without an arrival spot the bell position is sent in its place, and the boolean is true
		// only when the ship is anchored and a spot was found.
		OptionalShipWaystones.update(level, ship.getUUID(), bell, arrival == null ? bell : arrival, facing,
				anchored(ship) && arrival != null, ship.getName().getString());
	}

	public static InteractionResult tryUse(ServerPlayer player, BlockPos pos) {
		// Only a sneaking use on a bell is handled; everything else passes through to normal block
		// use.
		if (!OptionalShipWaystones.available() || !player.isSecondaryUseActive()
				|| !player.level().getBlockState(pos).is(net.minecraft.world.level.block.Blocks.BELL)) {
			return InteractionResult.PASS;
		}
		ServerLevel level = player.level();
		List<Entity> owners = new java.util.ArrayList<>();
		// Scans a 48-block box around the bell, excluding the player, for ships whose computed
		// bell is this cell.
		for (Entity entity : level.getEntities(player, new AABB(pos).inflate(48.0))) {
			if (anchored(entity) && pos.equals(worldBell(entity)) && owns(entity, pos)) {
				owners.add(entity);
			}
		}
		if (owners.isEmpty()) {
			return InteractionResult.PASS;
		}
		// Two or more ships claiming the same bell fail rather than pick one arbitrarily.
		if (owners.size() != 1) {
			return InteractionResult.FAIL;
		}
		Entity ship = owners.getFirst();
		// Refreshing first makes the opened screen reflect the current anchor state and arrival
		// spot.
		refresh(ship);
		return OptionalShipWaystones.open(player, ship.getUUID())
				? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Ignoring the off hand keeps one click from being handled twice.
		if (event.getHand() != InteractionHand.MAIN_HAND
				|| !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		InteractionResult result = tryUse(player, event.getPos());
		if (result != InteractionResult.PASS) {
			event.setCanceled(true);
			event.setCancellationResult(result);
		}
	}

	public static void onEntityJoin(EntityJoinLevelEvent event) {
		Entity ship = event.getEntity();
		if (localBell(ship) == null || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// Deferred to a later server task, so the ship is fully in the level before refresh reads
		// its blocks; the removal check covers ships gone by then.
		level.getServer().execute(() -> {
			if (!ship.isRemoved() && !OptionalShipWaystones.hasBinding(level.getServer(), ship.getUUID())) {
				refresh(ship);
			}
		});
	}

	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		Entity ship = event.getEntity();
		// Only removals whose reason destroys the entity drop the binding, so ships that merely
		// unload keep theirs.
		if (localBell(ship) != null && event.getLevel() instanceof ServerLevel level
				&& ship.getRemovalReason() != null && ship.getRemovalReason().shouldDestroy()) {
			OptionalShipWaystones.remove(level.getServer(), ship.getUUID());
		}
	}
}
