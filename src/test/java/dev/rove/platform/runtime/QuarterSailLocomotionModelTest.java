/*
 * Pins QuarterSailLocomotionModel.step to hand-computed results for one fixed profile: forward
 * speed rising, falling and stopping at a cap, and yaw turning with wrap-around.
 */
package dev.rove.platform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.rove.vehicle.ControlIntent;
import dev.rove.vehicle.LocomotionModel.MotionState;
import dev.rove.vehicle.LocomotionModel.MotionStep;

import java.util.List;

import org.junit.jupiter.api.Test;

class QuarterSailLocomotionModelTest {
    /**
     * Every expected number below is worked out from these profile values, so changing one means
     * recomputing the assertions.
     */
    private static final RuntimeLocomotionProfile PROFILE = new RuntimeLocomotionProfile("rove:test",
            "rove:quarter_sail_locomotion", 1, List.of(0.25, 0.5, 0.75, 1.0), 0.75, 0.01, 0.05, 2.0F, 0.5, 0.25F);
    /**
     * First flag clear and second set; in the turn test this raises yaw, while the swapped flags
     * lower it.
     */
    private static final ControlIntent RIGHT = new ControlIntent(false, true, ControlIntent.SailCommand.NONE);
    private final QuarterSailLocomotionModel model = new QuarterSailLocomotionModel(PROFILE);

    @Test
    void acceleratesByTheMomentumCurve() {
        // From rest the expected speed is 0.01 + 0.125 = 0.135; the second case starts at 0.45 and
        // expects exactly 0.5 with no tolerance, so the step must land on 0.5 and not pass it.
        assertEquals(0.01 + 0.5 * 0.25, model.step(new MotionState(0.0, 0.0F), ControlIntent.IDLE, 0.5)
                .forwardSpeedBlocksPerTick(), 1e-12);
        assertEquals(0.5, model.step(new MotionState(0.45, 0.0F), ControlIntent.IDLE, 0.5)
                .forwardSpeedBlocksPerTick());
    }

    @Test
    void deceleratesByTheProfileRate() {
        // 0.8 falls to 0.75 in one step, a drop equal to the profile's 0.05.
        assertEquals(0.75, model.step(new MotionState(0.8, 0.0F), ControlIntent.IDLE, 0.5)
                .forwardSpeedBlocksPerTick(), 1e-12);
    }

    @Test
    void capsTargetsAtFullSail() {
        // With argument 5.0, 0.99 stops at exactly 1.0, the list's last entry, and 1.0 stays at
        // 1.0.
        MotionState state = new MotionState(0.99, 0.0F);
        assertEquals(1.0, model.step(state, ControlIntent.IDLE, 5.0).forwardSpeedBlocksPerTick());
        assertEquals(1.0, model.step(new MotionState(1.0, 0.0F), ControlIntent.IDLE, 5.0).forwardSpeedBlocksPerTick());
    }

    @Test
    void turnsWithAuthorityThatGrowsWithSpeed() {
        // At zero speed the right turn still moves yaw from 0 to 0.5; at speed 0.5 the left turn
        // gives -2.0; and 179 plus 2 is 181, which is expected back as -179.
        assertEquals(new MotionStep(0.0, 0.5F), model.step(new MotionState(0.0, 0.0F), RIGHT, 0.0));
        assertEquals(new MotionStep(0.5, -2.0F), model.step(new MotionState(0.5, 0.0F),
                new ControlIntent(true, false, ControlIntent.SailCommand.NONE), 0.5));
        assertEquals(new MotionStep(0.5, -179.0F), model.step(new MotionState(0.5, 179.0F), RIGHT, 0.5));
    }
}
