// Stand-in for Minecraft's ByteTag: only what rove uses.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
