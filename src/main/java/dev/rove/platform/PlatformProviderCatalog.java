package dev.rove.platform;

import dev.rove.platform.runtime.ArmedHullHealthConfig;

import java.util.Set;

/** Closed set of component providers, by kind, identity and version, that a platform target supports. */
public final class PlatformProviderCatalog {
    /**
     * Support requires an exact match on kind, id and version. Bumping a provider's version
     * without updating this list makes supports return false.
     */
    private static final PlatformProviderCatalog CURRENT_FLEET = new PlatformProviderCatalog(Set.of(
            new Provider("locomotion", "rove:quarter_sail_locomotion", 1),
            new Provider("health", ArmedHullHealthConfig.PROVIDER_ID, ArmedHullHealthConfig.PROVIDER_VERSION),
            new Provider("weapon", "rove:manual_cannon", 1)));

    private final Set<Provider> providers;

    private PlatformProviderCatalog(Set<Provider> providers) {
        // Set.copyOf rejects null entries and gives an unmodifiable set.
        this.providers = Set.copyOf(providers);
    }

    /** The providers of the current Sloop, Brig and Galleon fleet. */
    public static PlatformProviderCatalog currentFleet() {
        return CURRENT_FLEET;
    }

    public boolean supports(String kind, String providerId, int providerVersion) {
        return providers.contains(new Provider(kind, providerId, providerVersion));
    }

    /**
     * Record equality over all three fields is what makes the contains lookup in supports work.
     */
    private record Provider(String kind, String providerId, int providerVersion) {
    }
}
