/*
 * Validates one weapon definition at construction and normalises it into unmodifiable values. The
 * compact constructor checks the identity ids and version, the facing token and the capability
 * tokens. It requires zero traverse and exactly the shared elevation envelope, and requires the
 * provider configuration to be a JSON object that equals its own canonical form. It copies the
 * mount cell, pivot and muzzle into three-element lists and requires the pivot and muzzle to share
 * the same Y. Both shorter constructors delegate to it with a null fire group, zero traverse and
 * the shared envelope, so their results fail RuntimeWeaponControl's fire-group check.
 */
package dev.rove.platform.runtime;

import com.google.gson.JsonElement;

import dev.rove.platform.CanonicalJson;
import dev.rove.platform.ResourceIds;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Runtime weapon instance bound to one station, carrying canonical provider configuration and an
 * open capability set. A pristine zero elevation must be flat: pivot and muzzle share Y.
 */
public record RuntimeWeaponDefinition(
        String weaponId,
        String stationId,
        String providerId,
        int providerVersion,
        String canonicalConfigurationJson,
        Set<String> capabilities,
        List<Integer> mountCell,
        List<Double> pivot,
        String facing,
        WeaponFireGroup fireGroup,
        WeaponAngleRange traverse,
        WeaponAngleRange elevation,
        List<Double> muzzle, String ammunitionPolicy,
        RuntimePresentationResources presentationResources) {
    /** Shared elevation envelope every weapon must use. */
    public static final WeaponAngleRange COMMON_ELEVATION_RANGE = new WeaponAngleRange(0.0, 15.0);
    /**
     * Lowercase token with an optional colon-separated second part that may also contain slashes;
     * "projectile" and "a:b/c" match, "Manual" does not.
     */
    private static final Pattern SEMANTIC_TOKEN = Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?");

    /** Builds a weapon without a fire group, with zero traverse, the shared envelope and no presentation resources. */
    public RuntimeWeaponDefinition(String weaponId, String stationId, String providerId,
            int providerVersion, String canonicalConfigurationJson, Set<String> capabilities,
            List<Integer> mountCell, List<Double> pivot, String facing,
            List<Double> muzzle, String ammunitionPolicy) {
        // Passes a null fire group and empty presentation resources.
        this(weaponId, stationId, providerId, providerVersion, canonicalConfigurationJson,
                capabilities, mountCell, pivot, facing, null, WeaponAngleRange.ZERO,
                COMMON_ELEVATION_RANGE, muzzle, ammunitionPolicy,
                RuntimePresentationResources.empty());
    }

    /**
     * Same defaults as above, but keeps the caller's presentation resources.
     */
    public RuntimeWeaponDefinition(String weaponId, String stationId, String providerId,
            int providerVersion, String canonicalConfigurationJson, Set<String> capabilities,
            List<Integer> mountCell, List<Double> pivot, String facing,
            List<Double> muzzle, String ammunitionPolicy,
            RuntimePresentationResources presentationResources) {
        this(weaponId, stationId, providerId, providerVersion, canonicalConfigurationJson,
                capabilities, mountCell, pivot, facing, null, WeaponAngleRange.ZERO,
                COMMON_ELEVATION_RANGE, muzzle, ammunitionPolicy, presentationResources);
    }

    /**
     * Each reassignment of a component parameter below becomes the stored field value.
     */
    public RuntimeWeaponDefinition {
        if (!ResourceIds.isValid(weaponId) || !ResourceIds.isValid(stationId)
                || !ResourceIds.isValid(providerId) || providerVersion <= 0
                || !ResourceIds.isValid(ammunitionPolicy)) {
            throw new IllegalArgumentException("invalid runtime weapon identity");
        }
        if (facing == null || !SEMANTIC_TOKEN.matcher(facing).matches()) {
            throw new IllegalArgumentException("invalid runtime weapon facing");
        }
        traverse = Objects.requireNonNull(traverse, "weapon traverse");
        elevation = Objects.requireNonNull(elevation, "weapon elevation");
        if (!traverse.isZero()) {
            throw new IllegalArgumentException("horizontal weapon traverse is forbidden");
        }
        // Any elevation range not equal to the constant is refused, so every valid definition uses
        // 0..15.
        if (!elevation.equals(COMMON_ELEVATION_RANGE)) {
            throw new IllegalArgumentException("weapon elevation must use the shared 0..15 degree envelope");
        }
        // Parsing and re-canonicalising must reproduce the input string exactly, so text that
        // differs from its canonical form, such as extra whitespace, is refused.
        JsonElement configuration = CanonicalJson.parse(
                Objects.requireNonNull(canonicalConfigurationJson, "weapon provider configuration"));
        if (!configuration.isJsonObject()
                || !CanonicalJson.canonicalize(configuration).equals(canonicalConfigurationJson)) {
            throw new IllegalArgumentException("weapon provider configuration must be canonical JSON object");
        }
        Objects.requireNonNull(capabilities, "weapon capabilities");
        // A LinkedHashSet keeps the caller's iteration order and detects repeats; it is then
        // wrapped as unmodifiable.
        LinkedHashSet<String> immutableCapabilities = new LinkedHashSet<>();
        for (String capability : capabilities) {
            if (capability == null || !SEMANTIC_TOKEN.matcher(capability).matches()) {
                throw new IllegalArgumentException("invalid weapon capability");
            }
            if (!immutableCapabilities.add(capability)) {
                throw new IllegalArgumentException("duplicate weapon capability " + capability);
            }
        }
        capabilities = Collections.unmodifiableSet(immutableCapabilities);

        // The list is copied before its size is checked, so later changes to the caller's list
        // cannot reach the record.
        mountCell = List.copyOf(Objects.requireNonNull(mountCell, "weapon mount cell"));
        if (mountCell.size() != 3 || mountCell.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("weapon mount cell must contain three integers");
        }
        pivot = finiteVector(pivot, "weapon pivot");
        muzzle = finiteVector(muzzle, "weapon muzzle");
        // Index 1 is Y; a pivot Y of 1.0 with a muzzle Y of 1.5 is rejected, and Double.compare
        // also rejects 0.0 against -0.0.
        if (Double.compare(pivot.get(1), muzzle.get(1)) != 0) {
            throw new IllegalArgumentException("weapon zero elevation must be flat");
        }
        presentationResources = Objects.requireNonNull(
                presentationResources, "weapon presentation resources");
    }

    /**
     * Returns an immutable copy after requiring exactly three elements, each finite.
     */
    private static List<Double> finiteVector(List<Double> values, String description) {
        List<Double> copy = List.copyOf(Objects.requireNonNull(values, description));
        if (copy.size() != 3 || copy.stream().anyMatch(value -> value == null || !Double.isFinite(value))) {
            throw new IllegalArgumentException(description + " must contain three finite numbers");
        }
        return copy;
    }
}
