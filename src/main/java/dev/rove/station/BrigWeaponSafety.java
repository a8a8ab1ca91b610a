/*
 * Decides whether a cannon may fire in a given pose. It defines six cannon mounts tied to gunnery
 * stations, plus records for pose and occlusion. evaluate tests its inputs in a fixed order and
 * returns the first failure or NONE: null or non-finite input, then traverse, elevation and recoil
 * ranges, then four occlusion flags. It holds no state, and BrigStationAuthority.preflightFire
 * calls it once a controller has been found.
 */
package dev.rove.station;

import java.util.Optional;

public final class BrigWeaponSafety {
    public static final double BARREL_LENGTH_BLOCKS = 1.95;
    /**
     * Both traverse limits are 0.0, so only a traverse of exactly 0 passes, and any other value
     * gives OUT_OF_TRAVERSE.
     */
    public static final double MIN_TRAVERSE_DEGREES = 0.0;
    public static final double MAX_TRAVERSE_DEGREES = 0.0;
    public static final double MIN_ELEVATION_DEGREES = 0.0;
    /**
     * The bounds are inclusive: 15.0 degrees passes and 15.01 fails.
     */
    public static final double MAX_ELEVATION_DEGREES = 15.0;
    public static final double MIN_RECOIL_BLOCKS = 0.0;
    /**
     * Also inclusive: a recoil of 0.25 passes and 0.26 gives OUT_OF_RECOIL.
     */
    public static final double MAX_RECOIL_BLOCKS = 0.25;
    public static final double MUZZLE_SAFETY_LENGTH_BLOCKS = 3.0;
    public static final double MUZZLE_SAFETY_HALF_WIDTH_BLOCKS = 0.25;

    /** Brig cannon mounts with their assigned station and hull-local mount and barrel elevation pivots. */
    public enum Cannon {
        /**
         * Port mounts have negative x and outwardX -1, starboard mounts have positive x and +1.
         * Stable ids here lack the "anchor.station." prefix that station ids carry.
         */
        PORT_1("cannon.port.1", BrigStation.CANNON_PORT_1, -3.75, 2.5, 3.0, -4.33, 3.61, -1.0),
        PORT_2("cannon.port.2", BrigStation.CANNON_PORT_2, -3.75, -2.5, 3.0, -4.33, 3.61, -1.0),
        PORT_3("cannon.port.3", BrigStation.CANNON_PORT_3, -6.75, 7.0, 3.0, -7.33, 3.61, -1.0),
        STARBOARD_1("cannon.starboard.1", BrigStation.CANNON_STARBOARD_1, 3.75, 2.5, 3.0, 4.33, 3.61, 1.0),
        STARBOARD_2("cannon.starboard.2", BrigStation.CANNON_STARBOARD_2, 3.75, -2.5, 3.0, 4.33, 3.61, 1.0),
        STARBOARD_3("cannon.starboard.3", BrigStation.CANNON_STARBOARD_3, 6.75, 7.0, 3.0, 7.33, 3.61, 1.0);

        private final String stableId;
        private final BrigStation assignedStation;
        private final MountPivot pivot;
        private final MountPivot barrelElevationPivot;
        private final double outwardX;

        Cannon(
            String stableId,
            BrigStation assignedStation,
            double pivotX,
            double pivotLongitudinal,
            double pivotVertical,
            double barrelPivotX,
            double barrelPivotVertical,
            double outwardX
        ) {
            this.stableId = stableId;
            this.assignedStation = assignedStation;
            this.pivot = new MountPivot(pivotX, pivotLongitudinal, pivotVertical);
            // The barrel pivot reuses the mount's longitudinal coordinate; only x and vertical
            // differ. PORT_1 has mount (-3.75, 2.5, 3.0) and barrel (-4.33, 2.5, 3.61).
            this.barrelElevationPivot = new MountPivot(barrelPivotX, pivotLongitudinal, barrelPivotVertical);
            this.outwardX = outwardX;
        }

        public String stableId() { return stableId; }
        public BrigStation assignedStation() { return assignedStation; }
        public MountPivot pivot() { return pivot; }
        public MountPivot barrelElevationPivot() { return barrelElevationPivot; }
        public double outwardX() { return outwardX; }

        public static Optional<Cannon> byStableId(String stableId) {
            if (stableId == null) return Optional.empty();
            // Linear scan over the six mounts; null or unknown ids give empty.
            for (Cannon cannon : values()) if (cannon.stableId.equals(stableId)) return Optional.of(cannon);
            return Optional.empty();
        }
    }

    public record MountPivot(double x, double longitudinal, double vertical) {}
    public record Pose(double traverseDegrees, double elevationDegrees, double recoilBlocks) {}
    public record OcclusionState(
        boolean ownHullOrSuperstructure,
        boolean anotherMount,
        boolean railingOrStation,
        boolean crewRoute
    ) {
        public static final OcclusionState CLEAR = new OcclusionState(false, false, false, false);
    }

    public enum Rejection {
        NONE,
        INVALID_POSE,
        OUT_OF_TRAVERSE,
        OUT_OF_ELEVATION,
        OUT_OF_RECOIL,
        OWN_VESSEL_OCCLUSION,
        ANOTHER_MOUNT_OCCLUSION,
        RAILING_OR_STATION_OCCLUSION,
        CREW_ROUTE_OCCLUSION
    }

    private BrigWeaponSafety() {}


    public static Rejection evaluate(Cannon requested, Pose pose, OcclusionState occlusion) {
        // Comparisons with NaN are always false, so without the isFinite checks a NaN pose would
        // slip past every range test below.
        if (requested == null || pose == null || occlusion == null
                || !Double.isFinite(pose.traverseDegrees())
                || !Double.isFinite(pose.elevationDegrees())
                || !Double.isFinite(pose.recoilBlocks())) {
            return Rejection.INVALID_POSE;
        }
        if (pose.traverseDegrees() < MIN_TRAVERSE_DEGREES || pose.traverseDegrees() > MAX_TRAVERSE_DEGREES) {
            return Rejection.OUT_OF_TRAVERSE;
        }
        if (pose.elevationDegrees() < MIN_ELEVATION_DEGREES || pose.elevationDegrees() > MAX_ELEVATION_DEGREES) {
            return Rejection.OUT_OF_ELEVATION;
        }
        if (pose.recoilBlocks() < MIN_RECOIL_BLOCKS || pose.recoilBlocks() > MAX_RECOIL_BLOCKS) {
            return Rejection.OUT_OF_RECOIL;
        }
        // When several flags are set, only the first in this order is reported, with own-hull
        // occlusion first.
        if (occlusion.ownHullOrSuperstructure()) return Rejection.OWN_VESSEL_OCCLUSION;
        if (occlusion.anotherMount()) return Rejection.ANOTHER_MOUNT_OCCLUSION;
        if (occlusion.railingOrStation()) return Rejection.RAILING_OR_STATION_OCCLUSION;
        if (occlusion.crewRoute()) return Rejection.CREW_ROUTE_OCCLUSION;
        return Rejection.NONE;
    }
}
