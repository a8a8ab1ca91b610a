/*
 * Connects a sloop entity's build snapshot to a FleetBlockLifecycleCore, which places the ship's
 * blocks in the world and removes them again. The anonymous HullAdapter built in the constructor
 * is the core's only view of the hull: it reads cells, edits, sealed interior and identity from
 * the live snapshot, and it checks anchors and ownership in the level. The public-facing methods
 * mostly forward to the core, with extra steps around it: map upgrades before materializing, cargo
 * and bed capture before departing, and bed, waystone and local-map binding after a successful
 * materialization. Core results are turned into this class's Result by matching enum constant
 * names. The save and load methods persist the core, the bed bindings and a local-map anchor
 * revision in that order.
 */
package dev.rove.entity;

import dev.rove.composition.CanonicalCompositions;
import dev.rove.composition.SealedInteriorVolume;
import dev.rove.composition.SloopBlockComposition;
import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.localmap.LocalMapCompositionBinder;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SloopSnapshotLifecycle {
    private static final String LOCAL_MAP_LAYOUT =
            "/data/rove/platform/local_map/composition/sloop_axiom_r1.json";
    /**
     * Local point that must hold water for an anchor to count as valid. It is rotated and offset
     * into world space for each proposed origin and turn count.
     */
    private static final BlockPos WATERLINE_PROBE_LOCAL = new BlockPos(0, 0, -8);
    /**
     * The four sealed-interior sets are worked out once, when the class loads, one per known
     * layout. activeSealedInteriorCells then only selects one and subtracts occupied cells, so
     * nothing is re-derived per call.
     */
    private static final Set<BlockPos> BASELINE_SEALED_INTERIOR =
            SealedInteriorVolume.derive(SloopBuildSnapshot.baseline().cells(),
                    1);
    private static final Set<BlockPos> LEGACY_SEALED_INTERIOR =
            SealedInteriorVolume.derive(SloopBuildSnapshot.legacyMaplessBaseline().cells(),
                    1);
    private static final Set<BlockPos> M8R4_SEALED_INTERIOR =
            SealedInteriorVolume.derive(CanonicalCompositions.SLOOP_ROVE16_M8R4.placements(),
                    1);
    private static final Set<BlockPos> M8R5_SEALED_INTERIOR =
            SealedInteriorVolume.derive(CanonicalCompositions.SLOOP_ROVE16_M8R5.placements(),
                    1);
    private final RoveSloopEntity ship;
    private final FleetBlockLifecycleCore core;
    public enum Status {
        SUCCESS,
        SUCCESS_RELOCATED,
        SUCCESS_PRIORITY_CLEARED,
        SUCCESS_RECONCILED,
        ALREADY_MATERIALIZED,
        NOT_MATERIALIZED,
        TRANSITION_IN_PROGRESS,
        INVALID_ANCHOR,
        CHUNK_UNAVAILABLE,
        DESTINATION_CONFLICT,
        OTHER_SHIP_OWNS_CELL,
        SNAPSHOT_MISMATCH,
        MAP_RESTORE_CONFLICT,
        APPLY_FAILED
    }

    /**
     * The erasedBlocks value is 0 for results built here and is otherwise copied from the core
     * result.
     */
    public record Result(Status status, BlockPos position, int erasedBlocks) {
        static Result success(BlockPos position) {
            return new Result(Status.SUCCESS, position, 0);
        }

        /**
         * Only the four SUCCESS variants count as success. ALREADY_MATERIALIZED and every failure
         * status return false, so callers skip the follow-up work for them.
         */
        public boolean succeeded() {
            return status == Status.SUCCESS
                    || status == Status.SUCCESS_RELOCATED
                    || status == Status.SUCCESS_PRIORITY_CLEARED
                    || status == Status.SUCCESS_RECONCILED;
        }
    }

    /**
     * Holds player bed respawn links to the ship's beds. It is cleared on reset and persisted
     * alongside the core.
     */
    private final ShipBedRespawnBindings bedBindings = new ShipBedRespawnBindings();
    /**
     * Rises by one on each successful materialization and never goes down, including after a load.
     * It is passed to the local-map binder so newer anchors can be told apart from older ones.
     */
    private long localMapAnchorRevision;

    SloopSnapshotLifecycle(RoveSloopEntity ship) {
        this.ship = ship;
        // The adapter reads ship.buildSnapshot() on every call instead of caching it, so the core
        // always sees the snapshot currently held by the ship.
        this.core = new FleetBlockLifecycleCore(new FleetBlockLifecycleCore.HullAdapter() {
            @Override
            public Map<BlockPos, net.minecraft.world.level.block.state.BlockState> cells() {
                // A fresh map is built on each call with only the block states, dropping the rest
                // of each cell. The insertion order of the snapshot is kept.
                var result = new LinkedHashMap<BlockPos, net.minecraft.world.level.block.state.BlockState>();
                ship.buildSnapshot().cells().forEach((pos, cell) -> result.put(pos, cell.state()));
                return result;
            }

            @Override
            public Set<BlockPos> activeSealedInteriorCells() {
                // Chooses the precomputed interior by overlay version. For example, version 3
                // gives the legacy set, 5 gives the M8R5 set, and any unlisted version such as 7
                // falls back to the baseline set. Cells the snapshot actually occupies are then
                // removed, and an unmodifiable copy is returned.
                Set<BlockPos> result = new LinkedHashSet<>(switch (ship.buildSnapshot().overlayVersion()) {
                    case 3 -> LEGACY_SEALED_INTERIOR;
                    case 4 -> M8R4_SEALED_INTERIOR;
                    case 5 -> M8R5_SEALED_INTERIOR;
                    default -> BASELINE_SEALED_INTERIOR;
                });
                result.removeAll(ship.buildSnapshot().cells().keySet());
                return Set.copyOf(result);
            }

            @Override
            public boolean isInsideBuildVolume(BlockPos localPosition) {
                return ship.buildSnapshot().isInsideBuildVolume(localPosition);
            }

            @Override
            public FleetBlockLifecycleCore.EditResult addPlayerBlock(BlockPos localPosition,
                    net.minecraft.world.level.block.state.BlockState localState) {
                // Snapshot edit results are converted to core results by constant name. If a name
                // exists in one enum but not the other, valueOf throws IllegalArgumentException.
                return FleetBlockLifecycleCore.EditResult.valueOf(
                        ship.buildSnapshot().addPlayerBlock(localPosition, localState).name());
            }

            @Override
            public FleetBlockLifecycleCore.EditResult removePlayerBlock(BlockPos localPosition) {
                return FleetBlockLifecycleCore.EditResult.valueOf(
                        ship.buildSnapshot().removePlayerBlock(localPosition).name());
            }

            @Override
            public boolean isPlayerFittedCell(BlockPos localPosition) {
                // Because && binds tighter than ||, this is true for any recorded player addition,
                // or for a fitting socket that currently has a cell in the snapshot.
                return ship.buildSnapshot().playerAdditions().containsKey(localPosition)
                        || ship.buildSnapshot().isFittingSocket(localPosition)
                        && ship.buildSnapshot().cells().containsKey(localPosition);
            }

            @Override
            public boolean isRecordedPlayerAddition(BlockPos localPosition) {
                return ship.buildSnapshot().playerAdditions().containsKey(localPosition);
            }

            @Override
            public FleetBlockLifecycleCore.EditResult replaceStalePlayerBlock(
                    BlockPos localPosition, net.minecraft.world.level.block.state.BlockState localState) {
                return FleetBlockLifecycleCore.EditResult.valueOf(
                        ship.buildSnapshot().replaceStalePlayerBlock(localPosition, localState).name());
            }

            @Override
            public boolean snapshotIdentityValid() {
                return ship.buildSnapshot().overlayIdentityAccepted();
            }

            @Override
            public boolean isAnchorEnvironmentValid(ServerLevel level, BlockPos proposedOrigin,
                    int proposedTurns) {
                BlockPos probe = FleetCoordinates.toWorld(WATERLINE_PROBE_LOCAL, proposedOrigin,
                        proposedTurns);
                // The chunk check runs first, and because of short-circuiting the fluid at the
                // probe is only read once the position is known to be in loaded chunk access.
                return RoveLoadedChunkAccess.contains(level, probe)
                        && level.getFluidState(probe).is(Fluids.WATER);
            }

            @Override
            public boolean isOwnedByOtherShip(ServerLevel level, BlockPos worldPosition) {
                // Other sloops are searched within a box inflated by 32 blocks around the cell,
                // leaving out this ship. Brigs are searched within 64 blocks only if no sloop
                // claims the cell.
                boolean otherSloop = !level.getEntitiesOfClass(RoveSloopEntity.class,
                        new net.minecraft.world.phys.AABB(worldPosition).inflate(32.0),
                        other -> other != ship && other.ownsMaterializedSnapshotCell(worldPosition))
                        .isEmpty();
                if (otherSloop) return true;
                return !level.getEntitiesOfClass(RoveBrigEntity.class,
                        new net.minecraft.world.phys.AABB(worldPosition).inflate(64.0),
                        other -> other.ownsMaterializedCompositionCell(worldPosition)).isEmpty();
            }

            @Override
            public boolean acceptsMutableOpenPoweredState(BlockPos localPosition,
                    net.minecraft.world.level.block.state.BlockState expectedState) {
                // Only the boarding gate may differ in its open or powered state. The expected
                // state is ignored.
                return localPosition.equals(SloopBlockComposition.BOARDING_GATE);
            }

            @Override
            public boolean isRepairStorageCell(BlockPos localPosition) {
                return localPosition.equals(new BlockPos(1, 4, 6));
            }

            @Override
            public void reanchorEntity(BlockPos anchorOrigin, int anchorTurns) {
                // The entity is centred on the anchor block in X and Z, and its yaw is set to a
                // quarter turn per step. For example, 3 turns gives 270 degrees.
                ship.setInitialPos(anchorOrigin.getX() + 0.5D, anchorOrigin.getY(),
                        anchorOrigin.getZ() + 0.5D);
                ship.setYRot(anchorTurns * 90.0F);
            }

            @Override
            public void saveIdentity(ValueOutput output) {
                ship.buildSnapshot().saveOverlayIdentity(output);
            }

            @Override
            public boolean loadIdentityAccepted(ValueInput input) {
                return ship.buildSnapshot().acceptsOverlayIdentity(input);
            }
        });
    }

    boolean isMaterialized() {
        return core.isMaterialized();
    }

    void reset() {
        core.reset();
        bedBindings.clear();
    }

    boolean isTransitioning() {
        return core.isTransitioning();
    }

    ShipIntegrityReport inspectMaterializedIntegrity(ServerLevel level) {
        // A full design check needs both an accepted overlay identity and no composition audit
        // failures. The core receives only the combined flag.
        boolean fullDesignValid = ship.buildSnapshot().overlayIdentityAccepted()
                && SloopBlockComposition.auditFailures().isEmpty();
        return core.inspectMaterializedIntegrity(level, fullDesignValid);
    }

    BlockPos origin() {
        return core.origin();
    }

    int quarterTurns() {
        return core.quarterTurns();
    }

    int ownedWorldCellCount() {
        // Reports zero while the ship is not materialized, even though the snapshot still holds
        // its cells.
        return core.isMaterialized() ? ship.buildSnapshot().cells().size() : 0;
    }

    boolean ownsWorldCell(BlockPos worldPosition) {
        return core.ownsWorldCell(worldPosition);
    }

    boolean isInsideWorldBuildVolume(BlockPos worldPosition) {
        return core.isInsideWorldBuildVolume(worldPosition);
    }

    BlockPos toWorld(BlockPos localPosition) {
        return core.toWorld(localPosition);
    }

    BlockPos toLocal(BlockPos worldPosition) {
        return core.toLocal(worldPosition);
    }

    boolean expectedStateMatches(
            BlockPos localPosition, net.minecraft.world.level.block.state.BlockState actualWorldState) {
        return core.expectedStateMatches(localPosition, actualWorldState);
    }

    BlockPos lastDepartureReconciliationPosition() {
        return core.lastDepartureReconciliationPosition();
    }

    int lastDepartureReconciliationCount() {
        return core.lastDepartureReconciliationCount();
    }

    int carriedOptionalFurnaceCountForTest() {
        return core.carriedOptionalFurnaceCountForTest();
    }

    int virtualOptionalFurnaceCountForTest() {
        return core.virtualOptionalFurnaceCountForTest();
    }

    long virtualOptionalFurnaceTicksForTest() {
        return core.virtualOptionalFurnaceTicksForTest();
    }

    net.minecraft.world.level.block.state.BlockState toWorldState(
            net.minecraft.world.level.block.state.BlockState localState) {
        return core.toWorldState(localState);
    }

    net.minecraft.world.level.block.state.BlockState toLocalState(
            net.minecraft.world.level.block.state.BlockState worldState) {
        return core.toLocalState(worldState);
    }

    SloopBuildSnapshot.EditResult captureOptionalFurnaceUpgrade(BlockPos worldPosition,
            net.minecraft.world.level.block.state.BlockState previousWorldState,
            net.minecraft.world.level.block.state.BlockState replacementWorldState,
            ItemStack applier) {
        // The edit is refused with STATE_MISMATCH unless this ship owns the world cell and the
        // block there still matches what the snapshot expects. Only then is the replacement
        // rotated back to local orientation and recorded.
        BlockPos local = core.toLocal(worldPosition);
        if (!core.ownsWorldCell(worldPosition)
                || !core.expectedStateMatches(local, previousWorldState)) {
            return SloopBuildSnapshot.EditResult.STATE_MISMATCH;
        }
        return ship.buildSnapshot().replaceOptionalFurnace(local,
                core.toLocalState(replacementWorldState), applier);
    }

    Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns) {
        // A non-null result from prepareMapUpgrade ends the call before the core changes anything
        // in the world.
        Result migration = prepareMapUpgrade(requestedOrigin, proposedQuarterTurns);
        if (migration != null) return migration;
        Result result = fromCore(core.materialize(level, requestedOrigin, proposedQuarterTurns));
        // The binding step checks for success itself, so it is safe to call after a failed
        // materialization.
        bindLocalMapsAfterSuccessfulMaterialization(level, result);
        return result;
    }

    /**
     * Unlike the other materialize methods, wreck placement skips the map-upgrade check and the
     * binding of beds, waystones and local maps.
     */
    Result materializeWreck(ServerLevel level, BlockPos anchor, int turns) {
        return fromCore(core.materializeWreck(level, anchor, turns));
    }

    /**
     * Same sequence as the three-argument form, with the change count passed through to the core's
     * materialize.
     */
    Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns,
            int failAfterChanges) {
        Result migration = prepareMapUpgrade(requestedOrigin, proposedQuarterTurns);
        if (migration != null) return migration;
        Result result = fromCore(
                core.materialize(level, requestedOrigin, proposedQuarterTurns, failAfterChanges));
        bindLocalMapsAfterSuccessfulMaterialization(level, result);
        return result;
    }

    Result depart(ServerLevel level) {
        return depart(level, -1);
    }

    Result depart(ServerLevel level, int failAfterChanges) {
        // These checks run in order and each returns before the core is touched. A map conflict is
        // reported at its world position through the core's current transform.
        if (!ship.buildSnapshot().overlayIdentityAccepted()) {
            return new Result(Status.SNAPSHOT_MISMATCH, core.origin(), 0);
        }
        BlockPos conflict = ship.buildSnapshot().mapRestoreConflict();
        if (conflict != null) {
            return new Result(Status.MAP_RESTORE_CONFLICT, core.toWorld(conflict), 0);
        }
        // Cargo has to be adopted by the ship before its blocks leave the world; if that fails,
        // the departure is refused with APPLY_FAILED.
        if (core.isMaterialized() && !ship.adoptPhysicalCargo(level)) {
            return new Result(Status.APPLY_FAILED, core.origin(), 0);
        }
        if (core.isMaterialized()) {
            // Bed links are captured for every online player while the beds still exist in the
            // world, so they can be rebound when the ship materializes again.
            bedBindings.capture(level, bedCells(), core::toWorld, core.quarterTurns(),
                    level.getServer().getPlayerList().getPlayers(), player -> true);
        }
        Result result = fromCore(core.depart(level, failAfterChanges));
        if (result.succeeded()) ShipWaystoneAccess.refresh(ship);
        // Map upgrades are applied only after a successful departure, when the ship is no longer
        // in the world. The ship is told only if upgradeMaps reports that a change was made.
        if (result.succeeded() && ship.buildSnapshot().upgradeMaps()) {
            ship.snapshotOverlayUpgraded();
        }
        return result;
    }

    /**
     * Returns null when materialization may go ahead, or a failure Result that the caller returns
     * as is.
     */
    private Result prepareMapUpgrade(BlockPos requestedOrigin, int quarterTurns) {
        if (!ship.buildSnapshot().overlayIdentityAccepted()) {
            return new Result(Status.SNAPSHOT_MISMATCH, requestedOrigin, 0);
        }
        // Map upgrades are only applied while the ship is not materialized.
        if (!core.isMaterialized() && ship.buildSnapshot().needsMapUpgrade()) {
            BlockPos conflict = ship.buildSnapshot().mapRestoreConflict();
            if (conflict != null) {
                // The core has no origin yet, so the conflict is placed in world space using the
                // requested origin and turns instead.
                return new Result(Status.MAP_RESTORE_CONFLICT,
                        FleetCoordinates.toWorld(conflict, requestedOrigin, quarterTurns), 0);
            }
            if (ship.buildSnapshot().upgradeMaps()) {
                ship.snapshotOverlayUpgraded();
            }
        }
        return null;
    }

    boolean releaseTerminal(ServerLevel level, Runnable terminalAction) {
        return core.releaseTerminal(level, terminalAction);
    }

    boolean releaseTerminalSelective(ServerLevel level,
            java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> removeState,
            Runnable terminalAction) {
        return core.releaseTerminalSelective(level, removeState, terminalAction);
    }

    List<BlockPos> wreckStoragePositions(ServerLevel level) {
        return core.wreckStoragePositions(level);
    }

    BlockPos wreckOverflowPosition(ServerLevel level) {
        return core.wreckOverflowPosition(level);
    }

    List<ItemStack> workstationContents(ServerLevel level) {
        return core.workstationContents(level);
    }

    List<ItemStack> fittedBlockRefunds() {
        return core.fittedBlockRefunds();
    }

    void reconcileVirtualFurnaces(ServerLevel level) {
        core.reconcileVirtualFurnaces(level);
    }

    SloopBuildSnapshot.EditResult capturePlacement(BlockPos worldPosition,
            net.minecraft.world.level.block.state.BlockState placedWorldState,
            net.minecraft.world.level.block.state.BlockState replacedWorldState,
            BlockPos placedAgainst) {
        return SloopBuildSnapshot.EditResult.valueOf(core.capturePlacement(worldPosition,
                placedWorldState, replacedWorldState, placedAgainst).name());
    }

    SloopBuildSnapshot.EditResult captureRemoval(BlockPos worldPosition,
            net.minecraft.world.level.block.state.BlockState actualWorldState) {
        return SloopBuildSnapshot.EditResult.valueOf(
                core.captureRemoval(worldPosition, actualWorldState).name());
    }

    /**
     * Rebuilt on each call from the live snapshot, so bed bindings always use the current set of
     * cells.
     */
    private Map<BlockPos, net.minecraft.world.level.block.state.BlockState> bedCells() {
        Map<BlockPos, net.minecraft.world.level.block.state.BlockState> cells = new LinkedHashMap<>();
        ship.buildSnapshot().cells().forEach((pos, cell) -> cells.put(pos, cell.state()));
        return cells;
    }

    void reconcileBedRespawn(ServerPlayer player) {
        // Nothing happens unless the ship is materialized, not removed, not sinking and in a
        // server level.
        if (!core.isMaterialized() || ship.isRemoved() || ship.isSinking()
                || !(ship.level() instanceof ServerLevel level)) return;
        bedBindings.reconcileLoaded(player, level, bedCells(), core::toWorld);
    }

    void captureBedRespawn(ServerPlayer player) {
        if (!core.isMaterialized() || ship.isRemoved() || ship.isSinking()
                || !(ship.level() instanceof ServerLevel level)) return;
        // Existing links are reconciled first, and then only this player's bed link is captured.
        reconcileBedRespawn(player);
        bedBindings.capture(level, bedCells(), core::toWorld, core.quarterTurns(), List.of(player),
                candidate -> true);
    }

    void save(ValueOutput output) {
        core.save(output);
        bedBindings.save(output);
        // Written after the core and bed data, under its own key.
        output.putLong("LocalMapAnchorRevision", localMapAnchorRevision);
    }

    void load(ValueInput input) {
        core.load(input);
        bedBindings.load(input);
        // Negative stored revisions are clamped to zero.
        localMapAnchorRevision = Math.max(0L, input.getLongOr("LocalMapAnchorRevision", 0L));
    }

    Set<BlockPos> activeSealedInteriorCells() {
        return core.activeSealedInteriorCells();
    }

    private void bindLocalMapsAfterSuccessfulMaterialization(ServerLevel level, Result result) {
        // Runs only when both the result and the core agree that the ship is now in the world.
        if (!result.succeeded() || !core.isMaterialized()) return;
        ShipWaystoneAccess.refresh(ship);
        if (!ship.isSinking()) {
            // A sinking ship still refreshes its waystones and binds local maps, but it does not
            // commit bed anchors.
            bedBindings.commitAnchor(level, bedCells(), core::toWorld, core.quarterTurns(), uuid ->
                    level.getServer().getPlayerList().getPlayer(uuid));
        }
        // The revision stops advancing once it saturates.
        if (localMapAnchorRevision == Long.MAX_VALUE) return;

        localMapAnchorRevision = Math.addExact(localMapAnchorRevision, 1L);
        LocalMapCompositionBinder.BindingReport binding = LocalMapCompositionBinder.bind(level,
                ship.getUUID(), core.origin(), core.quarterTurns(), localMapAnchorRevision, LOCAL_MAP_LAYOUT);
        // The revision also catches up to the highest one the binder reports. For example, with
        // the field at 4 and the binder reporting 9, the field becomes 9 and the next
        // materialization uses 10.
        localMapAnchorRevision = Math.max(localMapAnchorRevision, binding.highestRevision());
    }

    private static Result fromCore(FleetBlockLifecycleCore.Result result) {
        // Statuses are matched by constant name, so every core status needs a constant with the
        // same name in this class's Status, or valueOf throws.
        return new Result(Status.valueOf(result.status().name()), result.position(),
                result.erasedBlocks());
    }
}
