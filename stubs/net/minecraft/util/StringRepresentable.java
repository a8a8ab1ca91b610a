// Stand-in for Minecraft's StringRepresentable: only what rove uses.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
