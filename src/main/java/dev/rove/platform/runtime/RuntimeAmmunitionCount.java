/*
 * Adds up per-slot counts read through a callback for slots 0 to slotCount-1, treating negative
 * counts as zero and capping the result at Integer.MAX_VALUE.
 */
package dev.rove.platform.runtime;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

/** Sums non-negative per-slot counts, saturating at Integer.MAX_VALUE. */
public final class RuntimeAmmunitionCount {
    private RuntimeAmmunitionCount() {
    }

    public static int sum(int slotCount, IntUnaryOperator countInSlot) {
        if (slotCount < 0) {
            throw new IllegalArgumentException("slotCount must be non-negative");
        }
        Objects.requireNonNull(countInSlot, "countInSlot");

        // A long total lets one addition pass the int range without wrapping before the cap check
        // runs.
        long total = 0L;
        for (int slot = 0; slot < slotCount; slot++) {
            total += Math.max(0, countInSlot.applyAsInt(slot));
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }
}
