// Stand-in for Minecraft's Utf8String: only what rove uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {
    }

    public static String read(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int size = VarInt.read(buf);
        // Both length checks throw IllegalArgumentException here, where Minecraft throws netty's
        // DecoderException (and EncoderException when writing).
        if (size < 0 || size > maxBytes) {
            throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + size + " (max " + maxBytes + ")");
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    public static void write(ByteBuf buf, CharSequence value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
