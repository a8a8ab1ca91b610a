// Stand-in for Minecraft's IdMapper: only what rove uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class IdMapper<T> implements IdMap<T> {
    private final IdentityHashMap<T, Integer> tToId = new IdentityHashMap<>();
    private final List<T> idToT = new ArrayList<>();
    private int nextId;

    public void addMapping(T value, int id) {
        tToId.put(value, id);
        while (idToT.size() <= id) {
            idToT.add(null);
        }
        idToT.set(id, value);
        if (nextId <= id) {
            nextId = id + 1;
        }
    }

    public void add(T value) {
        addMapping(value, nextId);
    }

    @Override
    public int getId(T value) {
        Integer id = tToId.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < idToT.size() ? idToT.get(id) : null;
    }

    @Override
    public int size() {
        return tToId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return idToT.stream().filter(Objects::nonNull).iterator();
    }
}
