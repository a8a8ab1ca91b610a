/*
 * Keeps a sloop's local block layout as a map from position to a state and an origin, seeded from
 * a versioned canonical baseline plus player additions and furnace upgrades. populateBaseline
 * fills the cells, the protected set and the lowest support height of each column, and the edit
 * methods check against these, returning an EditResult instead of throwing. save writes player
 * additions and upgrade appliers. load rebuilds the baseline for the stored version, replays those
 * entries through the same checks, and marks the identity rejected when the layout tag, the
 * version or the entry counts fail. A snapshot older than the overlay's current version is moved
 * forward with upgradeMaps, once mapRestoreConflict reports nothing.
 */
package dev.rove.composition;

import dev.rove.compat.OptionalFurnaceUpgradeSupport;
import dev.rove.inventory.SloopChestBindings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SloopBuildSnapshot {
	/**
	 * Caps the size of cells, baseline cells included; the add paths refuse past it, and load
	 * allows at most this number minus the baseline size in additions.
	 */
	public static final int MAX_RENDER_CELLS = 2_048;
	public static final int MIN_X = -4;
	public static final int MAX_X = 3;
	public static final int MIN_Y = -3;
	public static final int MAX_Y = 12;
	public static final int MIN_Z = -10;
	public static final int MAX_Z = 8;

	/**
	 * upgradeMaps keeps only PLAYER_ADDITION cells across a rebuild, and save writes only
	 * PLAYER_ADDITION and OPTIONAL_FURNACE_UPGRADE cells, so BASELINE cells are always regenerated
	 * rather than stored.
	 */
	public enum CellOrigin {
		BASELINE,
		PLAYER_ADDITION,
		OPTIONAL_FURNACE_UPGRADE
	}

	/**
	 * Every edit method leaves the snapshot unchanged whenever it returns anything but ACCEPTED;
	 * load ignores these results.
	 */
	public enum EditResult {
		ACCEPTED,
		OUTSIDE_BUILD_VOLUME,
		PROTECTED_CELL,
		OCCUPIED_CELL,
		MISSING_PLAYER_ADDITION,
		STATE_MISMATCH,
		UNSUPPORTED_STATE,
		SNAPSHOT_LIMIT_REACHED
	}

	public record Cell(BlockState state, CellOrigin origin) {}
	/**
	 * lowestSupportY is the smallest Y of any hull or support baseline cell in that column;
	 * isInsideBuildVolume admits only heights above it.
	 */
	public record SupportColumn(int localX, int localZ, int lowestSupportY) {}

	public static final BlockPos FITTING_SOCKET = new BlockPos(2, -1, 0);

	/**
	 * Iterates in insertion order, which fixes which conflict mapRestoreConflict reports first and
	 * the order of saved entries.
	 */
	private final Map<BlockPos, Cell> cells = new LinkedHashMap<>();
	/**
	 * Holds, for each upgraded position, a single-count copy of every applier used there, in order
	 * of application.
	 */
	private final Map<BlockPos, List<net.minecraft.world.item.ItemStack>> optionalFurnaceUpgradeAppliers = new LinkedHashMap<>();
	private static final CompositionOverlayIdentity OVERLAY = new CompositionOverlayIdentity("sloop");
	private int overlayVersion;
	/**
	 * Starts true and is cleared only by load; while false, saveOverlayIdentity writes just the
	 * rejection flag and upgradeMaps returns false.
	 */
	private boolean overlayIdentityAccepted = true;
	/**
	 * Holds the baseline positions, plus each access target, chest anchor and component anchor
	 * together with the cell above it.
	 */
	private final Set<BlockPos> protectedCells = new LinkedHashSet<>();
	/**
	 * Keyed by columnKey of the column's x and z.
	 */
	private final Map<Long, SupportColumn> supportColumns = new LinkedHashMap<>();

	private SloopBuildSnapshot(int overlayVersion) {
		this.overlayVersion = overlayVersion;
		populateBaseline();
	}

	/**
	 * Clears protectedCells and supportColumns but only adds to cells, so upgradeMaps removes the
	 * non-player cells before calling this again.
	 */
	private void populateBaseline() {
		protectedCells.clear();
		supportColumns.clear();
		// Versions 3, 4 and 5 pick their own canonical layouts; any other value, including the -1
		// that load may pass, falls back to SLOOP_ROVE16.
		var baseline = switch (overlayVersion) {
			case 3 -> CanonicalCompositions.SLOOP_ROVE16_M8R3;
			case 4 -> CanonicalCompositions.SLOOP_ROVE16_M8R4;
			case 5 -> CanonicalCompositions.SLOOP_ROVE16_M8R5;
			default -> CanonicalCompositions.SLOOP_ROVE16;
		};
		for (var entry : baseline.placements().entrySet()) {
			// At or above the current version, fitting-socket positions are added neither to cells
			// nor to the protected set here, leaving them empty for addPlayerBlock; older versions
			// keep baseline blocks there.
			if (overlayVersion >= OVERLAY.currentVersion()
					&& OVERLAY.fittingSockets().contains(entry.getKey())) {
				continue;
			}
			// Keys are stored as immutable copies so a mutable position passed in later cannot
			// change a key.
			cells.put(entry.getKey().immutable(),
					new Cell(entry.getValue().state(), CellOrigin.BASELINE));
			protectedCells.add(entry.getKey().immutable());
			if (CanonicalCompositions.isHullOrSupport(entry.getValue().role())) {
				var position = entry.getKey();
				long columnKey = columnKey(position.getX(), position.getZ());
				// Keeps the minimum Y per column: hull cells at (1,-2,3) and (1,0,3) leave
				// lowestSupportY at -2 for the column x=1, z=3.
				supportColumns.compute(columnKey,
						(ignored, existing) -> new SupportColumn(
								position.getX(),
								position.getZ(),
								existing == null
										? position.getY()
										: Math.min(existing.lowestSupportY(), position.getY())));
			}
		}
		// Access targets stay protected even where no baseline block sits.
		for (BlockPos target : SloopBlockComposition.REQUIRED_ACCESS_TARGETS) {
			protectedCells.add(target.immutable());
			protectedCells.add(target.above().immutable());
		}
		for (var anchor : SloopChestBindings.ANCHORS) {
			var chest = new BlockPos(
					anchor.localX(),
					anchor.physicalBlockY(),
					anchor.localZ());
			protectedCells.add(chest);
			protectedCells.add(chest.above());
		}
		// BlockPos.containing floors each coordinate, so the enclosing block of each anchor and
		// the block above it are protected.
		for (var anchor : SloopBlockComposition.componentAnchors()) {
			var component = BlockPos.containing(
					anchor.localX(),
					anchor.localY(),
					anchor.localZ());
			protectedCells.add(component);
			protectedCells.add(component.above());
		}
	}

	public static SloopBuildSnapshot baseline() {
		// Builds at the current version, so the fitting sockets start empty.
		return new SloopBuildSnapshot(OVERLAY.currentVersion());
	}

	public static SloopBuildSnapshot legacyMaplessBaseline() {
		// Version 3 seeds the SLOOP_ROVE16_M8R3 layout with baseline blocks in the sockets.
		return new SloopBuildSnapshot(3);
	}

	public boolean needsMapUpgrade() {
		return overlayVersion < OVERLAY.currentVersion();
	}
	public int overlayVersion() { return overlayVersion; }
	public boolean overlayIdentityAccepted() { return overlayIdentityAccepted; }
	/**
	 * A rejected snapshot writes the flag instead of a version, so a later load or
	 * acceptsOverlayIdentity rejects it again.
	 */
	public void saveOverlayIdentity(net.minecraft.world.level.storage.ValueOutput output) {
		if (!overlayIdentityAccepted) {
			output.putBoolean("SnapshotIdentityRejected", true);
			return;
		}
		OVERLAY.save(output, overlayVersion);
	}
	/**
	 * True only when this snapshot is accepted, the input has no rejection flag and its stored
	 * version equals this one.
	 */
	public boolean acceptsOverlayIdentity(net.minecraft.world.level.storage.ValueInput input) {
		return overlayIdentityAccepted
				&& !input.getBooleanOr("SnapshotIdentityRejected", false)
				&& OVERLAY.readVersion(input) == overlayVersion;
	}

	/**
	 * Returns null when no upgrade is pending or the upgrade can proceed. A player addition on any
	 * position of SLOOP_ROVE16 is reported first; failing that, a combined count above
	 * MAX_RENDER_CELLS returns the layout's first position as a marker, as when 2,000 layout cells
	 * plus 60 additions exceed 2,048.
	 */
	public net.minecraft.core.BlockPos mapRestoreConflict() {
		if (!needsMapUpgrade()) {
			return null;
		}
		var current = CanonicalCompositions.SLOOP_ROVE16.placements();
		for (var entry : cells.entrySet()) {
			if (entry.getValue().origin() == CellOrigin.PLAYER_ADDITION
					&& current.containsKey(entry.getKey())) {
				return entry.getKey();
			}
		}
		if (current.size() + playerAdditions().size() > MAX_RENDER_CELLS) {
			return current.keySet().iterator().next();
		}
		return null;
	}

	/**
	 * Throws unless mapRestoreConflict returns null, so callers should check it first; returns
	 * false when the identity is rejected or no upgrade is pending.
	 */
	public boolean upgradeMaps() {
		if (!overlayIdentityAccepted || !needsMapUpgrade()) {
			return false;
		}
		if (mapRestoreConflict() != null) {
			throw new IllegalStateException("MAP_RESTORE_CONFLICT");
		}
		// Upgrade cells are set aside because the next step clears them along with the old
		// baseline.
		var optionalUpgrades = new LinkedHashMap<BlockPos, Cell>();
		cells.forEach((position, cell) -> {
			if (cell.origin() == CellOrigin.OPTIONAL_FURNACE_UPGRADE) {
				optionalUpgrades.put(position, cell);
			}
		});
		// Only player additions survive; mapRestoreConflict has already checked that none of them
		// sits on a position of SLOOP_ROVE16.
		cells.entrySet().removeIf(entry -> entry.getValue().origin() != CellOrigin.PLAYER_ADDITION);
		overlayVersion = OVERLAY.currentVersion();
		populateBaseline();
		// An upgrade is restored only where the new baseline holds a supported furnace at the same
		// position; otherwise its cell stays dropped and its recorded appliers are discarded.
		optionalUpgrades.forEach((position, cell) -> {
			if (cells.containsKey(position)
					&& OptionalFurnaceUpgradeSupport.isSupportedFurnace(
							cells.get(position).state())) {
				cells.put(position, cell);
			} else {
				optionalFurnaceUpgradeAppliers.remove(position);
			}
		});
		return true;
	}

	public Map<BlockPos, Cell> cells() { return Collections.unmodifiableMap(cells); }

	/**
	 * Builds a fresh copy on each call, so later edits do not show through the returned map.
	 */
	public Map<BlockPos, Cell> playerAdditions() {
		var additions = new LinkedHashMap<BlockPos, Cell>();
		cells.forEach((position, cell) -> {
			if (cell.origin() == CellOrigin.PLAYER_ADDITION) {
				additions.put(position, cell);
			}
		});
		return Collections.unmodifiableMap(additions);
	}

	/**
	 * Admits a position only in a column that has a hull or support cell, strictly above that
	 * column's lowest support and at most MAX_Y; a lowest support of -2 allows Y from -1 through
	 * 12. Only legacy loads use this check.
	 */
	public boolean isInsideBuildVolume(BlockPos localPosition) {
		var support = supportColumns.get(columnKey(localPosition.getX(), localPosition.getZ()));
		return support != null
				&& localPosition.getY() > support.lowestSupportY()
				&& localPosition.getY() <= MAX_Y;
	}

	public Set<SupportColumn> supportColumns() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(supportColumns.values()));
	}

	public boolean isProtected(BlockPos localPosition) {
		return protectedCells.contains(localPosition);
	}

	/**
	 * Uses the overlay's socket set whatever this snapshot's version is.
	 */
	public boolean isFittingSocket(BlockPos localPosition) {
		return OVERLAY.fittingSockets().contains(localPosition);
	}

	public static Set<BlockPos> fittingSockets() {
		return OVERLAY.fittingSockets();
	}

	public boolean supportsPlayerState(BlockState state) {
		return supportsFittingState(state);
	}

	public static boolean supportsFittingState(BlockState state) {
		// Rejects null, air and any state carrying fluid, such as a waterlogged block; after that
		// only the listed blocks and block families are refused.
		if (state == null || state.isAir() || !state.getFluidState().isEmpty()) {
			return false;
		}
		var block = state.getBlock();
		return !state.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)
				&& !state.is(net.minecraft.world.level.block.Blocks.END_PORTAL)
				&& !state.is(net.minecraft.world.level.block.Blocks.END_GATEWAY)
				&& !state.is(net.minecraft.world.level.block.Blocks.END_PORTAL_FRAME)
				&& !state.is(net.minecraft.world.level.block.Blocks.RESPAWN_ANCHOR)
				&& !state.is(net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK)
				&& !state.is(net.minecraft.world.level.block.Blocks.STRUCTURE_VOID)
				&& !state.is(net.minecraft.world.level.block.Blocks.JIGSAW)
				&& !state.is(net.minecraft.world.level.block.Blocks.COMMAND_BLOCK)
				&& !state.is(net.minecraft.world.level.block.Blocks.CHAIN_COMMAND_BLOCK)
				&& !state.is(net.minecraft.world.level.block.Blocks.REPEATING_COMMAND_BLOCK)
				&& !state.is(net.minecraft.world.level.block.Blocks.MOVING_PISTON)
				&& !state.is(net.minecraft.world.level.block.Blocks.PISTON)
				&& !state.is(net.minecraft.world.level.block.Blocks.STICKY_PISTON)
				&& !state.is(net.minecraft.world.level.block.Blocks.PISTON_HEAD)
				&& !state.is(net.minecraft.world.level.block.Blocks.SPAWNER)
				&& !state.is(net.minecraft.world.level.block.Blocks.BEDROCK)
				&& !state.is(net.minecraft.world.level.block.Blocks.BARRIER)
				&& !state.is(net.minecraft.world.level.block.Blocks.LIGHT)
				&& !state.is(net.minecraft.world.level.block.Blocks.WATER)
				&& !state.is(net.minecraft.world.level.block.Blocks.LAVA)
				&& !(block instanceof net.minecraft.world.level.block.LiquidBlock)
				&& !(block instanceof net.minecraft.world.level.block.BedBlock)
				&& !(block instanceof net.minecraft.world.level.block.DoorBlock)
				&& !(block instanceof net.minecraft.world.level.block.TrapDoorBlock)
				&& !(block instanceof net.minecraft.world.level.block.DoublePlantBlock)
				&& !(block instanceof net.minecraft.world.level.block.FallingBlock)
				&& !(block instanceof net.minecraft.world.level.block.RedStoneWireBlock)
				&& !state.is(net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK)
				&& !(block instanceof net.minecraft.world.level.block.DiodeBlock)
				&& !(block instanceof net.minecraft.world.level.block.BaseRailBlock)
				&& !state.is(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH)
				&& !state.is(net.minecraft.world.level.block.Blocks.REDSTONE_WALL_TORCH)
				&& !(block instanceof net.minecraft.world.level.block.ButtonBlock)
				&& !(block instanceof net.minecraft.world.level.block.LeverBlock)
				&& !(block instanceof net.minecraft.world.level.block.PressurePlateBlock)
				&& !(block instanceof net.minecraft.world.level.block.TripWireBlock)
				&& !(block instanceof net.minecraft.world.level.block.TripWireHookBlock)
				&& !(block instanceof net.minecraft.world.level.block.ObserverBlock)
				&& !(block instanceof net.minecraft.world.level.block.DispenserBlock)
				&& !(block instanceof net.minecraft.world.level.block.DropperBlock)
				&& !(block instanceof net.minecraft.world.level.block.HopperBlock)
				&& !(block instanceof net.minecraft.world.level.block.TntBlock)
				&& !(block instanceof net.minecraft.world.level.block.DaylightDetectorBlock)
				&& !(block instanceof net.minecraft.world.level.block.SculkSensorBlock)
				&& !(block instanceof net.minecraft.world.level.block.SculkShriekerBlock);
	}

	/**
	 * Only fitting sockets accept new blocks; any other position reports OUTSIDE_BUILD_VOLUME even
	 * if it lies inside a support column.
	 */
	public EditResult addPlayerBlock(BlockPos localPosition, BlockState state) {
		var immutable = localPosition.immutable();
		if (!isFittingSocket(immutable)) {
			return EditResult.OUTSIDE_BUILD_VOLUME;
		}
		// A socket passes this check even when it is in the protected set.
		if (isProtected(immutable) && !isFittingSocket(immutable)) {
			return EditResult.PROTECTED_CELL;
		}
		// Occupancy is checked before the state, so an unsupported state on a filled socket
		// reports OCCUPIED_CELL.
		if (cells.containsKey(immutable)) {
			return EditResult.OCCUPIED_CELL;
		}
		if (!supportsPlayerState(state)) {
			return EditResult.UNSUPPORTED_STATE;
		}
		// The limit counts baseline cells too.
		if (cells.size() >= MAX_RENDER_CELLS) {
			return EditResult.SNAPSHOT_LIMIT_REACHED;
		}
		cells.put(immutable, new Cell(state, CellOrigin.PLAYER_ADDITION));
		return EditResult.ACCEPTED;
	}


	/** Replaces the state of an existing player-added cell in a fitting socket. */
	public EditResult replaceStalePlayerBlock(BlockPos localPosition, BlockState replacement) {
		var immutable = localPosition.immutable();
		var existing = cells.get(immutable);
		// A missing or non-player cell reports PROTECTED_CELL if protected and otherwise
		// MISSING_PLAYER_ADDITION, before the socket is checked.
		if (existing == null || existing.origin() != CellOrigin.PLAYER_ADDITION) {
			return isProtected(immutable)
					? EditResult.PROTECTED_CELL
					: EditResult.MISSING_PLAYER_ADDITION;
		}
		// Legacy additions loaded outside sockets therefore cannot be replaced, only removed.
		if (!isFittingSocket(immutable)) {
			return EditResult.OUTSIDE_BUILD_VOLUME;
		}
		if (!supportsPlayerState(replacement)) {
			return EditResult.UNSUPPORTED_STATE;
		}
		cells.put(immutable, new Cell(replacement, CellOrigin.PLAYER_ADDITION));
		return EditResult.ACCEPTED;
	}

	public EditResult removePlayerBlock(BlockPos localPosition) {
		// Neither checks sockets nor copies the position; lookup goes by BlockPos equality, so
		// player additions anywhere can be removed.
		var cell = cells.get(localPosition);
		if (cell == null || cell.origin() != CellOrigin.PLAYER_ADDITION) {
			return isProtected(localPosition)
					? EditResult.PROTECTED_CELL
					: EditResult.MISSING_PLAYER_ADDITION;
		}
		cells.remove(localPosition);
		return EditResult.ACCEPTED;
	}

	public EditResult replaceOptionalFurnace(
			BlockPos localPosition,
			BlockState replacement,
			ItemStack applier) {
		// OptionalFurnaceUpgradeSupport decides whether the current state, the replacement and the
		// applier form an upgrade; a missing cell also reports STATE_MISMATCH.
		var existing = cells.get(localPosition);
		if (existing == null
				|| !OptionalFurnaceUpgradeSupport.isSupportedUpgrade(
						existing.state(),
						replacement,
						applier)) {
			return EditResult.STATE_MISMATCH;
		}
		// A cell of any origin may be upgraded, except in a fitting socket.
		if (isFittingSocket(localPosition)) {
			return EditResult.PROTECTED_CELL;
		}
		cells.put(localPosition.immutable(),
				new Cell(replacement, CellOrigin.OPTIONAL_FURNACE_UPGRADE));
		// Each upgrade records one item of the applier, appended after any earlier appliers at
		// that position.
		optionalFurnaceUpgradeAppliers.computeIfAbsent(localPosition.immutable(),
						ignored -> new java.util.ArrayList<>())
				.add(applier.copyWithCount(1));
		return EditResult.ACCEPTED;
	}
	/**
	 * Flattens the per-position lists in insertion order and copies every stack, so callers get
	 * stacks separate from the recorded ones.
	 */
	public java.util.List<ItemStack> optionalFurnaceUpgradeAppliers() {
		return optionalFurnaceUpgradeAppliers.values().stream()
				.flatMap(java.util.Collection::stream)
				.map(ItemStack::copy)
				.toList();
	}

	/**
	 * Writes the identity, then a fixed layout tag that load requires, then each player addition
	 * as a packed position and a state, then one entry per recorded applier.
	 */
	public void save(ValueOutput output) {
		saveOverlayIdentity(output);
		output.putString("Layout", "sloop-axiom-m8r2-04afad64");
		var additions = output.childrenList("PlayerAdditions");
		for (var entry : playerAdditions().entrySet()) {
			var child = additions.addChild();
			child.putLong("LocalPos", entry.getKey().asLong());
			child.store("State", BlockState.CODEC, entry.getValue().state());
		}
		var upgrades = output.childrenList("OptionalFurnaceUpgrades");
		for (var entry : optionalFurnaceUpgradeAppliers.entrySet()) {
			var cell = cells.get(entry.getKey());
			// Appliers are written only while their position still holds an upgrade cell; each
			// entry repeats the current state so that load can replay the upgrade.
			if (cell == null || cell.origin() != CellOrigin.OPTIONAL_FURNACE_UPGRADE) {
				continue;
			}
			for (var applier : entry.getValue()) {
				var child = upgrades.addChild();
				child.putLong("LocalPos", entry.getKey().asLong());
				child.store("State", BlockState.CODEC, cell.state());
				child.store("Applier", ItemStack.CODEC, applier);
			}
		}
	}

	public static SloopBuildSnapshot load(ValueInput input) {
		int version = OVERLAY.readVersion(input);
		// The baseline for the stored version is built before any check, so even a rejected
		// snapshot carries a full baseline.
		var snapshot = new SloopBuildSnapshot(version);
		// A rejection flag, a different layout tag or a version of -1 marks the snapshot rejected
		// and skips every stored edit.
		if (input.getBooleanOr("SnapshotIdentityRejected", false)
				|| !"sloop-axiom-m8r2-04afad64".equals(input.getStringOr("Layout", ""))
				|| version == -1) {
			snapshot.overlayIdentityAccepted = false;
			return snapshot;
		}
		int additionsSeen = 0;
		// Additions are capped at the room the baseline leaves: 1,900 baseline cells allow 148
		// entries, and the 149th rejects the snapshot and stops loading.
		int maximumLoadedAdditions =
				SloopBuildSnapshot.MAX_RENDER_CELLS - snapshot.cells.size();
		for (var child : input.childrenListOrEmpty("PlayerAdditions")) {
			if (additionsSeen++ >= maximumLoadedAdditions) {
				snapshot.overlayIdentityAccepted = false;
				return snapshot;
			}
			// A missing position defaults to Long.MIN_VALUE before unpacking, and the add checks
			// then rule on the resulting position.
			var local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
			// An entry whose state does not decode is skipped but still counts toward the cap; a
			// refused addition is dropped without marking the snapshot rejected.
			child.read("State", BlockState.CODEC)
					.ifPresent(state -> snapshot.addLoadedPlayerBlock(local, state));
		}
		int upgradesSeen = 0;
		for (var child : input.childrenListOrEmpty("OptionalFurnaceUpgrades")) {
			// Upgrade entries have a flat cap of MAX_RENDER_CELLS, independent of the baseline
			// size.
			if (upgradesSeen++ >= SloopBuildSnapshot.MAX_RENDER_CELLS) {
				snapshot.overlayIdentityAccepted = false;
				return snapshot;
			}
			var local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
			// Each upgrade is replayed through replaceOptionalFurnace against the cells rebuilt so
			// far, so it takes effect only if that cell passes the upgrade check; entries missing
			// a state or an applier are skipped.
			child.read("State", BlockState.CODEC).ifPresent(state ->
					child.read("Applier", ItemStack.CODEC).ifPresent(
							applier -> snapshot.replaceOptionalFurnace(local, state, applier)));
		}
		return snapshot;
	}

	/**
	 * At the current version this behaves as addPlayerBlock; older versions accept any supported,
	 * unprotected and unoccupied position inside the support-column volume, within the cell limit.
	 */
	private EditResult addLoadedPlayerBlock(BlockPos localPosition, BlockState state) {
		if (overlayVersion >= OVERLAY.currentVersion()) {
			return addPlayerBlock(localPosition, state);
		}
		var immutable = localPosition.immutable();
		if (!isInsideBuildVolume(immutable)) {
			return EditResult.OUTSIDE_BUILD_VOLUME;
		}
		if (isProtected(immutable)) {
			return EditResult.PROTECTED_CELL;
		}
		if (!supportsPlayerState(state)) {
			return EditResult.UNSUPPORTED_STATE;
		}
		if (cells.containsKey(immutable)) {
			return EditResult.OCCUPIED_CELL;
		}
		if (cells.size() >= MAX_RENDER_CELLS) {
			return EditResult.SNAPSHOT_LIMIT_REACHED;
		}
		cells.put(immutable, new Cell(state, CellOrigin.PLAYER_ADDITION));
		return EditResult.ACCEPTED;
	}
	/**
	 * Packs x into the high 32 bits and z into the low 32; the mask keeps a negative z from
	 * sign-extending over x. For example x=1, z=-1 gives 0x00000001FFFFFFFF, whereas without the
	 * mask z=-1 would invert every bit of x.
	 */
	private static long columnKey(int x, int z) {
		return (((long) x) << 32) ^ (z & 0xffff_ffffL);
	}
}
