/*
 * Bundles the locomotion profile, ship definition and provider catalog that decoded wire
 * identities are compared against. The constructor rejects null parts and requires both runtime
 * objects to name the same ship.
 */
package dev.rove.platform.wire;

import dev.rove.platform.PlatformProviderCatalog;
import dev.rove.platform.runtime.RuntimeLocomotionProfile;
import dev.rove.platform.runtime.RuntimeShipDefinition;

import java.util.Objects;

/** Exact runtime objects that authoritative wire identities must match. */
public record WireDecodeContext(
        RuntimeLocomotionProfile locomotion,
        RuntimeShipDefinition definition,
        PlatformProviderCatalog providers) {
    public WireDecodeContext {
        locomotion = Objects.requireNonNull(locomotion, "wire locomotion binding");
        definition = Objects.requireNonNull(definition, "wire ship definition binding");
        providers = Objects.requireNonNull(providers, "wire provider catalog");
        // A locomotion profile from one ship paired with another ship's definition fails here,
        // before any decoder can use the context.
        if (!locomotion.shipId().equals(definition.shipId())) {
            throw new IllegalArgumentException("wire context ship identities disagree");
        }
    }
}
