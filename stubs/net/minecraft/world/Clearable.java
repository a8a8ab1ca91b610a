// Stand-in for Minecraft's Clearable: only what rove uses.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
