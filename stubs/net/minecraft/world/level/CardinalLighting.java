// Stand-in for Minecraft's CardinalLighting: only what rove uses (per-face shading factors).
package net.minecraft.world.level;

public class CardinalLighting {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5F, 1.0F, 0.8F, 0.6F);
    public static final CardinalLighting NETHER = new CardinalLighting(0.9F, 0.9F, 0.8F, 0.6F);
    private final float down;
    private final float up;
    private final float northSouth;
    private final float eastWest;

    public CardinalLighting(float down, float up, float northSouth, float eastWest) {
        this.down = down;
        this.up = up;
        this.northSouth = northSouth;
        this.eastWest = eastWest;
    }
}
