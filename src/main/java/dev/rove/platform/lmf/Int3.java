/*
 * Immutable integer triple; record equality lets it serve as a set key.
 */
package dev.rove.platform.lmf;

public record Int3(int x, int y, int z) {}
