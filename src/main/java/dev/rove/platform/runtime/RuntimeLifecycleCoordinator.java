/*
 * Tracks a ship's lifecycle phase and anchor, moving between MOBILE and MATERIALIZED through the
 * transient MATERIALIZING and DEPARTING phases while a caller-supplied predicate applies each
 * change. Every public method is synchronized, so a call arriving during a transition or terminal
 * action can only come reentrantly from a callback on the same thread, and it is refused. When a
 * provider returns false or throws, the phase and anchor are put back to their values before the
 * attempt.
 */
package dev.rove.platform.runtime;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Coordinates materialize and depart transitions around provider callbacks,
 * rolling the phase back when a provider fails.
 */
public final class RuntimeLifecycleCoordinator<A> {
    public enum Phase {
        MOBILE,
        MATERIALIZING,
        MATERIALIZED,
        DEPARTING
    }

    public enum Status {
        SUCCESS,
        ALREADY_MATERIALIZED,
        NOT_MATERIALIZED,
        TRANSITION_IN_PROGRESS,
        APPLY_FAILED
    }

    /**
     * For most outcomes the anchor is the coordinator's current anchor. A failed materialize
     * carries the requested anchor instead, and a successful depart carries the anchor that was
     * released.
     */
    public record Result<A>(Status status, A anchor) {
        public Result {
            Objects.requireNonNull(status, "lifecycle status");
        }

        public boolean succeeded() {
            return status == Status.SUCCESS;
        }
    }

    private Phase phase = Phase.MOBILE;
    private A anchor;
    /**
     * Set only while the terminal action runs, so callbacks inside that action cannot start a
     * transition.
     */
    private boolean terminalReleaseInProgress;

    public synchronized Phase phase() {
        return phase;
    }

    public synchronized Optional<A> anchor() {
        return Optional.ofNullable(anchor);
    }

    public synchronized Result<A> materialize(A requestedAnchor, Predicate<? super A> provider) {
        if (transitionInProgress()) {
            return result(Status.TRANSITION_IN_PROGRESS);
        }
        if (phase == Phase.MATERIALIZED) {
            return result(Status.ALREADY_MATERIALIZED);
        }
        // Null inputs are reported as APPLY_FAILED without touching the phase.
        if (requestedAnchor == null || provider == null) {
            return result(Status.APPLY_FAILED);
        }

        // The phase is set before the provider runs, so a reentrant materialize or depart from
        // inside the provider sees a transition in progress.
        phase = Phase.MATERIALIZING;
        boolean applied;
        try {
            applied = provider.test(requestedAnchor);
        } catch (RuntimeException failure) {
            anchor = null;
            phase = Phase.MOBILE;
            throw failure;
        }
        if (!applied) {
            anchor = null;
            phase = Phase.MOBILE;
            return new Result<>(Status.APPLY_FAILED, requestedAnchor);
        }
        anchor = requestedAnchor;
        phase = Phase.MATERIALIZED;
        return result(Status.SUCCESS);
    }

    public synchronized Result<A> depart(Predicate<? super A> provider) {
        if (transitionInProgress()) {
            return result(Status.TRANSITION_IN_PROGRESS);
        }
        if (phase == Phase.MOBILE) {
            return result(Status.NOT_MATERIALIZED);
        }
        if (provider == null) {
            return result(Status.APPLY_FAILED);
        }

        // Captured before the attempt so the same anchor can be restored on failure, or returned
        // on success after the field is cleared.
        A exactAnchor = anchor;
        phase = Phase.DEPARTING;
        boolean applied;
        try {
            applied = provider.test(exactAnchor);
        } catch (RuntimeException failure) {
            anchor = exactAnchor;
            phase = Phase.MATERIALIZED;
            throw failure;
        }
        if (!applied) {
            anchor = exactAnchor;
            phase = Phase.MATERIALIZED;
            return result(Status.APPLY_FAILED);
        }
        anchor = null;
        phase = Phase.MOBILE;
        return new Result<>(Status.SUCCESS, exactAnchor);
    }

    /**
     * Runs the terminal action only while mobile and no transition is in
     * progress.
     */
    public synchronized boolean releaseTerminal(Runnable terminalAction) {
        if (transitionInProgress() || phase != Phase.MOBILE || terminalAction == null) {
            return false;
        }
        return invokeTerminal(terminalAction);
    }

    /** Departs first when materialized, then runs the terminal action. */
    public synchronized boolean releaseTerminal(Predicate<? super A> departureProvider,
            Runnable terminalAction) {
        if (transitionInProgress() || terminalAction == null) {
            return false;
        }
        if (phase == Phase.MOBILE) {
            return invokeTerminal(terminalAction);
        }
        // The nested depart call is accepted because the phase here can only be MATERIALIZED; the
        // terminal action runs only if that departure reports SUCCESS.
        if (departureProvider == null
                || depart(departureProvider).status() != Status.SUCCESS) {
            return false;
        }
        return invokeTerminal(terminalAction);
    }

    public synchronized boolean restoreLegacy(A legacyAnchor, Predicate<? super A> validator) {
        if (transitionInProgress() || phase != Phase.MOBILE || legacyAnchor == null || validator == null) {
            return false;
        }
        phase = Phase.MATERIALIZING;
        boolean accepted = invoke(validator, legacyAnchor);
        if (!accepted) {
            anchor = null;
            phase = Phase.MOBILE;
            return false;
        }
        anchor = legacyAnchor;
        phase = Phase.MATERIALIZED;
        return true;
    }

    /**
     * Forces MOBILE with no anchor and calls no provider, unless a transition is in progress.
     */
    public synchronized void resetLegacy() {
        if (transitionInProgress()) {
            return;
        }
        anchor = null;
        phase = Phase.MOBILE;
    }

    private boolean transitionInProgress() {
        return terminalReleaseInProgress
                || phase == Phase.MATERIALIZING || phase == Phase.DEPARTING;
    }

    private Result<A> result(Status status) {
        return new Result<>(status, anchor);
    }

    private static <A> boolean invoke(Predicate<? super A> provider, A anchor) {
        try {
            return provider.test(anchor);
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Exceptions from the action are swallowed and reported as false; the flag is cleared in
     * finally so a failing action never leaves transitions blocked.
     */
    private boolean invokeTerminal(Runnable terminalAction) {
        // Other transitions are refused while the terminal action runs.
        terminalReleaseInProgress = true;
        try {
            terminalAction.run();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            terminalReleaseInProgress = false;
        }
    }
}
