/*
 * Holds the timing and shape settings of a sail billow and checks them at construction, so any
 * built instance carries finite, in-range values. A bad value throws IllegalArgumentException
 * naming the field.
 */
package dev.rove.platform.presentation;

public record SailPresentation(
	double phaseOffsetTicks,
	double periodTicks,
	double baseAmplitude,
	double spatialFrequency,
	double motionAmplitudeScale
) {
	public SailPresentation {
		// Finiteness is checked first because NaN fails every comparison and would otherwise pass
		// the range tests below.
		finite(phaseOffsetTicks, "phase_offset_ticks");
		finite(periodTicks, "period_ticks");
		finite(baseAmplitude, "base_amplitude");
		finite(spatialFrequency, "spatial_frequency");
		finite(motionAmplitudeScale, "motion_amplitude_scale");
		if (periodTicks < 80.0 || periodTicks > 600.0) {
			throw new IllegalArgumentException("period_ticks must be within [80,600]");
		}
		// Checked after the period it depends on: with periodTicks 120, offset 119.5 passes and
		// 120 fails.
		if (phaseOffsetTicks < 0.0 || phaseOffsetTicks >= periodTicks) {
			throw new IllegalArgumentException("phase_offset_ticks must be within one period");
		}
		// The upper bound comes from CoherentSailBillow; zero is rejected here, unlike the motion
		// scale below.
		if (baseAmplitude <= 0.0 || baseAmplitude > CoherentSailBillow.MAX_AMPLITUDE_BLOCKS) {
			throw new IllegalArgumentException("base_amplitude must be within (0,0.25]");
		}
		if (spatialFrequency <= 0.0 || spatialFrequency > 4.0) {
			throw new IllegalArgumentException("spatial_frequency must be within (0,4]");
		}
		if (motionAmplitudeScale < 0.0 || motionAmplitudeScale > CoherentSailBillow.MAX_MOTION_AMPLITUDE_SCALE) {
			throw new IllegalArgumentException("motion_amplitude_scale must be within [0,0.25]");
		}
	}

	private static void finite(double value, String label) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException(label + " must be finite");
	}
}
