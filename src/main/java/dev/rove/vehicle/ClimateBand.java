package dev.rove.vehicle;

/** The temperature band of a place, as sampled by {@link BiomeClimateSampler}. */
public enum ClimateBand {
    COLD,
    TEMPERATE,
    WARM
}
