/*
 * Holds one outline point in plane-local u/v space; only finite values on a half-cell grid, such
 * as 1.5 or -2, are accepted.
 */
package dev.rove.platform.presentation;

public record SailOutlineVertex(double u, double v) {
	public SailOutlineVertex {
		requireHalfCell(u, "outline u");
		requireHalfCell(v, "outline v");
	}

	// Coordinates must lie on a multiple of 0.5.
	private static void requireHalfCell(double value, String label) {
		// Doubling must give a whole number, so 0.25 fails because rint(0.5) is 0.0.
		if (!Double.isFinite(value) || Math.rint(value * 2.0) != value * 2.0) {
			throw new IllegalArgumentException(label + " must be a finite half-cell coordinate");
		}
	}
}
