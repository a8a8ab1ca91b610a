/*
 * Static helpers: repairDebits plans which inventory slots pay the 64 repair logs, retains reports
 * whether a block id is one of the two kept container types, and deterministicContainerIds gives
 * container ids a stable sorted order.
 */
package dev.rove.platform.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ShipLossPolicy {
    public static final int REQUIRED_REPAIR_LOGS = 64;

    private ShipLossPolicy() {
    }

    public record StackSnapshot(int slot, String itemId, int count, boolean isLog) {
        /**
         * Zero counts pass validation; such stacks are then skipped when debiting.
         */
        public StackSnapshot {
            if (slot < 0 || itemId == null || itemId.isBlank() || count < 0) {
                throw new IllegalArgumentException("invalid stack snapshot");
            }
        }
    }

    public record Debit(int slot, String itemId, int count) {
    }

    public static List<Debit> repairDebits(List<StackSnapshot> stacks) {
        if (stacks == null) {
            return List.of();
        }
        var ordered = new ArrayList<>(stacks);
        ordered.sort(Comparator.comparingInt(StackSnapshot::slot));
        Set<Integer> slots = new HashSet<>();
        var remaining = REQUIRED_REPAIR_LOGS;
        var debits = new ArrayList<Debit>();
        for (var stack : ordered) {
            // Every slot is checked, so a duplicate throws even after the 64 logs are already
            // covered.
            if (!slots.add(stack.slot())) {
                throw new IllegalArgumentException("duplicate slot " + stack.slot());
            }
            if (stack.isLog() && stack.count() != 0 && remaining != 0) {
                var take = Math.min(remaining, stack.count());
                debits.add(new Debit(stack.slot(), stack.itemId(), take));
                remaining -= take;
            }
        }
        // All-or-nothing: log stacks of 40 and 30 give debits of 40 and 24, while only 50 logs in
        // total give an empty list.
        return remaining == 0 ? List.copyOf(debits) : List.of();
    }

    public static boolean retains(String blockId) {
        return "minecraft:chest".equals(blockId) || "minecraft:barrel".equals(blockId);
    }

    public static List<String> deterministicContainerIds(List<String> containerIds) {
        if (containerIds == null) {
            return List.of();
        }
        var ordered = new ArrayList<String>();
        for (var id : containerIds) {
            // Null and blank ids are dropped but duplicates stay; sort(null) uses natural String
            // order.
            if (id != null && !id.isBlank()) {
                ordered.add(id);
            }
        }
        ordered.sort(null);
        return List.copyOf(ordered);
    }
}
