/*
 * Event hooks that re-run a ship's bed respawn capture for a player. Brig and sloop entities are
 * passed to their own captureBedRespawn; every other entity is ignored.
 */
package dev.rove.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Re-captures ship bed respawn bindings when a player logs in or out or a ship joins a level. */
public final class ShipBedRespawnEvents {
	private ShipBedRespawnEvents() {
	}

	/**
	 * Login and logout both scan every entity in every server level, so each ship in those levels
	 * re-captures this player.
	 */
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				capture(entity, player);
			}
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				capture(entity, player);
			}
		}
	}

	public static void onEntityJoin(EntityJoinLevelEvent event) {
		// Only a brig or sloop joining a server level triggers work, and that ship is then
		// captured against every online player.
		if (!(event.getLevel() instanceof ServerLevel level)
			|| !(event.getEntity() instanceof RoveBrigEntity || event.getEntity() instanceof RoveSloopEntity)) {
			return;
		}
		Entity ship = event.getEntity();
		// Capture on a later server task rather than inside the join event.
		level.getServer().execute(() -> {
			// The ship may be removed before the task runs, in which case nothing is captured.
			if (ship.isRemoved()) return;
			for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
				capture(ship, player);
			}
		});
	}

	private static void capture(Entity entity, ServerPlayer player) {
		if (entity instanceof RoveBrigEntity brig) {
			brig.captureBedRespawn(player);
		} else if (entity instanceof RoveSloopEntity sloop) {
			sloop.captureBedRespawn(player);
		}
	}
}
