// Stand-in for Minecraft's ByteBufCodecs: only what rove uses.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.IdMap;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /**
     * Size errors throw IllegalArgumentException here; Minecraft's byteArray and list codecs throw
     * netty's EncoderException when writing and DecoderException when reading.
     */
    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) {
                throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
            }
            VarInt.write(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) {
                throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
            }
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) {
                throw new IllegalArgumentException("List size " + values.size() + " exceeds " + maxSize);
            }
            VarInt.write(buf, values.size());
            for (V value : values) {
                codec.encode(buf, value);
            }
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) {
                throw new IllegalArgumentException("List size " + size + " exceeds " + maxSize);
            }
            List<V> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                values.add(codec.decode(buf));
            }
            return values;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IdMap<T> idMap) {
        return StreamCodec.of((buf, value) -> {
            int id = idMap.getId(value);
            if (id < 0) {
                throw new IllegalArgumentException("Value not registered in id map: " + value);
            }
            VarInt.write(buf, id);
        }, buf -> {
            int id = VarInt.read(buf);
            T value = idMap.byId(id);
            if (value == null) {
                throw new IllegalArgumentException("Unknown id " + id);
            }
            return value;
        });
    }
}
