/*
 * Moves every stack from placed block-entity containers at a list of positions into a ship's hold,
 * in two phases. prepare checks the positions, snapshots the hold and each source, and simulates
 * the whole merge on copies. It returns null unless every stack fits, and otherwise returns a
 * Transfer holding the snapshots and the planned hold contents. Transfer.commit later confirms
 * nothing changed since the snapshots, writes the planned hold and empties the sources. If any
 * step throws, it puts every snapshot back. Both phases refuse to run off the server thread.
 */
package dev.rove.inventory;

import dev.rove.entity.RoveBrigEntity;
import dev.rove.world.RoveLoadedChunkAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Feeds real placed cargo inventories into the canonical hold.
 *
 * <p>Stores are read from a declared block list on the server thread without
 * accessing unloaded chunks. Validation simulates the complete move before a
 * source is drained, and a failed operation restores every contributing
 * inventory.
 */
public final class ShipPhysicalCargoAdoption {
    private ShipPhysicalCargoAdoption() {
    }

    /**
     * One-step form that runs prepare and commit back to back; it returns false if either refuses.
     */
    public static boolean adopt(ServerLevel level, List<BlockPos> positions, Container hold) {
        Transfer transfer = prepare(level, positions, hold);
        return transfer != null && transfer.commit();
    }

    public static Transfer prepare(ServerLevel level, List<BlockPos> positions, Container hold) {
        if (level == null || positions == null || hold == null
                || !level.getServer().isSameThread()) {
            return null;
        }
        Set<BlockPos> declared = new HashSet<>();
        Set<Container> uniqueSources = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Container> sources = new ArrayList<>();
        // Any bad position rejects the whole request rather than being skipped: null, repeated, in
        // an unloaded chunk, not a container, the hold itself, or a container object already
        // reached from another position. Because nothing is skipped, sources line up index for
        // index with positions, and commit relies on that.
        for (BlockPos pos : positions) {
            if (pos == null || !declared.add(pos)
                    || !RoveLoadedChunkAccess.contains(level, pos)
                    || !(level.getBlockEntity(pos) instanceof Container source)
                    || source == hold || !uniqueSources.add(source)) {
                return null;
            }
            sources.add(source);
        }

        List<ItemStack> originalHold = snapshot(hold);
        // planned starts as a second copy so the simulation can grow its stacks in place without
        // altering the originalHold snapshot.
        List<ItemStack> planned = copy(originalHold);
        List<List<ItemStack>> originalSources = sources.stream()
                .map(ShipPhysicalCargoAdoption::snapshot)
                .toList();
        // With nothing to move, the hold is never written, so a busy hold only blocks a transfer
        // that carries items.
        boolean incoming = originalSources.stream()
                .flatMap(Collection::stream)
                .anyMatch(stack -> !stack.isEmpty());
        if (incoming && busy(hold)) {
            return null;
        }

        for (List<ItemStack> source : originalSources) {
            for (ItemStack original : source) {
                ItemStack remaining = original.copy();
                // Pass 0 tops up slots that already hold the same item and components; pass 1
                // fills empty slots. This way stacks merge before new slots are used.
                for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++) {
                    for (int slot = 0; slot < planned.size() && !remaining.isEmpty(); slot++) {
                        ItemStack current = planned.get(slot);
                        boolean sameStack = !current.isEmpty()
                                && ItemStack.isSameItemSameComponents(current, remaining);
                        if (!hold.canPlaceItem(slot, remaining)
                                || pass == 0 && !sameStack
                                || pass == 1 && !current.isEmpty()) {
                            continue;
                        }
                        // Example: hold limit 64, item limit 16, a slot holding 10 and 20
                        // remaining. Pass 0 moves 6, leaving 14 for the first empty slot that
                        // accepts them in pass 1.
                        int limit = Math.min(hold.getMaxStackSize(), remaining.getMaxStackSize());
                        int moving = Math.min(
                                remaining.getCount(),
                                Math.max(0, limit - current.getCount()));
                        if (moving == 0) {
                            continue;
                        }
                        if (current.isEmpty()) {
                            // A new stack placed here goes into planned, so later stacks in the
                            // same loop can merge into it.
                            planned.set(slot, remaining.copyWithCount(moving));
                        } else {
                            current.grow(moving);
                        }
                        remaining.shrink(moving);
                    }
                }
                // A single stack that cannot be fully placed fails the whole adoption.
                if (!remaining.isEmpty()) {
                    return null;
                }
            }
        }

