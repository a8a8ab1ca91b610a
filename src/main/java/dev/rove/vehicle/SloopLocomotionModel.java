package dev.rove.vehicle;

/**
 * The sloop's motion curve, expressed in blocks per tick: it accelerates
 * toward the sail's target speed and turns with authority that grows with
 * speed.
 */
public final class SloopLocomotionModel implements LocomotionModel {
    /** The nominal full-sail ceiling, blocks per tick. */
    public static final double FULL_SAIL_SPEED_BLOCKS_PER_TICK =
            ReplacementShipClass.SLOOP.targetSpeedBlocksPerTick(new SailSetting(SailSetting.MAX_STAGE, true));

    /**
     * Water momentum factor; the remainder scales the target-proportional part
     * of each acceleration step.
     */
    static final double WATER_MOMENTUM = 0.9F;

    /** Acceleration per tick on top of the momentum curve. */
    static final double ACCELERATION_PER_TICK = 0.006;

    /**
     * Deceleration per tick when slowing toward the target.
     */
    static final double DECELERATION_PER_TICK = 0.012;

    /** Degrees turned per tick at full turning authority. */
    static final float TURN_DEGREES_PER_TICK = 1.4f;

    @Override
    public MotionStep step(MotionState state, ControlIntent intent,
            double targetSpeedBlocksPerTick) {
        // Targets are capped at the sloop's full-sail ceiling, and a negative current speed counts
        // as stationary, so the result is never negative.
        double target = Math.clamp(targetSpeedBlocksPerTick, 0.0, FULL_SAIL_SPEED_BLOCKS_PER_TICK);
        double current = Math.max(0.0, state.forwardSpeedBlocksPerTick());
        // Equal speeds take the acceleration branch, which is harmless because approach stops at
        // the target. A target of 0.2 allows a step of about 0.026 per tick.
        double maximumChange = target >= current
                ? ACCELERATION_PER_TICK + target * (1.0 - WATER_MOMENTUM)
                : DECELERATION_PER_TICK;
        double speed = approach(current, target, maximumChange);
        // Authority is full from 0.12 blocks per tick. At 0.06 the sloop turns 0.7 degrees per
        // tick, and at rest it still turns 0.28.
        float turnAuthority = (float) Math.clamp(speed / 0.12, 0.2, 1.0);
        float yaw = wrapDegrees(state.yawDegrees() + intent.steeringDirection()
                * TURN_DEGREES_PER_TICK * turnAuthority);
        return new MotionStep(speed, yaw);
    }

    /**
     * Never overshoots: the result always lies between current and target.
     */
    private static double approach(double current, double target, double maximumChange) {
        if (current < target) {
            return Math.min(target, current + maximumChange);
        }
        return Math.max(target, current - maximumChange);
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        return wrapped >= 180.0F ? wrapped - 360.0F : wrapped < -180.0F ? wrapped + 360.0F : wrapped;
    }
}
