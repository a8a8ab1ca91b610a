// Stand-in for DataFixerUpper's Codec: values are encoded to and decoded from NBT tags (decode throws on bad input).
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.function.Function;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<Integer> INT = of(IntTag::valueOf, t -> numeric(t).intValue());
    Codec<Long> LONG = of(LongTag::valueOf, t -> numeric(t).longValue());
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

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.of((value, target) -> target.put(name, encode(value)), source -> {
            if (!source.contains(name)) {
                throw new IllegalArgumentException("No key " + name + " in " + source);
            }
            return decode(source.get(name));
        });
    }
}
