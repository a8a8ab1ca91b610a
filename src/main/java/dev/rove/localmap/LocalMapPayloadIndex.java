/*
 * Holds, per dimension and display block position, the newest snapshot payload together with the
 * lease that last stored it, capped at a fixed entry count. put decides whether a candidate is
 * added, replaces the current payload by a higher revision, or is refused as stale, conflicting or
 * over capacity. removeIfOwned deletes an entry only when the caller's lease and payload identity
 * still match. Every method is synchronized on the index, so these checks and updates run
 * atomically with respect to each other.
 */
package dev.rove.localmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

/** Latest local-map payload per dimension and display position, kept in memory only. */
final class LocalMapPayloadIndex {
    /**
     * Outcome of put; only ADDED, REPLACED and UNCHANGED change the map.
     */
    enum PutResult {
        ADDED,
        REPLACED,
        UNCHANGED,
        STALE,
        CONFLICT,
        FULL,
    }

    private record Endpoint(Identifier dimension, BlockPos position) {
    }

    private record IndexedPayload(LocalMapSnapshotPayload payload, LocalMapEndpointLease lease) {
    }

    private final int maximumEntries;
    private final Map<Endpoint, IndexedPayload> payloads = new HashMap<>();

    LocalMapPayloadIndex(int maximumEntries) {
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("maximumEntries must be positive");
        }
        this.maximumEntries = maximumEntries;
    }

    synchronized PutResult put(
            Identifier dimension,
            BlockPos displayPos,
            LocalMapSnapshotPayload candidate,
            LocalMapEndpointLease lease
    ) {
        if (lease == null) {
            throw new IllegalArgumentException("endpoint lease is required");
        }
        // The position is made immutable so that later mutation of a caller's mutable position
        // cannot alter the stored key.
        Endpoint endpoint = new Endpoint(dimension, displayPos.immutable());
        IndexedPayload indexed = payloads.get(endpoint);
        LocalMapSnapshotPayload current = indexed == null ? null : indexed.payload();
        if (current == null) {
            // Capacity is checked only for new endpoints; replacing an existing endpoint is
            // allowed even when the index is full.
            if (payloads.size() >= maximumEntries) {
                return PutResult.FULL;
            }
            payloads.put(endpoint, new IndexedPayload(candidate, lease));
            return PutResult.ADDED;
        }
        if (candidate.revision() < current.revision()) {
            return PutResult.STALE;
        }
        if (candidate.revision() == current.revision()) {
            // A same-revision payload with a different digest is reported as a conflict, not adopted.
            boolean unchanged = candidate.snapshotId().equals(current.snapshotId())
                    && candidate.generation() == current.generation()
                    && candidate.anchor().equals(current.anchor());
            if (!unchanged) {
                return PutResult.CONFLICT;
            }
            // Keeps the stored payload but takes the newer lease, so a later removeIfOwned must
            // present this lease.
            payloads.put(endpoint, new IndexedPayload(current, lease));
            return PutResult.UNCHANGED;
        }
        payloads.put(endpoint, new IndexedPayload(candidate, lease));
        return PutResult.REPLACED;
    }

    /** Removes only the exact current payload held under the given lease. */
    synchronized boolean removeIfOwned(
            Identifier dimension,
            BlockPos displayPos,
            LocalMapSnapshotPayload expected,
            LocalMapEndpointLease lease
    ) {
        Endpoint endpoint = new Endpoint(dimension, displayPos);
        IndexedPayload indexed = payloads.get(endpoint);
        // The lease is compared by reference and the payload by ship, slot, revision and snapshot
        // id, so a payload already replaced by a newer revision is not removed by its former
        // owner.
        if (indexed == null || indexed.lease() != lease || !sameIdentityAndRevision(indexed.payload(), expected)) {
            return false;
        }
        payloads.remove(endpoint);
        return true;
    }

    synchronized LocalMapSnapshotPayload get(
            Identifier dimension,
            BlockPos displayPos
    ) {
        IndexedPayload indexed = payloads.get(new Endpoint(dimension, displayPos));
        return indexed == null ? null : indexed.payload();
    }

    synchronized List<LocalMapSnapshotPayload> snapshotsForChunk(
            Identifier dimension,
            ChunkPos chunk
    ) {
        List<LocalMapSnapshotPayload> result = new ArrayList<>();
        for (var entry : payloads.entrySet()) {
            Endpoint endpoint = entry.getKey();
            // Shifting by 4 is floor division by 16, so x = -1 belongs to chunk -1.
            if (endpoint.dimension().equals(dimension)
                    && endpoint.position().getX() >> 4 == chunk.x()
                    && endpoint.position().getZ() >> 4 == chunk.z()) {
                result.add(entry.getValue().payload());
            }
        }
        // Returns an unmodifiable copy so callers can read it outside the lock.
        return List.copyOf(result);
    }

    synchronized int size() {
        return payloads.size();
    }

    synchronized void clearDimension(Identifier dimension) {
        payloads.entrySet().removeIf(entry -> entry.getKey().dimension().equals(dimension));
    }

    /**
     * Ignores generation and anchor, which put compares when revisions are equal.
     */
    private static boolean sameIdentityAndRevision(
            LocalMapSnapshotPayload left,
            LocalMapSnapshotPayload right
    ) {
        return left.shipId().equals(right.shipId())
                && left.displaySlot().equals(right.displaySlot())
                && left.revision() == right.revision()
                && left.snapshotId().equals(right.snapshotId());
    }
}
