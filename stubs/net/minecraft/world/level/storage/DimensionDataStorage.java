// Stand-in for Minecraft's DimensionDataStorage: saved data kept in memory, encoded to tags on save.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final Map<Identifier, Tag> stored = new LinkedHashMap<>();

    public DimensionDataStorage() {
    }

    public DimensionDataStorage(Map<Identifier, Tag> stored) {
        this.stored.putAll(stored);
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        types.put(type.id(), type);
        SavedData cached = cache.get(type.id());
        if (cached == null && stored.containsKey(type.id())) {
            cached = type.codec().decode(stored.get(type.id()));
            cache.put(type.id(), cached);
        }
        return (T) cached;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type.id(), data);
        }
        return data;
    }

    public Map<Identifier, Tag> saveAll() {
        // This stub encodes every cached entry whether or not it was marked dirty. Minecraft saves
        // only dirty data.
        cache.forEach((id, data) -> stored.put(id, encode(types.get(id), data)));
        return Map.copyOf(stored);
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Tag encode(SavedDataType<T> type, SavedData data) {
        return ((Codec<T>) type.codec()).encode((T) data);
    }
}
