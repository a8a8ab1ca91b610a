// Stand-in for DataFixerUpper's Codec: values are encoded to and decoded from NBT tags (decode throws on bad input).
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<Boolean> BOOL = of(v -> ByteTag.valueOf((byte) (v ? 1 : 0)), t -> numeric(t).byteValue() != 0);
    Codec<Integer> INT = of(IntTag::valueOf, t -> numeric(t).intValue());
    Codec<Long> LONG = of(LongTag::valueOf, t -> numeric(t).longValue());
    Codec<Float> FLOAT = of(FloatTag::valueOf, t -> numeric(t).floatValue());
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> numeric(t).doubleValue());
    Codec<String> STRING = of(StringTag::valueOf, t -> {
        if (t instanceof StringTag s) {
            return s.value();
        }
        throw new IllegalArgumentException("Not a string: " + t);
    });
    Codec<ByteBuffer> BYTE_BUFFER = of(buffer -> {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new ByteArrayTag(bytes);
    }, t -> {
        if (t instanceof ByteArrayTag a) {
            return ByteBuffer.wrap(a.getAsByteArray().clone());
        }
        throw new IllegalArgumentException("Not a byte array: " + t);
    });

    Tag encode(A value);

    A decode(Tag tag);

    static <A> Codec<A> of(Function<? super A, ? extends Tag> encoder, Function<? super Tag, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Tag tag) {
                if (tag == null) {
                    throw new IllegalArgumentException("Missing value");
                }
                return decoder.apply(tag);
            }
        };
    }

    private static NumericTag numeric(Tag tag) {
        if (tag instanceof NumericTag n) {
            return n;
        }
        throw new IllegalArgumentException("Not a number: " + tag);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(value -> encode(from.apply(value)), tag -> to.apply(decode(tag)));
    }

    default Codec<List<A>> listOf() {
        return of(values -> {
            ListTag list = new ListTag();
            for (A value : values) {
                list.add(encode(value));
            }
            return list;
        }, tag -> {
            if (!(tag instanceof ListTag list)) {
                throw new IllegalArgumentException("Not a list: " + tag);
            }
            List<A> values = new ArrayList<>(list.size());
            for (Tag element : list) {
                values.add(decode(element));
            }
            return List.copyOf(values);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, target) -> target.put(name, encode(value)), source -> {
            if (!source.contains(name)) {
                throw new IllegalArgumentException("No key " + name + " in " + source);
            }
            return decode(source.get(name));
        });
    }
}
