/*
 * Turns a weapon's ship-local launch origin and direction into world space and moves the muzzle
 * out of the ship's own bounding box. solve gets a local solution from WeaponTrajectory for the
 * weapon and elevation, then rotates both vectors about the vertical axis by the ship yaw. It
 * translates the origin by the ship origin and normalizes the direction. clearOwnBounds then
 * pushes any muzzle that lies inside the inflated bounds forward along that direction until it is
 * just past the box face.
 */
package dev.rove.combat;

import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.WeaponTrajectory;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** World-space safety boundary for data-driven weapon launch origins. */
public final class RuntimeWeaponWorldGeometry {
    /**
     * Margin added on every side of the ship bounds; a muzzle within this distance of the hull is
     * still treated as inside.
     */
    private static final double CLEARANCE = 0.25;
    /**
     * Extra distance beyond the computed exit, so the returned point lies past the face rather
     * than on it.
     */
    private static final double EXIT_EPSILON = 0.01;
    /**
     * Direction components this small are treated as zero, so an axis the shot barely moves along
     * never sets the exit distance.
     */
    private static final double DIRECTION_EPSILON = 1.0E-9;

    private RuntimeWeaponWorldGeometry() {
    }

    public record FiringSolution(Vec3 muzzleWorld, Vec3 directionWorld) {
    }

    public static FiringSolution solve(
            Vec3 shipOrigin,
            float shipYawDegrees,
            AABB ownBounds,
            RuntimeWeaponDefinition weapon,
            double elevationDegrees
    ) {
        if (shipOrigin == null || ownBounds == null) {
            throw new IllegalArgumentException("ship origin and bounds are required");
        }
        WeaponTrajectory.LocalSolution local = WeaponTrajectory.solve(weapon, elevationDegrees);
        // The direction is normalized after rotation so that the exit value in clearOwnBounds is a
        // distance in blocks.
        Vec3 direction = rotate(point(local.direction()), shipYawDegrees).normalize();
        Vec3 muzzle = shipOrigin.add(rotate(point(local.origin()), shipYawDegrees));
        return new FiringSolution(clearOwnBounds(ownBounds, muzzle, direction), direction);
    }

    private static Vec3 point(WeaponTrajectory.Point point) {
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Rotation about Y keeps y and maps x to cos·x − sin·z and z to sin·x + cos·z. For example, at
     * 90° a local (1, 0, 0) becomes (0, 0, 1).
     */
    private static Vec3 rotate(Vec3 local, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return new Vec3(
                cos * local.x - sin * local.z,
                local.y,
                sin * local.x + cos * local.z
        );
    }

    private static Vec3 clearOwnBounds(AABB ownBounds, Vec3 point, Vec3 direction) {
        AABB guarded = ownBounds.inflate(CLEARANCE);
        if (!guarded.contains(point)) {
            return point;
        }
        // For each axis, the ray leaves at the face lying ahead in its direction of travel, and
        // the nearest such face wins. Example: a box spanning x 0 to 10 inflates to -0.25 to
        // 10.25; a point at x 5 with direction (1, 0, 0) gives an exit of 5.25 and a muzzle at x
        // 10.26.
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
        // An infinite exit means every component was within DIRECTION_EPSILON, so no face can be
        // reached.
        if (!Double.isFinite(exit) || exit < 0.0) {
            throw new IllegalStateException("weapon muzzle could not leave its own bounds");
        }
        return point.add(direction.scale(exit + EXIT_EPSILON));
    }
}
