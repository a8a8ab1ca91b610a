/*
 * Wraps a FleetBlockLifecycleCore in a hull adapter that reads the ship's build snapshot and hull
 * profile at call time, so the core places, checks, persists and removes the ship's blocks while
 * this class adds hull-specific steps around it. Materializing may first preflight a destination
 * one block lower for a legacy immersion shift, then checks for a map upgrade, runs the core, and
 * on success refreshes waystone access, commits bed anchors and binds local maps. Departing checks
 * snapshot identity and map conflicts, adopts cargo and captures bed bindings while the blocks
 * still stand, then lets the core remove them and upgrades maps. State kept across calls is a
 * per-overlay-version sealed interior cache, cleared when the overlay upgrades, and a local map
 * anchor revision saved next to the core and bed bindings.
 */
package dev.rove.entity;

import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.composition.BrigBuildSnapshot;
import dev.rove.composition.SealedInteriorVolume;
import dev.rove.localmap.LocalMapCompositionBinder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Materializes, moves, persists, and dematerializes the loaded-present composition. */
public final class BrigCompositionLifecycle {
	/**
	 * Written as "Schema" by saveIdentity and compared on load, so changing it makes
	 * loadIdentityAccepted reject every identity saved under the old value.
	 */
	private static final int PERSISTENCE_SCHEMA = 2;
	private static final String BRIG_LOCAL_MAP_LAYOUT =
			"/data/rove/platform/local_map/composition/brig_axiom_r1.json";
	private static final String GALLEON_LOCAL_MAP_LAYOUT =
            "/data/rove/platform/local_map/composition/galleon_axiom_r1.json";

	private final RoveBrigEntity ship;
	private final ArmedShipHullProfile hullProfile;
    /**
     * Sealed interior of the baseline snapshot at the profile waterline, computed once in the
     * constructor; currentOverlaySealed subtracts occupied cells from it for preflight checks.
     */
    private final Set<BlockPos> baselineSealedInterior;

	/** Outcome of a materialize or depart request. */
    public enum Status { 
        SUCCESS, SUCCESS_RELOCATED, SUCCESS_PRIORITY_CLEARED, SUCCESS_RECONCILED, ALREADY_MATERIALIZED,
        NOT_MATERIALIZED, TRANSITION_IN_PROGRESS, CHUNK_UNAVAILABLE, DESTINATION_CONFLICT,
        OTHER_SHIP_OWNS_CELL, SNAPSHOT_MISMATCH, MAP_RESTORE_CONFLICT, APPLY_FAILED }
	public record Result(Status status, BlockPos position, int erasedBlocks) {
        /**
         * Only the four SUCCESS variants count; ALREADY_MATERIALIZED and every other status fail,
         * so post-success steps such as map binding and safe departure are skipped.
         */
        public boolean succeeded() { return status == Status.SUCCESS || status == Status.SUCCESS_RELOCATED || status == Status.SUCCESS_PRIORITY_CLEARED || status == Status.SUCCESS_RECONCILED; }
    }

    /**
     * Filled lazily by the adapter's activeSealedInteriorCells, one entry per overlay version, and
     * emptied by snapshotOverlayUpgraded so an upgraded overlay is derived again.
     */
    private final Map<Integer, Set<BlockPos>> versionedSealedInterior = new LinkedHashMap<>();
    private final FleetBlockLifecycleCore core;
    private final ShipBedRespawnBindings bedBindings = new ShipBedRespawnBindings();
    /**
     * Passed to LocalMapCompositionBinder on each successful materialization and raised to the
     * binder's highest reported revision; persisted under "LocalMapAnchorRevision".
     */
    private long localMapAnchorRevision;

