/*
 * Represents the validated declarations of one composition. Its constructor accepts only the
 * supported schema and a namespaced ID, and keeps an unmodifiable copy of the sails. It also
 * requires every sail_id to be unique and no cell to be claimed by two sails.
 */
package dev.rove.platform.presentation;

import dev.rove.platform.ResourceIds;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record SailInstanceSet(String schema, String compositionId, List<SailInstanceDeclaration> sails) {
	public static final String SCHEMA = "rove-sail-instances/1";

	public SailInstanceSet {
		if (!SCHEMA.equals(schema)) throw new IllegalArgumentException("unsupported sail-instance schema " + schema);
		if (!ResourceIds.isValid(compositionId)) {
			throw new IllegalArgumentException("composition_id must be a namespaced resource ID");
		}
		Objects.requireNonNull(sails, "sails");
		// Copying means later changes to the caller's list cannot slip past the checks below.
		sails = List.copyOf(sails);
		Set<String> ids = new HashSet<>();
		Set<SailCell> occupied = new HashSet<>();
		for (SailInstanceDeclaration sail : sails) {
			if (sail == null) throw new IllegalArgumentException("sail declaration must not be null");
			if (!ids.add(sail.sailId())) throw new IllegalArgumentException("duplicate sail_id " + sail.sailId());
			for (SailCell cell : sail.cells()) {
				// Cells are compared with SailCell equality, so one cell listed by two sails, or
				// twice by one sail, fails here.
				if (!occupied.add(cell)) throw new IllegalArgumentException("sail declarations overlap at " + cell);
			}
		}
	}
}
