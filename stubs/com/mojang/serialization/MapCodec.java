// Stand-in for DataFixerUpper's MapCodec: encodes a value as fields of a CompoundTag.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public abstract class MapCodec<A> {
    public abstract void encode(A value, CompoundTag target);

    public abstract A decode(CompoundTag source);

    public static <A> MapCodec<A> of(BiConsumer<? super A, CompoundTag> encoder, Function<CompoundTag, ? extends A> decoder) {
        return new MapCodec<>() {
            @Override
            public void encode(A value, CompoundTag target) {
                encoder.accept(value, target);
            }

            @Override
            public A decode(CompoundTag source) {
                return decoder.apply(source);
            }
        };
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return of((v, target) -> { }, source -> value.get());
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        return Codec.of(value -> {
            CompoundTag tag = new CompoundTag();
            encode(value, tag);
            return tag;
        }, tag -> {
            if (tag instanceof CompoundTag compound) {
                return decode(compound);
            }
            throw new IllegalArgumentException("Not a compound tag: " + tag);
        });
    }
}
