/*
 * Lets a player right-click a local map block to see particle markers over the fitting sockets of
 * the anchored sloop or brig the map is bound to, for 30 seconds. The click handler records a
 * Preview in the shared static ACTIVE map, keyed by the player's UUID. The per-player tick handler
 * draws particles every 10 ticks and drops the entry once it expires or the ship is missing or no
 * longer anchored. The logout handler also drops the entry. Each player holds at most one preview,
 * and a new click replaces it.
 */
package dev.rove.localmap;

import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Temporary per-player previews of fitting sockets on one anchored sloop or brig. */
public final class ShipFittingSocketPreview {
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second, the duration the chat messages
     * announce.
     */
    private static final long PREVIEW_TICKS = 600L;
    /**
     * Each socket gets a particle near each of its four corners: (0.15,0.15), (0.15,0.85),
     * (0.85,0.15) and (0.85,0.85) within the block.
     */
    private static final double[] CORNER_OFFSETS = {0.15D, 0.85D};
    /**
     * Maps a player UUID to that player's current preview; shared by every handler and by
     * activeFor.
     */
    private static final Map<UUID, Preview> ACTIVE = new HashMap<>();

    private ShipFittingSocketPreview() {
    }

    public static void onRightClickMap(
            PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event counts, so one click does not start a preview twice.
        // Client-side events are skipped because the player there is not a ServerPlayer.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.level().getBlockEntity(event.getPos())
                instanceof LocalMapBlockEntity map)) {
            return;
        }
        Optional<LocalMapPersistentState> persistent = map.persistentState();
        if (persistent.isEmpty()) return;

        ServerLevel level = player.level();
        // A ship that is not found or not anchored gets no preview and no message.
        Entity entity = level.getEntity(persistent.get().shipId());
        if (entity instanceof RoveSloopEntity sloop && sloop.isAnchored()) {
            // put replaces any earlier preview for this player, even one on a different ship, and
            // restarts the timer.
            ACTIVE.put(player.getUUID(), new Preview(sloop.getUUID(),
                    level.getGameTime() + PREVIEW_TICKS));
            player.sendSystemMessage(Component.literal(
                    "Sloop fitting cells highlighted for 30 seconds."), true);
        } else if (entity instanceof RoveBrigEntity ship && ship.isAnchored()) {
            ACTIVE.put(player.getUUID(), new Preview(ship.getUUID(),
                    level.getGameTime() + PREVIEW_TICKS));
            player.sendSystemMessage(Component.literal(
                    ship.hullProfile().displayName()
                            + " fitting cells highlighted for 30 seconds."), true);
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The empty check skips the map lookup for every player while nobody has a preview.
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Preview preview = ACTIVE.get(player.getUUID());
        if (preview == null) return;

        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Expiry is tested before the pulse check, so the entry is removed on the first tick at or
        // past its end. For example, a preview started at game time 1000 ends at 1600.
        if (now >= preview.expiresAt) {
            ACTIVE.remove(player.getUUID());
            return;
        }
        // The pulse uses absolute game time, so the first particles appear on the next multiple of
        // 10, not 10 ticks after the click.
        if (now % 10L != 0L) return; // particles pulse once every 10 ticks

        // The ship is looked up again on each pulse because it may have disappeared or stopped
        // being anchored since the click, and either case ends the preview.
        Entity previewShip = level.getEntity(preview.shipId);
        if (previewShip instanceof RoveSloopEntity sloop && sloop.isAnchored()) {
            emitSloopSockets(level, sloop);
        } else if (previewShip instanceof RoveBrigEntity ship && ship.isAnchored()) {
            emitBrigSockets(level, ship);
        } else {
            ACTIVE.remove(player.getUUID());
        }
    }

    /**
     * The tick handler only runs for online players, so without this removal a departed player's
     * entry would stay in ACTIVE.
     */
    public static void onPlayerLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().getUUID());
    }

    /**
     * Returns true while an entry exists, which can briefly include an expired preview until that
     * player's next tick removes it.
     */
    static boolean activeFor(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    private static void emitSloopSockets(ServerLevel level, RoveSloopEntity sloop) {
        // Sloop sockets come from a static layout, while brig sockets come from each ship's own
        // build snapshot; both are converted from ship-local to world positions before drawing.
        for (BlockPos local : SloopBuildSnapshot.fittingSockets()) {
            emitSocket(level, sloop.snapshotWorldPosition(local));
        }
    }

    private static void emitBrigSockets(ServerLevel level, RoveBrigEntity ship) {
        for (BlockPos local : ship.buildSnapshot().fittingSockets()) {
            emitSocket(level, ship.compositionWorldPosition(local));
        }
    }

    /**
     * Sends four END_ROD particles just above the socket's floor at Y+0.08, each with a small
     * vertical spread and zero speed.
     */
    private static void emitSocket(ServerLevel level, BlockPos socket) {
        for (double x : CORNER_OFFSETS) {
            for (double z : CORNER_OFFSETS) {
                level.sendParticles(ParticleTypes.END_ROD,
                        socket.getX() + x, socket.getY() + 0.08D, socket.getZ() + z,
                        1, 0.0D, 0.08D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Holds the ship to show and the game time at which the preview ends.
     */
    private record Preview(UUID shipId, long expiresAt) {
    }
}
