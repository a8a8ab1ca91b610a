/*
 * Checks, at client renderer binding, that a ship's locomotion profile and each of its weapons
 * declare presentation resources matching a target registered here, then returns the renderer
 * factory unchanged. Each static declaration feeds both a registry entry and the
 * TargetPresentation parsed from it. Any mismatch surfaces as an exception from bind.
 */
package dev.rove.client;

import dev.rove.platform.runtime.RuntimeLocomotionProfile;
import dev.rove.platform.runtime.RuntimePresentationProviderRegistry;
import dev.rove.platform.runtime.RuntimePresentationResources;
import dev.rove.platform.runtime.RuntimeShipDefinition;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

final class RuntimeClientPresentationAdapter {
	private static final RuntimePresentationResources SLOOP_SAIL_RESOURCES = resources(
		"sail_instances", "rove:composition/sloop_axiom_r1",
		"local_map_layout", "rove:composition/sloop_axiom_r1"
	);
	private static final RuntimePresentationResources BRIG_SAIL_RESOURCES = resources(
		"sail_instances", "rove:composition/brig_axiom_r1",
		"local_map_layout", "rove:composition/brig_axiom_r1"
	);
	private static final RuntimePresentationResources GALLEON_SAIL_RESOURCES = resources(
		"sail_instances", "rove:composition/galleon_axiom_r1",
		"local_map_layout", "rove:composition/galleon_axiom_r1"
	);
	private static final RuntimePresentationResources WEAPON_RESOURCES = resources(
		"model", "rove:models/block/brig_cannon",
		"projectile", "rove:models/item/cannonball"
	);

	/**
	 * The three sail entries share the locomotion id and version 1 and differ only in their
	 * resource declarations; each pairs a declaration with a TargetPresentation parsed from it.
	 */
	private static final RuntimePresentationProviderRegistry<TargetPresentation> PROVIDERS =
		RuntimePresentationProviderRegistry.<TargetPresentation>builder()
			.register(
				"rove:quarter_sail_locomotion",
				1,
				SLOOP_SAIL_RESOURCES,
				TargetPresentation.from(SLOOP_SAIL_RESOURCES)
			)
			.register(
				"rove:quarter_sail_locomotion",
				1,
				BRIG_SAIL_RESOURCES,
				TargetPresentation.from(BRIG_SAIL_RESOURCES)
			)
			.register(
				"rove:quarter_sail_locomotion",
				1,
				GALLEON_SAIL_RESOURCES,
				TargetPresentation.from(GALLEON_SAIL_RESOURCES)
			)
			.register(
				"rove:manual_cannon",
				1,
				WEAPON_RESOURCES,
				TargetPresentation.from(WEAPON_RESOURCES)
			)
			.build();

	private RuntimeClientPresentationAdapter() {
	}

	/**
	 * Validation only: the caller gets back its own renderer or an exception. Nulls fail first,
	 * then a ship id mismatch, then the locomotion resources, then each weapon in the order
	 * ship.weapons() yields them.
	 */
	static <E extends Entity> EntityRendererProvider<E> bind(
		RuntimeLocomotionProfile locomotion,
		RuntimeShipDefinition ship,
		EntityRendererProvider<E> renderer
	) {
		Objects.requireNonNull(locomotion, "locomotion profile");
		Objects.requireNonNull(ship, "ship definition");
		Objects.requireNonNull(renderer, "renderer factory");
		if (!locomotion.shipId().equals(ship.shipId())) {
			throw new IllegalArgumentException("presentation ship identity mismatch");
		}
		// require supplies the registered target for the profile, and verify rejects any role
		// order or resource id that differs from it.
		PROVIDERS.require(locomotion).verify(locomotion.presentationResources());
		for (RuntimeWeaponDefinition weapon : ship.weapons()) {
			PROVIDERS.require(weapon).verify(weapon.presentationResources());
		}
		return renderer;
	}

	// Values alternate between a role name and its resource id.
	private static RuntimePresentationResources resources(String... values) {
		var mapped = new LinkedHashMap<String, String>();
		// Steps by two, so ("model", "a:b", "projectile", "c:d") becomes model to a:b, then
		// projectile to c:d; an odd count throws ArrayIndexOutOfBoundsException, and a repeated
		// role keeps its first position but takes the later id.
		for (int index = 0; index < values.length; index += 2) {
			mapped.put(values[index], values[index + 1]);
		}
		return new RuntimePresentationResources(mapped);
	}

	private record TargetPresentation(Map<String, Identifier> resources) {
		private TargetPresentation {
			// Copying into a new LinkedHashMap keeps role order and detaches the record from the
			// caller's map; the unmodifiable view blocks later edits.
			resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
		}

		private static TargetPresentation from(RuntimePresentationResources declaration) {
			var mapped = new LinkedHashMap<String, Identifier>();
			for (String role : declaration.roles()) {
				mapped.put(role, Identifier.parse(declaration.require(role)));
			}
			return new TargetPresentation(mapped);
		}

		private void verify(RuntimePresentationResources declaration) {
			// Roles must match in the same order, since the stored keys are compared as a List
			// built in insertion order.
			if (!declaration.roles().equals(List.copyOf(resources.keySet()))) {
				throw new IllegalArgumentException("presentation role order mismatch");
			}
			for (var entry : resources.entrySet()) {
				// Each declared id is parsed before comparing, so Identifier values are compared
				// rather than raw strings.
				if (!entry.getValue().equals(Identifier.parse(declaration.require(entry.getKey())))) {
					throw new IllegalArgumentException("presentation target resource mismatch for " + entry.getKey());
				}
			}
		}
	}
}
