// Stand-in for Minecraft's SynchedEntityData: typed per-entity values with dirty tracking.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
            EntityDataSerializer<T> serializer) {
        int id;
        // Ids here have no upper bound; Minecraft rejects ids above 254.
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    id = ID_POOL.get(c) + 1;
                    break;
                }
            }
        }
        ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        return (DataItem<T>) itemsById[accessor.id()];
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            isDirty = true;
        }
    }

    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        isDirty = false;
        return values;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = null;
        for (DataItem<?> item : itemsById) {
            if (!item.isSetToDefault()) {
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(item.value());
            }
        }
        return values;
    }

    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            assignValue(value);
        }
        entity.onSyncedDataUpdated(values);
    }

    private <T> void assignValue(DataValue<T> value) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) itemsById[value.id()];
        if (item.accessor.serializer() != value.serializer()) {
            throw new IllegalStateException("Invalid entity data item type for field " + value.id());
        }
        item.value = value.value();
        entity.onSyncedDataUpdated(item.accessor);
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> itemsById = new ArrayList<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            // Minecraft also throws for a serializer that is not registered in
            // EntityDataSerializers; this stub accepts any serializer.
            int id = accessor.id();
            while (itemsById.size() <= id) {
                itemsById.add(null);
            }
            if (itemsById.get(id) != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            itemsById.set(id, new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < itemsById.size(); i++) {
                if (itemsById.get(i) == null) {
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(entity, itemsById.toArray(new DataItem<?>[0]));
        }
    }
}
