/*
 * Records which cells belong to a composition's declared sails, so that each such cell can skip
 * its per-cell preview. forComposition loads the declarations through the registry and throws if
 * none exist. withoutDeclarations returns a shared empty instance, for which every cell gets a
 * preview.
 */
package dev.rove.platform.presentation;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class SailRenderExclusivity {
	/**
	 * A single shared instance is enough because the set is empty and immutable.
	 */
	private static final SailRenderExclusivity WITHOUT_DECLARATIONS = new SailRenderExclusivity(Set.of());

	private final Set<SailCell> declaredCells;

	private SailRenderExclusivity(Set<SailCell> declaredCells) {
		// The immutable copy keeps the cached instance and any built from a caller's set
		// unchangeable.
		this.declaredCells = Set.copyOf(declaredCells);
	}

	public static SailRenderExclusivity forComposition(String compositionId) {
		SailInstanceSet instances = SailInstanceRegistry.requireForComposition(compositionId);
		LinkedHashSet<SailCell> cells = new LinkedHashSet<>();
		for (SailInstanceDeclaration sail : instances.sails()) {
			for (SailCell cell : sail.cells()) {
				// The set's own add result is checked, so a cell claimed twice is rejected here as
				// well.
				if (!cells.add(cell)) {
					throw new IllegalArgumentException(
						"overlapping declared sail render ownership at " + cell
					);
				}
			}
		}
		return new SailRenderExclusivity(cells);
	}

	public static SailRenderExclusivity withoutDeclarations() {
		return WITHOUT_DECLARATIONS;
	}

	public boolean isDeclared(SailCell cell) {
		// A null cell throws NullPointerException rather than returning false.
		return declaredCells.contains(Objects.requireNonNull(cell, "sail cell"));
	}

	// Cells owned by a declared sail are drawn by that sail, not as a per-cell preview.
	public boolean shouldRenderCellPreview(SailCell cell) {
		return !isDeclared(cell);
	}

	public int declaredCellCount() {
		return declaredCells.size();
	}
}
