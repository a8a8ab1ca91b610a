/*
 * Chooses how a BrigCompositionLifecycle is built for an entity and hull profile. A null runtime
 * definition falls back to direct construction; otherwise the definition's placement profile key
 * selects a factory from a one-entry registry.
 */
package dev.rove.entity;

import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.platform.runtime.PlacementProfileRegistry;
import dev.rove.platform.runtime.RuntimeShipDefinition;

final class ArmedHullPlacementAdapter {
    private static final PlacementProfileRegistry<Factory> CURRENT = PlacementProfileRegistry.<Factory>builder()
            .register("armed_hull_r21_snapshot_transaction", BrigCompositionLifecycle::new)
            .build();
    private ArmedHullPlacementAdapter() {}
    static BrigCompositionLifecycle create(RoveBrigEntity entity, ArmedShipHullProfile hullProfile, RuntimeShipDefinition currentDefinition) {
        // Without a definition the registry is bypassed, so no placement profile key is needed.
        if (currentDefinition == null) return new BrigCompositionLifecycle(entity, hullProfile);
        return CURRENT.require(currentDefinition.placementProfile()).create(entity, hullProfile);
    }
    @FunctionalInterface private interface Factory { BrigCompositionLifecycle create(RoveBrigEntity entity, ArmedShipHullProfile hullProfile); }
}
