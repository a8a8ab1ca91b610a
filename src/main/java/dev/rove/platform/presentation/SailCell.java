package dev.rove.platform.presentation;

/// A block cell occupied by sail canvas.
public record SailCell(int x, int y, int z) {
}
