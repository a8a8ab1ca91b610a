/*
 * Writes each non-empty slot of a container as a Slot and Stack entry, tagged with schema 1 and
 * the container size; load rebuilds the container from these entries. Loading validates every
 * entry into a staged list before touching the container, so a thrown exception leaves the
 * existing contents as they were.
 */
package dev.rove.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Versioned exact cargo codec shared by both declared vessel classes.
 * Empty slots are omitted; loading rejects invalid or duplicate slots, unreadable stacks and bad quantities.
 */
final class ShipCargoPersistence {
	private ShipCargoPersistence() {
	}

	static void save(ValueOutput output, Container cargo) {
		output.putInt("Schema", 1);
		output.putInt("Capacity", cargo.getContainerSize());
		ValueOutput.ValueOutputList entries = output.childrenList("Entries");
		for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
			ItemStack stack = cargo.getItem(slot);
			if (!stack.isEmpty()) {
				ValueOutput entry = entries.addChild();
				entry.putInt("Slot", slot);
				entry.store("Stack", ItemStack.CODEC, stack);
			}
		}
	}

	static void load(ValueInput input, Container cargo) {
		// Data with another schema, or saved from a container of a different size, is refused
		// outright rather than partly loaded.
		if (input.getIntOr("Schema", -1) != 1 || input.getIntOr("Capacity", -1) != cargo.getContainerSize()) {
			throw new IllegalStateException("invalid shared ship cargo schema or capacity");
		}
		List<ItemStack> staged = new ArrayList<>(Collections.nCopies(cargo.getContainerSize(), ItemStack.EMPTY));
		Set<Integer> occupied = new HashSet<>();
		for (ValueInput entry : input.childrenListOrEmpty("Entries")) {
			int slot = entry.getIntOr("Slot", -1);
			// occupied.add returns false for a repeated slot, so duplicates fail the same way as
			// out-of-range slots.
			if (slot < 0 || slot >= staged.size() || !occupied.add(slot)) {
				throw new IllegalStateException("invalid or duplicate shared ship cargo slot " + slot);
			}
			ItemStack stack = entry.read("Stack", ItemStack.CODEC)
				.orElseThrow(() -> new IllegalStateException("invalid shared ship cargo stack"));
			// The count may not exceed the smaller of the container limit and the item's own
			// limit: 20 of an item with max 16 in a 64-limit container fails.
			if (stack.isEmpty() || stack.getCount() > Math.min(cargo.getMaxStackSize(), stack.getMaxStackSize())) {
				throw new IllegalStateException("invalid shared ship cargo quantity");
			}
			staged.set(slot, stack);
		}
		// Slots without an entry are set to EMPTY, then setChanged marks the container as
		// modified.
		cargo.clearContent();
		for (int slot = 0; slot < staged.size(); slot++) {
			cargo.setItem(slot, staged.get(slot));
		}
		cargo.setChanged();
	}
}
