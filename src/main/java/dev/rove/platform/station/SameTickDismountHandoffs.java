/*
 * Remembers a bounded number of key-to-value handoffs, each stamped with the game tick it was
 * stored in. A value is handed back only if it is consumed on that same tick. Storing first drops
 * every entry from other ticks, then evicts the oldest insertions to stay under the limit.
 * Consuming always removes the entry, even when its tick no longer matches. The class does no
 * locking.
 */
package dev.rove.platform.station;

import java.util.LinkedHashMap;
import java.util.Objects;

/** Bounded dismount handoffs that are only honoured within the game tick they were remembered in. */
public final class SameTickDismountHandoffs<K, V> {
    private final int maximumEntries;
    private final LinkedHashMap<K, Pending<V>> pending = new LinkedHashMap<>();

    public SameTickDismountHandoffs(int maximumEntries) {
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("maximum entries must be positive");
        }
        this.maximumEntries = maximumEntries;
    }

    public void remember(K key, V value, long gameTick) {
        Objects.requireNonNull(key, "dismount key");
        Objects.requireNonNull(value, "dismount value");
        expireExcept(gameTick);
        // Removing first makes a re-remembered key count as newest, because LinkedHashMap keeps
        // the original insertion position on a plain replacement.
        pending.remove(key);
        while (pending.size() >= maximumEntries) {
            K eldest = pending.keySet().iterator().next();
            pending.remove(eldest);
        }
        pending.put(key, new Pending<>(value, gameTick));
    }

    public V consume(K key, long gameTick) {
        Pending<V> value = pending.remove(key);
        // A stale entry is removed and yields null, as does a missing key.
        return value != null && value.gameTick() == gameTick ? value.value() : null;
    }

    public void forget(K key) {
        pending.remove(key);
    }

    public void expireExcept(long gameTick) {
        if (pending.isEmpty()) {
            return;
        }
        pending.entrySet().removeIf(entry -> entry.getValue().gameTick() != gameTick);
    }

    public void clear() {
        pending.clear();
    }

    public int size() {
        return pending.size();
    }

    private record Pending<V>(V value, long gameTick) {
    }
}
