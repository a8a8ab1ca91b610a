package dev.rove.platform.state;

import java.util.Map;
import java.util.Objects;

/**
 * Persisted platform state of one ship, bound to the specification it was written under; component payloads
 * are canonical JSON keyed by component id (for example {@link WeaponControlState#COMPONENT_ID}).
 */
public record PlatformStateEnvelope(
        String shipId,
        int specVersion,
        String specificationSha256,
        Map<String, String> componentPayloads) {
    public PlatformStateEnvelope {
        Objects.requireNonNull(shipId, "platform state ship identity");
        Objects.requireNonNull(specificationSha256, "platform state specification hash");
        componentPayloads = Map.copyOf(componentPayloads);
    }
}
