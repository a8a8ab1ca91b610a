/*
 * Builds, once at construction, a fixed map from each Sloop chest anchor to the storage interface
 * id formed from the ship id and the anchor id. Construction throws unless that id's interface
 * sits exactly at the anchor's physical block and no other interface shares that block. A later
 * access request is granted only when it names the current ship and the expected layout. The
 * runtime must also return equal grants when looked up by id and by position, so any disagreement
 * between the two lookups denies access.
 */
package dev.rove.entity;

import dev.rove.inventory.SloopChestBindings;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.RuntimeStorageAccess;
import dev.rove.platform.runtime.RuntimeStorageDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Resolves Sloop chest anchors to runtime storage interfaces by id and position. */
final class RuntimeStorageAdapter<O> {
    private final RuntimeStorageAccess<O> access;
    private final Map<SloopChestBindings.Anchor, String> storageIds;

    private RuntimeStorageAdapter(final RuntimeShipDefinition definition, final RuntimeStorageAccess<O> runtimeAccess) {
        if (definition == null || runtimeAccess == null) {
            throw new IllegalArgumentException("complete runtime storage adapter identity required");
        }
        this.access = runtimeAccess;
        final var resolved = new LinkedHashMap<SloopChestBindings.Anchor, String>();
        for (final var anchor : SloopChestBindings.ANCHORS) {
            // Example: ship id S and anchor id A give the id S/storage/A.
            final var storageId = definition.shipId() + "/storage/" + anchor.id();
            final RuntimeStorageDefinition.InterfaceDefinition byId = definition.storage().requireInterface(storageId);
            final var physicalPosition = physicalPosition(anchor);
            // Counts every interface at the anchor's position. Zero matches, two or more matches,
            // or an id-resolved interface at a different position all fail construction.
            final var positionMatches = definition.storage().interfaces().stream()
                .filter(storageInterface -> storageInterface.position().equals(physicalPosition))
                .count();
            if (positionMatches != 1L || !byId.position().equals(physicalPosition)) {
                throw new IllegalArgumentException("ambiguous Sloop storage anchor " + anchor.id());
            }
            resolved.put(anchor, storageId);
        }
        // The immutable copy keeps the anchor-to-id map fixed for the adapter's lifetime.
        this.storageIds = Map.copyOf(resolved);
    }

    static <O> RuntimeStorageAdapter<O> sloop(
            final RuntimeShipDefinition definition,
            final RuntimeStorageAccess<O> runtimeAccess) {
        return new RuntimeStorageAdapter<>(definition, runtimeAccess);
    }

    Optional<RuntimeStorageAccess.AccessGrant<O>> grant(
            final O presentedOwner,
            final UUID currentShipId,
            final SloopChestBindings.AccessRequest request) {
        // Denied with an empty result in these cases: a null ship id or request, a request for
        // another ship, or any layout id other than the literal sloop-r10.
        if (currentShipId == null || request == null || !currentShipId.equals(request.shipId())
            || !"sloop-r10".equals(request.layoutId())) {
            return Optional.empty();
        }
        final var anchor = request.anchor();
        final var storageId = this.storageIds.get(anchor);
        // Anchors not present in the resolved map are denied.
        if (storageId == null) {
            return Optional.empty();
        }
        // Both lookups go to the runtime with the same presented owner. Optional equality means
        // both must be present and hold equal grants.
        final var byId = this.access.grantById(presentedOwner, storageId);
        final var byPosition = this.access.grantAt(presentedOwner, physicalPosition(anchor));
        if (byId.isEmpty() || !byId.equals(byPosition)) {
            return Optional.empty();
        }
        return byId;
    }

    /**
     * Anchor-local X and Z with the physical block Y, as an [x, y, z] list compared by value
     * against interface positions.
     */
    private static List<Integer> physicalPosition(final SloopChestBindings.Anchor anchor) {
        return List.of(anchor.localX(), anchor.physicalBlockY(), anchor.localZ());
    }
}
