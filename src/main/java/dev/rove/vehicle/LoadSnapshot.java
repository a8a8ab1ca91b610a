package dev.rove.vehicle;

/**
 * The load a vessel carries: how many cargo slots are occupied and how many
 * cannons are installed. Neither count may be negative.
 */
public record LoadSnapshot(int occupiedCargoSlots, int installedCannons) {
    public LoadSnapshot {
        if (occupiedCargoSlots < 0 || installedCannons < 0) {
            throw new IllegalArgumentException("load counts must not be negative");
        }
    }
}
