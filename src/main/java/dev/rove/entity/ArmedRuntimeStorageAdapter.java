/*
 * Binds an armed hull's chest anchors to the storage interfaces of a runtime ship definition, then
 * grants chest access through that binding. The constructor rejects any mismatch in ship id,
 * capacity, per-anchor slot count, interface count, aliases, positions, kinds or slot ranges. It
 * maps each anchor to the id "<shipId>/storage/<anchor id>". grant checks the request's ship and
 * layout and resolves a shared-storage alias. It then asks the runtime access for a grant both by
 * id and by position, and returns one only when the two agree. One factory reads everything from
 * an ArmedShipHullProfile, and the other takes explicit values with no aliases.
 */
package dev.rove.entity;

import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.inventory.BrigChestBindings;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.RuntimeStorageAccess;
import dev.rove.platform.runtime.RuntimeStorageDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Resolves only the runtime-produced chest-interface identity for one armed hull. */
final class ArmedRuntimeStorageAdapter<O> {
    private final RuntimeStorageAccess<O> access;
    private final String layoutId;
    private final Map<BrigChestBindings.Anchor, String> storageIds;
    private final Map<BrigChestBindings.Anchor, BrigChestBindings.Anchor> accessAliases;

    private ArmedRuntimeStorageAdapter(RuntimeShipDefinition definition, String expectedShipId,
                                       String layoutId, int cargoSlots,
                                       List<BrigChestBindings.Anchor> anchors,
                                       Map<BrigChestBindings.Anchor, BrigChestBindings.Anchor> aliases,
                                       RuntimeStorageAccess<O> runtimeAccess) {
        if (definition == null || runtimeAccess == null || expectedShipId == null ||
                layoutId == null || layoutId.isBlank() || cargoSlots <= 0 ||
                anchors == null || anchors.isEmpty()) {
            throw new IllegalArgumentException("complete armed runtime storage identity required");
        }
        RuntimeStorageDefinition storage = definition.storage();
        // Slots are split evenly across anchors, so 54 slots over 2 anchors gives 27 each, while
        // 54 over 4 leaves a remainder of 2 and is rejected below.
        int slotsPerAnchor = cargoSlots / anchors.size();
        if (!expectedShipId.equals(definition.shipId()) || cargoSlots % anchors.size() != 0 ||
                storage.capacity() != cargoSlots || storage.slotsPerAnchor() != slotsPerAnchor ||
                storage.interfaces().size() != anchors.size()) {
            throw new IllegalArgumentException("armed runtime storage profile mismatch");
        }
        this.access = runtimeAccess;
        // Map.copyOf throws on a null map or null entries and freezes the aliases. An alias key
        // must not itself be an anchor, and its target must be one, so aliases resolve in one
        // step.
        this.accessAliases = Map.copyOf(aliases);
        if (accessAliases.entrySet().stream().anyMatch(entry ->
                anchors.contains(entry.getKey()) || !anchors.contains(entry.getValue()))) {
            throw new IllegalArgumentException("invalid armed shared-storage alias");
        }
        this.layoutId = layoutId;
        LinkedHashMap<BrigChestBindings.Anchor, String> resolved = new LinkedHashMap<>();
        List<BrigChestBindings.Anchor> retainedAnchors = List.copyOf(anchors);
        // Anchors own consecutive slot ranges in list order, so with 27 slots each, the anchor at
        // index 1 must start at slot 27 and count 27.
        for (int index = 0; index < retainedAnchors.size(); index++) {
            BrigChestBindings.Anchor anchor = retainedAnchors.get(index);
            String storageId = definition.shipId() + "/storage/" + anchor.id();
            var byId = storage.requireInterface(storageId);
            List<Integer> position = position(anchor);
            // Exactly one interface may sit at the anchor's local position, which keeps the later
            // lookup by position unambiguous.
            long positionMatches = storage.interfaces().stream()
                    .filter(storageInterface -> storageInterface.position().equals(position)).count();
            // The interface kind must equal the anchor kind's enum name in lower case.
            String expectedKind = anchor.kind().name().toLowerCase(Locale.ROOT);
            if (positionMatches != 1 || !byId.position().equals(position) ||
                    !byId.kind().equals(expectedKind) ||
                    byId.slotStart() != index * slotsPerAnchor ||
                    byId.slotCount() != slotsPerAnchor) {
                throw new IllegalArgumentException("ambiguous armed storage anchor " + anchor.id());
            }
            resolved.put(anchor, storageId);
        }
        // Together with the earlier interface-count check, this requires that every runtime
        // interface was bound to some anchor.
        if (resolved.size() != storage.interfaces().size()) {
            throw new IllegalArgumentException("incomplete armed runtime storage binding");
        }
        this.storageIds = Map.copyOf(resolved);
    }
    static <O> ArmedRuntimeStorageAdapter<O> current(RuntimeShipDefinition definition,
                                                    ArmedShipHullProfile profile,
                                                    RuntimeStorageAccess<O> runtimeAccess) {
        if (profile == null) throw new IllegalArgumentException("complete armed runtime storage identity required");
        // The expected ship id is "rove:" followed by the lower-cased profile name.
        return new ArmedRuntimeStorageAdapter<>(definition, "rove:" + profile.name().toLowerCase(Locale.ROOT),
                profile.persistenceLayoutId(), profile.cargoSlots(), profile.chestAnchors(),
                profile.sharedStorageAliases(), runtimeAccess);
    }
    static <O> ArmedRuntimeStorageAdapter<O> current(RuntimeShipDefinition definition,
                                                    String expectedShipId, String layoutId, int cargoSlots,
                                                    List<BrigChestBindings.Anchor> anchors,
                                                    RuntimeStorageAccess<O> runtimeAccess) {
        // No shared-storage aliases are used, so every request must name a real anchor.
        return new ArmedRuntimeStorageAdapter<>(definition, expectedShipId, layoutId, cargoSlots, anchors, Map.of(), runtimeAccess);
    }

    Optional<RuntimeStorageAccess.AccessGrant<O>> grant(O presentedOwner, UUID currentShipId,
                                                        BrigChestBindings.AccessRequest request) {
        // A mismatched ship or layout yields an empty result rather than an exception.
        if (currentShipId == null || request == null ||
                !currentShipId.equals(request.shipId()) || !layoutId.equals(request.layoutId())) {
            return Optional.empty();
        }
        // An anchor without an alias maps to itself, and one with no storage id then falls through
        // to the empty result.
        var anchor = accessAliases.getOrDefault(request.anchor(), request.anchor());
        String storageId = storageIds.get(anchor);
        if (storageId == null) return Optional.empty();
        Optional<RuntimeStorageAccess.AccessGrant<O>> byId =
                access.grantById(presentedOwner, storageId);
        Optional<RuntimeStorageAccess.AccessGrant<O>> byPosition =
                access.grantAt(presentedOwner, position(anchor));
        // Both lookups must return equal grants, so a storage id and a position that point to
        // different runtime storage deny access.
        if (byId.isEmpty() || !byId.equals(byPosition)) return Optional.empty();
        return byId;
    }

    private static List<Integer> position(BrigChestBindings.Anchor anchor) {
        // Coordinates are ordered x, y, z to match the lists that the storage interface positions
        // are compared against.
        return List.of(anchor.localX(), anchor.localY(), anchor.localZ());
    }
}
