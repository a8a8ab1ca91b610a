/*
 * Builds the Sloop snapshot lifecycle named by a runtime definition's placement profile, looking
 * the id up in a fixed registry of constructors and binding the result to the given entity.
 */
package dev.rove.entity;

import dev.rove.platform.runtime.PlacementProfileRegistry;
import dev.rove.platform.runtime.RuntimeShipDefinition;

final class SloopPlacementAdapter {
	private static final PlacementProfileRegistry<Factory> CURRENT = PlacementProfileRegistry.<Factory>builder()
			.register("sloop_r21_snapshot_transaction", SloopSnapshotLifecycle::new)
			.build();
	private SloopPlacementAdapter() {}

	static SloopSnapshotLifecycle create(
			RoveSloopEntity entity,
			RuntimeShipDefinition currentDefinition) {
		// Both arguments are checked together and reported as an IllegalArgumentException.
		if (entity == null || currentDefinition == null) {
			throw new IllegalArgumentException("current Sloop placement binding required");
		}
		return CURRENT.require(currentDefinition.placementProfile()).create(entity);
	}

	@FunctionalInterface
	private interface Factory {
		SloopSnapshotLifecycle create(RoveSloopEntity entity);
	}
}
