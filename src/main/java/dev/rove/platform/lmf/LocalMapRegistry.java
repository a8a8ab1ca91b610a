/*
 * Tracks each display's lifecycle in an in-memory map keyed by LocalMapKey. A display starts
 * MOBILE, moves to PREPARING for a new revision, commits to ACTIVE with a snapshot ID, and can
 * detach back to MOBILE or roll back to ACTIVE. PREPARING, ACTIVE and DETACHING can be flagged
 * RECONCILE_REQUIRED, which resolves to MOBILE or ACTIVE, and QUARANTINED is reachable from any
 * other state. Each transition reads the current Entry, checks its state and arguments, then
 * stores a fresh immutable Entry; no method removes a key.
 */
package dev.rove.platform.lmf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Per-display lifecycle registry. Every method validates the current state before
 * replacing the entry.
 */
public final class LocalMapRegistry {

    /**
     * Matches exactly what LocalMapSnapshot produces: the sha256: prefix and 64 uppercase hex
     * digits. Lowercase hex is rejected.
     */
    private static final Pattern SNAPSHOT_ID =
            Pattern.compile("sha256:[0-9A-F]{64}");

    /**
     * Entries are replaced on every transition, never mutated.
     */
    private final Map<LocalMapKey, Entry> entries = new HashMap<>();

    /**
     * putIfAbsent checks and inserts in one call, so a repeat declaration leaves the existing
     * entry untouched and throws. New entries have both revisions at 0 and no snapshot.
     */
    public void declare(LocalMapKey key) {
        Objects.requireNonNull(key, "key");
        if (entries.putIfAbsent(key, new Entry(
                State.MOBILE, 0L, 0L, null)) != null) {
            throw new IllegalStateException(
                    "display is already declared: " + key);
        }
    }

    /**
     * Throws IllegalStateException for an undeclared key and NullPointerException for a null one.
     */
    public Entry require(LocalMapKey key) {
        Entry entry = entries.get(Objects.requireNonNull(key, "key"));
        if (entry == null) {
            throw new IllegalStateException(
                    "display is not declared: " + key);
        }
        return entry;
    }

    /**
     * Allowed from MOBILE or ACTIVE. The committed revision and snapshot are kept while the new
     * revision is prepared.
     */
    public void beginPreparing(LocalMapKey key, long revision) {
        Entry current = require(key);
        if (current.state() != State.MOBILE
                && current.state() != State.ACTIVE) {
            throw new IllegalStateException(
                    "preparation requires MOBILE or ACTIVE state");
        }
        // Revisions must strictly increase: with committed revision 5, 5 is rejected and 6 is
        // accepted. A fresh display, whose committed revision is 0, needs at least 1.
        if (revision <= current.committedRevision()) {
            throw new IllegalArgumentException(
                    "revision must advance the committed revision");
        }
        entries.put(key, new Entry(State.PREPARING,
                current.committedRevision(), revision, current.snapshotId()));
    }

    /**
     * Only the exact revision passed to beginPreparing can commit. It becomes the committed
     * revision, preparingRevision resets to 0 and the new snapshot ID replaces the old one.
     */
    public void commit(LocalMapKey key, long revision, String snapshotId) {
        Entry current = require(key);
        if (current.state() != State.PREPARING
                || revision != current.preparingRevision()) {
            throw new IllegalStateException(
                    "commit does not match the prepared revision");
        }
        // The null check runs first so the matcher never receives null.
        if (snapshotId == null || !SNAPSHOT_ID.matcher(snapshotId).matches()) {
            throw new IllegalArgumentException(
                    "snapshotId must be an uppercase SHA-256 identifier");
        }
        entries.put(key, new Entry(
                State.ACTIVE, revision, 0L, snapshotId));
    }

