/*
 * Names the source of a wire message by kind, resource id and version. The constructor bounds the
 * length of kind and id, then requires a lowercase kind pattern, a valid id and a version of at
 * least 1.
 */
package dev.rove.platform.wire;

import dev.rove.platform.ResourceIds;

public record WireProvider(String kind, String providerId, int providerVersion) {
    public WireProvider {
        WireHeader.requireBounded(kind, "wire provider kind");
        WireHeader.requireBounded(providerId, "wire provider identity");
        // matches tests the whole string, so one uppercase letter or space anywhere in kind fails.
        if (!kind.matches("[a-z0-9_.-]+") || !ResourceIds.isValid(providerId)
                || providerVersion <= 0) {
            throw new IllegalArgumentException(
                    "stable provider kind, identity, and positive version required");
        }
    }
}
