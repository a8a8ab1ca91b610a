/*
 * Restores a scene from a stored ordinal, clamping out-of-range values to the nearest end.
 */
package dev.rove.station;

public enum VesselScene {
    ANCHORED,
    UNDERWAY,
    SINKING;

    public static VesselScene restored(int ordinal) {
        VesselScene[] values = values();
        return values[Math.clamp(ordinal, 0, values.length - 1)];
    }
}
