package dev.rove.client;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Temporarily unbinds mappings that share a key with an active source mapping, and
 * restores their original key once the conflict ends.
 */
final class StationKeyConflictOverride<M, K> {
	private final K unknown;
	private final Function<M, K> read;
	private final BiConsumer<M, K> write;
	private final Runnable rebuild;
	private final IdentityHashMap<M, K> suppressed = new IdentityHashMap<>();
	private final Set<M> foreignOwned = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<M> exemptScratch = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<K> activeKeysScratch = new HashSet<>();

	StationKeyConflictOverride(K unknown, Function<M, K> read, BiConsumer<M, K> write, Runnable rebuild) {
		this.unknown = Objects.requireNonNull(unknown, "unknown key");
		this.read = Objects.requireNonNull(read, "key reader");
		this.write = Objects.requireNonNull(write, "key writer");
		this.rebuild = Objects.requireNonNull(rebuild, "mapping rebuild");
	}

	/**
	 * Reconcile suppression against the current active set. Keys bound to
	 * {@code activeSources} are the contested keys; {@code activeSources} and
	 * {@code alwaysProtected} are never suppressed. A mapping whose key changed outside
	 * this override since suppression belongs to its new owner and is released without
	 * restoration.
	 */
	void reconcile(Iterable<M> mappings, Collection<M> activeSources, Collection<M> alwaysProtected) {
		Set<M> exempt = exemptScratch;
		exempt.clear();
		exempt.addAll(activeSources);
		exempt.addAll(alwaysProtected);
		Set<K> activeKeys = activeKeysScratch;
		activeKeys.clear();
		for (M source : activeSources) {
			K key = read.apply(source);
			if (!Objects.equals(key, unknown)) {
				activeKeys.add(key);
			}
		}

		boolean changed = false;
		var iterator = suppressed.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			K current = read.apply(entry.getKey());
			boolean foreignOwner = !Objects.equals(current, unknown);
			if (
				foreignOwner || exempt.contains(entry.getKey())
					|| !activeKeys.contains(entry.getValue())
			) {
				if (!foreignOwner) {
					write.accept(entry.getKey(), entry.getValue());
					changed = true;
				} else {
					foreignOwned.add(entry.getKey());
				}
				iterator.remove();
			}
		}

		for (M mapping : mappings) {
			if (
				exempt.contains(mapping) || suppressed.containsKey(mapping)
					|| foreignOwned.contains(mapping)
			) {
				continue;
			}
			K key = read.apply(mapping);
			if (!Objects.equals(key, unknown) && activeKeys.contains(key)) {
				suppressed.put(mapping, key);
				write.accept(mapping, unknown);
				changed = true;
			}
		}
		if (changed) {
			rebuild.run();
		}
	}

	/** Restore only mappings we remapped and still own; foreign-owned keys stay untouched. */
	void restoreAll() {
		boolean changed = false;
		for (var entry : suppressed.entrySet()) {
			if (Objects.equals(read.apply(entry.getKey()), unknown)) {
				write.accept(entry.getKey(), entry.getValue());
				changed = true;
			}
		}
		suppressed.clear();
		foreignOwned.clear();
		if (changed) {
			rebuild.run();
		}
	}
}
