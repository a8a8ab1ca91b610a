package dev.rove.platform.presentation;

/// Computes one smooth sail displacement along the sail normal.
///
/// The phase depends only on the game time, the phase offset and the period,
/// so every sail sharing those inputs moves in step.
public final class CoherentSailBillow {
    public static final double MAX_AMPLITUDE_BLOCKS = 0.25D;
    public static final double MAX_MOTION_AMPLITUDE_SCALE = 0.25D;
    private static final double TAU = Math.PI * 2.0D;

    private CoherentSailBillow() {
    }

    /// Evaluates one billow frame.
    /// @param sailId fabric identity
    /// @param gameTicks current game tick
    /// @param partialTick current-frame interpolation fraction
    /// @param phaseOffsetTicks phase offset in ticks
    /// @param periodTicks oscillation period, in [80, 1200]
    /// @param amplitude calm displacement in blocks, in (0, 0.25]
    /// @param spatialFrequency frequency across the fabric, in (0, 4]
    /// @param motionAmplitudeScale extra amplitude at full motion, in [0, 0.25]
    /// @param underwaySpeedFraction speed fraction, clamped to [0, 1]
    /// @return deterministic displacement frame
    public static Frame frame(
            String sailId,
            long gameTicks,
            double partialTick,
            double phaseOffsetTicks,
            double periodTicks,
            double amplitude,
            double spatialFrequency,
            double motionAmplitudeScale,
            double underwaySpeedFraction) {
        if (sailId == null || sailId.isBlank()) {
            throw new IllegalArgumentException("sailId must not be blank");
        }
        finite(partialTick, "partialTick");
        finite(phaseOffsetTicks, "phaseOffsetTicks");
        finite(periodTicks, "periodTicks");
        finite(amplitude, "amplitude");
        finite(spatialFrequency, "spatialFrequency");
        finite(motionAmplitudeScale, "motionAmplitudeScale");
        finite(underwaySpeedFraction, "underwaySpeedFraction");
        if (periodTicks < 80.0D || periodTicks > 1_200.0D) {
            throw new IllegalArgumentException("periodTicks must be in [80, 1200]");
        }
        if (amplitude <= 0.0D || amplitude > MAX_AMPLITUDE_BLOCKS) {
            throw new IllegalArgumentException("amplitude must be in (0, 0.25]");
        }
        if (spatialFrequency <= 0.0D || spatialFrequency > 4.0D) {
            throw new IllegalArgumentException("spatialFrequency must be in (0, 4]");
        }
        if (motionAmplitudeScale < 0.0D || motionAmplitudeScale > MAX_MOTION_AMPLITUDE_SCALE) {
            throw new IllegalArgumentException("motionAmplitudeScale must be in [0, 0.25]");
        }
        double motion = clamp01(underwaySpeedFraction);
        double timeTicks = gameTicks + partialTick + phaseOffsetTicks;
        double phaseTurn = timeTicks / periodTicks;
        double phase = (phaseTurn - Math.floor(phaseTurn)) * TAU;
        return new Frame(
                sailId,
                phase,
                amplitude,
                amplitude * (1.0D + motionAmplitudeScale * motion),
                spatialFrequency);
    }

    /// One deterministic displacement frame.
    public record Frame(
            String sailId,
            double phaseRadians,
            double baseAmplitude,
            double effectiveAmplitude,
            double spatialFrequency) {
        /// Samples displacement at one normalized fabric coordinate.
        /// The displacement is zero on the sail's perimeter.
        public double displacement(double normalizedU, double normalizedV) {
            requireNormalized(normalizedU, "normalizedU");
            requireNormalized(normalizedV, "normalizedV");
            double envelope = Math.sin(Math.PI * normalizedU) * Math.sin(Math.PI * normalizedV);
            double travel = TAU * spatialFrequency * (normalizedU * 0.65D + normalizedV * 0.35D);
            return effectiveAmplitude * envelope * Math.sin(phaseRadians + travel);
        }
    }

    private static void requireNormalized(double value, String name) {
        finite(value, name);
        if (value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(name + " must be in [0, 1]");
        }
    }

    private static void finite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
