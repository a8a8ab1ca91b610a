// Stand-in for Minecraft's CachedOutput: only what rove uses.
package net.minecraft.data;

public interface CachedOutput {
}
