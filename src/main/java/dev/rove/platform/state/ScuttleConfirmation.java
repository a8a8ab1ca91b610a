/*
 * Tracks one helm's progress toward a scuttle that needs three spaced confirmations before it
 * executes. Each request either starts a sequence, asks the caller to wait, advances the count, or
 * reports EXECUTE and clears itself. A null helm or a negative tick is rejected without touching
 * progress. Every method holds the instance lock, so concurrent callers see a consistent owner,
 * count and next allowed tick.
 */
package dev.rove.platform.state;

import java.util.UUID;

/** Triple-confirmation state for scuttling. */
public final class ScuttleConfirmation {
    public static final int REQUIRED_CONFIRMATIONS = 3;
    public static final long WAIT_TICKS = 60L;

    public enum Outcome {
        REJECTED,
        WAITING,
        ADVANCED,
        EXECUTE
    }

    public record Result(Outcome outcome, int confirmations, long waitTicksRemaining) {
    }

    private UUID owner;
    private int confirmations;
    private long nextAllowedTick;

    public synchronized Result request(UUID helmId, long tick) {
        if (helmId == null || tick < 0L) {
            return new Result(Outcome.REJECTED, confirmations, 0L);
        }
        // A request from any helm other than the owner discards the earlier progress, so it cannot
        // finish another helm's sequence and instead starts fresh below.
        if (!helmId.equals(owner)) {
            reset();
        }
        if (owner == null) {
            owner = helmId;
            confirmations = 1;
            nextAllowedTick = tick + WAIT_TICKS;
            return new Result(Outcome.ADVANCED, confirmations, WAIT_TICKS);
        }
        // Example: a first request at tick 100 allows the next at 160, and a request at tick 130
        // gets WAITING with 30 remaining and does not count.
        if (tick < nextAllowedTick) {
            return new Result(Outcome.WAITING, confirmations, nextAllowedTick - tick);
        }
        confirmations++;
        // In that example the third counted request, at tick 220 or later, builds EXECUTE with the
        // count before reset clears the owner.
        if (confirmations >= REQUIRED_CONFIRMATIONS) {
            Result result = new Result(Outcome.EXECUTE, confirmations, 0L);
            reset();
            return result;
        }
        nextAllowedTick = tick + WAIT_TICKS;
        return new Result(Outcome.ADVANCED, confirmations, WAIT_TICKS);
    }

    public synchronized void reset() {
        owner = null;
        confirmations = 0;
        nextAllowedTick = 0L;
    }

    /** Clears partial progress only when the given helm still owns it. */
    public synchronized boolean resetFor(UUID helmId) {
        if (helmId == null || !helmId.equals(owner)) {
            return false;
        }
        reset();
        return true;
    }

    public synchronized UUID owner() {
        return owner;
    }

    public synchronized int confirmations() {
        return confirmations;
    }

    public synchronized long nextAllowedTick() {
        return nextAllowedTick;
    }
}
