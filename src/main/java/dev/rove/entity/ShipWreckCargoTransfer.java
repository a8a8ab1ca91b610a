/*
 * Moves every stack from a source container, plus optional refund stacks, into the containers of
 * block entities at given positions, planning the whole move on copies before anything in the
 * world changes. prepare returns a Transfer only when every incoming stack fits: it first tops up
 * matching stacks, then fills empty slots, and can add one chest-sized placeholder for an overflow
 * cell. Transfer.commit checks that the source and targets still match their snapshots, places the
 * overflow chest, writes the planned contents, empties the source and runs a caller action. If any
 * of those steps throws, it restores every snapshot.
 */
package dev.rove.entity;

import dev.rove.vehicle.ReplacementShipClass;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class ShipWreckCargoTransfer {
	private ShipWreckCargoTransfer() {
	}

	static boolean canTransfer(ServerLevel level, List<BlockPos> positions, Container source) {
		return prepare(level, positions, source, List.of()) != null;
	}

	/**
	 * Rejection here surfaces as IllegalStateException instead of the null that prepare returns.
	 */
	static void transfer(ServerLevel level, List<BlockPos> positions, Container source) {
		Transfer transfer = prepare(level, positions, source, List.of());
		if (transfer == null) {
			throw new IllegalStateException("wreck cargo transfer is invalid");
		}
		transfer.commit();
	}

	static Transfer prepare(ServerLevel level, List<BlockPos> positions, Container source,
			List<ItemStack> refunds) {
		return prepare(level, positions, source, refunds, null);
	}

	/**
	 * The overflow cell must hold a non-air block that has no container and must not be one of the
	 * target positions. commit later requires it to be air or water with no block entity, so the
	 * caller has to clear it between prepare and commit.
	 */
	static Transfer prepareWithOverflow(ServerLevel level, List<BlockPos> positions, Container source,
			List<ItemStack> refunds, BlockPos overflowPosition) {
		if (overflowPosition == null || level == null || positions == null
				|| positions.contains(overflowPosition)
				|| level.getBlockState(overflowPosition).isAir()
				|| level.getBlockEntity(overflowPosition) instanceof Container) {
			return null;
		}
		return prepare(level, positions, source, refunds, overflowPosition.immutable());
	}

	private static Transfer prepare(ServerLevel level, List<BlockPos> positions, Container source,
			List<ItemStack> refunds, BlockPos overflowPosition) {
		if (level == null || positions == null || source == null || refunds == null) {
			return null;
		}
		// A repeated position, the source used as its own target, or one container instance
		// reached from two positions rejects the whole plan. The identity set compares container
		// instances, not their contents.
		Set<BlockPos> uniquePositions = new HashSet<>();
		var uniqueTargets = Collections.newSetFromMap(new IdentityHashMap<Container, Boolean>());
		var targets = new java.util.ArrayList<Container>();
		for (BlockPos position : positions) {
			if (position == null || !uniquePositions.add(position)) {
				return null;
			}
			BlockEntity blockEntity = level.getBlockEntity(position);
			if (!(blockEntity instanceof Container target) || target == source
					|| !uniqueTargets.add(target)) {
				return null;
			}
			targets.add(target);
		}
		if (overflowPosition != null) {
			// This empty placeholder always sits last in targets, and commit swaps it for the
			// container of the chest it places.
			targets.add(new SimpleContainer(ReplacementShipClass.SLOTS_PER_CHEST));
		}
		var originalSource = snapshot(source);
		var originalTargets = targets.stream().map(ShipWreckCargoTransfer::snapshot).toList();
		// Planned lists are deep copies, so the simulation never alters the snapshots or the live
		// containers.
		var plannedTargets = originalTargets.stream().<List<ItemStack>>map(stacks -> new java.util.ArrayList<>(
				stacks.stream().map(ItemStack::copy).toList())).toList();
		// Incoming includes the empty source slots too. Those cost nothing, because each loop
		// stops as soon as remaining is empty.
		var incoming = new java.util.ArrayList<>(originalSource);
		for (ItemStack refund : refunds) {
			if (refund == null) {
				return null;
			}
			incoming.add(refund.copy());
		}
		for (ItemStack stack : incoming) {
			ItemStack remaining = stack.copy();
			// first pass tops up matching stacks, second pass fills empty slots
			for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++) {
				for (int index = 0; index < targets.size() && !remaining.isEmpty(); index++) {
					Container target = targets.get(index);
					var simulated = plannedTargets.get(index);
					for (int slot = 0; slot < simulated.size() && !remaining.isEmpty(); slot++) {
						ItemStack resident = simulated.get(slot);
						if (!target.canPlaceItem(slot, remaining) || pass == 0
								&& (resident.isEmpty() || !ItemStack.isSameItemSameComponents(resident, remaining))
								|| pass == 1 && !resident.isEmpty()) {
							continue;
						}
						// For example, with a container limit of 64, an item that stacks to 16, a
						// resident count of 10 and 20 remaining, available is 6 and moved is 6.
						// The other 14 go on to later slots.
						int capacity = Math.min(target.getMaxStackSize(), remaining.getMaxStackSize());
						int available = Math.max(0, capacity - resident.getCount());
						int moved = Math.min(remaining.getCount(), available);
						if (moved == 0) {
							continue;
						}
						if (resident.isEmpty()) {
							// An empty resident cannot be grown, so the slot gets a new copy that
							// holds only the moved count.
							simulated.set(slot, remaining.copyWithCount(moved));
						} else {
							resident.grow(moved);
						}
						remaining.shrink(moved);
					}
				}
			}
			// Any stack that does not fit in full fails the whole plan, so a Transfer always
			// places all incoming items.
			if (!remaining.isEmpty()) {
				return null;
			}
		}
		// Positions are copied so that later changes to the caller's list cannot affect the checks
		// in commit.
		return new Transfer(level, List.copyOf(positions), overflowPosition, source, originalSource,
				targets, originalTargets, plannedTargets);
	}

	private static List<ItemStack> snapshot(Container container) {
		var stacks = new java.util.ArrayList<ItemStack>();
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			stacks.add(container.getItem(slot).copy());
		}
		return stacks;
	}

	/**
	 * ItemStack.matches compares item, count and components slot by slot, so any change since the
	 * snapshot counts as a mismatch.
	 */
	private static boolean matches(Container container, List<ItemStack> expected) {
		if (container.getContainerSize() != expected.size()) {
			return false;
		}
		for (int slot = 0; slot < expected.size(); slot++) {
			if (!ItemStack.matches(container.getItem(slot), expected.get(slot))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies are written so that containers never share stack instances with a snapshot, which
	 * keeps the snapshot usable for a rollback.
	 */
	private static void restore(Container container, List<ItemStack> stacks) {
		for (int slot = 0; slot < stacks.size(); slot++) {
			container.setItem(slot, stacks.get(slot).copy());
		}
		container.setChanged();
	}

	static final class Transfer {
		private final ServerLevel level;
		private final List<BlockPos> positions;
		private final BlockPos overflowPosition;
		private final Container source;
		private final List<ItemStack> originalSource;
		private final List<Container> targets;
		private final List<List<ItemStack>> originals;
		private final List<List<ItemStack>> planned;
		/**
		 * Set only after the terminal action succeeds, so a failed commit can be tried again and a
		 * successful one turns later calls into no-ops.
		 */
		private boolean committed;

		private Transfer(ServerLevel level, List<BlockPos> positions, BlockPos overflowPosition,
				Container source, List<ItemStack> originalSource, List<Container> targets,
				List<List<ItemStack>> originals, List<List<ItemStack>> planned) {
			this.level = level;
			this.positions = positions;
			this.overflowPosition = overflowPosition;
			this.source = source;
			this.originalSource = originalSource;
			this.targets = targets;
			this.originals = originals;
			this.planned = planned;
		}

		void commit() {
			commit(() -> {});
		}

		void commit(Runnable terminalAction) {
			if (committed) {
				return;
			}
			if (terminalAction == null) {
				throw new IllegalArgumentException("terminal action is required");
			}
			if (!matches(source, originalSource)) {
				throw new IllegalStateException("wreck cargo source changed after preflight");
			}
			for (int index = 0; index < targets.size(); index++) {
				// The position check skips the overflow placeholder, whose index lies past the end
				// of positions.
				if (index < positions.size() && level.getBlockEntity(positions.get(index)) != targets.get(index)
						|| !matches(targets.get(index), originals.get(index))) {
					throw new IllegalStateException("wreck cargo destination changed after preflight");
				}
			}
			if (overflowPosition != null && (!level.getBlockState(overflowPosition).isAir()
					&& !level.getBlockState(overflowPosition).is(Blocks.WATER)
					|| level.getBlockEntity(overflowPosition) != null)) {
				throw new IllegalStateException("wreck overflow cell was not cleared by owned terminal cleanup");
			}
			// The cleared state decides whether the chest is waterlogged, and a rollback puts it
			// back.
			BlockState clearedOverflowState = overflowPosition == null ? null
					: level.getBlockState(overflowPosition);
			boolean createdOverflow = false;
			try {
				if (overflowPosition != null) {
					boolean placed = level.setBlock(overflowPosition, Blocks.CHEST.defaultBlockState()
							.setValue(BlockStateProperties.WATERLOGGED,
									clearedOverflowState.is(Blocks.WATER)), FleetBlockLifecycleCore.BLOCK_UPDATE_FLAGS);
					// Recorded before the block entity check, so a rollback still removes a chest
					// that was placed without a usable container.
					createdOverflow = level.getBlockState(overflowPosition).is(Blocks.CHEST);
					if (!placed || !(level.getBlockEntity(overflowPosition) instanceof Container overflow)) {
						throw new IllegalStateException("cannot create preflighted wreck overflow chest");
					}
					// The real chest takes the placeholder's slot, so the last planned list is
					// written into it.
					targets.set(targets.size() - 1, overflow);
				}
				for (int index = 0; index < targets.size(); index++) {
					restore(targets.get(index), planned.get(index));
				}
				// Contents are read back because a container may refuse or change what setItem was
				// given.
				for (int index = 0; index < targets.size(); index++) {
					if (!matches(targets.get(index), planned.get(index))) {
						throw new IllegalStateException("wreck cargo destination refused complete transfer");
					}
				}
				// The source is emptied only after every target is verified, and the terminal
				// action runs last so that its failure also rolls back.
				source.clearContent();
				if (!source.isEmpty()) {
					throw new IllegalStateException("wreck cargo source refused transfer");
				}
				source.setChanged();
				terminalAction.run();
				committed = true;
			} catch (RuntimeException failure) {
				// A rollback restores the targets, including the new chest, which gets the
				// placeholder's empty snapshot. It then restores the source and removes the chest.
				for (int index = 0; index < targets.size(); index++) {
					restore(targets.get(index), originals.get(index));
				}
				restore(source, originalSource);
				if (createdOverflow) {
					level.setBlock(overflowPosition, clearedOverflowState, FleetBlockLifecycleCore.BLOCK_UPDATE_FLAGS);
				}
				throw failure;
			}
		}
	}
}
