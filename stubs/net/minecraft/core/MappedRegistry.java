// Stand-in for Minecraft's MappedRegistry: insertion-ordered name <-> object maps.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toNumericId = new IdentityHashMap<>();
    private final List<T> byNumericId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Unlike the game's MappedRegistry, there is no freeze step, so registration is accepted at
     * any time, and values are stored directly rather than in holders; a duplicate id or value
     * still throws IllegalStateException.
     */
    @Override
    public synchronized T register(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        }
        byId.put(id, value);
        byValue.put(value, id);
        toNumericId.put(value, byNumericId.size());
        byNumericId.add(value);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Identifier id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create((ResourceKey) key, id));
    }

    @Override
    public T getValue(Identifier id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Stream<T> stream() {
        return byNumericId.stream();
    }

    @Override
    public int getId(T value) {
        Integer id = toNumericId.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumericId.size() ? byNumericId.get(id) : null;
    }

    @Override
    public int size() {
        return byNumericId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byNumericId).iterator();
    }
}
