/*
 * Models a ship hull's block layout as local positions mapped to block states, each tagged as
 * baseline, player addition or optional furnace upgrade. The baseline comes from a canonical
 * composition picked by hull profile and overlay version. Construction also derives protected
 * cells and, for each x/z column, the lowest hull or support block; together these bound where
 * loaded additions may go. Edits return an EditResult instead of throwing, and addPlayerBlock
 * accepts only overlay fitting sockets, which exist only from overlay version 7. save and load
 * round-trip only the additions, upgrades and identity data, rebuilding the baseline on load,
 * while upgradeMaps rebases an older snapshot onto the current overlay version.
 */
package dev.rove.composition;

import dev.rove.compat.OptionalFurnaceUpgradeSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BrigBuildSnapshot {
	/**
	 * Cap on total cells, enforced when adding blocks, when loading additions (less the baseline
	 * size), and on the prospective cell set in mapRestoreConflict.
	 */
	public static final int MAX_RENDER_CELLS = 4096;

	public enum CellOrigin {
		BASELINE,
		PLAYER_ADDITION,
		OPTIONAL_FURNACE_UPGRADE
	}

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

	public record Cell(BlockState state, CellOrigin origin) {
	}

	/**
	 * lowestSupportY is the smallest Y of any hull or support placement in the column; the build
	 * volume there starts one block higher.
	 */
	public record SupportColumn(int localX, int localZ, int lowestSupportY) {
	}

	/**
	 * Insertion-ordered, so baseline cells come before any edit when iterating, saving or checking
	 * restore conflicts.
	 */
	private final Map<BlockPos, Cell> cells = new LinkedHashMap<>();
	/**
	 * Each upgraded position keeps every applier used there as a single-count copy, so repeated
	 * upgrades at one position accumulate.
	 */
	private final Map<BlockPos, List<ItemStack>> optionalFurnaceUpgradeAppliers = new LinkedHashMap<>();
	/**
	 * Additions kept under the build-volume rules after a rebase; the flag is saved so load
	 * re-admits them without the socket check.
	 */
	private final Set<BlockPos> grandfatheredPlayerAdditions = new LinkedHashSet<>();
	/**
	 * Null for any hull whose display name is neither Brig nor Galleon; such hulls get no sockets
	 * and never need a map upgrade.
	 */
	private final CompositionOverlayIdentity overlay;
	private boolean legacyMapless;
	private int overlayVersion;
	/**
	 * Cleared by load on mismatched or oversized data; once cleared, saveOverlayIdentity writes
	 * the rejection flag and upgradeMaps does nothing.
	 */
	private boolean overlayIdentityAccepted = true;
	private final Set<BlockPos> protectedCells = new LinkedHashSet<>();
	/**
	 * Keyed by columnKey of local x and z.
	 */
	private final Map<Long, SupportColumn> supportColumns = new LinkedHashMap<>();
	private final ArmedShipHullProfile hullProfile;
	private final int maxBuildY;

	private BrigBuildSnapshot(ArmedShipHullProfile hullProfile, boolean legacyMapless) {
		// Legacy mapless means version 3; 0 asks the other constructor to pick a default.
		this(hullProfile, legacyMapless ? 3 : 0);
	}

	private BrigBuildSnapshot(ArmedShipHullProfile hullProfile, int version) {
		this.overlay = switch (hullProfile.displayName()) {
			case "Brig" -> new CompositionOverlayIdentity("brig");
			case "Galleon" -> new CompositionOverlayIdentity("galleon");
			default -> null;
		};
		this.legacyMapless = version == 3 && overlay != null;
		// Non-positive versions fall back to 4 without an overlay, otherwise to the overlay's
		// current version; e.g. a Galleon built with 0 gets the current composition.
		this.overlayVersion = version > 0 ? version : (overlay == null ? 4 : overlay.currentVersion());
		this.hullProfile = hullProfile;
		// Uses the profile's own placements whatever the overlay version; e.g. a highest placement
		// at y 11 gives 15, and a profile with no placements gives 19.
		this.maxBuildY = hullProfile.placements().keySet().stream().mapToInt(Vec3i::getY).max().orElse(15) + 4;
		for (Map.Entry<BlockPos, CanonicalCompositions.Placement> entry : baselinePlacements(hullProfile, overlayVersion).entrySet()) {
			BlockPos position = entry.getKey().immutable();
			// From version 7 socket positions get no cell, no protection and no support column, so
			// they stay free for additions; the Integer.MAX_VALUE bound disables this for
			// non-overlay hulls.
			if (overlayVersion >= (overlay == null ? Integer.MAX_VALUE : 7) && overlay != null && overlay.fittingSockets().contains(position)) {
				continue;
			}
			cells.put(position, new Cell(entry.getValue().state(), CellOrigin.BASELINE));
			protectedCells.add(position);
			if (CanonicalCompositions.isHullOrSupport(entry.getValue().role())) {
				long key = columnKey(position.getX(), position.getZ());
				// Keeps the minimum; support blocks at y 2 and then y 0 in one column leave
				// lowestSupportY at 0.
				supportColumns.compute(key, (ignored, existing) -> new SupportColumn(
					position.getX(),
					position.getZ(),
					existing == null ? position.getY() : Math.min(existing.lowestSupportY(), position.getY())
				));
			}
		}
		// Each extra protected position also protects the block above it, though neither gets a
		// cell.
		for (BlockPos target : hullProfile.additionalProtectedCells()) {
			protectedCells.add(target.immutable());
			protectedCells.add(target.above().immutable());
		}
	}

	public static BrigBuildSnapshot baseline() {
		return baseline(ArmedShipHullProfile.BRIG);
	}

	public static BrigBuildSnapshot baseline(ArmedShipHullProfile hullProfile) {
		return new BrigBuildSnapshot(hullProfile, false);
	}

	public static BrigBuildSnapshot legacyMaplessBaseline(ArmedShipHullProfile hullProfile) {
		return new BrigBuildSnapshot(hullProfile, true);
	}

	/**
	 * E.g. a Galleon snapshot loaded at version 5 returns true when the overlay's current version
	 * is higher.
	 */
	public boolean needsMapUpgrade() {
		return overlay != null && overlayVersion < overlay.currentVersion();
	}

	public int overlayVersion() {
		return overlayVersion;
	}

	public static BrigBuildSnapshot versionedBaseline(ArmedShipHullProfile profile, int version) {
		return new BrigBuildSnapshot(profile, version);
	}

	/**
	 * Known Brig (3, 4) and Galleon (3 to 8) versions return their fixed composition; any other
	 * profile or version falls back to the profile's own placements.
	 */
	private static Map<BlockPos, CanonicalCompositions.Placement> baselinePlacements(ArmedShipHullProfile profile, int version) {
		if (profile == ArmedShipHullProfile.BRIG) {
			if (version == 3) {
				return CanonicalCompositions.BRIG_ROVE16_M8R3.placements();
			}
			if (version == 4) {
				return CanonicalCompositions.BRIG_ROVE16_M8R4.placements();
			}
		}
		if (profile == ArmedShipHullProfile.GALLEON) {
			if (version == 3) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R3.placements();
			}
			if (version == 4) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R4.placements();
			}
			if (version == 5) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R5.placements();
			}
			if (version == 6) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R6.placements();
			}
			if (version == 7) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R7.placements();
			}
			if (version == 8) {
				return CanonicalCompositions.GALLEON_ROVE16_M8R8.placements();
			}
		}
		return profile.placements();
	}

	public boolean isLegacyMapless() {
		return legacyMapless;
	}

	public boolean overlayIdentityAccepted() {
		return overlayIdentityAccepted;
	}

	/**
	 * A rejected snapshot writes the flag instead of a version, so it stays rejected after the
	 * next load.
	 */
	public void saveOverlayIdentity(ValueOutput output) {
		if (!overlayIdentityAccepted) {
			output.putBoolean("SnapshotIdentityRejected", true);
		} else if (overlay != null) {
			overlay.save(output, overlayVersion);
		}
	}

	/**
	 * For overlay hulls the stored version must equal this snapshot's exact version, not just any
	 * valid one.
	 */
	public boolean acceptsOverlayIdentity(ValueInput input) {
		return overlayIdentityAccepted
			&& !input.getBooleanOr("SnapshotIdentityRejected", false)
			&& (overlay == null || overlay.readVersion(input) == overlayVersion);
	}

	/**
	 * Returns the first position blocking an upgrade, or null. The prospective set is the current
	 * baseline minus sockets; non-baseline cells are walked in order, a player addition on a
	 * prospective position is the conflict, and other positions join the set. If the union passes
	 * MAX_RENDER_CELLS, its first position is returned, e.g. 4000 baseline cells plus 97 disjoint
	 * additions make 4097.
	 */
	public BlockPos mapRestoreConflict() {
		if (!needsMapUpgrade()) {
			return null;
		}
		Map<BlockPos, CanonicalCompositions.Placement> current = baselinePlacements(hullProfile, overlay.currentVersion());
		Set<BlockPos> prospective = new LinkedHashSet<>(current.keySet());
		prospective.removeAll(overlay.fittingSockets());
		for (Map.Entry<BlockPos, Cell> entry : cells.entrySet()) {
			if (entry.getValue().origin() == CellOrigin.BASELINE) {
				continue;
			}
			if (entry.getValue().origin() == CellOrigin.PLAYER_ADDITION && prospective.contains(entry.getKey())) {
				return entry.getKey();
			}
			prospective.add(entry.getKey());
		}
		if (prospective.size() > MAX_RENDER_CELLS) {
			return prospective.iterator().next();
		}
		return null;
	}

	/**
	 * Throws IllegalStateException rather than returning false when a conflict exists, so callers
	 * check mapRestoreConflict first.
	 */
	public boolean upgradeMaps() {
		if (!overlayIdentityAccepted || !needsMapUpgrade()) {
			return false;
		}
		if (mapRestoreConflict() != null) {
			throw new IllegalStateException("MAP_RESTORE_CONFLICT");
		}
		rebaseBaselineToCurrentOverlay();
		legacyMapless = false;
		overlayVersion = overlay.currentVersion();
		return true;
	}

	/**
	 * Kept cells are laid back over the rebuilt baseline, so a furnace upgrade overwrites the
	 * baseline cell at its position. Unlike the constructor, socket placements here still feed
	 * support columns even though they get no cell.
	 */
	private void rebaseBaselineToCurrentOverlay() {
		Map<BlockPos, Cell> retained = new LinkedHashMap<>();
		for (Map.Entry<BlockPos, Cell> entry : cells.entrySet()) {
			if (entry.getValue().origin() != CellOrigin.BASELINE) {
				retained.put(entry.getKey(), entry.getValue());
				if (entry.getValue().origin() == CellOrigin.PLAYER_ADDITION && !overlay.fittingSockets().contains(entry.getKey())) {
					grandfatheredPlayerAdditions.add(entry.getKey());
				}
			}
		}
		cells.clear();
		protectedCells.clear();
		supportColumns.clear();
		for (Map.Entry<BlockPos, CanonicalCompositions.Placement> entry : baselinePlacements(hullProfile, overlay.currentVersion()).entrySet()) {
			BlockPos position = entry.getKey().immutable();
			CanonicalCompositions.Placement placement = entry.getValue();
			if (!overlay.fittingSockets().contains(position)) {
				cells.put(position, new Cell(placement.state(), CellOrigin.BASELINE));
				protectedCells.add(position);
			}
			if (CanonicalCompositions.isHullOrSupport(placement.role())) {
				long key = columnKey(position.getX(), position.getZ());
				supportColumns.compute(key, (ignored, existing) -> new SupportColumn(
					position.getX(),
					position.getZ(),
					existing == null ? position.getY() : Math.min(existing.lowestSupportY(), position.getY())
				));
			}
		}
		cells.putAll(retained);
		for (BlockPos target : hullProfile.additionalProtectedCells()) {
			protectedCells.add(target.immutable());
			protectedCells.add(target.above().immutable());
		}
	}

	/**
	 * Read-only live view; later edits show through it.
	 */
	public Map<BlockPos, Cell> cells() {
		return Collections.unmodifiableMap(cells);
	}

	/**
	 * Filtered copy; later edits do not show through it.
	 */
	public Map<BlockPos, Cell> playerAdditions() {
		Map<BlockPos, Cell> additions = new LinkedHashMap<>();
		cells.forEach((position, cell) -> {
			if (cell.origin() == CellOrigin.PLAYER_ADDITION) {
				additions.put(position, cell);
			}
		});
		return Collections.unmodifiableMap(additions);
	}

	/**
	 * Example: lowest support at y 0 and maxBuildY 15 allow y 1 to 15; a column with no hull or
	 * support block allows nothing.
	 */
	public boolean isInsideBuildVolume(BlockPos localPosition) {
		SupportColumn support = supportColumns.get(columnKey(localPosition.getX(), localPosition.getZ()));
		return support != null && localPosition.getY() > support.lowestSupportY() && localPosition.getY() <= maxBuildY;
	}

	public Set<SupportColumn> supportColumns() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(supportColumns.values()));
	}

	public boolean isProtected(BlockPos localPosition) {
		return protectedCells.contains(localPosition);
	}

	public boolean isFittingSocket(BlockPos localPosition) {
		return overlay != null && overlayVersion >= 7 && overlay.fittingSockets().contains(localPosition);
	}

	public Set<BlockPos> fittingSockets() {
		return overlay != null && overlayVersion >= 7 ? overlay.fittingSockets() : Set.of();
	}

	public boolean supportsPlayerState(BlockState state) {
		return SloopBuildSnapshot.supportsFittingState(state);
	}

	/**
	 * Checks run in order socket, occupancy, state support, cell limit, and the first failure is
	 * returned; below version 7 every call is OUTSIDE_BUILD_VOLUME.
	 */
	public EditResult addPlayerBlock(BlockPos localPosition, BlockState state) {
		BlockPos immutable = localPosition.immutable();
		if (!isFittingSocket(immutable)) {
			return EditResult.OUTSIDE_BUILD_VOLUME;
		}
		if (isProtected(immutable) && !isFittingSocket(immutable)) {
			return EditResult.PROTECTED_CELL;
		}
		if (cells.containsKey(immutable)) {
			return EditResult.OCCUPIED_CELL;
		}
		if (!supportsPlayerState(state)) {
			return EditResult.UNSUPPORTED_STATE;
		}
		if (cells.size() >= MAX_RENDER_CELLS) {
			return EditResult.SNAPSHOT_LIMIT_REACHED;
		}
		cells.put(immutable, new Cell(state, CellOrigin.PLAYER_ADDITION));
		return EditResult.ACCEPTED;
	}

	/**
	 * Changes the state of an existing player addition in place, so the cell count is unchanged
	 * and no limit check is needed.
	 */
	public EditResult replaceStalePlayerBlock(BlockPos localPosition, BlockState replacement) {
		BlockPos immutable = localPosition.immutable();
		Cell existing = cells.get(immutable);
		if (existing == null || existing.origin() != CellOrigin.PLAYER_ADDITION) {
			return isProtected(immutable) ? EditResult.PROTECTED_CELL : EditResult.MISSING_PLAYER_ADDITION;
		}
		if (!isFittingSocket(immutable)) {
			return EditResult.OUTSIDE_BUILD_VOLUME;
		}
		if (!supportsPlayerState(replacement)) {
			return EditResult.UNSUPPORTED_STATE;
		}
		cells.put(immutable, new Cell(replacement, CellOrigin.PLAYER_ADDITION));
		return EditResult.ACCEPTED;
	}

	/**
	 * Baseline and furnace-upgrade cells cannot be removed; they report PROTECTED_CELL when
	 * protected, else MISSING_PLAYER_ADDITION. The position stays in the grandfathered set, but
	 * save writes the flag only for current additions.
	 */
	public EditResult removePlayerBlock(BlockPos localPosition) {
		Cell cell = cells.get(localPosition);
		if (cell == null || cell.origin() != CellOrigin.PLAYER_ADDITION) {
			return isProtected(localPosition) ? EditResult.PROTECTED_CELL : EditResult.MISSING_PLAYER_ADDITION;
		}
		cells.remove(localPosition);
		return EditResult.ACCEPTED;
	}

	/**
	 * Any existing cell, baseline included, may be upgraded if OptionalFurnaceUpgradeSupport
	 * allows its state to become the replacement with this applier; its origin then becomes
	 * OPTIONAL_FURNACE_UPGRADE.
	 */
	public EditResult replaceOptionalFurnace(BlockPos localPosition, BlockState replacement, ItemStack applier) {
		Cell existing = cells.get(localPosition);
		if (existing == null || !OptionalFurnaceUpgradeSupport.isSupportedUpgrade(existing.state(), replacement, applier)) {
			return EditResult.STATE_MISMATCH;
		}
		cells.put(localPosition.immutable(), new Cell(replacement, CellOrigin.OPTIONAL_FURNACE_UPGRADE));
		optionalFurnaceUpgradeAppliers.computeIfAbsent(localPosition.immutable(), ignored -> new ArrayList<>()).add(applier.copyWithCount(1));
		return EditResult.ACCEPTED;
	}

	public List<ItemStack> optionalFurnaceUpgradeAppliers() {
		return optionalFurnaceUpgradeAppliers.values().stream()
			.flatMap(List::stream)
			.map(ItemStack::copy)
			.toList();
	}

	/**
	 * Baseline cells are not written because load rebuilds them. Each applier becomes its own
	 * upgrade child carrying the cell's current state, and appliers whose cell is no longer an
	 * upgrade are skipped.
	 */
	public void save(ValueOutput output) {
		saveOverlayIdentity(output);
		output.putString("Layout", hullProfile.layoutId());
		output.putString("RecipeSha256", hullProfile.recipeSha256());
		ValueOutput.ValueOutputList additions = output.childrenList("PlayerAdditions");
		for (Map.Entry<BlockPos, Cell> entry : playerAdditions().entrySet()) {
			ValueOutput child = additions.addChild();
			child.putLong("LocalPos", entry.getKey().asLong());
			child.store("State", BlockState.CODEC, entry.getValue().state());
			if (grandfatheredPlayerAdditions.contains(entry.getKey())) {
				child.putBoolean("Grandfathered", true);
			}
		}
		ValueOutput.ValueOutputList upgrades = output.childrenList("OptionalFurnaceUpgrades");
		for (Map.Entry<BlockPos, List<ItemStack>> entry : optionalFurnaceUpgradeAppliers.entrySet()) {
			Cell cell = cells.get(entry.getKey());
			if (cell == null || cell.origin() != CellOrigin.OPTIONAL_FURNACE_UPGRADE) {
				continue;
			}
			for (ItemStack applier : entry.getValue()) {
				ValueOutput child = upgrades.addChild();
				child.putLong("LocalPos", entry.getKey().asLong());
				child.store("State", BlockState.CODEC, cell.state());
				child.store("Applier", ItemStack.CODEC, applier);
			}
		}
	}

	public static BrigBuildSnapshot load(ValueInput input) {
		return load(input, ArmedShipHullProfile.BRIG);
	}

	public static BrigBuildSnapshot load(ValueInput input, ArmedShipHullProfile hullProfile) {
		CompositionOverlayIdentity identity = switch (hullProfile.displayName()) {
			case "Brig" -> new CompositionOverlayIdentity("brig");
			case "Galleon" -> new CompositionOverlayIdentity("galleon");
			default -> null;
		};
		// Non-overlay hulls always load as version 4.
		int version = identity == null ? 4 : identity.readVersion(input);
		BrigBuildSnapshot snapshot = new BrigBuildSnapshot(hullProfile, version);
		// The constructor replaced a non-positive version with a default; this restores the raw
		// value read, so the -1 check below and needsMapUpgrade see it.
		snapshot.overlayVersion = version;
		// On any identity mismatch the snapshot is returned with only its baseline, and no
		// additions are read.
		if (input.getBooleanOr("SnapshotIdentityRejected", false)
			|| !hullProfile.layoutId().equals(input.getStringOr("Layout", ""))
			|| !hullProfile.recipeSha256().equals(input.getStringOr("RecipeSha256", ""))
			|| version == -1) {
			snapshot.overlayIdentityAccepted = false;
			return snapshot;
		}
		int additionsSeen = 0;
		// Additions may fill only the room the baseline leaves: 3000 baseline cells allow 1096
		// children, and the 1097th rejects the snapshot but keeps those already loaded. Children
		// without a readable State still count.
		int maximumLoadedAdditions = MAX_RENDER_CELLS - snapshot.cells.size();
		for (ValueInput child : input.childrenListOrEmpty("PlayerAdditions")) {
			if (additionsSeen++ >= maximumLoadedAdditions) {
				snapshot.overlayIdentityAccepted = false;
				return snapshot;
			}
			BlockPos local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
			// The returned EditResult is ignored, so refused entries are dropped without notice.
			child.read("State", BlockState.CODEC).ifPresent(state -> snapshot.addLoadedPlayerBlock(local, state, child.getBooleanOr("Grandfathered", false)));
		}
		int upgradesSeen = 0;
		for (ValueInput child : input.childrenListOrEmpty("OptionalFurnaceUpgrades")) {
			// Upgrade children have their own cap of MAX_RENDER_CELLS.
			if (upgradesSeen++ >= MAX_RENDER_CELLS) {
				snapshot.overlayIdentityAccepted = false;
				return snapshot;
			}
			BlockPos local = BlockPos.of(child.getLongOr("LocalPos", Long.MIN_VALUE));
			// Children missing State or Applier are skipped; the rest replay through
			// replaceOptionalFurnace against the rebuilt cells.
			child.read("State", BlockState.CODEC).ifPresent(state ->
				child.read("Applier", ItemStack.CODEC).ifPresent(applier -> snapshot.replaceOptionalFurnace(local, state, applier)));
		}
		return snapshot;
	}

	/**
	 * Versions before 7 and grandfathered entries use the build-volume rules, whose results come
	 * in the order volume, state support, protection, occupancy, limit; all other entries must fit
	 * a socket through addPlayerBlock.
	 */
	private EditResult addLoadedPlayerBlock(BlockPos localPosition, BlockState state, boolean grandfathered) {
		if (overlayVersion < 7 || grandfathered) {
			BlockPos immutable = localPosition.immutable();
			if (!isInsideBuildVolume(immutable)) {
				return EditResult.OUTSIDE_BUILD_VOLUME;
			}
			if (!supportsPlayerState(state)) {
				return EditResult.UNSUPPORTED_STATE;
			}
			if (isProtected(immutable)) {
				return EditResult.PROTECTED_CELL;
			}
			if (cells.containsKey(immutable)) {
				return EditResult.OCCUPIED_CELL;
			}
			if (cells.size() >= MAX_RENDER_CELLS) {
				return EditResult.SNAPSHOT_LIMIT_REACHED;
			}
			cells.put(immutable, new Cell(state, CellOrigin.PLAYER_ADDITION));
			if (grandfathered) {
				grandfatheredPlayerAdditions.add(immutable);
			}
			return EditResult.ACCEPTED;
		}
		return addPlayerBlock(localPosition, state);
	}

	// Packs x into the high 32 bits and z into the low 32 bits.
	private static long columnKey(int x, int z) {
		// The shifted x has zero low bits, so XOR acts as OR, and the mask stops z's sign
		// extension; x 1 and z -1 give 0x00000001FFFFFFFF.
		return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
	}

}
