// Stand-in for Minecraft's NumericTag: only what rove uses.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default byte byteValue() {
        return box().byteValue();
    }

    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }
}
