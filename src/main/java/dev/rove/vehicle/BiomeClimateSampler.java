package dev.rove.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Classifies a position by its biome's base temperature, which ignores
 * altitude, into a climate band.
 */
public final class BiomeClimateSampler {
    /** Base temperatures below this are cold. */
    static final float COLD_MAXIMUM = 0.5f;
    /** Base temperatures above this are warm. */
    static final float WARM_MINIMUM = 1.0f;

    private BiomeClimateSampler() {
    }

    /**
     * Both comparisons are strict, so base temperatures of exactly 0.5 or 1.0 fall in the
     * temperate band.
     */
    public static ClimateBand sample(Level level, BlockPos position) {
        float baseTemperature = level.getBiome(position).value().getBaseTemperature();
        if (baseTemperature < COLD_MAXIMUM) {
            return ClimateBand.COLD;
        }
        if (baseTemperature > WARM_MINIMUM) {
            return ClimateBand.WARM;
        }
        return ClimateBand.TEMPERATE;
    }
}
