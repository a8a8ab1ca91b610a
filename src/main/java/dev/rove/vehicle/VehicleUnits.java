package dev.rove.vehicle;

/**
 * Converts internal per-tick movement quantities into real-world speeds for
 * display.
 *
 * <p>Minecraft measures entity motion in blocks per tick, and the game ticks
 * at {@value #TICKS_PER_SECOND} per second, so
 * {@code blocks/tick * 20 = blocks/s}. Blocks are taken as one metre each.</p>
 */
public final class VehicleUnits {
    private static final double TICKS_PER_SECOND = 20.0;

    private VehicleUnits() {
    }

    /**
     * Converts a speed measured in blocks per tick into metres per second.
     * Negative input reads as standing still.
     */
    public static double metresPerSecond(double blocksPerTick) {
        return Math.max(0.0, blocksPerTick) * TICKS_PER_SECOND;
    }
}
