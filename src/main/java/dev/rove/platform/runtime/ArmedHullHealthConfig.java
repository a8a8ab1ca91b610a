/*
 * Decodes a ship component's canonical JSON configuration into a validated record holding a
 * positive float hull-health maximum and a sinking policy. decode first checks the provider id and
 * version, then requires exactly the fields "maximum" and "sinking_policy" with number and string
 * values. It range-checks the maximum and narrows it to float before calling the constructor,
 * which repeats the positivity check and accepts only the "single_hull_pool" policy. Building the
 * record directly applies only the constructor checks.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.CanonicalJson;

import java.util.Set;

/** Strict decoder of the {@code rove:armed_hull_health} v1 configuration. */
public record ArmedHullHealthConfig(float maximum, String sinkingPolicy) {
    public static final String PROVIDER_ID = "rove:armed_hull_health";
    public static final int PROVIDER_VERSION = 1;

    public ArmedHullHealthConfig {
        // Rejects NaN, infinities, zero and negatives, for direct construction and decode alike.
        if (!Float.isFinite(maximum) || maximum <= 0F)
            throw new IllegalArgumentException("invalid armed hull health configuration");
        // Only the single hull pool policy is supported.
        if (!"single_hull_pool".equals(sinkingPolicy))
            throw new IllegalArgumentException("invalid armed hull health configuration");
    }

    public static ArmedHullHealthConfig decode(RuntimeShipDefinition.ComponentDefinition component) {
        if (component == null || !PROVIDER_ID.equals(component.providerId())
                || component.providerVersion() != PROVIDER_VERSION)
            throw new IllegalArgumentException("unsupported armed hull health provider");
        var object = CanonicalJson.parse(component.canonicalConfigurationJson()).getAsJsonObject();
        // Exact key-set equality rejects missing and unknown fields in one test.
        if (!object.keySet().equals(Set.of("maximum", "sinking_policy")))
            throw new IllegalArgumentException("invalid armed hull health configuration fields");
        var maximumElement = object.get("maximum");
        var policyElement = object.get("sinking_policy");
        if (maximumElement == null || !maximumElement.isJsonPrimitive()
                || !maximumElement.getAsJsonPrimitive().isNumber() || policyElement == null
                || !policyElement.isJsonPrimitive() || !policyElement.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException("invalid armed hull health configuration values");
        double maximumValue = maximumElement.getAsDouble();
        // Checking the range before the cast stops a large double such as 1e39 from narrowing to
        // float infinity.
        if (!Double.isFinite(maximumValue) || maximumValue <= 0D
                || maximumValue > Float.MAX_VALUE)
            throw new IllegalArgumentException("invalid armed hull health maximum");
        float maximum = (float) maximumValue;
        // Only values that the float represents exactly are accepted.
        if (maximum != maximumValue)
            throw new IllegalArgumentException(
                    "armed hull health maximum must be exactly representable as float");
        // The policy string's value is checked by the constructor, not here.
        return new ArmedHullHealthConfig(maximum, policyElement.getAsString());
    }
}
