// Stand-in for Minecraft's AttachFace: only what rove uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum AttachFace implements StringRepresentable {
    FLOOR,
    WALL,
    CEILING;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
