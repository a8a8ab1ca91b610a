// Stand-in for Minecraft's Stat: only what rove uses.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
