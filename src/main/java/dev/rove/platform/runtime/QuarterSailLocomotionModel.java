/*
 * Advances a ship's forward speed and yaw by one tick, taking every constant from the profile
 * given at construction.
 */
package dev.rove.platform.runtime;

import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.LocomotionModel;

import java.util.Objects;

/**
 * The quarter-sail motion curve of {@link dev.rove.vehicle.SloopLocomotionModel} and
 * {@link dev.rove.vehicle.BrigLocomotionModel}, with every constant taken from the ship's profile.
 */
final class QuarterSailLocomotionModel implements LocomotionModel {
    private final RuntimeLocomotionProfile profile;

    QuarterSailLocomotionModel(RuntimeLocomotionProfile profile) {
        this.profile = Objects.requireNonNull(profile, "runtime locomotion profile");
    }

    @Override
    public MotionStep step(MotionState state, ControlIntent intent, double targetSpeedBlocksPerTick) {
        double target = Math.clamp(targetSpeedBlocksPerTick, 0.0, profile.fullSpeedBlocksPerTick());
        double current = Math.max(0.0, state.forwardSpeedBlocksPerTick());
        // Speeding up or holding speed allows acceleration plus a share of the target set by water
        // momentum. For example, acceleration 0.01, momentum 0.9 and target 0.3 allow 0.04, so
        // from rest the ship reaches 0.04. Slowing down uses deceleration alone.
        double maximumChange = target >= current
                ? profile.accelerationPerTick() + target * (1.0 - profile.waterMomentum())
                : profile.decelerationPerTick();
        double speed = current < target
                ? Math.min(target, current + maximumChange)
                : Math.max(target, current - maximumChange);
        // Below turnAuthoritySpeed the turn rate shrinks in proportion to speed, but never below
        // minimumTurnAuthority.
        float turnAuthority = (float) Math.clamp(
                speed / profile.turnAuthoritySpeed(), profile.minimumTurnAuthority(), 1.0);
        float yaw = wrapDegrees(state.yawDegrees() + intent.steeringDirection()
                * profile.turnDegreesPerTick() * turnAuthority);
        return new MotionStep(speed, yaw);
    }

    private static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so both ends are corrected: 190 becomes -170 and
        // -190 becomes 170, giving the range [-180, 180).
        float wrapped = degrees % 360.0F;
        return wrapped >= 180.0F ? wrapped - 360.0F : wrapped < -180.0F ? wrapped + 360.0F : wrapped;
    }
}
