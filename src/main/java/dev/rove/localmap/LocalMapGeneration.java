package dev.rove.localmap;

/** A local map's generation state; its ordinal is what is saved and sent. */
public enum LocalMapGeneration {
    EMPTY,
    GENERATING,
    COMPLETE,
    PARTIAL_LOADED_ONLY,
    FAILED,
    ERROR,
    QUARANTINED;

    public static LocalMapGeneration fromWire(int wire) {
        LocalMapGeneration[] values = values();
        if (wire < 0 || wire >= values.length) {
            throw new IllegalArgumentException("unknown local map generation " + wire);
        }
        return values[wire];
    }
}