	BrigCompositionLifecycle(RoveBrigEntity ship, ArmedShipHullProfile hullProfile) {
		this.ship = ship;
		this.hullProfile = hullProfile;
        this.baselineSealedInterior = SealedInteriorVolume.derive(
                BrigBuildSnapshot.baseline(hullProfile).cells(), hullProfile.waterlineSurfaceY());
        // Each adapter method calls ship.buildSnapshot() when invoked instead of holding a
        // reference, so the core sees the snapshot as it stands at that moment.
        this.core = new FleetBlockLifecycleCore(new FleetBlockLifecycleCore.HullAdapter() {
            public Map<BlockPos, BlockState> cells() {
                Map<BlockPos, BlockState> states = new LinkedHashMap<>();
                ship.buildSnapshot().cells().forEach((position, cell) -> states.put(position, cell.state()));
                return states;
            }
            public Set<BlockPos> activeSealedInteriorCells() {
                int version = ship.buildSnapshot().overlayVersion();
                // Overlay version 3 on the BRIG profile derives its interior with surface Y 0;
                // every other version or profile uses the profile waterline.
                Set<BlockPos> active = new LinkedHashSet<>(versionedSealedInterior.computeIfAbsent(version,
                        ignored -> SealedInteriorVolume.derive(
                                BrigBuildSnapshot.versionedBaseline(hullProfile, version).cells(),
                                version == 3 && hullProfile == ArmedShipHullProfile.BRIG ? 0
                                        : hullProfile.waterlineSurfaceY())));
                // The cached set is copied before removeAll so occupied cells are dropped from the
                // result without altering the cache; only empty interior cells remain.
                active.removeAll(ship.buildSnapshot().cells().keySet());
                return Set.copyOf(active);
            }
            public boolean isInsideBuildVolume(BlockPos pos) {
                return ship.buildSnapshot().isInsideBuildVolume(pos);
            }
            public FleetBlockLifecycleCore.EditResult addPlayerBlock(BlockPos pos, BlockState state) {
                // Results cross between the snapshot and core enums by constant name, so both
                // enums must share names or valueOf throws IllegalArgumentException.
                return FleetBlockLifecycleCore.EditResult.valueOf(ship.buildSnapshot().addPlayerBlock(pos, state).name());
            }
            public FleetBlockLifecycleCore.EditResult removePlayerBlock(BlockPos pos) {
                return FleetBlockLifecycleCore.EditResult.valueOf(ship.buildSnapshot().removePlayerBlock(pos).name());
            }
            public boolean isPlayerFittedCell(BlockPos pos) {
                // A cell counts as fitted when it is a recorded player addition, or a fitting
                // socket that currently holds a snapshot cell.
                return ship.buildSnapshot().playerAdditions().containsKey(pos)
                        || (ship.buildSnapshot().isFittingSocket(pos) && ship.buildSnapshot().cells().containsKey(pos));
            }
            public boolean isRecordedPlayerAddition(BlockPos pos) {
                return ship.buildSnapshot().playerAdditions().containsKey(pos);
            }
            public FleetBlockLifecycleCore.EditResult replaceStalePlayerBlock(BlockPos pos, BlockState state) {
                return FleetBlockLifecycleCore.EditResult.valueOf(ship.buildSnapshot().replaceStalePlayerBlock(pos, state).name());
            }
            public boolean snapshotIdentityValid() {
                return hullProfile.identityValid() && ship.buildSnapshot().overlayIdentityAccepted();
            }
            public boolean isAnchorEnvironmentValid(ServerLevel level, BlockPos origin, int turns) {
                return true;
            }
            public boolean isOwnedByOtherShip(ServerLevel level, BlockPos pos) {
                // Looks for other brigs within 64 blocks of the cell, excluding this ship, then
                // any sloop claiming the cell; a claim by either kind makes the cell foreign.
                boolean otherBrig = !level.getEntitiesOfClass(RoveBrigEntity.class, new AABB(pos).inflate(64.0),
                        other -> other != ship && other.ownsMaterializedCompositionCell(pos)).isEmpty();
                if (otherBrig) return true;
                return !level.getEntitiesOfClass(RoveSloopEntity.class, new AABB(pos).inflate(64.0),
                        other -> other.ownsMaterializedSnapshotCell(pos)).isEmpty();
            }
            public boolean acceptsMutableOpenPoweredState(BlockPos local, BlockState actual) { return false; }
            public boolean isRepairStorageCell(BlockPos local) {
                // Each hull has one fixed local repair storage cell; any profile other than BRIG
                // or GALLEON has none.
                return hullProfile == ArmedShipHullProfile.BRIG ? local.equals(new BlockPos(1, 5, -8))
                        : (hullProfile == ArmedShipHullProfile.GALLEON && local.equals(new BlockPos(1, 8, 9)));
            }
            public void reanchorEntity(BlockPos origin, int turns) {
                ship.setDeltaMovement(Vec3.ZERO);
                // Centres the entity on the block in X and Z at the block's bottom Y, and sets yaw
                // to 90 degrees per quarter turn, so turns 3 gives 270.
                ship.setInitialPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
                ship.setYRot(turns * 90.0F);
            }
            public void saveIdentity(ValueOutput output) {
                ship.buildSnapshot().saveOverlayIdentity(output);
                output.putInt("Schema", PERSISTENCE_SCHEMA);
                output.putString("Layout", hullProfile.layoutId());
                output.putString("RecipeSha256", hullProfile.recipeSha256());
            }
            public boolean loadIdentityAccepted(ValueInput input) {
                // All four checks must pass; a missing Schema key reads as -1 and so never equals
                // the current schema.
                return ship.buildSnapshot().acceptsOverlayIdentity(input)
                        && input.getIntOr("Schema", -1) == PERSISTENCE_SCHEMA
                        && hullProfile.layoutId().equals(input.getStringOr("Layout", ""))
                        && hullProfile.recipeSha256().equals(input.getStringOr("RecipeSha256", ""));
            }
        });
    }

