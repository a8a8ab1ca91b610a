// Stand-in for Minecraft's NBT Tag: only what rove uses.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
