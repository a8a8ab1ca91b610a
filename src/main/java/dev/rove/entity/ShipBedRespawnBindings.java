/*
 * Tracks, per player UUID, a bed on a ship by its ship-local head cell, together with the respawn
 * config the player had when bound, the ship's quarter-turn count at that time, and an optional
 * staged replacement config. capture creates or drops bindings from players' current respawn
 * configs. commitAnchor takes the ship's current cells, transform and turns, stages a moved world
 * position for each surviving binding, and tries to apply it to online players. applyPending and
 * reconcileLoaded apply staged positions later, once the bed's chunks are loaded. A staged config
 * becomes the expected one only after the player's respawn config has actually changed to it.
 */
package dev.rove.entity;

import dev.rove.world.RoveLoadedChunkAccess;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Records which players respawn at a bed that belongs to a ship, keyed by the bed's ship-local head cell. */
public final class ShipBedRespawnBindings {
	/**
	 * Upper bound on stored bindings: capture adds no new player once the map holds this many, and
	 * load examines at most this many list entries.
	 */
	static final int MAX_PERSISTED_BINDINGS = 1024;

	/**
	 * expected is the config the player should have now, and expectedTurns is the ship's turns mod
	 * 4 when it was recorded; pending, when not null, is the staged config for the bed's new world
	 * position, and pendingTurns is the turns value recorded with it.
	 */
	private record Binding(
		BlockPos localHead, ServerPlayer.RespawnConfig expected, int expectedTurns,
		ServerPlayer.RespawnConfig pending, int pendingTurns
	) {
	}

	/**
	 * LinkedHashMap keeps insertion order, so save writes bindings in the order players were first
	 * bound.
	 */
	private final Map<UUID, Binding> bindings = new LinkedHashMap<>();

	/** Binds eligible players whose respawn point is an intact bed owned by this ship; unbinds the rest. */
	public void capture(
		ServerLevel level, Map<BlockPos, BlockState> ownedCells,
		Function<BlockPos, BlockPos> toWorld, int turns, Iterable<ServerPlayer> candidates,
		Predicate<ServerPlayer> eligible
	) {
		for (ServerPlayer player : candidates) {
			if (!eligible.test(player)) continue;
			ServerPlayer.RespawnConfig config = player.getRespawnConfig();
			Binding previous = bindings.get(player.getUUID());
			// Only reached when the config is unchanged; if the head cell is no longer a declared
			// bed head, the loaded check is skipped and the search below decides.
			if (previous != null && previous.expected().equals(config)) {
				BlockState previousHead = ownedCells.get(previous.localHead());
				if (previousHead != null && isHead(previousHead)) {
					BlockPos previousHeadWorld = toWorld.apply(previous.localHead());
					BlockPos previousFootWorld = toWorld.apply(previous.localHead().relative(
						previousHead.getValue(BedBlock.FACING).getOpposite()));
					// The bed cannot be checked while either half is unloaded, so keep the binding.
					if (!RoveLoadedChunkAccess.contains(level, previousHeadWorld)
						|| !RoveLoadedChunkAccess.contains(level, previousFootWorld)) {
						continue;
					}
				}
			}
			// A staged move is kept while the config is unchanged, the staged position still
			// equals where the head now lies in this level, and the bed is intact; rebinding here
			// would discard the pending config.
			if (previous != null && previous.pending() != null
				&& previous.expected().equals(config)
				&& previous.pending().respawnData().dimension().equals(level.dimension())
				&& previous.pending().respawnData().pos().equals(toWorld.apply(previous.localHead()))
				&& ownedBed(level, ownedCells, toWorld, previous.localHead())) {
				continue;
			}
			BlockPos match = null;
			// Searches owned cells for a bed head whose world position equals the player's spawn;
			// a player with no config, or with a spawn in another dimension, finds no match and is
			// unbound.
			if (config != null && config.respawnData().dimension().equals(level.dimension())) {
				for (Map.Entry<BlockPos, BlockState> cell : ownedCells.entrySet()) {
					BlockPos world = toWorld.apply(cell.getKey());
					if (isHead(cell.getValue()) && world.equals(config.respawnData().pos())
						&& ownedBed(level, ownedCells, toWorld, cell.getKey())) {
						match = cell.getKey().immutable();
						break;
					}
				}
			}
			if (match == null) {
				bindings.remove(player.getUUID());
				continue;
			}
			// An already bound player can always be refreshed, but a new player is skipped without
			// notice once the cap is reached.
			if (!bindings.containsKey(player.getUUID())
				&& bindings.size() >= MAX_PERSISTED_BINDINGS) continue;
			// Records turns mod 4 (for example -1 becomes 3) and clears any pending move.
			bindings.put(player.getUUID(), new Binding(
				match, config, Math.floorMod(turns, 4), null, 0));
		}
	}

