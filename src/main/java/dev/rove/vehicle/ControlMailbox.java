/*
 * Holds one controller's latest intent and hands it back only to that same controller until it
 * ages out. accept stamps the tick, current checks controller and age, and retainContinuous strips
 * one-shot parts after use.
 */
package dev.rove.vehicle;

import java.util.Objects;
import java.util.UUID;

/** Accepts exactly one source and at most one intent during a server tick. */
public final class ControlMailbox {
    private ControlIntent pending = ControlIntent.IDLE;
    private UUID controllerId;
    private long acceptedTick = Long.MIN_VALUE;

    public boolean accept(UUID controllerId, ControlIntent intent, long serverTick) {
        Objects.requireNonNull(controllerId, "controllerId");
        Objects.requireNonNull(intent, "intent");
        // A second call in the same tick is refused, whoever sends it.
        if (serverTick == acceptedTick) {
            return false;
        }
        this.controllerId = controllerId;
        this.pending = intent;
        this.acceptedTick = serverTick;
        return true;
    }

    public ControlIntent current(UUID currentControllerId, long serverTick, long expiryTicks) {
        if (expiryTicks < 0) {
            throw new IllegalArgumentException("expiryTicks must not be negative");
        }
        if (acceptedTick == Long.MIN_VALUE || currentControllerId == null
                || !currentControllerId.equals(controllerId)) {
            return ControlIntent.IDLE;
        }
        // With acceptance at tick 100 and expiry 5, tick 105 still returns the intent and 106
        // reads idle.
        if (serverTick < acceptedTick || serverTick - acceptedTick > expiryTicks) {
            return ControlIntent.IDLE;
        }
        return pending;
    }

    public void retainContinuous(ControlIntent applied) {
        Objects.requireNonNull(applied, "applied");
        // Sail commands and firing are dropped so later reads do not repeat them; only steering
        // survives, and the accepted tick is left unchanged.
        if (applied.sailCommand() != ControlIntent.SailCommand.NONE || applied.fireCannon()) {
            if (applied.steerLeft() || applied.steerRight()) {
                pending = new ControlIntent(applied.steerLeft(), applied.steerRight(), ControlIntent.SailCommand.NONE);
            } else {
                pending = ControlIntent.IDLE;
            }
        } else {
            pending = applied;
        }
    }
}
