/*
 * Holds an insertion-ordered, read-only map from presentation role names (lowercase letters,
 * digits, underscore, dot, hyphen) to valid resource IDs, checking each entry on construction.
 * Lookups go through find or require. Equality and hashing use the role order as well as the map,
 * so the same pairs in a different order are unequal.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Semantic presentation roles mapped to resource IDs for one runtime provider
 * binding.
 */
public final class RuntimePresentationResources {
    /**
     * The pattern needs at least one character, so an empty role name is rejected.
     */
    private static final Pattern SEMANTIC_ROLE = Pattern.compile("[a-z0-9_.-]+");
    private static final RuntimePresentationResources EMPTY =
            new RuntimePresentationResources(Map.of());

    private final Map<String, String> resources;
    private final List<String> roles;

    public RuntimePresentationResources(Map<String, String> resources) {
        Objects.requireNonNull(resources, "presentation resources");
        // Entries are copied into a fresh LinkedHashMap, so the caller's iteration order is kept
        // and later changes to the caller's map do not affect this object.
        LinkedHashMap<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : resources.entrySet()) {
            String role = entry.getKey();
            String resource = entry.getValue();
            if (role == null || !SEMANTIC_ROLE.matcher(role).matches()
                    || resource == null || !ResourceIds.isValid(resource)) {
                throw new IllegalArgumentException(
                        "presentation resources must map semantic roles to resource IDs");
            }
            copy.put(role, resource);
        }
        this.resources = Collections.unmodifiableMap(copy);
        this.roles = List.copyOf(copy.keySet());
    }

    public static RuntimePresentationResources empty() {
        return EMPTY;
    }

    public List<String> roles() {
        return roles;
    }

    public Map<String, String> asMap() {
        return resources;
    }

    public Optional<String> find(String role) {
        return Optional.ofNullable(resources.get(Objects.requireNonNull(
                role, "presentation role")));
    }

    public String require(String role) {
        return find(role).orElseThrow(() -> new IllegalArgumentException(
                "unknown presentation role " + role));
    }

    @Override
    public boolean equals(Object other) {
        // Map equality alone ignores order, so comparing the roles list is what makes order
        // matter.
        return this == other || other instanceof RuntimePresentationResources that
                && roles.equals(that.roles) && resources.equals(that.resources);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roles, resources);
    }

    @Override
    public String toString() {
        return resources.toString();
    }
}
