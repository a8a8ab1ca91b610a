package dev.rove.platform.placement;

import java.util.Objects;

/// Deterministic hull-clearance geometry for the initial placement of a craft.
///
/// Exterior cells are supplied in craft-local coordinates and rotated by the
/// given number of quarter turns about the Y axis. Each exterior cell projects
/// as its full one-block footprint, not as its center point. The offset is
/// snapped to integral blocks, so clearance is measured after rounding and must
/// reach at least:
///
/// ```text
/// d = exteriorExtent + 10
/// ```
public final class InitialPlacementGeometry {
    public static final int SAFETY_GAP_BLOCKS = 10;
    private static final double EPSILON = 1.0E-9D;

    /// One exterior cell in craft-local grid coordinates.
    public record Cell(int x, int z) {
    }

    /// Rounded outward point offset. Clearance is predicted after the snap.
    public record Plan(
            int offsetX,
            int offsetZ,
            double centerDistanceBlocks,
            double exteriorExtentBlocks,
            double clearanceBlocks) {
        public Plan {
            if (!Double.isFinite(centerDistanceBlocks) || !Double.isFinite(exteriorExtentBlocks)
                    || !Double.isFinite(clearanceBlocks) || centerDistanceBlocks <= 0.0D
                    || exteriorExtentBlocks < 0.0D
                    || clearanceBlocks + EPSILON < SAFETY_GAP_BLOCKS) {
                throw new IllegalArgumentException("invalid initial placement plan");
            }
        }
    }

    private InitialPlacementGeometry() {
    }

    /// Finds a rounded offset along the horizontal direction whose clearance
    /// after rounding is at least ten blocks.
    /// @param localExteriorCells non-empty exterior cells
    /// @param quarterTurns craft rotation in quarter turns, any integer
    /// @param horizontalDirectionX direction x component
    /// @param horizontalDirectionZ direction z component
    /// @return integer craft origin offset
    public static Plan plan(
            Iterable<Cell> localExteriorCells,
            int quarterTurns,
            double horizontalDirectionX,
            double horizontalDirectionZ) {
        Objects.requireNonNull(localExteriorCells, "local exterior cells");
        if (!Double.isFinite(horizontalDirectionX) || !Double.isFinite(horizontalDirectionZ)) {
            throw new IllegalArgumentException("placement direction must be finite");
        }
        double horizontalLength = Math.hypot(horizontalDirectionX, horizontalDirectionZ);
        if (horizontalLength <= EPSILON) {
            throw new IllegalArgumentException("placement direction must have a horizontal component");
        }
        double forwardX = horizontalDirectionX / horizontalLength;
        double forwardZ = horizontalDirectionZ / horizontalLength;
        double footprintHalf = 0.5D * (Math.abs(forwardX) + Math.abs(forwardZ));
        double extent = 0.0D;
        boolean found = false;
        int turns = Math.floorMod(quarterTurns, 4);
        for (Cell cell : localExteriorCells) {
            Objects.requireNonNull(cell, "local exterior cell");
            found = true;
            int turnedX = switch (turns) {
                case 1 -> -cell.z();
                case 2 -> -cell.x();
                case 3 -> cell.z();
                default -> cell.x();
            };
            int turnedZ = switch (turns) {
                case 1 -> cell.x();
                case 2 -> -cell.z();
                case 3 -> -cell.x();
                default -> cell.z();
            };
            double distance = turnedX * forwardX + turnedZ * forwardZ;
            extent = Math.max(extent, Math.abs(distance) + footprintHalf);
        }
        if (!found) {
            throw new IllegalArgumentException("placement hull must contain at least one exterior cell");
        }

        double requiredDistance = extent + SAFETY_GAP_BLOCKS;
        for (int distance = (int) Math.ceil(requiredDistance); ; distance++) {
            int rawOffsetX = (int) Math.round(forwardX * distance);
            int rawOffsetZ = (int) Math.round(forwardZ * distance);
            double projectedDistance = rawOffsetX * forwardX + rawOffsetZ * forwardZ;
            if (projectedDistance + EPSILON >= requiredDistance) {
                return new Plan(
                        rawOffsetX,
                        rawOffsetZ,
                        Math.hypot(rawOffsetX, rawOffsetZ),
                        extent,
                        projectedDistance - extent);
            }
        }
    }
}
