/*
 * Keeps a reference count for each ship id and slot pair, shared process-wide and guarded by the
 * class monitor, and bumps a generation counter whenever the set of counts changes, so readers can
 * compare generations to detect changed bindings.
 */
package dev.rove.localmap;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class LocalMapBindingIndex {
    private static final Map<Key, Integer> REFERENCES = new HashMap<>();
    private static long generation;

    private LocalMapBindingIndex() {}

    public static synchronized void acquire(UUID shipId, Identifier slot) {
        if (shipId == null || slot == null) {
            return;
        }
        // Each acquire adds one reference, and a matching release is needed before the pair stops
        // being bound.
        REFERENCES.merge(new Key(shipId, slot), 1, Integer::sum);
        generation++;
    }

    public static synchronized void ensure(UUID shipId, Identifier slot) {
        if (shipId == null || slot == null) {
            return;
        }
        // Unlike acquire, an existing count is left as is, so repeated ensure calls add at most
        // one reference, and generation moves only for a new pair.
        if (REFERENCES.putIfAbsent(new Key(shipId, slot), 1) == null) {
            generation++;
        }
    }

    public static synchronized void release(UUID shipId, Identifier slot) {
        if (shipId == null || slot == null) {
            return;
        }
        Key key = new Key(shipId, slot);
        Integer count = REFERENCES.get(key);
        if (count == null) {
            return;
        }
        // At count 1 the entry is removed, not stored as 0, so isBound holds exactly while the
        // count is positive.
        if (count > 1) {
            REFERENCES.put(key, count - 1);
        } else {
            REFERENCES.remove(key);
        }
        generation++;
    }

    public static synchronized boolean isBound(UUID shipId, Identifier slot) {
        // Null ids are never stored, so a null argument yields false.
        return REFERENCES.containsKey(new Key(shipId, slot));
    }

    public static synchronized void clear() {
        if (!REFERENCES.isEmpty()) {
            REFERENCES.clear();
            generation++;
        }
    }

    public static synchronized long generation() {
        return generation;
    }

    private record Key(UUID shipId, Identifier slot) {}
}
