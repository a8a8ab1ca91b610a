package dev.rove.platform.lmf;

import java.util.Objects;
import java.util.regex.Pattern;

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

    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    public LocalMapDisplayDeclaration {
        requireResourceId(displayId, "displayId");
        Objects.requireNonNull(localCell, "localCell");
        Objects.requireNonNull(mount, "mount");
        Objects.requireNonNull(facing, "facing");
        Objects.requireNonNull(mosaic, "mosaic");
        if (rotation < 0 || rotation > 3) {
            throw new IllegalArgumentException("rotation must be in [0, 3]");
        }
        LocalMapGeometry.blocksPerPixel(scale);
    }

    static String requireResourceId(String value, String field) {
        if (value == null || !RESOURCE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException(field + " is not a resource identifier: " + value);
        }
        return value;
    }

    public enum Mount { WALL, TABLE }

    public enum Facing { NORTH, EAST, SOUTH, WEST }

    public record Mosaic(int columns, int rows, int column, int row) {

        public Mosaic {
            if (columns < 1 || rows < 1) {
                throw new IllegalArgumentException("mosaic dimensions must be positive");
            }
            if (column < 0 || column >= columns || row < 0 || row >= rows) {
                throw new IllegalArgumentException("mosaic tile is outside its declared dimensions");
            }
        }
    }
}
