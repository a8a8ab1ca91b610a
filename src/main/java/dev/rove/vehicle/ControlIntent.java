package dev.rove.vehicle;

/**
 * One tick of helm input. The two steering flags are independent: left and
 * right together (or neither) steer nothing. Sail adjustment is an explicit
 * command, so a player can lower, raise, or toggle the sail while steering.
 */
public record ControlIntent(
        boolean steerLeft,
        boolean steerRight,
        SailCommand sailCommand,
        boolean fireCannon
) {
    public enum SailCommand {
        NONE,
        INCREASE,
        DECREASE,
        TOGGLE
    }

    public static final ControlIntent IDLE = new ControlIntent(false, false, SailCommand.NONE, false);

    public ControlIntent(boolean steerLeft, boolean steerRight, SailCommand sailCommand) {
        this(steerLeft, steerRight, sailCommand, false);
    }

    public ControlIntent {
        if (sailCommand == null) {
            throw new IllegalArgumentException("sailCommand must not be null");
        }
    }

    /**
     * The signed turn direction this intent requests: positive is turning
     * right, negative is turning left, and steering both ways (or neither)
     * requests no turn at all.
     */
    public int steeringDirection() {
        return Boolean.compare(steerRight, steerLeft);
    }
}
