/*
 * Turns an accepted cannon pose on a ship into a world-space muzzle point and unit firing
 * direction. solve first checks the pose with the weapon safety evaluation, builds a local
 * direction from traverse and elevation, and rotates it and the barrel pivot by the ship's yaw. It
 * then moves out from the pivot along the barrel. If the muzzle point still lies inside the ship's
 * inflated bounds, it is pushed along the firing direction until it leaves them. The result is a
 * FiringSolution whose constructor rejects non-finite or near-zero vectors.
 */
package dev.rove.combat;

import dev.rove.station.BrigWeaponSafety;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Converts validated Brig pose into a finite world-space ballistic question. */
public final class BrigCannonGeometry {
    public static final float DISPENSER_PROJECTILE_POWER = 1.1F;
    public static final float CANNONBALL_LAUNCH_POWER = 2.4F;
    public static final float CANNONBALL_INACCURACY = 0.0F;
    /**
     * The same margin lengthens the barrel and inflates the ship bounds in clearOwnBounds.
     */
    private static final double PROJECTILE_CLEARANCE_BLOCKS = 0.25;
    /**
     * Extra distance past the exit face, so the returned point lies just outside the inflated box
     * rather than on its face.
     */
    private static final double BOUNDS_EXIT_EPSILON_BLOCKS = 0.01;
    private static final double DIRECTION_EPSILON = 1.0E-9;

    private BrigCannonGeometry() {
    }

    public record FiringSolution(Vec3 muzzleWorld, Vec3 directionWorld) {
        /**
         * Checks every component of both vectors for finiteness and needs a squared direction
         * length of at least DIRECTION_EPSILON.
         */
        public FiringSolution {
            if (muzzleWorld == null || directionWorld == null
                    || !Double.isFinite(muzzleWorld.x) || !Double.isFinite(muzzleWorld.y)
                    || !Double.isFinite(muzzleWorld.z) || !Double.isFinite(directionWorld.x)
                    || !Double.isFinite(directionWorld.y) || !Double.isFinite(directionWorld.z)
                    || directionWorld.lengthSqr() < DIRECTION_EPSILON) {
                throw new IllegalArgumentException("Brig firing solution must be finite and directed");
            }
        }
    }

    /** Solves using the cannon's own barrel elevation pivot. */
    public static FiringSolution solve(
            Vec3 shipOrigin,
            float shipYawDegrees,
            AABB ownBounds,
            BrigWeaponSafety.Cannon cannon,
            BrigWeaponSafety.Pose pose
    ) {
        // A null cannon passes a null pivot, which the other overload rejects.
        return solve(
                shipOrigin,
                shipYawDegrees,
                ownBounds,
                cannon,
                cannon == null ? null : cannon.barrelElevationPivot(),
                pose
        );
    }

    /** Solves around the supplied barrel pivot; a null pivot is rejected. */
    public static FiringSolution solve(
            Vec3 shipOrigin,
            float shipYawDegrees,
            AABB ownBounds,
            BrigWeaponSafety.Cannon cannon,
            BrigWeaponSafety.MountPivot barrelPivot,
            BrigWeaponSafety.Pose pose
    ) {
        // Occlusion is passed as CLEAR, so only the cannon and pose are checked here; any other
        // rejection result throws.
        if (shipOrigin == null || ownBounds == null || cannon == null || pose == null
                || barrelPivot == null
                || BrigWeaponSafety.evaluate(cannon, pose, BrigWeaponSafety.OcclusionState.CLEAR)
                != BrigWeaponSafety.Rejection.NONE) {
            throw new IllegalArgumentException("safe Brig cannon geometry is required");
        }
        double traverse = Math.toRadians(pose.traverseDegrees());
        double elevation = Math.toRadians(pose.elevationDegrees());
        double horizontal = Math.cos(elevation);
        // cannon.outwardX picks the side: at traverse 0 and elevation 0 the direction is
        // (outwardX, 0, 0). At elevation 30 degrees the horizontal part is scaled by about 0.866
        // and y is 0.5.
        Vec3 localDirection = new Vec3(
                cannon.outwardX() * Math.cos(traverse) * horizontal,
                Math.sin(elevation),
                Math.sin(traverse) * horizontal).normalize();
        Vec3 worldDirection = rotateLocalToWorld(localDirection, shipYawDegrees).normalize();
        // The pivot's lateral, vertical and longitudinal offsets map onto local x, y and z, the
        // same frame as localDirection.
        Vec3 localAxisPivot = new Vec3(
                barrelPivot.x(),
                barrelPivot.vertical(),
                barrelPivot.longitudinal());
        Vec3 axisPivot = shipOrigin.add(rotateLocalToWorld(localAxisPivot, shipYawDegrees));
        // Muzzle distance from the pivot, shortened by the current recoil and pushed out by the clearance.
        double exposedLength = BrigWeaponSafety.BARREL_LENGTH_BLOCKS - pose.recoilBlocks() + PROJECTILE_CLEARANCE_BLOCKS;
        Vec3 nominalMuzzle = axisPivot.add(worldDirection.scale(exposedLength));
        // Moved only when the nominal muzzle lies inside the ship's own inflated bounds.
        Vec3 clearedMuzzle = clearOwnBounds(ownBounds, nominalMuzzle, worldDirection);
        return new FiringSolution(clearedMuzzle, worldDirection);
    }

    /**
     * Rotates about the vertical axis; for example, yaw 90 degrees maps local (1, 0, 0) to world
     * (0, 0, 1), and y is kept.
     */
    private static Vec3 rotateLocalToWorld(Vec3 local, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vec3(
                cos * local.x - sin * local.z,
                local.y,
                sin * local.x + cos * local.z);
    }

    /**
     * Ray-box exit: for each axis where the direction is not near zero, computes the distance
     * along the ray to the face it moves toward, then takes the smallest. Example: x = 2, maxX =
     * 3, direction x = 1 gives exit 1, and the returned point has x = 3.01.
     */
    private static Vec3 clearOwnBounds(AABB ownBounds, Vec3 point, Vec3 direction) {
        AABB guarded = ownBounds.inflate(PROJECTILE_CLEARANCE_BLOCKS);
        if (!guarded.contains(point)) {
            return point;
        }
        double exit = Double.POSITIVE_INFINITY;
        if (direction.x > DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.maxX - point.x) / direction.x);
        } else if (direction.x < -DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.minX - point.x) / direction.x);
        }
        if (direction.y > DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.maxY - point.y) / direction.y);
        } else if (direction.y < -DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.minY - point.y) / direction.y);
        }
        if (direction.z > DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.maxZ - point.z) / direction.z);
        } else if (direction.z < -DIRECTION_EPSILON) {
            exit = Math.min(exit, (guarded.minZ - point.z) / direction.z);
        }
        // Throws when no axis gave a finite distance or the distance is negative, so a muzzle that
        // cannot leave the bounds is never returned.
        if (!Double.isFinite(exit) || exit < 0.0) {
            throw new IllegalStateException("Brig muzzle could not leave its own bounds");
        }
        return point.add(direction.scale(exit + BOUNDS_EXIT_EPSILON_BLOCKS));
    }
}
