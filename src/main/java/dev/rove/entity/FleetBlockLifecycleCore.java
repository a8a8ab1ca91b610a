/*
 * Places a ship hull into the world and removes it again, keeping a per-cell ledger of what each
 * occupied world cell held before, so departure can put those exact states back. Materialization
 * checks the footprint first; if the requested anchor is blocked, it searches nearby anchors and,
 * failing that, clears the blockers. It then writes blocks, restores carried block entities and
 * turns elapsed furnace time into replay debt. Departure captures block entities, capability items
 * and furnace times, restores the ledger states and forgets the ledger. Every transition runs
 * through the lifecycle coordinator, which holds the phase and anchor. Save and load persist the
 * ledger and carried data, rejecting entries that disagree with the hull's footprint.
 */
package dev.rove.entity;

import dev.rove.RoveMod;
import dev.rove.compat.OptionalFurnaceTransitSupport;
import dev.rove.compat.OptionalFurnaceUpgradeSupport;
import dev.rove.compat.OptionalWorkstationRotationSupport;
import dev.rove.localmap.LocalMapBlockEntity;
import dev.rove.platform.runtime.RuntimeLifecycleCoordinator;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/** Materializes and removes a fleet hull while preserving exact ambient voxels. */
final class FleetBlockLifecycleCore {
    /**
     * Half-width of the square scanned for relocation anchors; only x/z offsets whose squared
     * distance is at most this value squared, and not zero, are kept.
     */
    private static final int SEARCH_RADIUS = 10;
    /**
     * Flag set used for ordinary block writes, snapshot captures and rollback restores throughout
     * this class.
     */
    static final int BLOCK_UPDATE_FLAGS = 50;
    /**
     * Flag set used only when a blocker is cleared to air during priority clearing.
     */
    private static final int PRIORITY_CLEAR_FLAGS = 290;
    /**
     * Total virtual furnace ticks replayed in one reconcileVirtualFurnaces call, shared among all
     * furnaces that owe ticks.
     */
    private static final int VIRTUAL_FURNACE_REPLAY_BUDGET = 400;
    /**
     * Limit on item stacks read from capability handlers: per read, across all fitted cells in one
     * departure capture, and across all cells in one load.
     */
    private static final int MAX_CAPABILITY_REFUND_STACKS = 4_096;
    /**
     * Source of the declared cells, sealed interior, identity check and edit bookkeeping; every
     * entry point consults it rather than caching hull data.
     */
    private final HullAdapter hull;

    /**
     * Outcome of materialize, depart and destination checks; only the four SUCCESS values count as
     * success in Result.succeeded.
     */
    enum Status {
        SUCCESS, SUCCESS_RELOCATED, SUCCESS_PRIORITY_CLEARED, SUCCESS_RECONCILED, ALREADY_MATERIALIZED,
        NOT_MATERIALIZED, TRANSITION_IN_PROGRESS, INVALID_ANCHOR, CHUNK_UNAVAILABLE, DESTINATION_CONFLICT,
        OTHER_SHIP_OWNS_CELL, SNAPSHOT_MISMATCH, APPLY_FAILED
    }

    /**
     * Outcome of a player edit; capturePlacement and captureRemoval return their own refusals and
     * otherwise pass the hull's answer through.
     */
    enum EditResult {
        ACCEPTED, OUTSIDE_BUILD_VOLUME, OCCUPIED_CELL, PROTECTED_CELL, UNSUPPORTED_STATE,
        MISSING_PLAYER_ADDITION, STATE_MISMATCH, SNAPSHOT_LIMIT_REACHED
    }

    /**
     * On success position is the chosen anchor origin, on failure the first offending cell or a
     * fallback origin; erasedBlocks is the cleared blocker count after materialization, the
     * changed-cell count after a clean departure, or the mismatch count after a reconciled one.
     */
    record Result(Status status, BlockPos position, int erasedBlocks) {
        /**
         * ALREADY_MATERIALIZED is reported as failure here even though the hull is in place, so
         * callers must check the status when that distinction matters.
         */
        boolean succeeded() {
            return status == Status.SUCCESS || status == Status.SUCCESS_RELOCATED
                    || status == Status.SUCCESS_PRIORITY_CLEARED || status == Status.SUCCESS_RECONCILED;
        }
    }

    /**
     * Local positions are offsets from the anchor origin before rotation; local block states are
     * in the unrotated orientation.
     */
    interface HullAdapter {
        /**
         * Declared local cells and their local states; together with the sealed interior cells
         * these keys form the footprint that is placed and owned.
         */
        Map<BlockPos, BlockState> cells();

        /**
         * Local cells that must be air while materialized; those that are also declared cells are
         * treated as declared cells instead.
         */
        Set<BlockPos> activeSealedInteriorCells();

        boolean isInsideBuildVolume(BlockPos localPosition);

        EditResult addPlayerBlock(BlockPos localPosition, BlockState localState);

        EditResult removePlayerBlock(BlockPos localPosition);

        /**
         * With the default, stale-addition replacement in capturePlacement and player-addition
         * pruning during departure never happen.
         */
        default boolean isRecordedPlayerAddition(BlockPos localPosition) {
            return false;
        }

        /**
         * The default refusal turns a stale occupied cell into PROTECTED_CELL for the caller.
         */
        default EditResult replaceStalePlayerBlock(BlockPos localPosition, BlockState localState) {
            return EditResult.PROTECTED_CELL;
        }

        /**
         * Checked before nearly every operation; when it is false the operation refuses without
         * touching the world.
         */
        boolean snapshotIdentityValid();

        /**
         * Called with already-normalized turns, for the requested origin and again for every
         * relocation candidate.
         */
        boolean isAnchorEnvironmentValid(ServerLevel level, BlockPos origin, int quarterTurns);

        /**
         * A cell owned by another ship cannot be cleared, so it ends the search rather than
         * triggering priority clearing.
         */
        boolean isOwnedByOtherShip(ServerLevel level, BlockPos worldPosition);

        /**
         * When true for a fence gate, its open and powered properties are ignored when matching
         * states.
         */
        boolean acceptsMutableOpenPoweredState(BlockPos localPosition, BlockState state);

        /**
         * Repair-storage barrels are left out of wreckStoragePositions.
         */
        default boolean isRepairStorageCell(BlockPos localPosition) {
            return false;
        }

        /**
         * Fitted cells match by block alone when they hold block entities, have capability items
         * captured, carry their live state between departures and are refunded by
         * fittedBlockRefunds.
         */
        default boolean isPlayerFittedCell(BlockPos localPosition) {
            return false;
        }

        /**
         * Called after a successful materialization, after a successful load and from
         * reanchorEntity, always with the current anchor.
         */
        void reanchorEntity(BlockPos origin, int quarterTurns);

        void saveIdentity(ValueOutput output);

        /**
         * When false, load leaves everything cleared.
         */
        boolean loadIdentityAccepted(ValueInput input);
    }

    /**
     * ambientStates holds the prior state of each replaceable footprint cell and blockers a
     * snapshot of each other cell; problem is the failing cell, the first blocker, or the proposed
     * origin when all cells are free. After an early failure both maps are only partly filled.
     */
    private record Preflight(
            Status status,
            BlockPos problem,
            Map<BlockPos, BlockState> ambientStates,
            Map<BlockPos, BlockSnapshot> blockers
    ) {}

    /**
     * Horizontal displacement from the requested origin tried during relocation.
     */
    private record SearchOffset(int x, int z) {}

    /**
     * Normalizes on construction so equal anchors compare equal: turns of -1 become 3 and 5 become
     * 1, and the origin is made immutable.
     */
    private record LifecycleAnchor(BlockPos origin, int quarterTurns) {
        private LifecycleAnchor {
            origin = origin.immutable();
            quarterTurns = Math.floorMod(quarterTurns, 4);
        }
    }

    /**
     * Reset at the start of every depart that passes the identity check and set only by a
     * reconciled departure, so it reflects the latest attempt.
     */
    private BlockPos lastDepartureReconciliationPosition = BlockPos.ZERO;
    private int lastDepartureReconciliationCount;

    /**
     * World position to the replaceable state it held before the hull was placed; departure writes
     * these back. Its keys and priorityClearedCells together make up the owned cells.
     */
    private final Map<BlockPos, BlockState> ambientWorldStates = new LinkedHashMap<>();
    /**
     * World cells whose blockers were removed to place the hull; they have no ambient entry, so
     * departure leaves them as air.
     */
    private final Set<BlockPos> priorityClearedCells = new LinkedHashSet<>();
    /**
     * Local position to block-entity data saved at the last departure, written into the re-placed
     * block entities on the next materialization.
     */
    private final Map<BlockPos, CompoundTag> carriedBlockEntities = new LinkedHashMap<>();
    /**
     * Items read from the capabilities of fitted, non-container block entities at departure, keyed
     * by local position.
     */
    private final Map<BlockPos, List<ItemStack>> carriedCapabilityItems = new LinkedHashMap<>();
    /**
     * Live states of fitted block-entity cells at departure, turned back to local orientation,
     * used instead of the declared state when placing again.
     */
    private final Map<BlockPos, BlockState> carriedWorkstationStates = new LinkedHashMap<>();
    /**
     * Anchor turns when each payload was captured; the difference to the new turns decides how far
     * the payload is rotated on restore.
     */
    private final Map<BlockPos, Integer> carriedBlockEntityTurns = new LinkedHashMap<>();
    /**
     * Game time at which each vanilla furnace departed; converted to tick debt on the next
     * materialization.
     */
    private final Map<BlockPos, Long> carriedVanillaFurnaceDepartureTimes = new LinkedHashMap<>();
    /**
     * Ticks each vanilla furnace still owes after rematerialization, drained by
     * reconcileVirtualFurnaces.
     */
    private final Map<BlockPos, Long> virtualVanillaFurnaceTicks = new LinkedHashMap<>();
    private final Map<BlockPos, Long> carriedOptionalFurnaceDepartureTimes = new LinkedHashMap<>();
    private final Map<BlockPos, Long> virtualOptionalFurnaceTicks = new LinkedHashMap<>();
    /**
     * Scratch lists rebuilt on every reconcile call so targets can be reached by index while the
     * debt maps are edited.
     */
    private final List<BlockPos> virtualVanillaFurnaceTargets = new ArrayList<>();
    private final List<BlockPos> virtualOptionalFurnaceTargets = new ArrayList<>();
    /**
     * Start index for the next reconcile pass; advanced by one per pass so the first-served
     * furnace rotates.
     */
    private int virtualFurnaceRoundRobinCursor;
    /**
     * Holds the phase and anchor; origin and turns are read from it, and every materialize, depart
     * or terminal release goes through it.
     */
    private final RuntimeLifecycleCoordinator<LifecycleAnchor> lifecycle = new RuntimeLifecycleCoordinator<>();

    FleetBlockLifecycleCore(HullAdapter hull) {
        this.hull = hull;
    }

    /**
     * DEPARTING counts as materialized and also as transitioning, so during departure both this
     * and isTransitioning are true.
     */
    boolean isMaterialized() {
        return lifecycle.phase() == RuntimeLifecycleCoordinator.Phase.MATERIALIZED
                || lifecycle.phase() == RuntimeLifecycleCoordinator.Phase.DEPARTING;
    }

    boolean isTransitioning() {
        return lifecycle.phase() == RuntimeLifecycleCoordinator.Phase.MATERIALIZING
                || lifecycle.phase() == RuntimeLifecycleCoordinator.Phase.DEPARTING;
    }

