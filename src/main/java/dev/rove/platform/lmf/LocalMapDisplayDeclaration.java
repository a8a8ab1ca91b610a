/*
 * Validated, immutable description of one display: its resource-id name, local cell, mount,
 * facing, rotation, scale and its tile within a larger mosaic. The compact constructors reject bad
 * input, so geometry code can use any instance without checking it again.
 */
package dev.rove.platform.lmf;

import dev.rove.platform.ResourceIds;

import java.util.Objects;

/**
 * Declaration of one local-map display and the mosaic tile it shows.
 */
public record LocalMapDisplayDeclaration(
        String displayId,
        Int3 localCell,
        Mount mount,
        Facing facing,
        int rotation,
        int scale,
        Mosaic mosaic) {

    /**
     * Throws on a bad displayId, any null component or a rotation outside 0 to 3, so an instance
     * never holds those values.
     */
    public LocalMapDisplayDeclaration {
        requireResourceId(displayId, "displayId");
        Objects.requireNonNull(localCell, "localCell");
        Objects.requireNonNull(mount, "mount");
        Objects.requireNonNull(facing, "facing");
        Objects.requireNonNull(mosaic, "mosaic");
        if (rotation < 0 || rotation > 3) {
            throw new IllegalArgumentException("rotation must be in [0, 3]");
        }
        // Called only for its range check, which throws for a scale outside 0 to 4; the returned
        // block count is discarded.
        LocalMapGeometry.blocksPerPixel(scale);
    }

    /**
     * Shared with LocalMapKey and LocalMapSnapshot; it returns the value unchanged so callers can
     * validate and assign in one expression.
     */
    static String requireResourceId(String value, String field) {
        if (!ResourceIds.isValid(value)) {
            throw new IllegalArgumentException(field + " is not a resource identifier: " + value);
        }
        return value;
    }

    public enum Mount { WALL, TABLE }

    public enum Facing { NORTH, EAST, SOUTH, WEST }

    /**
     * Zero-based tile position in a grid that is columns wide and rows tall.
     */
    public record Mosaic(int columns, int rows, int column, int row) {

        public Mosaic {
            if (columns < 1 || rows < 1) {
                throw new IllegalArgumentException("mosaic dimensions must be positive");
            }
            // For example, columns 3 allows column 0, 1 or 2; column 3 throws.
            if (column < 0 || column >= columns || row < 0 || row >= rows) {
                throw new IllegalArgumentException("mosaic tile is outside its declared dimensions");
            }
        }
    }
}