    /**
     * Only an ACTIVE display can start detaching. Revision and snapshot are kept so
     * rollbackDeparture can restore ACTIVE unchanged.
     */
    public void beginDetaching(LocalMapKey key) {
        Entry current = requireState(
                key, State.ACTIVE, "departure requires ACTIVE state");
        entries.put(key, new Entry(State.DETACHING,
                current.committedRevision(), 0L, current.snapshotId()));
    }

    public void rollbackDeparture(LocalMapKey key) {
        Entry current = requireState(
                key, State.DETACHING, "rollback requires DETACHING state");
        entries.put(key, new Entry(State.ACTIVE,
                current.committedRevision(), 0L, current.snapshotId()));
    }

    /**
     * Returns to MOBILE and drops the snapshot ID but keeps the committed revision, so the next
     * beginPreparing must still exceed it.
     */
    public void commitDeparture(LocalMapKey key) {
        Entry current = requireState(
                key, State.DETACHING,
                "departure commit requires DETACHING state");
        entries.put(key, new Entry(
                State.MOBILE, current.committedRevision(), 0L, null));
    }

    /**
     * MOBILE and QUARANTINED displays cannot be flagged, and any in-flight preparing revision is
     * discarded.
     */
    public void markReconcileRequired(LocalMapKey key) {
        Entry current = require(key);
        if (current.state() != State.PREPARING
                && current.state() != State.ACTIVE
                && current.state() != State.DETACHING) {
            throw new IllegalStateException(
                    "reconciliation requires incomplete or active materialized state");
        }
        entries.put(key, new Entry(State.RECONCILE_REQUIRED,
                current.committedRevision(), 0L, current.snapshotId()));
    }

    /**
     * Like commitDeparture, this drops the snapshot but keeps the committed revision.
     */
    public void resolveMobile(LocalMapKey key) {
        Entry current = requireState(key, State.RECONCILE_REQUIRED,
                "mobile resolution requires RECONCILE_REQUIRED state");
        entries.put(key, new Entry(
                State.MOBILE, current.committedRevision(), 0L, null));
    }

    public void resolveActive(LocalMapKey key) {
        Entry current = requireState(key, State.RECONCILE_REQUIRED,
                "active resolution requires RECONCILE_REQUIRED state");
        // ACTIVE needs a committed revision above 0 and a well-formed snapshot ID. A display
        // flagged during its first preparation has neither, so it can only resolve to MOBILE.
        if (current.committedRevision() == 0L
                || current.snapshotId() == null
                || !SNAPSHOT_ID.matcher(current.snapshotId()).matches()) {
            throw new IllegalStateException(
                    "active resolution requires a verified committed snapshot");
        }
        entries.put(key, new Entry(State.ACTIVE,
                current.committedRevision(), 0L, current.snapshotId()));
    }

    /**
     * Reachable from every other state; no method here leaves QUARANTINED.
     */
    public void quarantine(LocalMapKey key) {
        Entry current = require(key);
        if (current.state() == State.QUARANTINED) {
            throw new IllegalStateException(
                    "display is already quarantined");
        }
        entries.put(key, new Entry(State.QUARANTINED,
                current.committedRevision(), 0L, current.snapshotId()));
    }

    /**
     * Shared guard for transitions that accept exactly one source state; it throws with the
     * caller's message.
     */
    private Entry requireState(
            LocalMapKey key, State expected, String message) {
        Entry current = require(key);
        if (current.state() != expected) {
            throw new IllegalStateException(message);
        }
        return current;
    }

    public enum State {
        MOBILE,
        PREPARING,
        ACTIVE,
        DETACHING,
        RECONCILE_REQUIRED,
        QUARANTINED
    }

    /**
     * preparingRevision is nonzero only while PREPARING. snapshotId is null until the first commit
     * and again after any return to MOBILE.
     */
    public record Entry(
            State state,
            long committedRevision,
            long preparingRevision,
            String snapshotId) {

        public Entry {
            Objects.requireNonNull(state, "state");
            if (committedRevision < 0L || preparingRevision < 0L) {
                throw new IllegalArgumentException(
                        "revisions must be non-negative");
            }
        }
    }
}
