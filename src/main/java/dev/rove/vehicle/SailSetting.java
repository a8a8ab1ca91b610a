package dev.rove.vehicle;

/**
 * Discrete sail state. Reef stage zero means the sail is lowered and produces
 * no thrust; the four non-zero stages are equally spaced quarter-sail settings.
 */
public record SailSetting(int reefStage, boolean deployed) {
    public static final int MIN_STAGE = 0;
    public static final int MAX_STAGE = 4;
    public static final SailSetting LOWERED = new SailSetting(MIN_STAGE, false);

    public SailSetting {
        if (reefStage < MIN_STAGE || reefStage > MAX_STAGE) {
            throw new IllegalArgumentException("reefStage must be between 0 and 4");
        }
        if (deployed && reefStage == MIN_STAGE) {
            throw new IllegalArgumentException("a deployed sail must have non-zero area");
        }
    }

    /**
     * Restores a sail from saved or synchronized data without letting corrupt
     * values throw into the caller: the stage is clamped to the valid band and
     * a deployed-but-lowered combination falls back to lowered.
     */
    public static SailSetting restored(int reefStage, boolean deployed) {
        int clampedStage = Math.clamp(reefStage, MIN_STAGE, MAX_STAGE);
        // For example, (7, true) restores as (4, true), and (0, true) restores as lowered.
        return new SailSetting(clampedStage, deployed && clampedStage > MIN_STAGE);
    }

    /** Increases the reef stage and deploys any lowered sail. */
    public SailSetting increase() {
        // A lowered sail starts at stage one. An undeployed sail at stage two rises to stage three
        // and deploys. Stage four stays at four.
        return new SailSetting(Math.min(MAX_STAGE, Math.max(1, reefStage + 1)), true);
    }

    /** Decreases the reef stage. Lowering the sail clears its deployed state. */
    public SailSetting decrease() {
        int newStage = Math.max(MIN_STAGE, reefStage - 1);
        // Stepping down from stage one lowers the sail and clears deployment, keeping the
        // constructor's rule that a deployed sail has a non-zero stage.
        return new SailSetting(newStage, deployed && newStage > MIN_STAGE);
    }

    /** Toggles deployment; re-raising restores the displayed reef stage. */
    public SailSetting toggle() {
        if (deployed) {
            return new SailSetting(reefStage, false);
        }
        // A stage-zero sail reopens at stage one, because a deployed sail needs non-zero area.
        return new SailSetting(Math.max(1, reefStage), true);
    }

    /**
     * The fraction of full-rig sail area displayed and used by nominal target
     * speed.
     */
    public double areaFraction() {
        // A deployed sail at stage three gives 0.75. A stowed sail keeps its stage but yields no
        // area.
        return deployed ? reefStage / (double) MAX_STAGE : 0.0;
    }
}
