/*
 * Converts scales, mosaic tile positions and pixel positions into block coordinates for a 128 by
 * 128 pixel map. A declared scale is first raised by DISPLAY_SCALE_OFFSET, the tile's offset from
 * the composition center follows from its mosaic slot, and each pixel is then mapped to the block
 * it samples. Arithmetic that could overflow widens to long or uses exact operations, and overflow
 * is reported as IllegalArgumentException.
 */
package dev.rove.platform.lmf;

/**
 * Fixed map and mosaic coordinate mathematics. Values are block-space integers.
 */
public final class LocalMapGeometry {

    public static final int PIXELS_PER_EDGE = 128;

    /**
     * Added to a declared scale to get the scale a display samples at, capped at 4.
     */
    public static final int DISPLAY_SCALE_OFFSET = 2;

    private LocalMapGeometry() {
    }

    /**
     * Scale s means 2^s blocks per pixel, so 0 gives 1 and 4 gives 16. Several callers invoke it
     * only to validate a scale.
     */
    public static int blocksPerPixel(int scale) {
        if (scale < 0 || scale > 4) {
            throw new IllegalArgumentException("scale must be in [0, 4]");
        }
        return 1 << scale;
    }

    /**
     * One map edge in blocks; for example, scale 2 gives 128 * 4 = 512.
     */
    public static int mapWidthBlocks(int scale) {
        return PIXELS_PER_EDGE * blocksPerPixel(scale);
    }

    /**
     * Validates the declared scale first, then adds the offset and clamps: declared 1 gives 3, and
     * declared 3 gives 4 rather than 5.
     */
    public static int effectiveDisplayScale(int declaredScale) {
        blocksPerPixel(declaredScale);
        return Math.min(4, declaredScale + DISPLAY_SCALE_OFFSET);
    }

    /**
     * Columns drive X and rows drive Z. Both use the effective display scale rather than the
     * declared one, so tile spacing matches the area each display samples.
     */
    public static int tileCenterDeltaX(LocalMapDisplayDeclaration declaration) {
        return tileCenterDelta(
                declaration.mosaic().column(),
                declaration.mosaic().columns(),
                effectiveDisplayScale(declaration.scale()));
    }

    public static int tileCenterDeltaZ(LocalMapDisplayDeclaration declaration) {
        return tileCenterDelta(
                declaration.mosaic().row(),
                declaration.mosaic().rows(),
                effectiveDisplayScale(declaration.scale()));
    }

    /**
     * Composition center plus the tile offset; an overflowing sum throws IllegalArgumentException
     * naming the field.
     */
    public static int centerX(int compositionCenterX, LocalMapDisplayDeclaration declaration) {
        return checkedAdd(
                compositionCenterX,
                tileCenterDeltaX(declaration),
                "centerX");
    }

    public static int centerZ(int compositionCenterZ, LocalMapDisplayDeclaration declaration) {
        return checkedAdd(
                compositionCenterZ,
                tileCenterDeltaZ(declaration),
                "centerZ");
    }

    /**
     * Returns the block at the middle of the pixel's footprint, with pixel 64 starting at the
     * center. Example: center 0 at scale 2 (4 blocks per pixel) gives pixel 0 -> -256 + 2 = -254
     * and pixel 64 -> 2; at scale 0 the half-pixel term is 0.
     */
    public static int sampleCoordinate(int center, int pixel, int scale) {
        if (pixel < 0 || pixel >= PIXELS_PER_EDGE) {
            throw new IllegalArgumentException("pixel must be in [0, 127]");
        }

        int blocksPerPixel = blocksPerPixel(scale);
        // Kept in long so a center near the int limits cannot wrap before the range check below.
        long coordinate = center
                + (long) (pixel - 64) * blocksPerPixel
                + blocksPerPixel / 2;

        try {
            return Math.toIntExact(coordinate);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "sample coordinate is outside signed 32-bit world bounds", overflow);
        }
    }

    /**
     * Row-major: z picks the row and x the column, so (3, 2) gives 2 * 128 + 3 = 259.
     */
    public static int linearIndex(int pixelX, int pixelZ) {
        if (pixelX < 0 || pixelX >= PIXELS_PER_EDGE
                || pixelZ < 0 || pixelZ >= PIXELS_PER_EDGE) {
            throw new IllegalArgumentException("pixel coordinates must be in [0, 127]");
        }
        return pixelZ * PIXELS_PER_EDGE + pixelX;
    }

    /**
     * Offset in blocks from the composition center to a tile's center, equal to (2 * index + 1 -
     * count) half map widths. With 3 columns at effective scale 2 (512 blocks wide), columns 0, 1
     * and 2 give -512, 0 and 512; with 2 columns they give -256 and 256.
     */
    private static int tileCenterDelta(int index, int count, int scale) {
        long normalizedTile = (2L * index) + 1L - count;
        try {
            long numerator = Math.multiplyExact(normalizedTile, mapWidthBlocks(scale));
            // A map width is always even, so halving here is exact.
            return Math.toIntExact(numerator / 2L);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "mosaic center is outside signed 32-bit world bounds", overflow);
        }
    }

    private static int checkedAdd(int left, int right, String field) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    field + " is outside signed 32-bit world bounds", overflow);
        }
    }
}