    /**
     * Without an anchor the origin reads as BlockPos.ZERO and turns as 0, so coordinate conversion
     * still works but refers to the world origin.
     */
    BlockPos origin() {
        return lifecycle.anchor().map(LifecycleAnchor::origin).orElse(BlockPos.ZERO);
    }

    int quarterTurns() {
        return lifecycle.anchor().map(LifecycleAnchor::quarterTurns).orElse(0);
    }

    /**
     * Counts ledger cells, which include sealed air cells as well as declared ones.
     */
    int ownedWorldCellCount() {
        return isMaterialized() ? ownedWorldCells().size() : 0;
    }

    /**
     * Ownership needs both a valid identity and a ledger entry; a departed hull owns nothing
     * because departure clears the ledger.
     */
    boolean ownsWorldCell(BlockPos worldPosition) {
        return hull.snapshotIdentityValid() && hasMaterializedMembership(worldPosition);
    }

    private boolean hasMaterializedMembership(BlockPos worldPosition) {
        return isMaterialized() && (ambientWorldStates.containsKey(worldPosition)
                || priorityClearedCells.contains(worldPosition));
    }

    /**
     * Checks every declared cell against the world and then every sealed cell that is not also
     * declared. With an invalid identity, a failed design check, a running transition or no
     * materialization it returns zero counts. For example, ten declared cells, two sealed-only
     * cells and one broken block give checked 12, mismatched 1, with the broken cell as first.
     */
    ShipIntegrityReport inspectMaterializedIntegrity(ServerLevel level, boolean fullDesignValid) {
        boolean identity = hull.snapshotIdentityValid() && fullDesignValid && !isTransitioning();
        if (!identity || !isMaterialized()) {
            return new ShipIntegrityReport(identity, isMaterialized(), 0, 0, BlockPos.ZERO);
        }
        int checked = 0;
        int mismatched = 0;
        BlockPos first = BlockPos.ZERO;
        for (Map.Entry<BlockPos, BlockState> entry : hull.cells().entrySet()) {
            BlockPos world = toWorld(entry.getKey());
            checked++;
            // A cell counts as mismatched when it is missing from the ledger, its chunk is not
            // loaded, or its state differs after normalization.
            if (!hasMaterializedMembership(world) || !RoveLoadedChunkAccess.contains(level, world)
                    || !matchesMaterializedState(entry.getKey(), toWorldState(entry.getValue()),
                           level.getBlockState(world))) {
                // The post-increment is zero only for the first mismatch, so first keeps the
                // earliest failing cell in iteration order.
                if (mismatched++ == 0) {
                    first = world;
                }
            }
        }
        // Sealed cells that are also declared were checked above; the rest must currently be air.
        for (BlockPos local : hull.activeSealedInteriorCells()) {
            if (hull.cells().containsKey(local)) {
                continue;
            }
            BlockPos world = toWorld(local);
            checked++;
            if (!hasMaterializedMembership(world) || !RoveLoadedChunkAccess.contains(level, world)
                    || !level.getBlockState(world).isAir()) {
                if (mismatched++ == 0) {
                    first = world;
                }
            }
        }
        return new ShipIntegrityReport(true, true, checked, mismatched, first);
    }

    /**
     * Always false while not materialized, because the conversion would use the default origin.
     */
    boolean isInsideWorldBuildVolume(BlockPos worldPosition) {
        return isMaterialized() && hull.isInsideBuildVolume(toLocal(worldPosition));
    }

    BlockPos toWorld(BlockPos localPosition) {
        return toWorld(localPosition, origin(), quarterTurns());
    }

    BlockPos toLocal(BlockPos worldPosition) {
        return toLocal(worldPosition, origin(), quarterTurns());
    }

    /**
     * Turns a local state into world orientation with the current turns; toLocalState applies the
     * opposite turn, so for 1 turn it rotates by floorMod(-1, 4) = 3, counter-clockwise.
     */
    BlockState toWorldState(BlockState localState) {
        return localState.rotate(rotationFor(quarterTurns()));
    }

    BlockState toLocalState(BlockState worldState) {
        return worldState.rotate(rotationFor(Math.floorMod(-quarterTurns(), 4)));
    }

