/*
 * Maps a provider id, a positive version and presentation resources to one presentation provider
 * object. Providers are added through Builder.register, which rejects duplicate keys, and build
 * freezes them into a non-empty registry. Lookups build the same Key and either test for it with
 * supports or fetch it with require. The require overloads can also read the id, version and
 * resources from a locomotion profile or a weapon definition.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves a provider id, version and presentation resources to a registered
 * presentation provider; unregistered combinations are rejected.
 */
public final class RuntimePresentationProviderRegistry<P> {
    private final Map<Key, P> providers;

    private RuntimePresentationProviderRegistry(Map<Key, P> providers) {
        if (providers.isEmpty()) {
            throw new IllegalArgumentException("presentation provider registry cannot be empty");
        }
        this.providers = Map.copyOf(providers);
    }

    public static <P> Builder<P> builder() {
        return new Builder<>();
    }

    public boolean supports(String providerId, int providerVersion,
            RuntimePresentationResources resources) {
        // key validates first, so an invalid id or a non-positive version throws here instead of
        // returning false.
        return providers.containsKey(key(providerId, providerVersion, resources));
    }

    public P require(String providerId, int providerVersion,
            RuntimePresentationResources resources) {
        Key key = key(providerId, providerVersion, resources);
        P provider = providers.get(key);
        if (provider == null) {
            throw new IllegalArgumentException("unsupported presentation provider "
                    + providerId + " version " + providerVersion + " resources " + resources);
        }
        return provider;
    }

    public P require(RuntimeLocomotionProfile profile) {
        Objects.requireNonNull(profile, "locomotion profile");
        return require(profile.providerId(), profile.providerVersion(),
                profile.presentationResources());
    }

    public P require(RuntimeWeaponDefinition weapon) {
        Objects.requireNonNull(weapon, "weapon definition");
        return require(weapon.providerId(), weapon.providerVersion(),
                weapon.presentationResources());
    }

    /**
     * Shared by registration and lookup so both apply the same checks; resources compare by value,
     * so equal role maps select the same provider.
     */
    private static Key key(String providerId, int providerVersion,
            RuntimePresentationResources resources) {
        if (!ResourceIds.isValid(providerId) || providerVersion <= 0) {
            throw new IllegalArgumentException(
                    "valid versioned presentation provider required");
        }
        return new Key(providerId, providerVersion,
                Objects.requireNonNull(resources, "presentation resources"));
    }

    /**
     * Record equality over all three parts makes the lookup exact: the same id and version with
     * different resources is a different key.
     */
    private record Key(String providerId, int providerVersion,
            RuntimePresentationResources resources) {
    }

    public static final class Builder<P> {
        private final Map<Key, P> providers = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder<P> register(String providerId, int providerVersion,
                RuntimePresentationResources resources, P provider) {
            Key key = key(providerId, providerVersion, resources);
            // putIfAbsent keeps the first registration and signals a duplicate by returning the
            // provider already stored.
            if (providers.putIfAbsent(key, Objects.requireNonNull(
                    provider, "presentation provider")) != null) {
                throw new IllegalArgumentException("duplicate presentation provider "
                        + providerId + " version " + providerVersion
                        + " resources " + resources);
            }
            return this;
        }

        public RuntimePresentationProviderRegistry<P> build() {
            // The registry constructor copies the builder's map, so later registrations do not
            // affect a built registry; building from an empty builder throws.
            return new RuntimePresentationProviderRegistry<>(providers);
        }
    }
}
