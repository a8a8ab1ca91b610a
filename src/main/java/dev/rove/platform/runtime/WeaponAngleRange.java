/*
 * A closed interval of degrees, checked on construction to be finite and ordered, that is used to
 * test and clamp angles.
 */
package dev.rove.platform.runtime;

public record WeaponAngleRange(double minimumDegrees, double maximumDegrees) {
    public static final WeaponAngleRange ZERO = new WeaponAngleRange(0.0, 0.0);

    public WeaponAngleRange {
        if (!Double.isFinite(minimumDegrees) || !Double.isFinite(maximumDegrees)
                || minimumDegrees > maximumDegrees) {
            throw new IllegalArgumentException("invalid weapon angle range");
        }
    }

    public boolean contains(double degrees) {
        // NaN and infinities fall outside every range.
        return Double.isFinite(degrees) && degrees >= minimumDegrees && degrees <= maximumDegrees;
    }

    public double minimum() {
        return minimumDegrees;
    }

    public double maximum() {
        return maximumDegrees;
    }

    public double clamp(double degrees) {
        if (!Double.isFinite(degrees)) {
            throw new IllegalArgumentException("weapon angle must be finite");
        }
        // For the range [-5, 20], clamp(30) gives 20 and clamp(-10) gives -5.
        return Math.max(minimumDegrees, Math.min(maximumDegrees, degrees));
    }

    public boolean isZero() {
        // Double.compare separates -0.0 from 0.0, so a range built from -0.0 is not treated as
        // zero.
        return Double.compare(minimumDegrees, 0.0) == 0 && Double.compare(maximumDegrees, 0.0) == 0;
    }
}