        return new Transfer(level, List.copyOf(positions), hold, originalHold, planned,
                List.copyOf(sources), originalSources, incoming);
    }

    /**
     * A brig hold counts as busy while its cargo store has outstanding reservations; any other
     * hold never counts as busy.
     */
    private static boolean busy(Container hold) {
        return hold instanceof RoveBrigEntity ship
                && ship.cargoStore().outstandingReservations() != 0;
    }

    /**
     * Copies each slot so later changes to the container do not alter the snapshot.
     */
    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            stacks.add(container.getItem(slot).copy());
        }
        return stacks;
    }

    private static List<ItemStack> copy(List<ItemStack> stacks) {
        return new ArrayList<>(stacks.stream().map(ItemStack::copy).toList());
    }

    /**
     * Compares slot by slot with ItemStack.matches, which checks item, count and components; a
     * change in size alone is enough to fail.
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
     * Writes only the slots that differ, then marks the container changed once.
     */
    private static void restore(Container container, List<ItemStack> expected) {
        for (int slot = 0; slot < expected.size(); slot++) {
            ItemStack wanted = expected.get(slot);
            if (!ItemStack.matches(container.getItem(slot), wanted)) {
                container.setItem(slot, wanted.copy());
            }
        }
        container.setChanged();
    }

    /**
     * A prepared adoption. Once commit has succeeded, later calls return true without doing the
     * work again.
     */
    public static final class Transfer {
        private final ServerLevel level;
        private final List<BlockPos> positions;
        private final Container hold;
        private final List<ItemStack> originalHold;
        private final List<ItemStack> planned;
        private final List<Container> sources;
        private final List<List<ItemStack>> originalSources;
        private final boolean incoming;
        /**
         * Set only after a successful commit; a failed commit leaves it false, so commit may be
         * called again and repeats every check.
         */
        private boolean committed;

        private Transfer(
                ServerLevel level,
                List<BlockPos> positions,
                Container hold,
                List<ItemStack> originalHold,
                List<ItemStack> planned,
                List<Container> sources,
                List<List<ItemStack>> originalSources,
                boolean incoming) {
            this.level = level;
            this.positions = positions;
            this.hold = hold;
            this.originalHold = originalHold;
            this.planned = planned;
            this.sources = sources;
            this.originalSources = originalSources;
            this.incoming = incoming;
        }

        public boolean commit() {
            if (committed) {
                return true;
            }
            // Re-checks what prepare assumed: the server thread, a hold that has since become
            // busy, and hold contents that changed after the snapshot.
            if (!level.getServer().isSameThread()
                    || incoming && busy(hold)
                    || !matches(hold, originalHold)) {
                return false;
            }
            for (int i = 0; i < sources.size(); i++) {
                // Each position must still hold the very same block entity object with unchanged
                // contents; otherwise the plan is stale.
                if (level.getBlockEntity(positions.get(i)) != sources.get(i)
                        || !matches(sources.get(i), originalSources.get(i))) {
                    return false;
                }
            }
            // A transfer with no items has nothing to write, so it only validates.
            if (!incoming) {
                committed = true;
                return true;
            }

            try {
                // Writes the planned stacks, then reads them back to catch a hold that did not
                // store them exactly.
                restore(hold, planned);
                if (!matches(hold, planned)) {
                    throw new IllegalStateException("shared hold refused adoption");
                }
                for (Container source : sources) {
                    if (source.isEmpty()) {
                        continue;
                    }
                    for (int slot = 0; slot < source.getContainerSize(); slot++) {
                        if (!source.getItem(slot).isEmpty()) {
                            source.setItem(slot, ItemStack.EMPTY);
                        }
                    }
                    source.setChanged();
                    // A source still not empty after every slot was cleared counts as a failure
                    // and triggers the rollback.
                    if (!source.isEmpty()) {
                        throw new IllegalStateException("physical cargo refused adoption");
                    }
                }
                committed = true;
                return true;
            } catch (RuntimeException failure) {
                restore(hold, originalHold);
                for (int i = 0; i < sources.size(); i++) {
                    restore(sources.get(i), originalSources.get(i));
                }
                return false;
            }
        }
    }
}
