/*
 * Describes an axis-aligned plane: one world axis is held at a fixed coordinate, and signed u and
 * v axes give in-plane coordinates. The constructor accepts only a right-handed local basis, where
 * the normal lies along the fixed axis and equals u cross v. contains tests a cell against the
 * fixed coordinate, and u and v project a contained cell onto the plane, negating values for axes
 * signed "-".
 */
package dev.rove.platform.presentation;

import java.util.Set;

public record SailPlane(
	String constantAxis,
	int coordinate,
	String uAxis,
	String vAxis,
	String normal
) {
	private static final Set<String> AXES = Set.of("x", "y", "z");
	private static final Set<String> SIGNED_AXES = Set.of("+x", "-x", "+y", "-y", "+z", "-z");

	public SailPlane {
		if (!AXES.contains(constantAxis)) {
			throw new IllegalArgumentException("plane constant_axis must be x, y, or z");
		}
		if (!SIGNED_AXES.contains(uAxis)
			|| !SIGNED_AXES.contains(vAxis)
			|| !SIGNED_AXES.contains(normal)) {
			throw new IllegalArgumentException("plane orientation axes must be signed x, y, or z");
		}
		// Strips the sign, so "-z" becomes "z", for the basis checks below.
		String uBase = uAxis.substring(1);
		String vBase = vAxis.substring(1);
		String normalBase = normal.substring(1);
		// u and v must be different in-plane axes, and the normal must point along the fixed axis
		// in either direction.
		if (uBase.equals(vBase)
			|| uBase.equals(constantAxis)
			|| vBase.equals(constantAxis)
			|| !normalBase.equals(constantAxis)) {
			throw new IllegalArgumentException("plane axes must form an orthogonal local basis");
		}
		// The normal's sign is fixed by handedness. For example, u=+x and v=+y give +z, so +z
		// passes; with v=-y the product is -z, and a declared normal of +z is rejected.
		if (!cross(uAxis, vAxis).equals(normal)) {
			throw new IllegalArgumentException("plane normal must equal u_axis cross v_axis");
		}
	}

	public boolean contains(SailCell cell) {
		if (cell == null) return false;
		// Only the fixed axis is compared, so any cell on that layer counts, however far it lies
		// from the outline.
		return component(cell, constantAxis) == coordinate;
	}

	public int u(SailCell cell) {
		requireContains(cell);
		// For example, with uAxis "-x", a cell at x=5 has u = -5.
		return signedComponent(cell, uAxis);
	}

	public int v(SailCell cell) {
		requireContains(cell);
		return signedComponent(cell, vAxis);
	}

	private void requireContains(SailCell cell) {
		if (!contains(cell)) throw new IllegalArgumentException("sail cell does not lie on declared plane");
	}

	private static int signedComponent(SailCell cell, String signedAxis) {
		int value = component(cell, signedAxis.substring(1));
		return signedAxis.charAt(0) == '-' ? -value : value;
	}

	private static int component(SailCell cell, String axis) {
		return switch (axis) {
			case "x" -> cell.x();
			case "y" -> cell.y();
			case "z" -> cell.z();
			default -> throw new IllegalArgumentException("unknown axis " + axis);
		};
	}

	// Cross product of two signed unit axes, returned as a signed axis name.
	private static String cross(String first, String second) {
		int[] a = vector(first);
		int[] b = vector(second);
		int[] result = new int[] {
			a[1] * b[2] - a[2] * b[1],
			a[2] * b[0] - a[0] * b[2],
			a[0] * b[1] - a[1] * b[0]
		};
		// Distinct unit axes give a cross product with exactly one nonzero component, +1 or -1,
		// which is mapped back to a signed name.
		if (result[0] != 0) return result[0] > 0 ? "+x" : "-x";
		if (result[1] != 0) return result[1] > 0 ? "+y" : "-y";
		if (result[2] != 0) return result[2] > 0 ? "+z" : "-z";
		throw new IllegalArgumentException("plane axes are not independent");
	}

	private static int[] vector(String axis) {
		int sign = axis.charAt(0) == '-' ? -1 : 1;
		return switch (axis.charAt(1)) {
			case 'x' -> new int[] {sign, 0, 0};
			case 'y' -> new int[] {0, sign, 0};
			case 'z' -> new int[] {0, 0, sign};
			default -> throw new IllegalArgumentException("unknown signed axis " + axis);
		};
	}
}