	public boolean isMaterialized() { return core.isMaterialized(); }
    /** Inspects the materialized cells' integrity against the current overlay. */
	ShipIntegrityReport inspectMaterializedIntegrity(ServerLevel level) {
        // The core receives full-design validity only when the overlay identity is accepted and
        // the profile reports full-design integrity.
        boolean fullDesignValid = ship.buildSnapshot().overlayIdentityAccepted()
                && hullProfile.fullDesignIntegrityValid();
		return core.inspectMaterializedIntegrity(level, fullDesignValid);
	}
	public BlockPos origin() { return core.origin(); }
	public int quarterTurns() { return core.quarterTurns(); }
	public int ownedWorldCellCount() { return core.ownedWorldCellCount(); }
	public boolean ownsWorldCell(BlockPos worldPosition) { return core.ownsWorldCell(worldPosition); }
    int lastDepartureReconciliationCount() { return core.lastDepartureReconciliationCount(); }
    BlockPos lastDepartureReconciliationPosition() { return core.lastDepartureReconciliationPosition(); }
	public BlockPos toWorld(BlockPos localPosition) { return core.toWorld(localPosition); }
	public BlockState toWorldState(BlockState state) { return core.toWorldState(state); }
    BrigBuildSnapshot.EditResult captureOptionalFurnaceUpgrade(BlockPos world, BlockState previous, BlockState replacement, ItemStack applier) {
        BlockPos local = core.toLocal(world);
        // Returns STATE_MISMATCH unless this ship owns the world cell and the previous state is
        // what the overlay expects there; the replacement is turned into local orientation before
        // the snapshot stores it.
        if (!core.ownsWorldCell(world) || !core.expectedStateMatches(local, previous)) return BrigBuildSnapshot.EditResult.STATE_MISMATCH;
        return ship.buildSnapshot().replaceOptionalFurnace(local, core.toLocalState(replacement), applier);
    }

