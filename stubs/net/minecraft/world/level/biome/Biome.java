// Stand-in for Minecraft's Biome: only what rove uses.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;
    private final float downfall;

    public Biome(float baseTemperature, float downfall) {
        this.baseTemperature = baseTemperature;
        this.downfall = downfall;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }
}