	/** Stages a moved respawn point for every binding whose bed is still owned and usable; drops the others. */
	public void commitAnchor(
		ServerLevel level, Map<BlockPos, BlockState> ownedCells,
		Function<BlockPos, BlockPos> toWorld, int turns, Function<UUID, ServerPlayer> online
	) {
		// Iterates over a snapshot of the keys because entries are removed inside the loop.
		for (UUID uuid : List.copyOf(bindings.keySet())) {
			Binding binding = bindings.get(uuid);
			BlockState declared = ownedCells.get(binding.localHead());
			BlockPos target = toWorld.apply(binding.localHead());
			// Drops the binding if the bed is gone from the ship, no longer matches the world, or
			// if the bed rule forbids setting a spawn at the new spot.
			if (declared == null || !ownedBed(level, ownedCells, toWorld, binding.localHead())
				|| !canSetSpawn(level, target)) {
				bindings.remove(uuid);
				continue;
			}
			LevelData.RespawnData old = binding.expected().respawnData();
			// Rotates the saved yaw 90 degrees per quarter turn since binding: with yaw 170,
			// expectedTurns 3 and turns 1, floorMod(-2, 4) is 2, so 170 + 180 = 350, which wraps
			// to -10.
			float yaw = Mth.wrapDegrees(old.yaw() + 90.0F * Math.floorMod(
				turns - binding.expectedTurns(), 4));
			ServerPlayer.RespawnConfig replacement = new ServerPlayer.RespawnConfig(
				LevelData.RespawnData.of(level.dimension(), target, yaw, old.pitch()),
				binding.expected().forced());
			// expected stays unchanged so applyPending can still match the player's current
			// config; the staged config replaces it only once applied.
			Binding pending = new Binding(binding.localHead(), binding.expected(),
				binding.expectedTurns(), replacement, Math.floorMod(turns, 4));
			bindings.put(uuid, pending);
			// Offline players keep the staged move for a later applyPending call.
			ServerPlayer player = online.apply(uuid);
			if (player == null) continue;
			applyPending(player, global -> global.dimension().equals(level.dimension())
				&& global.pos().equals(target));
		}
	}

	/** Applies the player's staged respawn point once its bed is loaded, owned and intact. */
	public boolean applyPending(ServerPlayer player, Predicate<GlobalPos> stillOwned) {
		Binding binding = bindings.get(player.getUUID());
		if (binding == null || binding.pending() == null) return false;
		// A player whose config differs from expected has set another spawn since binding, so the
		// binding is dropped.
		if (!binding.expected().equals(player.getRespawnConfig())) {
			bindings.remove(player.getUUID());
			return false;
		}
		ServerLevel destination = player.level().getServer()
			.getLevel(binding.pending().respawnData().dimension());
		// A missing level or an unloaded head keeps the binding and its pending move, so a later
		// call can retry.
		if (destination == null) return false;
		if (!RoveLoadedChunkAccess.contains(destination, binding.pending().respawnData().pos())) {
			return false;
		}
		// The caller's ownership test, the bed rule and a loaded, complete bed must all hold;
		// otherwise the binding is dropped.
		if (!stillOwned.test(binding.pending().respawnData().globalPos())
			|| !canSetSpawn(destination, binding.pending().respawnData().pos())
			|| !intact(destination, binding.pending().respawnData().pos())) {
			bindings.remove(player.getUUID());
			return false;
		}
		player.setRespawnPosition(binding.pending(), false);
		// If the player's config did not become the pending one, nothing is promoted and the
		// pending move stays; otherwise pending becomes the new expected, with its turns.
		if (!binding.pending().equals(player.getRespawnConfig())) return false;
		bindings.put(player.getUUID(), new Binding(binding.localHead(), binding.pending(),
			binding.pendingTurns(), null, 0));
		return true;
	}

	/**
	 * Retries a player's staged move against the given ship cells. It waits until the head's chunk
	 * is loaded, and also the foot's chunk when the head cell is a declared bed head. Ownership
	 * here also requires ownedBed to hold.
	 */
	public void reconcileLoaded(
		ServerPlayer player, ServerLevel level, Map<BlockPos, BlockState> cells,
		Function<BlockPos, BlockPos> toWorld
	) {
		Binding binding = bindings.get(player.getUUID());
		if (binding == null || binding.pending() == null) return;
		BlockPos target = toWorld.apply(binding.localHead());
		if (!RoveLoadedChunkAccess.contains(level, target)) return;
		BlockState declared = cells.get(binding.localHead());
		if (declared != null && isHead(declared)
			&& !RoveLoadedChunkAccess.contains(level, toWorld.apply(binding.localHead()
				.relative(declared.getValue(BedBlock.FACING).getOpposite())))) return;
		applyPending(player, global -> global.dimension().equals(level.dimension())
			&& global.pos().equals(target) && ownedBed(level, cells, toWorld, binding.localHead()));
	}

