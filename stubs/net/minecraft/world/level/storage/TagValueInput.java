// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private static final ValueInput.ValueInputList EMPTY_LIST = new ListInput(List.of());

    private final CompoundTag input;
    private final HolderLookup.Provider lookup;

    TagValueInput(HolderLookup.Provider lookup, CompoundTag input) {
        this.lookup = lookup;
        this.input = input;
    }

    /**
     * This stub ignores the reporter. Minecraft's TagValueInput passes read problems to it.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(lookup, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(codec.decode(tag));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(c -> new TagValueInput(lookup, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(lookup, new CompoundTag()));
    }

    @Override
    public Optional<ValueInput.ValueInputList> childrenList(String key) {
        return input.getList(key).map(this::listOf);
    }

    @Override
    public ValueInput.ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElse(EMPTY_LIST);
    }

    private ValueInput.ValueInputList listOf(ListTag list) {
        List<ValueInput> children = new ArrayList<>();
        for (Tag tag : list) {
            // This stub skips entries that are not compounds without any report. Minecraft reports
            // them as problems.
            if (tag instanceof CompoundTag compound) {
                children.add(new TagValueInput(lookup, compound));
            }
        }
        return new ListInput(children);
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByte(key).orElse(fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    private record ListInput(List<ValueInput> children) implements ValueInput.ValueInputList {
        @Override
        public boolean isEmpty() {
            return children.isEmpty();
        }

        @Override
        public Stream<ValueInput> stream() {
            return children.stream();
        }

        @Override
        public Iterator<ValueInput> iterator() {
            return children.iterator();
        }
    }
}
