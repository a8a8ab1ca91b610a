// Stand-in for Minecraft's PistonType: only what rove uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum PistonType implements StringRepresentable {
    DEFAULT,
    STICKY;

    @Override
    public String getSerializedName() {
        return this == DEFAULT ? "normal" : name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