    /**
     * Passing -1 disables the forced failure point.
     */
    Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns) {
        return materialize(level, requestedOrigin, proposedQuarterTurns, -1);
    }

    /**
     * Tries the requested anchor, then nearby anchors, then priority clearing at the requested
     * anchor. A non-negative failAfterChanges makes the write phase roll back and fail once that
     * many changes have been made.
     */
    Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns,
                       int failAfterChanges) {
        if (isMaterialized()) {
            return new Result(Status.ALREADY_MATERIALIZED, origin(), 0);
        }
        if (isTransitioning()) {
            return new Result(Status.TRANSITION_IN_PROGRESS, requestedOrigin, 0);
        }
        if (!hull.snapshotIdentityValid()) {
            return new Result(Status.SNAPSHOT_MISMATCH, requestedOrigin, 0);
        }
        // Normalized before any check so that, for example, -1 and 3 turns select the same anchor.
        int normalizedTurns = Math.floorMod(proposedQuarterTurns, 4);
        if (!hull.isAnchorEnvironmentValid(level, requestedOrigin, normalizedTurns)) {
            return new Result(Status.INVALID_ANCHOR, requestedOrigin, 0);
        }

        Preflight requested = preflight(level, requestedOrigin, normalizedTurns);
        // The requested anchor is used directly only when every footprint cell is loaded, unowned
        // and replaceable.
        if (requested.status() == Status.SUCCESS) {
            return materializeSelected(level, requestedOrigin, normalizedTurns, requested,
                    Status.SUCCESS, failAfterChanges);
        }

        // Candidates come nearest first in a fixed order; each must pass the environment check
        // before its preflight runs, and the first fully free one wins as SUCCESS_RELOCATED.
        for (SearchOffset offset : deterministicSearchOffsets()) {
            BlockPos candidate = requestedOrigin.offset(offset.x(), 0, offset.z());
            if (!hull.isAnchorEnvironmentValid(level, candidate, normalizedTurns)) {
                continue;
            }
            Preflight candidatePreflight = preflight(level, candidate, normalizedTurns);
            if (candidatePreflight.status() == Status.SUCCESS) {
                return materializeSelected(level, candidate, normalizedTurns, candidatePreflight,
                        Status.SUCCESS_RELOCATED, failAfterChanges);
            }
        }

        // Unloaded chunks and other ships' cells cannot be cleared, so those failures are returned
        // as they are; a DESTINATION_CONFLICT falls through to clearing its blockers at the
        // requested anchor.
        if (requested.status() == Status.OTHER_SHIP_OWNS_CELL
                || requested.status() == Status.CHUNK_UNAVAILABLE) {
            return new Result(requested.status(), requested.problem(), 0);
        }
        return materializeSelected(level, requestedOrigin, normalizedTurns, requested,
                Status.SUCCESS_PRIORITY_CLEARED, failAfterChanges);
    }

    /** Places a terminal wreck without first replacing any colliding vanilla blocks. */
    Result materializeWreck(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns) {
        // Unlike materialize, there is no environment check, no relocation search and no priority
        // clearing; any preflight failure is returned with its problem cell.
        if (isMaterialized()) {
            return new Result(Status.ALREADY_MATERIALIZED, origin(), 0);
        }
        if (isTransitioning()) {
            return new Result(Status.TRANSITION_IN_PROGRESS, requestedOrigin, 0);
        }
        if (!hull.snapshotIdentityValid()) {
            return new Result(Status.SNAPSHOT_MISMATCH, requestedOrigin, 0);
        }
        int turns = Math.floorMod(proposedQuarterTurns, 4);
        Preflight checked = preflight(level, requestedOrigin, turns);
        if (checked.status() != Status.SUCCESS) {
            return new Result(checked.status(), checked.problem(), 0);
        }
        return materializeSelected(level, requestedOrigin, turns, checked, Status.SUCCESS, -1);
    }

    /** Validates a vertically shifted destination; cells this hull already owns count as free. */
    Result preflightVerticalShift(ServerLevel level, int deltaY,
                                  Map<BlockPos, BlockState> prospectiveCells,
                                  Set<BlockPos> prospectiveSealed) {
        // The current anchor is shifted only in Y and keeps its turns.
        if (!isMaterialized()) {
            return new Result(Status.NOT_MATERIALIZED, origin(), 0);
        }
        // Passing true lets cells the hull owns now count as free, because the hull will vacate
        // them.
        return preflightMigrationDestination(level, origin().offset(0, deltaY, 0), quarterTurns(),
                prospectiveCells, prospectiveSealed, true);
    }

    /** Validates an exact horizontal or rotational anchor without replacing ambient blocks. */
    Result preflightExactDestination(ServerLevel level, BlockPos requestedOrigin, int turns,
                                     Map<BlockPos, BlockState> prospectiveCells,
                                     Set<BlockPos> prospectiveSealed) {
        // Passing false means even cells the hull owns now must be replaceable at the destination.
        return preflightMigrationDestination(level, requestedOrigin, Math.floorMod(turns, 4),
                prospectiveCells, prospectiveSealed, false);
    }

    /**
     * Checks a prospective layout rather than hull.cells() and changes nothing; for each cell it
     * checks height and loading, then other-ship ownership, then own ownership when allowed, then
     * replaceability, and returns the first failure.
     */
    private Result preflightMigrationDestination(ServerLevel level, BlockPos proposed, int turns,
                                                 Map<BlockPos, BlockState> cells,
                                                 Set<BlockPos> sealed,
                                                 boolean allowOwnedVacating) {
        if (!hull.snapshotIdentityValid()) {
            return new Result(Status.SNAPSHOT_MISMATCH, proposed, 0);
        }
        Set<BlockPos> footprint = new LinkedHashSet<>(cells.keySet());
        footprint.addAll(sealed);
        for (BlockPos local : footprint) {
            BlockPos world = toWorld(local, proposed, turns);
            // Cells below the minimum build height or at or above the maximum are reported as
            // unavailable even inside a loaded chunk.
            if (world.getY() < level.getMinY() || world.getY() >= level.getMaxY()
                    || !RoveLoadedChunkAccess.contains(level, world)) {
                return new Result(Status.CHUNK_UNAVAILABLE, world, 0);
            }
            if (hull.isOwnedByOtherShip(level, world)) {
                return new Result(Status.OTHER_SHIP_OWNS_CELL, world, 0);
            }
            if (allowOwnedVacating && ownsWorldCell(world)) {
                continue;
            }
            if (!isReplaceableDestination(level.getBlockState(world))) {
                return new Result(Status.DESTINATION_CONFLICT, world, 0);
            }
        }
        return new Result(Status.SUCCESS, proposed, 0);
    }

    /**
     * The coordinator provider can only return a boolean, so the full Result is captured through a
     * one-element array. If the coordinator refuses before calling the provider, the array stays
     * null and its status is translated instead.
     */
    private Result materializeSelected(ServerLevel level, BlockPos selectedOrigin, int selectedTurns,
                                       Preflight preflight, Status successStatus, int failAfterChanges) {
        LifecycleAnchor selectedAnchor = new LifecycleAnchor(selectedOrigin, selectedTurns);
        Result[] providerResult = new Result[1];
        RuntimeLifecycleCoordinator.Result<LifecycleAnchor> coordinated = lifecycle.materialize(
                selectedAnchor,
                ignored -> {
                    providerResult[0] = applyMaterialization(
                            level,
                            selectedAnchor.origin(),
                            selectedAnchor.quarterTurns(),
                            preflight,
                            successStatus,
                            failAfterChanges);
                    // A false return tells the coordinator the transition failed; the world has
                    // already been rolled back by applyMaterialization.
                    return providerResult[0].succeeded();
                });
        return providerResult[0] != null ? providerResult[0]
                : coordinatorFailure(coordinated, selectedAnchor.origin());
    }

    Result depart(ServerLevel level) {
        return depart(level, -1);
    }

    /** Departs a materialized hull, then runs the terminal action through the lifecycle. */
    boolean releaseTerminal(ServerLevel level, Runnable terminalAction) {
        // A missing action or invalid identity refuses before anything is removed.
        if (terminalAction == null || !hull.snapshotIdentityValid()) {
            return false;
        }
        // A materialized hull must depart successfully first; a reconciled departure counts as
        // success.
        if (isMaterialized() && !depart(level).succeeded()) {
            return false;
        }
        // A hull that is not materialized goes straight to the coordinator's terminal release.
        return lifecycle.releaseTerminal(terminalAction);
    }

    /** Removes player-fitted blocks and blocks matching {@code removeState}, then runs the terminal action. */
    boolean releaseTerminalSelective(ServerLevel level, Predicate<BlockState> removeState, Runnable terminalAction) {
        // Any null argument or invalid identity refuses without touching the world.
        if (level == null || removeState == null || terminalAction == null || !hull.snapshotIdentityValid()) {
            return false;
        }
        if (!isMaterialized()) {
            return lifecycle.releaseTerminal(terminalAction);
        }
        // Cell removal and the terminal action both run inside the coordinator's provider, so a
        // false result from the selective release is seen by the coordinator as failure; the extra
        // runnable passed does nothing.
        return lifecycle.releaseTerminal(ignored -> applySelectiveTerminalRelease(level, removeState, terminalAction),
                () -> {});
    }

    /**
     * Returns owned chests and barrels that still match the snapshot. Player-fitted cells and repair-storage
     * barrels are excluded.
     */
    List<BlockPos> wreckStoragePositions(ServerLevel level) {
        // Returns an empty list when the state cannot be trusted, including when any owned cell
        // lies in an unloaded chunk.
        if (level == null || !isMaterialized() || !hull.snapshotIdentityValid()
                || firstUnavailableOwnedWorldCell(level) != null) {
            return List.of();
        }
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos world : ownedWorldCells()) {
            // Owned sealed air cells have no declared state and are skipped by the null check.
            BlockPos local = toLocal(world);
            BlockState expected = hull.cells().get(local);
            BlockState actual = level.getBlockState(world);
            if (expected == null || hull.isPlayerFittedCell(local)
                    || !matchesMaterializedState(local, toWorldState(expected), actual)) {
                continue;
            }
            // Because && binds tighter than ||, every matching chest is listed, while a barrel is
            // listed only when it is not repair storage.
            if (actual.is(net.minecraft.world.level.block.Blocks.CHEST)
                    || actual.is(net.minecraft.world.level.block.Blocks.BARREL)
                            && !hull.isRepairStorageCell(local)) {
                result.add(world.immutable());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns the first owned, non-container cell that the wreck cleanup removes and that still matches the
     * snapshot, preferring helm blocks, then cannon blocks.
     */
    BlockPos wreckOverflowPosition(ServerLevel level) {
        // Returns null when not materialized, identity fails, there is no level, or any owned
        // chunk is unloaded.
        if (!isMaterialized() || !hull.snapshotIdentityValid() || level == null
                || firstUnavailableOwnedWorldCell(level) != null) {
            return null;
        }
        // Sorts declared cells by a rank of 0 for ids containing "helm", 1 for "cannon" and 2
        // otherwise, then by local y, z and x. A helm at y = 5 comes before any cannon at y = 0.
        // The first owned, non-container cell that the cleanup would remove and that still matches
        // the snapshot is returned.
        return hull.cells().entrySet().stream()
                .sorted(Comparator.<Map.Entry<BlockPos, BlockState>>comparingInt(entry -> {
                    String id = BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).toString();
                    return id.contains("helm") ? 0 : id.contains("cannon") ? 1 : 2;
                }).thenComparingInt(entry -> entry.getKey().getY())
                        .thenComparingInt(entry -> entry.getKey().getZ())
                        .thenComparingInt(entry -> entry.getKey().getX()))
                .map(entry -> toWorld(entry.getKey()))
                .filter(world -> ownsWorldCell(world)
                        && !(level.getBlockEntity(world) instanceof Container)
                        && ShipWreckCleanup.removeFromWreck(level.getBlockState(world))
                        && expectedStateMatches(toLocal(world), level.getBlockState(world)))
                .findFirst()
                .orElse(null);
    }

    /** Items are {@code null}, not empty, when any source allocation cannot be proven. */
    List<ItemStack> workstationContents(ServerLevel level) {
        // Null, not an empty list, signals that the contents cannot be determined.
        if (level == null || !hull.snapshotIdentityValid()) {
            return null;
        }
        List<ItemStack> contents = new ArrayList<>();
        // Materialized: contents are read from the live world, refusing when any owned chunk is
        // unloaded.
        if (isMaterialized()) {
            if (firstUnavailableOwnedWorldCell(level) != null) {
                return null;
            }
            for (BlockPos world : ownedWorldCells()) {
                BlockPos local = toLocal(world);
                BlockState state = level.getBlockState(world);
                // Non-fitted chests and barrels are skipped here; they are the cells
                // wreckStoragePositions reports.
                boolean canonicalCargo = !hull.isPlayerFittedCell(local)
                        && (state.is(net.minecraft.world.level.block.Blocks.CHEST)
                        || state.is(net.minecraft.world.level.block.Blocks.BARREL));
                if (canonicalCargo) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(world);
                // Container slots are copied; a fitted block entity that is not a container is
                // read through its item capability, and a failed read discards the whole result.
                if (blockEntity instanceof Container container) {
                    appendContainerContents(container, contents);
                } else if (hull.isPlayerFittedCell(local)
                        && !appendItemCapabilityContents(level, world, contents,
                        MAX_CAPABILITY_REFUND_STACKS)) {
                    return null;
                }
            }
            return List.copyOf(contents);
        }
        // Departed: block entities are rebuilt from the carried payloads at their local positions,
        // so nothing in the world is read.
        try {
            for (Map.Entry<BlockPos, CompoundTag> entry : carriedBlockEntities.entrySet()) {
                BlockState state = hull.cells().get(entry.getKey());
                // Payloads for cells no longer declared are skipped, along with non-fitted chests
                // and barrels.
                if (state == null || !hull.isPlayerFittedCell(entry.getKey())
                        && (state.is(net.minecraft.world.level.block.Blocks.CHEST)
                        || state.is(net.minecraft.world.level.block.Blocks.BARREL))) {
                    continue;
                }
                BlockEntity blockEntity = BlockEntity.loadStatic(entry.getKey(), state,
                        entry.getValue().copy(), level.registryAccess());
                // A payload that cannot be turned back into a block entity makes the whole result
                // null.
                if (blockEntity == null) {
                    return null;
                }
                if (blockEntity instanceof Container container) {
                    appendContainerContents(container, contents);
                } else {
                    // Non-container fitted cells use the items captured at departure, since there
                    // is no live capability to read.
                    contents.addAll(carriedCapabilityItems.getOrDefault(entry.getKey(), List.of()));
                }
            }
            return List.copyOf(contents);
        } catch (RuntimeException failure) {
            return null;
        }
    }

    /** One item per player-fitted cell, or {@code null} when any fitted block has no item form. */
    List<ItemStack> fittedBlockRefunds() {
        // Refunds are computed from declared cells alone and do not read the world.
        if (!hull.snapshotIdentityValid()) {
            return null;
        }
        List<ItemStack> refunds = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> entry : hull.cells().entrySet()) {
            if (!hull.isPlayerFittedCell(entry.getKey())) {
                continue;
            }
            // A block without an item form gives an empty stack, which makes the whole refund list
            // null.
            ItemStack stack = new ItemStack(entry.getValue().getBlock().asItem());
            if (stack.isEmpty() || stack.is(Items.AIR)) {
                return null;
            }
            refunds.add(stack);
        }
        return List.copyOf(refunds);
    }

    /**
     * Empty slots are skipped and every stack is copied, so later changes to the container do not
     * alter the list.
     */
    private static void appendContainerContents(Container container, List<ItemStack> contents) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                contents.add(stack.copy());
            }
        }
    }

    /**
     * Enumerate current item-transfer capabilities conservatively; returns false when the contents cannot be
     * read in full or would exceed {@code stackLimit}.
     */
    private static boolean appendItemCapabilityContents(ServerLevel level, BlockPos position,
                                                        List<ItemStack> contents, int stackLimit) {
        // The handler is looked up with no side or context argument.
        @SuppressWarnings("unchecked")
        net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> handler;
        try {
            // A failing lookup means the contents cannot be proved, so the caller is told to give
            // up.
            handler = level.getCapability(Capabilities.Item.BLOCK, position, null);
        } catch (RuntimeException failure) {
            return false;
        }
        // No handler means there is nothing to add, which counts as a successful read.
        if (handler == null) {
            return true;
        }
        try {
            // A negative slot count or one above the limit is rejected before any slot is read.
            int slots = handler.size();
            if (slots < 0 || slots > stackLimit) {
                return false;
            }
            for (int slot = 0; slot < slots; slot++) {
                net.neoforged.neoforge.transfer.item.ItemResource resource = handler.getResource(slot);
                long remaining = handler.getAmountAsLong(slot);
                // An empty resource that still reports an amount is inconsistent and fails the
                // read.
                if (resource == null || resource.isEmpty()) {
                    if (remaining != 0L) {
                        return false;
                    }
                    continue;
                }
                // A negative amount is also treated as unreadable.
                if (remaining < 0L) {
                    return false;
                }
                // Amounts are split into full stacks: 130 items with a maximum of 64 add 64, 64
                // and 2. The lower bound of 1 keeps the loop from running forever if the maximum
                // stack size is reported as zero.
                int stackSize = Math.max(1, resource.getMaxStackSize());
                while (remaining > 0L) {
                    // The limit covers everything already in contents, so in workstationContents
                    // it bounds the combined list, container items included.
                    if (contents.size() >= stackLimit) {
                        return false;
                    }
                    // The count fits an int because it never exceeds stackSize.
                    int count = (int) Math.min(remaining, stackSize);
                    contents.add(resource.toStack(count));
                    remaining -= count;
                }
            }
            return true;
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Checks run in order: identity, reconciliation reset, materialized, not transitioning, all
     * owned chunks loaded. The reset comes before the materialized check, so even a refused
     * departure clears the last report.
     */
    Result depart(ServerLevel level, int failAfterChanges) {
        if (!hull.snapshotIdentityValid()) {
            return new Result(Status.SNAPSHOT_MISMATCH, origin(), 0);
        }
        lastDepartureReconciliationPosition = BlockPos.ZERO;
        lastDepartureReconciliationCount = 0;
        if (!isMaterialized()) {
            return new Result(Status.NOT_MATERIALIZED, origin(), 0);
        }
        if (isTransitioning()) {
            return new Result(Status.TRANSITION_IN_PROGRESS, origin(), 0);
        }
        // Departure refuses outright if any owned cell is unloaded, so it never restores only part
        // of the hull.
        BlockPos unavailable = firstUnavailableOwnedWorldCell(level);
        if (unavailable != null) {
            return new Result(Status.CHUNK_UNAVAILABLE, unavailable, 0);
        }

        // Filled by applyDeparture with owned cells whose world state no longer matches the
        // snapshot.
        Set<BlockPos> reconciliationCells = new LinkedHashSet<>();
        Map<BlockPos, BlockState> expectedWorldStates = new LinkedHashMap<>();
        // Builds the expected world state of every declared cell; a declared cell missing from the
        // ledger means the snapshot and ledger disagree, and the departure stops before any world
        // change.
        for (Map.Entry<BlockPos, BlockState> entry : hull.cells().entrySet()) {
            BlockPos world = toWorld(entry.getKey());
            if (!hasMaterializedMembership(world)) {
                return new Result(Status.SNAPSHOT_MISMATCH, world, 0);
            }
            expectedWorldStates.put(world, toWorldState(entry.getValue()));
        }
        // Sealed cells expect air unless they are also declared, in which case putIfAbsent keeps
        // the declared state.
        for (BlockPos local : hull.activeSealedInteriorCells()) {
            BlockPos world = toWorld(local);
            if (!hasMaterializedMembership(world)) {
                return new Result(Status.SNAPSHOT_MISMATCH, world, 0);
            }
            expectedWorldStates.putIfAbsent(world, Blocks.AIR.defaultBlockState());
        }
        Result[] providerResult = new Result[1];
        // The provider receives the coordinator's anchor, which is the one used for rotations
        // inside applyDeparture.
        RuntimeLifecycleCoordinator.Result<LifecycleAnchor> coordinated = lifecycle.depart(anchor -> {
            providerResult[0] =
                    applyDeparture(level, anchor, failAfterChanges, reconciliationCells, expectedWorldStates);
            return providerResult[0].succeeded();
        });
        return providerResult[0] != null ? providerResult[0]
                : coordinatorFailure(coordinated, origin());
    }

    /** Number of owned cells that did not match the snapshot during the most recent successful departure. */
    int lastDepartureReconciliationCount() {
        return lastDepartureReconciliationCount;
    }

    /** First mismatched cell of the most recent successful departure, or {@link BlockPos#ZERO}. */
    BlockPos lastDepartureReconciliationPosition() {
        return lastDepartureReconciliationPosition;
    }

    /**
     * These accessors only read map sizes or sums and do not change state.
     */
    int carriedOptionalFurnaceCountForTest() {
        return carriedOptionalFurnaceDepartureTimes.size();
    }

    int virtualOptionalFurnaceCountForTest() {
        return virtualOptionalFurnaceTicks.size();
    }

    int carriedBlockEntityCountForTest() {
        return carriedBlockEntities.size();
    }

    /**
     * Counts debt entries in both maps, not the scratch target lists.
     */
    int virtualFurnaceTargetCountForTest() {
        return virtualVanillaFurnaceTicks.size() + virtualOptionalFurnaceTicks.size();
    }

    long virtualOptionalFurnaceTicksForTest() {
        return virtualOptionalFurnaceTicks.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Captures block entities and capability items before changing anything, then restores each
     * owned cell to its ambient state or air, rolling every write back on failure. Only after all
     * writes succeed does it replace the carried data, record furnace departure times and clear
     * the ledger.
     */
    private Result applyDeparture(ServerLevel level, LifecycleAnchor exactAnchor, int failAfterChanges,
                                  Set<BlockPos> reconciliationCells,
                                  Map<BlockPos, BlockState> expectedWorldStates) {
        Set<BlockPos> owned = ownedWorldCells();
        // Optional furnaces are detected while their block entities still exist; once cells are
        // restored they are gone.
        Set<BlockPos> optionalTransitFurnaces = new LinkedHashSet<>();
        for (BlockPos world : owned) {
            if (OptionalFurnaceTransitSupport.isNativeIronFurnace(level.getBlockEntity(world))) {
                optionalTransitFurnaces.add(toLocal(world).immutable());
            }
        }
        // A failed capture ends the departure before any block is touched.
        Map<BlockPos, CompoundTag> departingBlockEntities =
                captureBlockEntities(level, owned, expectedWorldStates);
        if (departingBlockEntities == null) {
            return new Result(Status.APPLY_FAILED, exactAnchor.origin(), 0);
        }
        Map<BlockPos, List<ItemStack>> departingCapabilityItems =
                captureFittedCapabilityItems(level, departingBlockEntities.keySet());
        if (departingCapabilityItems == null) {
            return new Result(Status.APPLY_FAILED, exactAnchor.origin(), 0);
        }
        Map<BlockPos, BlockState> departingWorkstationStates = new LinkedHashMap<>();
        Set<BlockPos> removedPlayerAdditions = new LinkedHashSet<>();
        // Live states of fitted block-entity cells are turned back by the anchor turns into local
        // orientation; with 1 turn, rotationFor(-1) gives counter-clockwise.
        for (BlockPos local : departingBlockEntities.keySet()) {
            if (hull.isPlayerFittedCell(local)) {
                departingWorkstationStates.put(local, level.getBlockState(toWorld(local))
                        .rotate(rotationFor(-exactAnchor.quarterTurns())));
            }
        }
        List<BlockSnapshot> changed = new ArrayList<>();
        int changes = 0;
        // Cells are restored in ledger order, ambient cells before priority-cleared ones, and each
        // write is snapshotted first so rollback can undo it.
        for (BlockPos world : owned) {
            // Forced failure point: once changes reaches a non-negative failAfterChanges,
            // everything written so far is rolled back.
            if (failAfterChanges >= 0 && changes == failAfterChanges) {
                rollbackDeparture(changed);
                return new Result(Status.APPLY_FAILED, world, 0);
            }
            // Priority-cleared cells have no ambient entry, so they become air and their former
            // blockers are not restored.
            BlockState restore = ambientWorldStates.getOrDefault(world, Blocks.AIR.defaultBlockState());
            BlockState actual = level.getBlockState(world);
            BlockState expected = expectedWorldStates.get(world);
            // A recorded player addition whose world cell is now air or water is queued for
            // removal from the hull once the departure succeeds.
            if (expected != null && hull.isRecordedPlayerAddition(toLocal(world))
                    && (actual.isAir() || actual.is(Blocks.WATER))) {
                removedPlayerAdditions.add(toLocal(world));
            }
            if (expected != null && !matchesMaterializedState(toLocal(world), expected, actual)) {
                reconciliationCells.add(world);
            }
            boolean carriesBlockEntity = departingBlockEntities.containsKey(toLocal(world));
            // A cell already in its restore state and holding no captured block entity needs no
            // write but still counts toward changes.
            if (actual.equals(restore) && !carriesBlockEntity) {
                changes++;
                continue;
            }
            changed.add(BlockSnapshot.create(level.dimension(), level, world, BLOCK_UPDATE_FLAGS));
            try {
                if (carriesBlockEntity) {
                    // The captured block entity is removed before the block is replaced, so the
                    // replacement does not act on data already captured.
                    level.removeBlockEntity(world);
                }
                // Writing is skipped when the state already equals the restore state, which
                // happens for a captured block entity sitting on an unchanged cell.
                boolean applied = actual.equals(restore) || level.setBlock(world, restore, BLOCK_UPDATE_FLAGS);
                if (!applied) {
                    rollbackDeparture(changed);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
            } catch (RuntimeException failure) {
                rollbackDeparture(changed);
                return new Result(Status.APPLY_FAILED, world, 0);
            }
            changes++;
        }
        // Hull edits happen only after every write succeeded, so a rolled-back departure leaves
        // the hull's additions alone.
        for (BlockPos local : removedPlayerAdditions) {
            hull.removePlayerBlock(local);
            forgetCarriedPlayerState(local);
        }
        // Carried data is replaced wholesale; payloads from any earlier departure are dropped.
        carriedBlockEntities.clear();
        carriedBlockEntities.putAll(departingBlockEntities);
        carriedCapabilityItems.clear();
        carriedCapabilityItems.putAll(departingCapabilityItems);
        carriedWorkstationStates.clear();
        carriedWorkstationStates.putAll(departingWorkstationStates);
        carriedBlockEntityTurns.clear();
        departingBlockEntities.keySet().forEach(departedLocal ->
                carriedBlockEntityTurns.put(departedLocal, exactAnchor.quarterTurns()));
        // Departure times are set to the current game time for every captured cell declared as a
        // vanilla furnace or detected as an optional one; existing virtual tick debt is not
        // cleared here.
        carriedVanillaFurnaceDepartureTimes.clear();
        carriedOptionalFurnaceDepartureTimes.clear();
        for (BlockPos local : departingBlockEntities.keySet()) {
            BlockState declared = hull.cells().get(local);
            if (declared != null && declared.is(Blocks.FURNACE)) {
                carriedVanillaFurnaceDepartureTimes.put(local.immutable(), level.getGameTime());
            }
            if (optionalTransitFurnaces.contains(local)) {
                carriedOptionalFurnaceDepartureTimes.put(local.immutable(), level.getGameTime());
            }
        }
        // Clearing the ledger is what ends ownership of the world cells.
        clearProviderState();
        // A reconciled departure reports the mismatch count rather than the change count, and
        // records the first mismatched cell.
        if (!reconciliationCells.isEmpty()) {
            lastDepartureReconciliationPosition = reconciliationCells.iterator().next();
            lastDepartureReconciliationCount = reconciliationCells.size();
            return new Result(Status.SUCCESS_RECONCILED, exactAnchor.origin(), reconciliationCells.size());
        }
        return new Result(Status.SUCCESS, exactAnchor.origin(), changes);
    }

    /**
     * Saves each owned block entity whose cell is declared and still matches the snapshot, except
     * local-map block entities; any runtime failure makes the whole capture null.
     */
    private Map<BlockPos, CompoundTag> captureBlockEntities(ServerLevel level,
                                                            Set<BlockPos> owned,
                                                            Map<BlockPos, BlockState> expectedWorldStates) {
        Map<BlockPos, CompoundTag> captured = new LinkedHashMap<>();
        try {
            for (BlockPos world : owned) {
                BlockEntity blockEntity = level.getBlockEntity(world);
                BlockState expected = expectedWorldStates.get(world);
                if (blockEntity != null && !(blockEntity instanceof LocalMapBlockEntity) && expected != null
                        && matchesMaterializedState(toLocal(world), expected, level.getBlockState(world))) {
                    captured.put(toLocal(world).immutable(),
                            blockEntity.saveWithFullMetadata(level.registryAccess()).copy());
                }
            }
            return captured;
        } catch (RuntimeException failure) {
            return null;
        }
    }

    /**
     * Reads capability items for fitted, non-container block entities only. The stack limit
     * shrinks as cells are read: if the first cell yields 4000 stacks, the rest share the
     * remaining 96. Any failed read makes the whole capture null.
     */
    private Map<BlockPos, List<ItemStack>> captureFittedCapabilityItems(ServerLevel level,
                                                                        Set<BlockPos> capturedLocals) {
        Map<BlockPos, List<ItemStack>> captured = new LinkedHashMap<>();
        int totalStacks = 0;
        for (BlockPos local : capturedLocals) {
            if (!hull.isPlayerFittedCell(local)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(toWorld(local));
            if (blockEntity == null || blockEntity instanceof Container) {
                continue;
            }
            List<ItemStack> items = new ArrayList<>();
            if (!appendItemCapabilityContents(level, toWorld(local), items,
                    MAX_CAPABILITY_REFUND_STACKS - totalStacks)) {
                return null;
            }
            if (!items.isEmpty()) {
                totalStacks += items.size();
                captured.put(local.immutable(), List.copyOf(items));
            }
        }
        return captured;
    }

    /**
     * Removes every owned cell that is player-fitted or whose current state matches removeState,
     * restoring its ambient state or air. A removed cell that no longer matches the snapshot, a
     * failed write or an exception from the terminal action rolls back every write made.
     */
    private boolean applySelectiveTerminalRelease(ServerLevel level, Predicate<BlockState> removeState,
                                                  Runnable terminalAction) {
        if (!isMaterialized()) {
            return true;
        }
        if (firstUnavailableOwnedWorldCell(level) != null) {
            return false;
        }
        List<BlockSnapshot> changed = new ArrayList<>();
        try {
            for (BlockPos world : ownedWorldCells()) {
                BlockState actual = level.getBlockState(world);
                BlockPos local = toLocal(world);
                if (!hull.isPlayerFittedCell(local) && !removeState.test(actual)) {
                    continue;
                }
                BlockState expected = hull.cells().get(local);
                if (expected == null || !matchesMaterializedState(local, toWorldState(expected), actual)) {
                    rollbackSelectiveRelease(changed);
                    return false;
                }
                BlockState restore = ambientWorldStates.getOrDefault(world, Blocks.AIR.defaultBlockState());
                // A cell already in its restore state is neither snapshotted nor written.
                if (!actual.equals(restore)) {
                    changed.add(BlockSnapshot.create(level.dimension(), level, world, BLOCK_UPDATE_FLAGS));
                    level.removeBlockEntity(world);
                    if (!level.setBlock(world, restore, BLOCK_UPDATE_FLAGS)) {
                        rollbackSelectiveRelease(changed);
                        return false;
                    }
                }
            }
            // The terminal action runs only after all removals succeed and inside the same try, so
            // its failure also undoes them.
            terminalAction.run();
        } catch (RuntimeException failure) {
            rollbackSelectiveRelease(changed);
            return false;
        }
        // The ledger is cleared only on success, which leaves the remaining blocks unowned.
        clearProviderState();
        return true;
    }

    /**
     * Snapshots are restored newest first, undoing writes in reverse order.
     */
    private static void rollbackSelectiveRelease(List<BlockSnapshot> changed) {
        for (int index = changed.size() - 1; index >= 0; index--) {
            changed.get(index).restore(BLOCK_UPDATE_FLAGS);
        }
    }

    private static void rollbackDeparture(List<BlockSnapshot> changed) {
        rollbackSelectiveRelease(changed);
    }

    /**
     * False for undeclared cells and for sealed air cells, which have no declared state.
     */
    boolean expectedStateMatches(BlockPos localPosition, BlockState actualWorldState) {
        if (!hull.snapshotIdentityValid()) {
            return false;
        }
        BlockState expected = hull.cells().get(localPosition);
        return expected != null && matchesMaterializedState(localPosition, toWorldState(expected), actualWorldState);
    }

    /**
     * Placements are accepted only against a block the hull owns, while materialized and not
     * transitioning; every such refusal is reported as OUTSIDE_BUILD_VOLUME. The replaced cell
     * must be air or water without a block entity.
     */
    EditResult capturePlacement(BlockPos worldPosition, BlockState placedWorldState,
                                BlockState replacedWorldState, BlockPos placedAgainst) {
        if (!hull.snapshotIdentityValid() || !isMaterialized() || isTransitioning()
                || !ownsWorldCell(placedAgainst)) {
            return EditResult.OUTSIDE_BUILD_VOLUME;
        }
        if (!isReplaceableDestination(replacedWorldState)) {
            return EditResult.OCCUPIED_CELL;
        }
        BlockPos local = toLocal(worldPosition);
        EditResult result = hull.addPlayerBlock(local, toLocalState(placedWorldState));
        // If the hull calls the cell occupied but it is a recorded player addition whose world
        // cell is air or water, the stale entry is replaced and any carried data for it is
        // dropped.
        if (result == EditResult.OCCUPIED_CELL && hull.isRecordedPlayerAddition(local)
                && (replacedWorldState.isAir() || replacedWorldState.is(Blocks.WATER))) {
            result = hull.replaceStalePlayerBlock(local, toLocalState(placedWorldState));
            if (result == EditResult.ACCEPTED) {
                forgetCarriedPlayerState(local);
            }
        }
        // putIfAbsent keeps the first recorded ambient state: a cell already in the ledger as
        // water stays water when a block is placed over it. Priority-cleared cells get no entry so
        // departure still makes them air.
        if (result == EditResult.ACCEPTED && !priorityClearedCells.contains(worldPosition)) {
            ambientWorldStates.putIfAbsent(worldPosition.immutable(), replacedWorldState);
        }
        return result;
    }

    /**
     * Drops every carried and virtual record for one local cell so a replaced or removed block
     * cannot inherit old data.
     */
    private void forgetCarriedPlayerState(BlockPos local) {
        carriedBlockEntities.remove(local);
        carriedCapabilityItems.remove(local);
        carriedWorkstationStates.remove(local);
        carriedBlockEntityTurns.remove(local);
        carriedVanillaFurnaceDepartureTimes.remove(local);
        carriedOptionalFurnaceDepartureTimes.remove(local);
        virtualVanillaFurnaceTicks.remove(local);
        virtualOptionalFurnaceTicks.remove(local);
    }

    /**
     * Only owned cells are accepted. A fitted cell matches when the block is the same or in the
     * same pipe family; other cells need a normalized state match, otherwise STATE_MISMATCH is
     * returned.
     */
    EditResult captureRemoval(BlockPos worldPosition, BlockState actualWorldState) {
        if (!hull.snapshotIdentityValid() || !isMaterialized() || isTransitioning()
                || !ownsWorldCell(worldPosition)) {
            return EditResult.MISSING_PLAYER_ADDITION;
        }
        BlockPos local = toLocal(worldPosition);
        BlockState expected = hull.cells().get(local);
        boolean samePlayerBlock = expected != null && hull.isPlayerFittedCell(local)
                && (expected.getBlock() == actualWorldState.getBlock()
                || sameNativeItemPipeFamily(expected, actualWorldState));
        if (expected == null || !samePlayerBlock
                && !matchesMaterializedState(local, toWorldState(expected), actualWorldState)) {
            return EditResult.STATE_MISMATCH;
        }
        return hull.removePlayerBlock(local);
    }

    /** Treats oritech's item pipe and item pipe connection blocks as the same block. */
    private static boolean sameNativeItemPipeFamily(BlockState expected, BlockState actual) {
        // Both ids must be in the single namespace checked below and map to the same family name.
        var expectedId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(expected.getBlock());
        var actualId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(actual.getBlock());
        if (!expectedId.getNamespace().equals("oritech") || !actualId.getNamespace().equals("oritech")) {
            return false;
        }
        String expectedFamily = nativeItemPipeFamily(expectedId.getPath());
        return expectedFamily != null && expectedFamily.equals(nativeItemPipeFamily(actualId.getPath()));
    }

    /**
     * Only the two listed paths have a family; for any other path this returns null, which never
     * equals a family.
     */
    private static String nativeItemPipeFamily(String path) {
        return switch (path) {
        case "item_pipe", "item_pipe_connection" -> "item_pipe";
        default -> null;
        };
    }

    /**
     * Writes identity first, then flags and anchor, the ledger, carried block entities with their
     * nested items, states and turns, furnace times, virtual debt and the cursor. The key names
     * must stay in step with load.
     */
    void save(ValueOutput output) {
        hull.saveIdentity(output);
        output.putBoolean("Materialized", isMaterialized());
        output.putLong("Origin", origin().asLong());
        output.putInt("QuarterTurns", quarterTurns());

        ValueOutput.ValueOutputList ambient = output.childrenList("AmbientWorldStates");
        for (Map.Entry<BlockPos, BlockState> entry : ambientWorldStates.entrySet()) {
            ValueOutput child = ambient.addChild();
            child.putLong("WorldPos", entry.getKey().asLong());
            child.store("State", BlockState.CODEC, entry.getValue());
        }

        ValueOutput.ValueOutputList priority = output.childrenList("PriorityClearedCells");
        for (BlockPos position : priorityClearedCells) {
            priority.addChild().putLong("WorldPos", position.asLong());
        }
        // Capability items, workstation states and capture turns are written only inside a carried
        // payload entry, so they are lost for any cell without a payload.
        ValueOutput.ValueOutputList carried = output.childrenList("CarriedBlockEntities");
        for (Map.Entry<BlockPos, CompoundTag> entry : carriedBlockEntities.entrySet()) {
            ValueOutput child = carried.addChild();
            child.putLong("LocalPos", entry.getKey().asLong());
            child.store("Payload", CompoundTag.CODEC, entry.getValue());
            ValueOutput.ValueOutputList capabilityItems = child.childrenList("CapabilityItems");
            for (ItemStack stack : carriedCapabilityItems.getOrDefault(entry.getKey(), List.of())) {
                capabilityItems.addChild().store("Stack", ItemStack.CODEC, stack);
            }
            BlockState liveState = carriedWorkstationStates.get(entry.getKey());
            if (liveState != null) {
                child.store("WorkstationState", BlockState.CODEC, liveState);
            }
            Integer capturedTurns = carriedBlockEntityTurns.get(entry.getKey());
            if (capturedTurns != null) {
                child.putInt("CaptureQuarterTurns", capturedTurns);
            }
        }

        ValueOutput.ValueOutputList furnaceTimes =
                output.childrenList("CarriedVanillaFurnaceDepartureTimes");
        for (Map.Entry<BlockPos, Long> entry : carriedVanillaFurnaceDepartureTimes.entrySet()) {
            ValueOutput child = furnaceTimes.addChild();
            child.putLong("LocalPos", entry.getKey().asLong());
            child.putLong("DepartureGameTime", entry.getValue());
        }
        ValueOutput.ValueOutputList optionalFurnaceTimes =
                output.childrenList("CarriedOptionalFurnaceDepartureTimes");
        for (Map.Entry<BlockPos, Long> entry : carriedOptionalFurnaceDepartureTimes.entrySet()) {
            ValueOutput child = optionalFurnaceTimes.addChild();
            child.putLong("LocalPos", entry.getKey().asLong());
            child.putLong("DepartureGameTime", entry.getValue());
        }
        saveVirtualFurnaceTicks(output.childrenList("VirtualVanillaFurnaceTicks"),
                virtualVanillaFurnaceTicks);
        saveVirtualFurnaceTicks(output.childrenList("VirtualOptionalFurnaceTicks"),
                virtualOptionalFurnaceTicks);
        output.putInt("VirtualFurnaceRoundRobinCursor", virtualFurnaceRoundRobinCursor);
    }

    /**
     * Clears everything first so any rejection leaves an empty, non-materialized core.
     */
    void load(ValueInput input) {
        clearAll();
        if (!hull.loadIdentityAccepted(input)) {
            return;
        }

        boolean loadedMaterialized = input.getBooleanOr("Materialized", false);
        BlockPos loadedOrigin = BlockPos.of(input.getLongOr("Origin", 0L));
        int loadedTurns = Math.floorMod(input.getIntOr("QuarterTurns", 0), 4);
        int ownedLedgerEntries = 0;
        int maximumOwnedLedgerEntries = maximumOwnedWorldCells();
        for (ValueInput child : input.childrenListOrEmpty("AmbientWorldStates")) {
            // The ledger may have at most as many entries as the footprint has cells; one more
            // rejects the whole load.
            if (ownedLedgerEntries++ >= maximumOwnedLedgerEntries) {
                clearAll();
                return;
            }
            BlockPos world = BlockPos.of(child.getLongOr("WorldPos", Long.MIN_VALUE));
            // An entry whose state cannot be read is skipped but still counts toward the limit.
            child.read("State", BlockState.CODEC)
                    .ifPresent(state -> ambientWorldStates.put(world, state));
        }
        for (ValueInput child : input.childrenListOrEmpty("PriorityClearedCells")) {
            if (ownedLedgerEntries++ >= maximumOwnedLedgerEntries) {
                clearAll();
                return;
            }
            priorityClearedCells.add(BlockPos.of(child.getLongOr("WorldPos", Long.MIN_VALUE)));
        }
        int acceptedCarried = 0;
        int acceptedCapabilityStacks = 0;
        int carriedEntriesSeen = 0;
        for (ValueInput child : input.childrenListOrEmpty("CarriedBlockEntities")) {
            // Extra carried entries beyond the declared-cell count are ignored rather than
            // rejecting the load.
            if (carriedEntriesSeen++ >= maximumPersistedEntries()) {
                break;
            }
            BlockPos local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
            // Payloads are kept only for declared cells.
            if (isDeclaredCell(local) && acceptedCarried < maximumPersistedEntries()) {
                child.read("Payload", CompoundTag.CODEC)
                        .ifPresent(payload -> carriedBlockEntities.put(local.immutable(), payload.copy()));
                // An unreadable payload skips the rest of that entry.
                if (!carriedBlockEntities.containsKey(local)) {
                    continue;
                }
                acceptedCarried++;
                List<ItemStack> capabilityItems = new ArrayList<>();
                // Items are kept only for fitted cells and only when every stack is non-empty and
                // within its stack size; one bad stack, or reaching the 4096-stack total, drops
                // that cell's whole list.
                boolean validCapabilityItems = hull.isPlayerFittedCell(local);
                for (ValueInput item : child.childrenListOrEmpty("CapabilityItems")) {
                    if (acceptedCapabilityStacks + capabilityItems.size()
                            >= MAX_CAPABILITY_REFUND_STACKS) {
                        validCapabilityItems = false;
                        break;
                    }
                    ItemStack stack = item.read("Stack", ItemStack.CODEC).orElse(ItemStack.EMPTY);
                    if (stack.isEmpty() || stack.getCount() > stack.getMaxStackSize()) {
                        validCapabilityItems = false;
                        break;
                    }
                    capabilityItems.add(stack.copy());
                }
                if (validCapabilityItems && !capabilityItems.isEmpty()) {
                    carriedCapabilityItems.put(local.immutable(), List.copyOf(capabilityItems));
                    acceptedCapabilityStacks += capabilityItems.size();
                }
                // A carried workstation state is accepted only for a fitted declared cell of the
                // same block that holds a block entity.
                child.read("WorkstationState", BlockState.CODEC).ifPresent(state -> {
                    BlockState declared = hull.cells().get(local);
                    if (hull.isPlayerFittedCell(local) && declared != null
                            && declared.getBlock() == state.getBlock() && state.hasBlockEntity()) {
                        carriedWorkstationStates.put(local.immutable(), state);
                    }
                });
                // Missing or out-of-range turns are dropped, so that payload is later restored
                // without rotation.
                int capturedTurns = child.getIntOr("CaptureQuarterTurns", -1);
                if (capturedTurns >= 0 && capturedTurns < 4) {
                    carriedBlockEntityTurns.put(local.immutable(), capturedTurns);
                }
            }
        }
        loadFurnaceDepartureTimes(input.childrenListOrEmpty("CarriedVanillaFurnaceDepartureTimes"),
                carriedVanillaFurnaceDepartureTimes, true);
        loadFurnaceDepartureTimes(input.childrenListOrEmpty("CarriedOptionalFurnaceDepartureTimes"),
                carriedOptionalFurnaceDepartureTimes, false);
        loadVirtualFurnaceTicks(input.childrenListOrEmpty("VirtualVanillaFurnaceTicks"),
                virtualVanillaFurnaceTicks, true);
        loadVirtualFurnaceTicks(input.childrenListOrEmpty("VirtualOptionalFurnaceTicks"),
                virtualOptionalFurnaceTicks, false);
        // A negative cursor is clamped to zero; larger values are wrapped when used.
        virtualFurnaceRoundRobinCursor =
                Math.max(0, input.getIntOr("VirtualFurnaceRoundRobinCursor", 0));

        // A non-materialized save keeps carried data but discards any ledger it contained.
        if (!loadedMaterialized) {
            ambientWorldStates.clear();
            priorityClearedCells.clear();
            return;
        }
        // The ledger must cover exactly the footprint under the loaded anchor, with no cell in
        // both ledger sets; otherwise everything is cleared.
        Set<BlockPos> footprint = new LinkedHashSet<>(hull.cells().keySet());
        footprint.addAll(hull.activeSealedInteriorCells());
        Set<BlockPos> expectedOwned = new LinkedHashSet<>();
        for (BlockPos local : footprint) {
            expectedOwned.add(toWorld(local, loadedOrigin, loadedTurns));
        }
        Set<BlockPos> loadedOwned = ownedWorldCells();
        boolean overlappingLedgerEntries = ambientWorldStates.keySet().stream()
                .anyMatch(priorityClearedCells::contains);
        if (overlappingLedgerEntries || !loadedOwned.equals(expectedOwned)) {
            clearAll();
            return;
        }
        LifecycleAnchor loadedAnchor = new LifecycleAnchor(loadedOrigin, loadedTurns);
        // If the coordinator refuses the restored anchor, the ledger is cleared but carried data
        // and furnace debt remain.
        if (!lifecycle.restoreLegacy(loadedAnchor, ignored -> true)) {
            clearProviderState();
            return;
        }
        hull.reanchorEntity(loadedAnchor.origin(), loadedAnchor.quarterTurns());
    }

    /**
     * Keeps a departure time only when it is non-negative and the declared cell is the matching
     * kind of furnace, reading no more entries than there are declared cells.
     */
    private void loadFurnaceDepartureTimes(ValueInput.ValueInputList input, Map<BlockPos, Long> target,
                                           boolean vanilla) {
        int seen = 0;
        for (ValueInput child : input) {
            if (seen++ >= maximumPersistedEntries()) {
                break;
            }
            BlockPos local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
            long departureTime = child.getLongOr("DepartureGameTime", -1L);
            if (departureTime >= 0L && isEligibleFurnace(local, vanilla)) {
                target.put(local.immutable(), departureTime);
            }
        }
    }

    /**
     * Only positive remaining tick counts on eligible furnaces are kept, under the same entry
     * bound.
     */
    private void loadVirtualFurnaceTicks(ValueInput.ValueInputList input, Map<BlockPos, Long> target,
                                         boolean vanilla) {
        int seen = 0;
        for (ValueInput child : input) {
            if (seen++ >= maximumPersistedEntries()) {
                break;
            }
            BlockPos local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
            long remaining = child.getLongOr("RemainingTicks", 0L);
            if (remaining > 0L && isEligibleFurnace(local, vanilla)) {
                target.put(local.immutable(), remaining);
            }
        }
    }

    void reset() {
        clearAll();
    }

    /**
     * Does nothing while departed, so the hull is never anchored at the default origin.
     */
    void reanchorEntity() {
        if (isMaterialized()) {
            hull.reanchorEntity(origin(), quarterTurns());
        }
    }

    /** Sealed interior air cells declared by the hull. */
    Set<BlockPos> activeSealedInteriorCells() {
        return hull.activeSealedInteriorCells();
    }

    /**
     * Clears blockers, places declared cells with bed heads last, forces sealed cells to air,
     * restores carried block entities and turns furnace departure times into tick debt. Any
     * failure rolls back the cells in changed; the ledger and carried data are updated only after
     * everything succeeds.
     */
    private Result applyMaterialization(ServerLevel level, BlockPos selectedOrigin, int selectedTurns,
                                        Preflight preflight, Status successStatus, int failAfterChanges) {
        List<BlockPos> changed = new ArrayList<>();
        int changes = 0;
        try {
            for (Map.Entry<BlockPos, BlockSnapshot> blocker : preflight.blockers().entrySet()) {
                if (failAfterChanges >= 0 && changes == failAfterChanges) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, blocker.getKey(), 0);
                }
                // The position is recorded before the write so a failed write is still rolled back
                // from its snapshot.
                changed.add(blocker.getKey());
                // Remove priority capability/block-entity holders without executing their destruction hooks.
                level.removeBlockEntity(blocker.getKey());
                if (!level.setBlock(blocker.getKey(), Blocks.AIR.defaultBlockState(), PRIORITY_CLEAR_FLAGS)) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, blocker.getKey(), 0);
                }
                changes++;
            }

            List<Map.Entry<BlockPos, BlockState>> deferredBedHeads = new ArrayList<>();
            for (Map.Entry<BlockPos, BlockState> entry : hull.cells().entrySet()) {
                // The carried workstation state replaces the declared state when it applies, then
                // the state is rotated into world orientation.
                BlockState expected = carriedPlacementState(entry.getKey(), entry.getValue())
                        .rotate(rotationFor(selectedTurns));
                // Bed heads are placed in a second pass, after every other cell.
                if (isDeferredBedHead(expected)) {
                    // Bed heads are collected here and placed after every other declared cell.
                    deferredBedHeads.add(entry);
                    continue;
                }
                BlockPos world = toWorld(entry.getKey(), selectedOrigin, selectedTurns);
                if (failAfterChanges >= 0 && changes == failAfterChanges) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                if (!level.setBlock(world, expected, canonicalPlacementFlags(expected))) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                // A cell that was a blocker is already in changed, and listing it twice would
                // restore it twice.
                if (!changed.contains(world)) {
                    changed.add(world);
                }
                changes++;
            }
            for (Map.Entry<BlockPos, BlockState> entry : deferredBedHeads) {
                BlockPos world = toWorld(entry.getKey(), selectedOrigin, selectedTurns);
                if (failAfterChanges >= 0 && changes == failAfterChanges) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                BlockState expected = carriedPlacementState(entry.getKey(), entry.getValue())
                        .rotate(rotationFor(selectedTurns));
                if (!level.setBlock(world, expected, canonicalPlacementFlags(expected))) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                if (!changed.contains(world)) {
                    changed.add(world);
                }
                changes++;
            }
            // Sealed interior cells without a declared block become air.
            for (BlockPos local : hull.activeSealedInteriorCells()) {
                if (hull.cells().containsKey(local)) {
                    continue;
                }
                BlockPos world = toWorld(local, selectedOrigin, selectedTurns);
                if (failAfterChanges >= 0 && changes == failAfterChanges) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                // setBlock reports false when nothing changes, so a cell that is already air is
                // accepted without being added to changed.
                boolean changedState = level.setBlock(world, Blocks.AIR.defaultBlockState(), BLOCK_UPDATE_FLAGS);
                if (!changedState && !level.getBlockState(world).isAir()) {
                    rollbackMaterialization(level, changed, preflight);
                    return new Result(Status.APPLY_FAILED, world, 0);
                }
                if (changedState && !changed.contains(world)) {
                    changed.add(world);
                }
                changes++;
            }
            // Block entities are restored only after every block is placed, because restoring
            // needs the placed block entity.
            if (!restoreCarriedBlockEntities(level, selectedOrigin, selectedTurns)) {
                rollbackMaterialization(level, changed, preflight);
                return new Result(Status.APPLY_FAILED, selectedOrigin, 0);
            }
            // Debt is promoted inside the try, so a failure here also rolls back the placement.
            promoteVirtualFurnaceDebt(level.getGameTime(),
                    carriedVanillaFurnaceDepartureTimes, virtualVanillaFurnaceTicks);
            promoteVirtualFurnaceDebt(level.getGameTime(),
                    carriedOptionalFurnaceDepartureTimes, virtualOptionalFurnaceTicks);
        } catch (RuntimeException failure) {
            rollbackMaterialization(level, changed, preflight);
            return new Result(Status.APPLY_FAILED, selectedOrigin, 0);
        }

        // The ledger is taken from the preflight: replaceable cells keep their prior states and
        // blocker cells become priority-cleared.
        ambientWorldStates.clear();
        ambientWorldStates.putAll(preflight.ambientStates());
        priorityClearedCells.clear();
        priorityClearedCells.addAll(preflight.blockers().keySet());
        // Carried payloads, items, states and turns are consumed; virtual furnace debt stays for
        // reconcileVirtualFurnaces.
        carriedBlockEntities.clear();
        carriedCapabilityItems.clear();
        hull.reanchorEntity(selectedOrigin, selectedTurns);
        carriedWorkstationStates.clear();
        carriedBlockEntityTurns.clear();
        // Reports how many blockers were cleared; zero for a free anchor.
        return new Result(successStatus, selectedOrigin, preflight.blockers().size());
    }

    /**
     * A payload is applied only when its id equals the type of the block entity now placed there;
     * mismatches are skipped without failing. The payload is rotated by the turn difference:
     * captured at 1 and placed at 3 gives 2. A payload that cannot be loaded fails the whole
     * materialization.
     */
    private boolean restoreCarriedBlockEntities(ServerLevel level, BlockPos selectedOrigin,
                                                int selectedTurns) {
        try {
            for (Map.Entry<BlockPos, CompoundTag> entry : carriedBlockEntities.entrySet()) {
                if (!hull.cells().containsKey(entry.getKey())) {
                    continue;
                }
                BlockPos world = toWorld(entry.getKey(), selectedOrigin, selectedTurns);
                BlockState state = level.getBlockState(world);
                BlockEntity expected = level.getBlockEntity(world);
                // A payload without an id gets an empty default and is compared like any other id.
                String payloadType = entry.getValue().getString("id").orElse("");
                if (expected == null
                        || !payloadType.equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                        expected.getType())))) {
                    continue;
                }
                Integer capturedTurns = carriedBlockEntityTurns.get(entry.getKey());
                CompoundTag payload = capturedTurns == null ? entry.getValue().copy()
                        : OptionalWorkstationRotationSupport.rotate(expected, entry.getValue(),
                        Math.floorMod(selectedTurns - capturedTurns, 4));
                BlockEntity restored = BlockEntity.loadStatic(world, state, payload, level.registryAccess());
                if (restored == null) {
                    RoveMod.LOGGER.warn("Could not restore carried block entity at {}", world);
                    return false;
                }
                // The freshly placed block entity is replaced by the restored one.
                level.removeBlockEntity(world);
                level.setBlockEntity(restored);
            }
            return true;
        } catch (RuntimeException failure) {
            RoveMod.LOGGER.warn("Could not restore carried block entities", failure);
            return false;
        }
    }

    /**
     * Drains virtual furnace debt under a shared budget of 400 ticks per call, starting from a
     * rotating index. Each target gets the remaining budget divided by the targets left: with
     * three targets it gets 133, then 267 / 2 = 133, then 134.
     */
    void reconcileVirtualFurnaces(ServerLevel level) {
        if (!isMaterialized()
                || virtualVanillaFurnaceTicks.isEmpty() && virtualOptionalFurnaceTicks.isEmpty()) {
            return;
        }
        virtualVanillaFurnaceTargets.clear();
        virtualVanillaFurnaceTargets.addAll(virtualVanillaFurnaceTicks.keySet());
        virtualOptionalFurnaceTargets.clear();
        virtualOptionalFurnaceTargets.addAll(virtualOptionalFurnaceTicks.keySet());
        int vanillaTargetCount = virtualVanillaFurnaceTargets.size();
        int remainingReplayBudget = VIRTUAL_FURNACE_REPLAY_BUDGET;
        int targetCount = vanillaTargetCount + virtualOptionalFurnaceTargets.size();
        // The start index wraps into range and the cursor moves on by one, so a different furnace
        // goes first next call.
        int start = Math.floorMod(virtualFurnaceRoundRobinCursor, targetCount);
        virtualFurnaceRoundRobinCursor = Math.floorMod(start + 1, targetCount);
        for (int step = 0; step < targetCount && remainingReplayBudget > 0; step++) {
            int targetIndex = (start + step) % targetCount;
            // Indices below the vanilla count address the vanilla list; the rest address the
            // optional list.
            boolean vanilla = targetIndex < vanillaTargetCount;
            BlockPos local = vanilla ? virtualVanillaFurnaceTargets.get(targetIndex)
                    : virtualOptionalFurnaceTargets.get(targetIndex - vanillaTargetCount);
            int share = Math.max(1, remainingReplayBudget / (targetCount - step));
            int replayed = replayVirtualFurnace(level, vanilla, local, share);
            // A failed replay returns -1 and a vanished furnace returns 0; neither uses up budget.
            if (replayed > 0) {
                remainingReplayBudget -= replayed;
            }
        }
    }

    /**
     * When the furnace block or block entity is gone, its departure time and debt are dropped
     * instead of replayed.
     */
    private int replayVirtualFurnace(ServerLevel level, boolean vanilla, BlockPos local, int budget) {
        BlockPos world = toWorld(local);
        BlockState state = level.getBlockState(world);
        if (vanilla) {
            if (!state.is(Blocks.FURNACE)
                    || !(level.getBlockEntity(world) instanceof FurnaceBlockEntity furnace)) {
                carriedVanillaFurnaceDepartureTimes.remove(local);
                virtualVanillaFurnaceTicks.remove(local);
                return 0;
            }
            return replayVanillaFurnace(level, world, state, local, furnace, budget);
        } else {
            BlockEntity blockEntity = level.getBlockEntity(world);
            if (!OptionalFurnaceTransitSupport.isNativeIronFurnace(blockEntity)) {
                carriedOptionalFurnaceDepartureTimes.remove(local);
                virtualOptionalFurnaceTicks.remove(local);
                return 0;
            }
            return replayOptionalFurnace(level, world, state, local, blockEntity, budget);
        }
    }

    /**
     * Runs the vanilla server tick once per owed tick, up to the budget, rereading the block state
     * each time because a tick can change it. Debt is reduced by the ticks run, and a runtime
     * failure returns -1 with the debt unchanged.
     */
    private int replayVanillaFurnace(ServerLevel level, BlockPos world, BlockState state,
                                     BlockPos local, FurnaceBlockEntity furnace, int budget) {
        Long remaining = virtualVanillaFurnaceTicks.get(local);
        if (remaining == null) {
            return 0;
        }
        long replayed = Math.min(remaining, Math.max(0, budget));
        try {
            furnace.setLevel(level);
            BlockState virtualState = state;
            for (long tick = 0L; tick < replayed; tick++) {
                FurnaceBlockEntity.serverTick(level, world, virtualState, furnace);
                virtualState = level.getBlockState(world);
            }
            if (replayed >= remaining) {
                virtualVanillaFurnaceTicks.remove(local);
            } else {
                virtualVanillaFurnaceTicks.put(local, remaining - replayed);
            }
            return (int) replayed;
        } catch (RuntimeException failure) {
            RoveMod.LOGGER.warn("Virtual furnace transit replay failed at {}", world, failure);
            return -1;
        }
    }

    /**
     * Ticks through the optional support up to the budget; a false result logs, returns -1 and
     * leaves the stored debt unchanged.
     */
    private int replayOptionalFurnace(ServerLevel level, BlockPos world, BlockState state,
                                      BlockPos local, BlockEntity blockEntity, int budget) {
        Long remaining = virtualOptionalFurnaceTicks.get(local);
        if (remaining == null) {
            return 0;
        }
        long replayed = Math.min(remaining, Math.max(0, budget));
        BlockState virtualState = state;
        for (long tick = 0L; tick < replayed; tick++) {
            if (!OptionalFurnaceTransitSupport.tick(level, world, virtualState, blockEntity)) {
                RoveMod.LOGGER.warn("Optional furnace transit replay failed at {}", world);
                return -1;
            }
            virtualState = level.getBlockState(world);
        }
        if (replayed >= remaining) {
            virtualOptionalFurnaceTicks.remove(local);
        } else {
            virtualOptionalFurnaceTicks.put(local, remaining - replayed);
        }
        return (int) replayed;
    }

    /**
     * Adds the ticks elapsed since departure to any existing debt, then clears the departure
     * times. Departing at 1000 and landing at 1600 adds 600; an earlier current time adds 0.
     */
    private static void promoteVirtualFurnaceDebt(long currentGameTime,
                                                  Map<BlockPos, Long> departureTimes,
                                                  Map<BlockPos, Long> debt) {
        for (Map.Entry<BlockPos, Long> entry : departureTimes.entrySet()) {
            long elapsed = Math.max(0L, currentGameTime - entry.getValue());
            debt.merge(entry.getKey(), elapsed, Long::sum);
        }
        departureTimes.clear();
    }

    /**
     * Only positive debts are written.
     */
    private static void saveVirtualFurnaceTicks(ValueOutput.ValueOutputList output,
                                                Map<BlockPos, Long> ticks) {
        for (Map.Entry<BlockPos, Long> entry : ticks.entrySet()) {
            if (entry.getValue() <= 0L) {
                continue;
            }
            ValueOutput child = output.addChild();
            child.putLong("LocalPos", entry.getKey().asLong());
            child.putLong("RemainingTicks", entry.getValue());
        }
    }

    /**
     * The declared-cell count bounds how many carried and furnace entries load reads.
     */
    private int maximumPersistedEntries() {
        return hull.cells().size();
    }

    /**
     * Footprint size with sealed cells that are also declared counted once.
     */
    private int maximumOwnedWorldCells() {
        Set<BlockPos> maximum = new LinkedHashSet<>(hull.cells().keySet());
        maximum.addAll(hull.activeSealedInteriorCells());
        return maximum.size();
    }

    private boolean isDeclaredCell(BlockPos local) {
        return local != null && hull.cells().containsKey(local);
    }

    /**
     * Vanilla entries require a declared vanilla furnace; optional entries require a supported
     * furnace that is not vanilla.
     */
    private boolean isEligibleFurnace(BlockPos local, boolean vanilla) {
        BlockState state = hull.cells().get(local);
        return state != null && (vanilla
                ? state.is(Blocks.FURNACE)
                : !state.is(Blocks.FURNACE) && OptionalFurnaceUpgradeSupport.isSupportedFurnace(state));
    }

    private static void loadVirtualFurnaceTicks(ValueInput.ValueInputList input,
                                                Map<BlockPos, Long> ticks) {
        for (ValueInput child : input) {
            long remaining = child.getLongOr("RemainingTicks", 0L);
            if (remaining > 0L) {
                ticks.put(BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE)), remaining);
            }
        }
    }

    /**
     * Scans the footprint under a proposed anchor without writing. It stops at the first unloaded
     * or other-ship cell; otherwise each cell is recorded as ambient when replaceable or
     * snapshotted as a blocker. Success requires no blockers, and the problem is then the origin
     * rather than the first blocker.
     */
    private Preflight preflight(ServerLevel level, BlockPos proposedOrigin, int proposedTurns) {
        Map<BlockPos, BlockState> ambient = new LinkedHashMap<>();
        Map<BlockPos, BlockSnapshot> blockers = new LinkedHashMap<>();
        Set<BlockPos> footprint = new LinkedHashSet<>(hull.cells().keySet());
        footprint.addAll(hull.activeSealedInteriorCells());
        for (BlockPos local : footprint) {
            BlockPos world = toWorld(local, proposedOrigin, proposedTurns);
            if (!RoveLoadedChunkAccess.contains(level, world)) {
                return new Preflight(Status.CHUNK_UNAVAILABLE, world, ambient, blockers);
            }
            if (hull.isOwnedByOtherShip(level, world)) {
                return new Preflight(Status.OTHER_SHIP_OWNS_CELL, world, ambient, blockers);
            }
            BlockState current = level.getBlockState(world);
            if (isReplaceableDestination(current)) {
                ambient.put(world.immutable(), current);
            } else {
                blockers.put(world.immutable(),
                        BlockSnapshot.create(level.dimension(), level, world, BLOCK_UPDATE_FLAGS));
            }
        }
        return new Preflight(blockers.isEmpty() ? Status.SUCCESS : Status.DESTINATION_CONFLICT,
                blockers.isEmpty() ? proposedOrigin : blockers.keySet().iterator().next(),
                ambient, blockers);
    }

    /**
     * A carried state replaces the declared one only for fitted cells of the same block.
     */
    private BlockState carriedPlacementState(BlockPos local, BlockState declared) {
        BlockState captured = carriedWorkstationStates.get(local);
        return captured != null && hull.isPlayerFittedCell(local)
                && captured.getBlock() == declared.getBlock() ? captured : declared;
    }

    /**
     * Blocks must be identical. Fitted block-entity cells match on block alone; otherwise
     * properties that neighbours or players change are copied from the actual state before the
     * full comparison.
     */
    private boolean matchesMaterializedState(BlockPos local, BlockState expected, BlockState actual) {
        if (expected.getBlock() != actual.getBlock()) {
            return false;
        }
        if (hull.isPlayerFittedCell(local) && expected.hasBlockEntity()) {
            // Player-fitted machines are compared by block identity only.
            return true;
        }
        BlockState normalized = expected;
        // Neighbour-derived and mutable properties are taken from the actual state before comparing.
        if (expected.getBlock() instanceof FenceBlock) {
            normalized = normalized
                    .setValue(FenceBlock.NORTH, actual.getValue(FenceBlock.NORTH))
                    .setValue(FenceBlock.EAST, actual.getValue(FenceBlock.EAST))
                    .setValue(FenceBlock.SOUTH, actual.getValue(FenceBlock.SOUTH))
                    .setValue(FenceBlock.WEST, actual.getValue(FenceBlock.WEST));
        }
        if (expected.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
            normalized = normalized.setValue(net.minecraft.world.level.block.StairBlock.SHAPE,
                    actual.getValue(net.minecraft.world.level.block.StairBlock.SHAPE));
        }
        if ((expected.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || expected.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock)) {
            normalized = normalized
                    .setValue(BlockStateProperties.OPEN, actual.getValue(BlockStateProperties.OPEN))
                    .setValue(BlockStateProperties.POWERED, actual.getValue(BlockStateProperties.POWERED));
        }
        if (expected.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock) {
            normalized = normalized.setValue(BlockStateProperties.OPEN,
                    actual.getValue(BlockStateProperties.OPEN));
        }
        if (expected.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
                && hull.acceptsMutableOpenPoweredState(local, expected)) {
            normalized = normalized
                    .setValue(BlockStateProperties.OPEN, actual.getValue(BlockStateProperties.OPEN))
                    .setValue(BlockStateProperties.POWERED, actual.getValue(BlockStateProperties.POWERED));
        }
        if (OptionalFurnaceUpgradeSupport.isSupportedFurnace(expected)
                && expected.hasProperty(BlockStateProperties.LIT)) {
            normalized = normalized.setValue(BlockStateProperties.LIT,
                    actual.getValue(BlockStateProperties.LIT));
        }
        // Waterlogging is ignored for any block that has the property.
        if (expected.hasProperty(BlockStateProperties.WATERLOGGED)) {
            normalized = normalized.setValue(BlockStateProperties.WATERLOGGED,
                    actual.getValue(BlockStateProperties.WATERLOGGED));
        }
        return normalized.equals(actual);
    }

    /**
     * Returns a new set each call, ambient cells first, so callers may iterate it while the ledger
     * changes.
     */
    private Set<BlockPos> ownedWorldCells() {
        Set<BlockPos> owned = new LinkedHashSet<>(ambientWorldStates.keySet());
        owned.addAll(priorityClearedCells);
        return owned;
    }

    /**
     * A null level returns a non-null position so callers treat it as unavailable.
     */
    private BlockPos firstUnavailableOwnedWorldCell(ServerLevel level) {
        if (level == null) {
            return BlockPos.ZERO;
        }
        for (BlockPos world : ownedWorldCells()) {
            if (!RoveLoadedChunkAccess.contains(level, world)) {
                return world;
            }
        }
        return null;
    }

    /**
     * Reached only when the provider produced no Result; a coordinator SUCCESS without one is
     * still reported as APPLY_FAILED.
     */
    private Result coordinatorFailure(
            RuntimeLifecycleCoordinator.Result<LifecycleAnchor> coordinated,
            BlockPos fallback) {
        Status status = switch (coordinated.status()) {
        case ALREADY_MATERIALIZED -> Status.ALREADY_MATERIALIZED;
        case NOT_MATERIALIZED -> Status.NOT_MATERIALIZED;
        case TRANSITION_IN_PROGRESS -> Status.TRANSITION_IN_PROGRESS;
        case APPLY_FAILED, SUCCESS -> Status.APPLY_FAILED;
        };
        BlockPos position = coordinated.anchor() == null ? fallback : coordinated.anchor().origin();
        return new Result(status, position, 0);
    }

    /**
     * Forgets ownership only; carried data and furnace debt stay.
     */
    private void clearProviderState() {
        ambientWorldStates.clear();
        priorityClearedCells.clear();
    }

    /**
     * Returns every field and the coordinator to the empty, non-materialized state.
     */
    private void clearAll() {
        clearProviderState();
        carriedBlockEntities.clear();
        carriedCapabilityItems.clear();
        carriedWorkstationStates.clear();
        carriedBlockEntityTurns.clear();
        carriedVanillaFurnaceDepartureTimes.clear();
        carriedOptionalFurnaceDepartureTimes.clear();
        virtualVanillaFurnaceTicks.clear();
        virtualOptionalFurnaceTicks.clear();
        virtualFurnaceRoundRobinCursor = 0;
        lifecycle.resetLegacy();
    }

    private static boolean isReplaceableDestination(BlockState state) {
        // Air, or a water cell that holds no block entity.
        return state.isAir() || !state.hasBlockEntity() && state.getFluidState().is(Fluids.WATER);
    }

    /**
     * Only bed heads are deferred; feet and other blocks are placed in the first pass.
     */
    private static boolean isDeferredBedHead(BlockState state) {
        return state.getBlock() instanceof BedBlock
                && state.hasProperty(BedBlock.PART)
                && state.getValue(BedBlock.PART) == BedPart.HEAD;
    }

    /** Sponges and beds are placed with a different flag set than all other cells. */
    private static int canonicalPlacementFlags(BlockState state) {
        boolean compositeIdentity = state.is(Blocks.SPONGE)
                || state.getBlock() instanceof BedBlock;
        return compositeIdentity ? 562 : BLOCK_UPDATE_FLAGS;
    }

    /**
     * Undoes cells newest first: blockers come back from their snapshots, other cells get their
     * ambient state, and cells with neither are left as they are.
     */
    private static void rollbackMaterialization(ServerLevel level, List<BlockPos> changed, Preflight preflight) {
        for (int index = changed.size() - 1; index >= 0; index--) {
            BlockPos position = changed.get(index);
            BlockSnapshot blocker = preflight.blockers().get(position);
            if (blocker != null) {
                blocker.restore(BLOCK_UPDATE_FLAGS);
            } else {
                BlockState ambient = preflight.ambientStates().get(position);
                if (ambient != null) {
                    level.setBlock(position, ambient, BLOCK_UPDATE_FLAGS);
                }
            }
        }
    }

    /**
     * Inverse of toWorld: with 1 turn, a world offset of (2, 0, 5) becomes local (5, 0, -2). Y is
     * never rotated.
     */
    private static BlockPos toLocal(BlockPos world, BlockPos proposedOrigin, int proposedTurns) {
        BlockPos offset = world.subtract(proposedOrigin);
        int x = offset.getX();
        int z = offset.getZ();
        int localX = switch (Math.floorMod(proposedTurns, 4)) {
        case 1 -> z;
        case 2 -> -x;
        case 3 -> -z;
        default -> x;
        };
        int localZ = switch (Math.floorMod(proposedTurns, 4)) {
        case 1 -> -x;
        case 2 -> -z;
        case 3 -> x;
        default -> z;
        };
        return new BlockPos(localX, offset.getY(), localZ);
    }

    /**
     * One turn sends local +x to world +z, matching the clockwise rotation in rotationFor: local
     * (5, 0, -2) at 1 turn lands at origin + (2, 0, 5).
     */
    private static BlockPos toWorld(BlockPos local, BlockPos proposedOrigin, int proposedTurns) {
        int turns = Math.floorMod(proposedTurns, 4);
        int x = local.getX();
        int z = local.getZ();
        int rotatedX = switch (turns) {
        case 1 -> -z;
        case 2 -> -x;
        case 3 -> z;
        default -> x;
        };
        int rotatedZ = switch (turns) {
        case 1 -> x;
        case 2 -> -z;
        case 3 -> -x;
        default -> z;
        };
        return proposedOrigin.offset(rotatedX, local.getY(), rotatedZ);
    }

    /**
     * The centre is excluded because the requested origin is tried before the search. Offsets are
     * sorted by squared distance, then by Manhattan distance, then by z and x, so the order is the
     * same on every call.
     */
    private static List<SearchOffset> deterministicSearchOffsets() {
        List<SearchOffset> offsets = new ArrayList<>();
        for (int x = -SEARCH_RADIUS; x <= SEARCH_RADIUS; x++) {
            for (int z = -SEARCH_RADIUS; z <= SEARCH_RADIUS; z++) {
                int distanceSquared = x * x + z * z;
                if (distanceSquared > 0 && distanceSquared <= SEARCH_RADIUS * SEARCH_RADIUS) {
                    offsets.add(new SearchOffset(x, z));
                }
            }
        }
        offsets.sort(Comparator.comparingInt((SearchOffset offset) -> offset.x() * offset.x()
                        + offset.z() * offset.z())
                .thenComparingInt(offset -> Math.abs(offset.x()) + Math.abs(offset.z()))
                .thenComparingInt(SearchOffset::z)
                .thenComparingInt(SearchOffset::x));
        return List.copyOf(offsets);
    }

    /**
     * Negative turns wrap first, so -1 gives counter-clockwise, matching 3.
     */
    private static Rotation rotationFor(int turns) {
        return switch (Math.floorMod(turns, 4)) {
        case 1 -> Rotation.CLOCKWISE_90;
        case 2 -> Rotation.CLOCKWISE_180;
        case 3 -> Rotation.COUNTERCLOCKWISE_90;
        default -> Rotation.NONE;
        };
    }
}
