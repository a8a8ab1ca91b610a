/*
 * Outcome of a ship integrity check; passed requires a valid identity, materialization and zero
 * mismatched cells.
 */
package dev.rove.entity;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

public record ShipIntegrityReport(
	boolean identityValid, boolean materialized, int checkedCells,
	int mismatchedCells, @Nullable BlockPos firstMismatch
) {
	public boolean passed() {
		return identityValid && materialized && mismatchedCells == 0;
	}
}
