/*
 * Holds a frozen mapping from authority profile names to factories of any type F, filled through a
 * Builder. register validates each name and factory and refuses duplicates. build hands the map to
 * the private constructor, which rejects an empty map and keeps its own unmodifiable copy. Lookups
 * use the exact name: supports answers yes or no, and require returns the factory or throws.
 */
package dev.rove.platform.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Exact-key registry mapping authority profiles to registered factories.
 */
public final class AuthorityProfileRegistry<F> {
    private final Map<String, F> factories;

    private AuthorityProfileRegistry(Map<String, F> factories) {
        if (factories.isEmpty())
            throw new IllegalArgumentException("authority profile registry requires a factory");
        // Because of the copy, later registrations on the same builder do not change a registry
        // already built.
        this.factories = Map.copyOf(factories);
    }

    public static <F> Builder<F> builder() {
        return new Builder<>();
    }

    public boolean supports(String profile) {
        return factories.containsKey(profile);
    }

    public F require(String profile) {
        F factory = factories.get(profile);
        if (factory == null)
            throw new IllegalArgumentException("unsupported authority profile " + profile);
        return factory;
    }

    public static final class Builder<F> {
        private final Map<String, F> factories = new LinkedHashMap<>();

        public Builder<F> register(String profile, F factory) {
            // A name must be one or more lowercase ASCII letters, digits or underscores, so
            // "hull_v2" passes and "Hull" fails.
            if (profile == null || !profile.matches("[a-z0-9_]+"))
                throw new IllegalArgumentException("invalid authority profile");
            Objects.requireNonNull(factory, "authority profile factory");
            if (factories.putIfAbsent(profile, factory) != null)
                throw new IllegalArgumentException("duplicate authority profile " + profile);
            return this;
        }

        public AuthorityProfileRegistry<F> build() {
            return new AuthorityProfileRegistry<>(factories);
        }
    }
}
