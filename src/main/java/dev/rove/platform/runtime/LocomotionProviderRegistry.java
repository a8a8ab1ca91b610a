/*
 * Maps a provider id and version pair to a factory that builds a LocomotionModel from a
 * RuntimeLocomotionProfile. A Builder gathers factories and refuses duplicate pairs and an empty
 * result, and the registry keeps an unmodifiable copy. create looks up the profile's own id and
 * version, so a profile resolves only when both match exactly. defaults() returns a shared
 * registry holding one quarter sail provider at version 1.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;
import dev.rove.vehicle.LocomotionModel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Exact-key registry that binds a locomotion profile to a model by provider id and version.
 */
public final class LocomotionProviderRegistry {
    @FunctionalInterface
    public interface Factory {
        LocomotionModel create(RuntimeLocomotionProfile profile);
    }

    /**
     * Record equality on both parts lets equal id and version pairs find the same entry, and the
     * check runs on every construction, including lookups.
     */
    private record ProviderKey(String providerId, int providerVersion) {
        private ProviderKey {
            if (!ResourceIds.isValid(providerId) || providerVersion <= 0)
                throw new IllegalArgumentException("stable locomotion provider identity required");
        }
    }

    private static final LocomotionProviderRegistry DEFAULTS = builder()
            .register("rove:quarter_sail_locomotion", 1, QuarterSailLocomotionModel::new)
            .build();

    private final Map<ProviderKey, Factory> factories;

    private LocomotionProviderRegistry(Map<ProviderKey, Factory> factories) {
        this.factories = Map.copyOf(factories);
    }

    public static LocomotionProviderRegistry defaults() {
        return DEFAULTS;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean supports(String providerId, int providerVersion) {
        // An id that fails ResourceIds.isValid, or a version of zero or less, throws here instead
        // of returning false.
        return factories.containsKey(new ProviderKey(providerId, providerVersion));
    }

    public LocomotionModel create(RuntimeLocomotionProfile profile) {
        Objects.requireNonNull(profile, "runtime locomotion profile");
        Factory factory = factories.get(new ProviderKey(profile.providerId(), profile.providerVersion()));
        if (factory == null)
            throw new IllegalArgumentException("unsupported locomotion provider " + profile.providerId()
                    + " version " + profile.providerVersion());
        // A factory that returns null causes a NullPointerException instead of passing null to the
        // caller.
        return Objects.requireNonNull(factory.create(profile), "locomotion provider result");
    }

    public static final class Builder {
        private final Map<ProviderKey, Factory> factories = new LinkedHashMap<>();

        private Builder() {}

        public Builder register(String providerId, int providerVersion, Factory factory) {
            ProviderKey key = new ProviderKey(providerId, providerVersion);
            Objects.requireNonNull(factory, "locomotion provider factory");
            // putIfAbsent keeps the first factory, and the exception then rejects the second
            // registration for the same pair.
            if (factories.putIfAbsent(key, factory) != null)
                throw new IllegalArgumentException("duplicate locomotion provider " + providerId
                        + " version " + providerVersion);
            return this;
        }

        public LocomotionProviderRegistry build() {
            if (factories.isEmpty())
                throw new IllegalArgumentException("locomotion provider registry must not be empty");
            return new LocomotionProviderRegistry(factories);
        }
    }
}
