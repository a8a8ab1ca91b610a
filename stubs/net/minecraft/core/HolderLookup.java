// Stand-in for Minecraft's HolderLookup: only what rove uses.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
