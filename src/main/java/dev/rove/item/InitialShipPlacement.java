/*
 * Builds the set of hull-relative block positions a ship occupies and fits that set into the
 * world. A footprint joins the hull's own block positions with the sealed interior cells derived
 * for its waterline. `offsetOrigin` turns the gaze and quarter turn into an origin offset from the
 * targeted block, and `destinationClear` rotates every footprint cell to world space with
 * `toWorld` and rejects the site at the first cell that is blocked.
 */
package dev.rove.item;

import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.composition.SealedInteriorVolume;
import dev.rove.composition.SloopBlockComposition;
import dev.rove.platform.placement.InitialPlacementGeometry;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Footprint and placement geometry shared by the ship placement items. */
final class InitialShipPlacement {
    private InitialShipPlacement() {}

    static Set<BlockPos> sloopFootprint() {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        // Only each placement's block state is kept; the sloop footprint is derived with a
        // waterline height of 1.
        SloopBlockComposition.blocks().forEach((position, placement) -> states.put(position, placement.state()));
        return completeFootprint(states, 1);
    }

    static Set<BlockPos> armedFootprint(ArmedShipHullProfile profile) {
        return completeFootprint(profile.states(), profile.waterlineSurfaceY());
    }

    static BlockPos offsetOrigin(BlockPos targetedBlock, Vec3 view, int quarterTurns,
            Iterable<BlockPos> footprint) {
        // The horizontal gaze direction drives the offset. An exactly-vertical gaze has no usable compass
        // direction, so the player's existing facing is used instead.
        double directionX = view.x;
        double directionZ = view.z;
        // A gaze with no horizontal part falls back to the facing given by the quarter turn: 0
        // gives +Z, 1 gives -X, 2 gives -Z and 3 gives +X.
        if (Math.hypot(directionX, directionZ) <= 1.0e-9D) {
            directionX = switch (Math.floorMod(quarterTurns, 4)) {
                case 1 -> -1.0D;
                case 3 -> 1.0D;
                default -> 0.0D;
            };
            directionZ = switch (Math.floorMod(quarterTurns, 4)) {
                case 2 -> -1.0D;
                default -> Math.floorMod(quarterTurns, 4) == 0 ? 1.0D : 0.0D;
            };
        }
        List<InitialPlacementGeometry.Cell> cells = new ArrayList<>();
        // Only X and Z of each footprint cell are passed to the planner; height plays no part in
        // the offset.
        footprint.forEach(position -> cells.add(new InitialPlacementGeometry.Cell(position.getX(), position.getZ())));
        InitialPlacementGeometry.Plan plan = InitialPlacementGeometry.plan(cells, quarterTurns, directionX,
                directionZ);
        // The plan's offset is applied horizontally only; the caller adjusts Y afterwards.
        return targetedBlock.offset(plan.offsetX(), 0, plan.offsetZ());
    }

    static boolean destinationClear(ServerLevel level, Entity candidate, BlockPos origin, int quarterTurns,
            Iterable<BlockPos> footprint) {
        // Stops at the first failing cell; an empty footprint counts as clear.
        for (BlockPos local : footprint) {
            BlockPos world = toWorld(local, origin, quarterTurns);
            // The cell must lie in a chunk accepted by `RoveLoadedChunkAccess` and inside the
            // world border.
            if (!RoveLoadedChunkAccess.contains(level, world) || !level.getWorldBorder().isWithinBounds(world)) {
                return false;
            }
            BlockState current = level.getBlockState(world);
            // Air passes, as does a non-air block with no block entity whose fluid is water; any
            // other block fails.
            if (!current.isAir() && (current.hasBlockEntity() || !current.getFluidState().is(Fluids.WATER))) {
                return false;
            }
            AABB cellBounds = new AABB(world);
            // Any non-spectator player touching the cell blocks placement, whether or not the brig
            // could collide with them.
            if (level.players().stream()
                    .anyMatch(player -> !player.isSpectator() && player.getBoundingBox().intersects(cellBounds))) {
                return false;
            }
            // Players are excluded here because the check above already covers them; other
            // entities block only when the brig can collide with them.
            if (!level.noBlockCollision(candidate, cellBounds)
                    || !level.getEntities(candidate, cellBounds,
                            entity -> EntitySelector.NO_SPECTATORS.test(entity)
                                    && !(entity instanceof Player)
                                    && candidate.canCollideWith(entity)).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Set<BlockPos> completeFootprint(Map<BlockPos, BlockState> states, int waterlineSurfaceY) {
        // Interior cells that coincide with hull blocks appear once, and the returned set is an
        // unmodifiable copy.
        Set<BlockPos> footprint = new LinkedHashSet<>(states.keySet());
        footprint.addAll(SealedInteriorVolume.derive(states, waterlineSurfaceY));
        return Set.copyOf(footprint);
    }

    /**
     * Rotates a hull-relative position about the origin by quarter turns, keeping Y; for example
     * local (2, 0, 1) at turn 1 becomes origin offset (-1, 0, 2).
     */
    private static BlockPos toWorld(BlockPos local, BlockPos origin, int quarterTurns) {
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 1 -> origin.offset(-local.getZ(), local.getY(), local.getX());
            case 2 -> origin.offset(-local.getX(), local.getY(), -local.getZ());
            case 3 -> origin.offset(local.getZ(), local.getY(), -local.getX());
            default -> origin.offset(local);
        };
    }
}
