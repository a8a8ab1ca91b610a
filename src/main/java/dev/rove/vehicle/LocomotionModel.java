package dev.rove.vehicle;

/**
 * Computes the next physical motion without reading or changing live entity
 * state. A model decides speed and heading only.
 */
public interface LocomotionModel {
    MotionStep step(MotionState state, ControlIntent intent, double targetSpeedBlocksPerTick);

    record MotionState(double forwardSpeedBlocksPerTick, float yawDegrees) {
    }

    record MotionStep(double forwardSpeedBlocksPerTick, float yawDegrees) {
    }
}
