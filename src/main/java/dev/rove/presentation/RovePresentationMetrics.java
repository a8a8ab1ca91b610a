/*
 * Fixed sizes for presentation code: hull, mast and sail dimensions in pixels with a
 * 16-pixels-per-block factor; role scale, overhang and cull-expansion limits in blocks; and the
 * HUD status row count.
 */
package dev.rove.presentation;

public final class RovePresentationMetrics {
    public static final float PIXELS_PER_BLOCK = 16.0F;
    public static final float HULL_HALF_WIDTH_PIXELS = 22.0F;
    public static final float HULL_HALF_LENGTH_PIXELS = 31.0F;
    public static final float MAST_TOP_PIXELS = 43.0F;
    public static final float SAIL_WIDTH_PIXELS = 26.0F;
    public static final float SAIL_HEIGHT_PIXELS = 21.0F;
    public static final float SAIL_DEPTH_PIXELS = 1.0F;

    public static final float MAXIMUM_ROLE_SCALE = 1.0F;
    public static final float MAXIMUM_HULL_OVERHANG_BLOCKS = 0.0F;
    public static final float MAXIMUM_MAST_OVERHANG_BLOCKS = 2.4F;
    public static final float CULL_HORIZONTAL_EXPANSION_BLOCKS = 0.5F;
    public static final float CULL_UPWARD_EXPANSION_BLOCKS = 2.75F;

    public static final int HUD_STATUS_ROWS = 2;

    /**
     * The class holds only constants, and the private constructor stops instances from being made
     * outside it.
     */
    private RovePresentationMetrics() {}
}