	public Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns) {
		// Passes -1 for failAfterChanges, the same value the public depart passes.
		return materialize(level, requestedOrigin, proposedQuarterTurns, -1);
	}
    Result materializeWreck(ServerLevel level, BlockPos anchor, int turns) {
        // Goes straight to the core, skipping the immersion shift, map upgrade and local map
        // binding.
        return fromCore(core.materializeWreck(level, anchor, turns));
    }
	Result materialize(ServerLevel level, BlockPos requestedOrigin, int proposedQuarterTurns, int failAfterChanges) {
        // The legacy shift applies only to a first materialization; it lowers the origin by one
        // block, so a requested Y of 64 becomes 63.
        boolean shiftLegacyImmersion = !core.isMaterialized() && ship.needsLegacyImmersionShift();
        BlockPos selectedOrigin = shiftLegacyImmersion ? requestedOrigin.below() : requestedOrigin;
        if (shiftLegacyImmersion) {
            // The preflight uses the profile states plus player additions and the baseline
            // interior minus those cells; a failure returns before anything in the world changes.
            Map<BlockPos, BlockState> prospective = currentOverlayCells();
            Result preflight = fromCore(
                    core.preflightExactDestination(level, selectedOrigin, proposedQuarterTurns, prospective, currentOverlaySealed(prospective)));
            if (!preflight.succeeded()) return preflight;
        }
		// A non-null result is SNAPSHOT_MISMATCH or MAP_RESTORE_CONFLICT and stops materialization
		// before the core runs.
		Result migration = prepareMapUpgrade(selectedOrigin, proposedQuarterTurns);
		if (migration != null) return migration;
		Result result = fromCore(core.materialize(level, selectedOrigin, proposedQuarterTurns, failAfterChanges));
        if (result.succeeded() && shiftLegacyImmersion) ship.finishSafeImmersionAt(result.position());
        // Called on every outcome; the method returns early itself unless the result succeeded and
        // the core reports materialized.
        bindLocalMapsAfterSuccessfulMaterialization(level, result);
		return result;
	}
	public Result depart(ServerLevel level) { return depart(level, -1); }
	Result depart(ServerLevel level, int failAfterChanges) {
		if (!ship.buildSnapshot().overlayIdentityAccepted()) return new Result(Status.SNAPSHOT_MISMATCH, core.origin(), 0);
        BlockPos conflict = ship.buildSnapshot().mapRestoreConflict();
        // The conflict is stored as a local position and reported at its world position under the
        // current origin.
        if (conflict != null) return new Result(Status.MAP_RESTORE_CONFLICT, core.toWorld(conflict), 0);
		// Read before core.depart so finishSafeDeparture gets the origin the ship occupied, not
		// whatever the core holds afterwards.
		BlockPos exactOldOrigin = core.origin();
        if (core.isMaterialized() && ship.needsLegacyImmersionShift()) {
            Map<BlockPos, BlockState> prospective = currentOverlayCells();
            // When the ship is materialized and needs the legacy shift, checks that the overlay
            // fits one block lower before departing; failure returns with nothing changed.
            Result preflight = fromCore(core.preflightVerticalShift(level, -1, prospective, currentOverlaySealed(prospective)));
            if (!preflight.succeeded()) return preflight;
		}
        // Cargo adoption must succeed before any bed capture or block removal; otherwise
        // APPLY_FAILED is returned.
        if (core.isMaterialized() && !ship.adoptPhysicalCargo(level)) return new Result(Status.APPLY_FAILED, core.origin(), 0);
        if (core.isMaterialized()) {
            // Bed bindings are captured for every online player while the ship's cells are still
            // in the world, since the core removes them next.
            bedBindings.capture(level, bedCells(), core::toWorld, core.quarterTurns(),
                    level.getServer().getPlayerList().getPlayers(), candidate -> true);
        }
		Result result = fromCore(core.depart(level, failAfterChanges));
        if (result.succeeded()) ShipWaystoneAccess.refresh(ship);
        if (result.succeeded()) {
            // Maps upgrade only after a successful departure; a reported upgrade clears the sealed
            // interior cache, and the returned position becomes finishSafeDeparture's.
            if (ship.buildSnapshot().upgradeMaps()) ship.snapshotOverlayUpgraded();
            return new Result(result.status(), ship.finishSafeDeparture(exactOldOrigin), result.erasedBlocks());
		}
		return result;
	}

    private Map<BlockPos, BlockState> currentOverlayCells() {
        // Player additions overwrite profile states at the same position, giving the overlay the
        // preflights test.
        Map<BlockPos, BlockState> prospective = new LinkedHashMap<>(hullProfile.states());
        ship.buildSnapshot().playerAdditions().forEach((position, cell) -> prospective.put(position, cell.state()));
        return prospective;
    }

    private Set<BlockPos> currentOverlaySealed(Map<BlockPos, BlockState> prospective) {
        Set<BlockPos> sealed = new LinkedHashSet<>(baselineSealedInterior);
        sealed.removeAll(prospective.keySet());
        return sealed;
    }

	private Result prepareMapUpgrade(BlockPos requestedOrigin, int quarterTurns) {
		// Identity is checked even when already materialized, so a rejected overlay yields
		// SNAPSHOT_MISMATCH before the core is asked.
		if (!ship.buildSnapshot().overlayIdentityAccepted()) return new Result(Status.SNAPSHOT_MISMATCH, requestedOrigin, 0);
		// No map upgrade runs while materialized or when the snapshot needs none; null means
		// materialization proceeds.
		if (core.isMaterialized() || !ship.buildSnapshot().needsMapUpgrade()) return null;
        BlockPos conflict = ship.buildSnapshot().mapRestoreConflict();
        // The core holds no origin yet, so the conflict is mapped to world space with the
        // requested origin and turns.
        if (conflict != null) return new Result(Status.MAP_RESTORE_CONFLICT, FleetCoordinates.toWorld(conflict, requestedOrigin, quarterTurns), 0);
		if (ship.buildSnapshot().upgradeMaps()) ship.snapshotOverlayUpgraded();
		return null;
	}
    boolean releaseTerminal(ServerLevel level, Runnable terminalAction) {
        return core.releaseTerminal(level, terminalAction);
    }
    boolean releaseTerminalSelective(ServerLevel level, Predicate<BlockState> removeState, Runnable terminalAction) {
        return core.releaseTerminalSelective(level, removeState, terminalAction);
    }
    List<BlockPos> wreckStoragePositions(ServerLevel level) { return core.wreckStoragePositions(level); }
    BlockPos wreckOverflowPosition(ServerLevel level) { return core.wreckOverflowPosition(level); }
    List<ItemStack> workstationContents(ServerLevel level) { return core.workstationContents(level); }
    List<ItemStack> fittedBlockRefunds() { return core.fittedBlockRefunds(); }
    void reconcileVirtualFurnaces(ServerLevel level) { core.reconcileVirtualFurnaces(level); }
    public boolean expectedStateMatches(BlockPos localPosition, BlockState actualWorldState) {
        return core.expectedStateMatches(localPosition, actualWorldState);
    }
	public boolean isInsideWorldBuildVolume(BlockPos worldPosition) { return core.isInsideWorldBuildVolume(worldPosition); }
    BrigBuildSnapshot.EditResult capturePlacement(
	BlockPos worldPosition, BlockState placedWorld, BlockState previousWorld, BlockPos placedAgainst) {
        return BrigBuildSnapshot.EditResult.valueOf(core
                .capturePlacement(worldPosition, placedWorld, previousWorld, placedAgainst).name());
	}
    BrigBuildSnapshot.EditResult captureRemoval(BlockPos worldPosition, BlockState previousWorld) {
        return BrigBuildSnapshot.EditResult.valueOf(core.captureRemoval(worldPosition, previousWorld).name());
    }

    private Map<BlockPos, BlockState> bedCells() {
        Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
        ship.buildSnapshot().cells().forEach((pos, cell) -> cells.put(pos, cell.state()));
        return cells;
    }

    void reconcileBedRespawn(ServerPlayer player) {
        // No-op unless materialized, not removed, not sinking and on a server level.
        if (!core.isMaterialized() || ship.isRemoved() || ship.isSinking()
                || !(ship.level() instanceof ServerLevel level)) return;
        bedBindings.reconcileLoaded(player, level, bedCells(), core::toWorld);
    }

    void captureBedRespawn(ServerPlayer player) {
        if (!core.isMaterialized() || ship.isRemoved() || ship.isSinking()
                || !(ship.level() instanceof ServerLevel level)) return;
        // Reconciles this player's existing binding first, then captures a fresh one for that
        // player alone.
        reconcileBedRespawn(player);
        bedBindings.capture(level, bedCells(), core::toWorld, core.quarterTurns(), List.of(player),
                candidate -> true);
    }

    /**
     * Writes the core, bed bindings and anchor revision; load reads the same parts in the same
     * order.
     */
    void save(ValueOutput output) {
        core.save(output);
        bedBindings.save(output);
        output.putLong("LocalMapAnchorRevision", localMapAnchorRevision);
    }

    void load(ValueInput input) {
        core.load(input);
        bedBindings.load(input);
        // A negative stored revision is clamped to 0.
        localMapAnchorRevision = Math.max(0L, input.getLongOr("LocalMapAnchorRevision", 0L));
    }
    /**
     * Leaves the anchor revision and the sealed interior cache untouched.
     */
    void reset() { core.reset(); bedBindings.clear(); }
    void snapshotOverlayUpgraded() { versionedSealedInterior.clear(); }
    void reanchorEntity() { core.reanchorEntity(); }
    Set<BlockPos> activeSealedInteriorCells() { return core.activeSealedInteriorCells(); }

    private void bindLocalMapsAfterSuccessfulMaterialization(ServerLevel level, Result result) {
        if (!result.succeeded() || !core.isMaterialized()) return;
        ShipWaystoneAccess.refresh(ship);
        if (!ship.isSinking()) {
            // Bed anchors are committed only while the ship is not sinking, looking players up by
            // id in the server player list.
            bedBindings.commitAnchor(level, bedCells(), core::toWorld, core.quarterTurns(),
                    id -> level.getServer().getPlayerList().getPlayer(id));
        }
        // Once the revision reaches Long.MAX_VALUE, binding stops entirely, so addExact on the
        // next line cannot overflow.
        if (localMapAnchorRevision == Long.MAX_VALUE) return;
        localMapAnchorRevision = Math.addExact(localMapAnchorRevision, 1L);
        LocalMapCompositionBinder.BindingReport binding = LocalMapCompositionBinder.bind(level, ship.getUUID(),
                core.origin(), core.quarterTurns(), localMapAnchorRevision, localMapLayout());
        // Keeps the larger of the local and binder revisions: local 5 with a binder report of 9
        // becomes 9, and the next bind sends 10.
        localMapAnchorRevision = Math.max(localMapAnchorRevision, binding.highestRevision());
    }

    private String localMapLayout() {
        return hullProfile == ArmedShipHullProfile.GALLEON ? GALLEON_LOCAL_MAP_LAYOUT : BRIG_LOCAL_MAP_LAYOUT;
    }

	private static Result fromCore(FleetBlockLifecycleCore.Result result) {
        // The adapter's isAnchorEnvironmentValid always returns true, so INVALID_ANCHOR means the
        // core broke that contract and is raised as an exception; other statuses map by name.
        if (result.status() == FleetBlockLifecycleCore.Status.INVALID_ANCHOR) {
            throw new IllegalStateException("armed fleet hull adapter unexpectedly rejected its anchor");
		}
		return new Result(Status.valueOf(result.status().name()), result.position(), result.erasedBlocks());
	}
}