	public void clear() {
		bindings.clear();
	}

	public int size() {
		return bindings.size();
	}

	/**
	 * Pending is written only when present, but PendingTurns is always written; load reads a
	 * missing Pending as null.
	 */
	public void save(ValueOutput output) {
		ValueOutput.ValueOutputList list = output.childrenList("ShipBedRespawnBindings");
		for (Map.Entry<UUID, Binding> entry : bindings.entrySet()) {
			ValueOutput child = list.addChild();
			Binding b = entry.getValue();
			child.putString("Player", entry.getKey().toString());
			child.putLong("LocalHead", b.localHead().asLong());
			child.store("Expected", ServerPlayer.RespawnConfig.CODEC, b.expected());
			child.putInt("ExpectedTurns", b.expectedTurns());
			if (b.pending() != null) {
				child.store("Pending", ServerPlayer.RespawnConfig.CODEC, b.pending());
			}
			child.putInt("PendingTurns", b.pendingTurns());
		}
	}

	public void load(ValueInput input) {
		bindings.clear();
		int seen = 0;
		for (ValueInput child : input.childrenListOrEmpty("ShipBedRespawnBindings")) {
			// seen counts every list entry, including those skipped as invalid.
			if (seen++ >= MAX_PERSISTED_BINDINGS) {
				break;
			}
			try {
				// A missing or malformed Player string makes UUID.fromString throw
				// IllegalArgumentException, which the catch below turns into skipping that entry.
				UUID uuid = UUID.fromString(child.getStringOr("Player", ""));
				ServerPlayer.RespawnConfig expected = child.read(
					"Expected", ServerPlayer.RespawnConfig.CODEC).orElse(null);
				// Long.MIN_VALUE marks a missing LocalHead; an entry without it, or without a
				// readable Expected config, is skipped.
				long pos = child.getLongOr("LocalHead", Long.MIN_VALUE);
				if (expected == null || pos == Long.MIN_VALUE) {
					continue;
				}
				// Stored turns are reduced mod 4 again, so any stored value lands in 0..3.
				bindings.put(uuid, new Binding(BlockPos.of(pos), expected,
					Math.floorMod(child.getIntOr("ExpectedTurns", 0), 4),
					child.read("Pending", ServerPlayer.RespawnConfig.CODEC).orElse(null),
					Math.floorMod(child.getIntOr("PendingTurns", 0), 4)));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	private static boolean isHead(BlockState state) {
		return state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD;
	}

	private static boolean canSetSpawn(ServerLevel level, BlockPos pos) {
		// Asks the level's bed-rule environment attribute at pos whether a bed there may set a
		// spawn point.
		return level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, pos)
			.canSetSpawn(level);
	}

	/**
	 * True only when all of these hold: the ship declares a matching head and foot pair; the world
	 * holds a complete bed of the same block at the head's world position; and the world bed's
	 * foot lies where the ship's foot cell maps, so the ship's orientation agrees with the placed
	 * bed.
	 */
	private static boolean ownedBed(
		ServerLevel level, Map<BlockPos, BlockState> cells,
		Function<BlockPos, BlockPos> toWorld, BlockPos localHead
	) {
		BlockState head = cells.get(localHead);
		if (head == null || !isHead(head)) return false;
		BlockPos localFoot = localHead.relative(head.getValue(BedBlock.FACING).getOpposite());
		BlockState foot = cells.get(localFoot);
		if (foot == null || foot.getBlock() != head.getBlock()
			|| foot.getValue(BedBlock.PART) != BedPart.FOOT
			|| foot.getValue(BedBlock.FACING) != head.getValue(BedBlock.FACING)) return false;
		BlockPos world = toWorld.apply(localHead);
		if (!intact(level, world)) return false;
		BlockState actual = level.getBlockState(world);
		if (actual.getBlock() != head.getBlock()) return false;
		return world.relative(actual.getValue(BedBlock.FACING).getOpposite())
			.equals(toWorld.apply(localFoot));
	}

	/**
	 * Checks the world, not ship cells: the head must be loaded and a bed head, and the foot, one
	 * step opposite its facing, must be loaded, the same block, a FOOT part and facing the same
	 * way.
	 */
	private static boolean intact(ServerLevel level, BlockPos head) {
		if (!RoveLoadedChunkAccess.contains(level, head)) {
			return false;
		}
		BlockState state = level.getBlockState(head);
		if (!isHead(state)) return false;
		BlockPos foot = head.relative(state.getValue(BedBlock.FACING).getOpposite());
		if (!RoveLoadedChunkAccess.contains(level, foot)) return false;
		BlockState other = level.getBlockState(foot);
		return other.getBlock() == state.getBlock() && other.getValue(BedBlock.PART) == BedPart.FOOT
			&& other.getValue(BedBlock.FACING) == state.getValue(BedBlock.FACING);
	}
}
