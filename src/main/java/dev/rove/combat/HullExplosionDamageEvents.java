/*
 * Routes explosion block damage to fleet hull entities. On a server-level detonation with at least
 * one affected block, it takes the source ship id from the direct source entity when that entity
 * is a ShipOwnedHullDamageSource, then scans every entity in the level. A hull is damaged when
 * HullDamagePolicy allows the cause for that hull and source and one of its materialized cells is
 * an affected block or one of its six face neighbours. A set of hull ids keeps each id from being
 * damaged more than once per explosion.
 */
package dev.rove.combat;

import dev.rove.platform.runtime.HullDamagePolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Damages each hull that owns an affected explosion block or a block adjacent to one, once per explosion. */
public final class HullExplosionDamageEvents {
    /**
     * All six face directions, cached so that touches does not copy the enum array for each block.
     */
    private static final Direction[] ADJACENT_DIRECTIONS = Direction.values();

    private HullExplosionDamageEvents() {
    }

    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) {
            return;
        }
        Entity direct = event.getExplosion().getDirectSourceEntity();
        // Any other direct source, including none, leaves the source null, and that null is passed
        // to the policy unchanged.
        UUID source = direct instanceof ShipOwnedHullDamageSource owned
                ? owned.sourceShipId()
                : null;
        routeAffectedBlocks(
                event.getAffectedBlocks(),
                level.getAllEntities(),
                HullDamagePolicy.Cause.EXPLOSION,
                source
        );
    }

    /**
     * The set add is the last filter, so an id is recorded only when that hull is about to be
     * damaged. An entity that the policy rejects or that does not touch the blast never blocks a
     * later entity with the same id.
     */
    static void routeAffectedBlocks(
            List<BlockPos> affected,
            Iterable<? extends Entity> entities,
            HullDamagePolicy.Cause cause,
            UUID sourceShipId
    ) {
        Set<UUID> damaged = new HashSet<>();
        for (Entity entity : entities) {
            if (entity.isRemoved() || !(entity instanceof CurrentFleetHull hull)
                    || !HullDamagePolicy.applies(cause, hull.roveHullId(), sourceShipId)
                    || !touches(hull, affected)
                    || !damaged.add(hull.roveHullId())) {
                continue;
            }
            hull.applyHullDamage(HullDamagePolicy.damage(cause, hull.roveHullId(), sourceShipId));
        }
    }

    /**
     * Checks each affected position and then its six neighbours, returning on the first owned
     * cell; this costs up to seven lookups per affected block.
     */
    private static boolean touches(CurrentFleetHull hull, List<BlockPos> affected) {
        for (BlockPos position : affected) {
            if (hull.ownsMaterializedHullCell(position)) {
                return true;
            }
            for (Direction direction : ADJACENT_DIRECTIONS) {
                if (hull.ownsMaterializedHullCell(position.relative(direction))) {
                    return true;
                }
            }
        }
        return false;
    }
}
