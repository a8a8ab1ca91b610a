/*
 * Finds the bookshelves and candles that count toward a Galleon library enchanting table. A static
 * list holds the authored furnishing cells in a fixed local box. For a table, exactly one
 * materialized, non-sinking Galleon nearby must hold a player-added enchanting table in a library
 * fitting socket at that position. Each authored furnishing then counts only if it is still
 * baseline and matches its authored block in both snapshot and world.
 */
package dev.rove.entity;

import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.composition.BrigBuildSnapshot;
import dev.rove.composition.CanonicalCompositions;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Finds the Galleon furnishings that contribute to its library enchanting table. */
public final class GalleonLibraryAccess {
    /** Authored bookshelf and candle cells in the library area. */
    private static final List<BlockPos> FURNISHINGS = CanonicalCompositions.GALLEON_ROVE16.placements().entrySet()
            .stream()
            .filter(entry -> {
                // Keeps authored bookshelves and candles with local Y 1 to 2, X -5 to 5 and Z 1 to
                // 9.
                BlockPos p = entry.getKey();
                BlockState state = entry.getValue().state();
                return p.getY() >= 1 && p.getY() <= 2 && p.getX() >= -5 && p.getX() <= 5
                        && p.getZ() >= 1 && p.getZ() <= 9
                        && (state.is(Blocks.BOOKSHELF) || state.is(Blocks.CANDLE));
            })
            .map(entry -> entry.getKey().immutable())
            .toList();

    private GalleonLibraryAccess() { }

    /** Loaded baseline bookshelves or candles matching their authored blocks; empty on duplicate claims or a missing socket. */
    public static List<BlockPos> contributors(LevelReader reader, BlockPos table) {
        // Empty unless on a server level with the table's chunk loaded and an enchanting table at
        // that position.
        if (!(reader instanceof ServerLevel level) || !RoveLoadedChunkAccess.contains(level, table)
                || !level.getBlockState(table).is(Blocks.ENCHANTING_TABLE)) return List.of();
        RoveBrigEntity owner = null;
        // Candidates are brigs within 32 blocks of the table that are Galleons, materialized,
        // neither sinking nor removed, and owning the table's cell.
        for (RoveBrigEntity ship : level.getEntitiesOfClass(RoveBrigEntity.class, new AABB(table).inflate(32d))) {
            if (ship.hullProfile() != ArmedShipHullProfile.GALLEON || !ship.isCompositionMaterialized()
                    || ship.isSinking() || ship.isRemoved()
                    || !ship.ownsMaterializedCompositionCell(table)) continue;
            boolean librarySocket = false;
            // Scans the six local socket cells X -1 to 1, Z 4 to 5 at Y 1; one must be a fitting
            // socket mapping to the table's world position and holding a player-added enchanting
            // table.
            for (int z = 4; z <= 5; z++) for (int x = -1; x <= 1; x++) {
                BlockPos local = new BlockPos(x, 1, z);
                BrigBuildSnapshot.Cell cell = ship.buildSnapshot().cells().get(local);
                if (ship.buildSnapshot().isFittingSocket(local)
                        && ship.compositionWorldPosition(local).equals(table) && cell != null
                        && cell.origin() == BrigBuildSnapshot.CellOrigin.PLAYER_ADDITION
                        && cell.state().is(Blocks.ENCHANTING_TABLE)) librarySocket = true;
            }
            if (!librarySocket) continue;
            // A second qualifying Galleon makes ownership ambiguous, so nothing contributes.
            if (owner != null) return List.of();
            owner = ship;
        }
        if (owner == null) return List.of();
        List<BlockPos> contributors = new ArrayList<>();
        Map<BlockPos, BrigBuildSnapshot.Cell> cells = owner.buildSnapshot().cells();
        for (BlockPos local : FURNISHINGS) {
            BlockState authored = CanonicalCompositions.GALLEON_ROVE16.placements().get(local).state();
            BrigBuildSnapshot.Cell cell = cells.get(local);
            BlockPos world = owner.compositionWorldPosition(local);
            // Skips a furnishing that is absent, player-originated, a different block than
            // authored, unowned, in an unloaded chunk, or differs in the world.
            if (cell == null || cell.origin() != BrigBuildSnapshot.CellOrigin.BASELINE
                    || !cell.state().is(authored.getBlock()) || !owner.ownsMaterializedCompositionCell(world)
                    || !RoveLoadedChunkAccess.contains(level, world)
                    || !level.getBlockState(world).is(authored.getBlock())) continue;
            contributors.add(world.immutable());
        }
        return List.copyOf(contributors);
    }
}
