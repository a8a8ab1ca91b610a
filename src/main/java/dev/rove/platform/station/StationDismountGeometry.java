/*
 * Computes where a passenger is placed on leaving a vessel station. The point lies on a ray from
 * the station outward past the hull's axis-aligned XZ bounds, pushed further by the passenger's
 * half width plus a clearance. It also exposes a fixed list of nine integer offsets, the centre
 * and its eight neighbours. Every input and output point is required to be finite.
 */
package dev.rove.platform.station;

import java.util.List;

/** Dismount targeting just outside a vessel hull's XZ bounds. */
public final class StationDismountGeometry {
    private static final double EPSILON = 1.0E-6;
    /**
     * Ordered with the centre first, then the four edge neighbours, then the four diagonals.
     */
    private static final List<Offset> LOCAL_PROBES = List.of(
            new Offset(0, 0),
            new Offset(1, 0),
            new Offset(-1, 0),
            new Offset(0, 1),
            new Offset(0, -1),
            new Offset(1, 1),
            new Offset(1, -1),
            new Offset(-1, 1),
            new Offset(-1, -1)
    );

    private StationDismountGeometry() {
    }

    public static List<Offset> localProbeOffsets() {
        return LOCAL_PROBES;
    }

    /**
     * Projects from the station along the vessel-to-station direction (or a yaw-derived direction when
     * the two coincide) to the hull's XZ bounds, then further out by the passenger half width plus clearance.
     */
    public static Point outsideHull(
            double vesselX,
            double vesselZ,
            double vesselYawDegrees,
            double stationX,
            double stationZ,
            double hullMinX,
            double hullMaxX,
            double hullMinZ,
            double hullMaxZ,
            double passengerHalfWidth,
            double clearance
    ) {
        requireFinite(
                vesselX,
                vesselZ,
                vesselYawDegrees,
                stationX,
                stationZ,
                hullMinX,
                hullMaxX,
                hullMinZ,
                hullMaxZ,
                passengerHalfWidth,
                clearance
        );
        if (hullMinX > hullMaxX
                || hullMinZ > hullMaxZ
                || passengerHalfWidth < 0.0
                || clearance < 0.0) {
            throw new IllegalArgumentException("invalid station dismount bounds");
        }
        double directionX = stationX - vesselX;
        double directionZ = stationZ - vesselZ;
        double length = Math.hypot(directionX, directionZ);
        // When station and vessel centre are closer than EPSILON, the direction comes from yaw
        // instead. For example, yaw 0 turns 90 degrees into radians, giving direction (-1, 0).
        if (length < EPSILON) {
            double radians = Math.toRadians(vesselYawDegrees + 90.0);
            directionX = -Math.sin(radians);
            directionZ = Math.cos(radians);
        } else {
            directionX /= length;
            directionZ /= length;
        }

        // Each axis gives the ray distance to the bound it is heading toward, and the smaller one
        // is where the ray first leaves the box. Example: station (1, 0), direction (1, 0) and
        // hull X from -3 to 4 give reachX 3 and reachZ infinity. With half width 0.3 and clearance
        // 0.2 the point is (4.5, 0).
        double reachX = boundaryReach(stationX, directionX, hullMinX, hullMaxX);
        double reachZ = boundaryReach(stationZ, directionZ, hullMinZ, hullMaxZ);
        // Clamping at zero stops a station already past the bound from yielding a negative reach
        // that would pull the point backward.
        double hullReach = Math.max(0.0, Math.min(reachX, reachZ));
        double reach = hullReach + passengerHalfWidth + clearance;
        return new Point(stationX + directionX * reach, stationZ + directionZ * reach);
    }

    private static double boundaryReach(
            double station,
            double direction,
            double minimum,
            double maximum
    ) {
        // A near-zero component never reaches that axis's bounds, so returning infinity lets the
        // other axis decide.
        if (Math.abs(direction) < EPSILON) {
            return Double.POSITIVE_INFINITY;
        }
        double boundary = direction > 0.0 ? maximum : minimum;
        return (boundary - station) / direction;
    }

    private static void requireFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("dismount geometry must be finite");
            }
        }
    }

    public record Point(double x, double z) {
        public Point {
            requireFinite(x, z);
        }
    }

    public record Offset(int x, int z) {
    }
}
