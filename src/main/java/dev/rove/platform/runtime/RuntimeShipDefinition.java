/*
 * Validates and freezes the startup description of one ship runtime: its identity and spec
 * version, the path and 64-hex-digit SHA-256 of its JSON specification, a health component, two
 * profile tokens, a storage layout, stations and weapons. The shorter constructors fill absent
 * parts with the shared empty storage and empty lists, then delegate to the canonical constructor,
 * so every instance passes the same checks. The compact constructor copies both lists and rejects
 * duplicate station and weapon ids. It also requires each weapon's station id to name one of this
 * ship's stations, which is why stations are gathered before weapons. ComponentDefinition holds a
 * provider id, a version and a configuration string that must already be the canonical text of a
 * JSON object.
 */
package dev.rove.platform.runtime;

import com.google.gson.JsonElement;

import dev.rove.platform.CanonicalJson;
import dev.rove.platform.ResourceIds;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable startup selection for one compiled ship runtime.
 */
public record RuntimeShipDefinition(String shipId, int specVersion, String specificationResource,
    String specificationSha256, ComponentDefinition health, String authorityProfile,
    String placementProfile, RuntimeStorageDefinition storage,
    List<RuntimeStationDefinition> stations, List<RuntimeWeaponDefinition> weapons) {
  /** Creates a definition with empty storage and no stations or weapons. */
  public RuntimeShipDefinition(String shipId, int specVersion, String specificationResource,
      String specificationSha256, ComponentDefinition health, String authorityProfile,
      String placementProfile) {
    this(shipId, specVersion, specificationResource, specificationSha256, health,
        authorityProfile, placementProfile, RuntimeStorageDefinition.empty(), List.of(), List.of());
  }

  /** Creates a definition with stations, empty storage and no weapons. */
  public RuntimeShipDefinition(String shipId, int specVersion, String specificationResource,
      String specificationSha256, ComponentDefinition health, String authorityProfile,
      String placementProfile, List<RuntimeStationDefinition> stations) {
    this(shipId, specVersion, specificationResource, specificationSha256, health,
        authorityProfile, placementProfile, RuntimeStorageDefinition.empty(), stations, List.of());
  }

  /** Creates a definition with stations and weapons but empty storage. */
  public RuntimeShipDefinition(String shipId, int specVersion, String specificationResource,
      String specificationSha256, ComponentDefinition health, String authorityProfile,
      String placementProfile, List<RuntimeStationDefinition> stations,
      List<RuntimeWeaponDefinition> weapons) {
    this(shipId, specVersion, specificationResource, specificationSha256, health,
        authorityProfile, placementProfile, RuntimeStorageDefinition.empty(), stations, weapons);
  }

  public RuntimeShipDefinition {
    // The spec version must be at least 1. An accepted path looks like
    // /data/core/platform/ship/frigate.json. The hash may mix upper- and lower-case hex digits but
    // must be exactly 64 characters long.
    if (!ResourceIds.isValid(shipId) || specVersion <= 0
        || specificationResource == null
        || !specificationResource
            .matches("/data/[a-z0-9_.-]+/platform/ship/[a-z0-9_./-]+\\.json")
        || specificationSha256 == null || !specificationSha256.matches("[0-9A-Fa-f]{64}")) {
      throw new IllegalArgumentException("invalid static runtime ship definition");
    }
    // Reassigning stores the checked value, so a null health component fails with
    // NullPointerException rather than IllegalArgumentException.
    health = Objects.requireNonNull(health, "runtime health component");
    // Profiles allow only lower-case letters, digits and underscores, so a name with a dot, dash
    // or colon is rejected, unlike station tokens.
    if (authorityProfile == null || !authorityProfile.matches("[a-z0-9_]+")) {
      throw new IllegalArgumentException("invalid authority profile");
    }
    if (placementProfile == null || !placementProfile.matches("[a-z0-9_]+")) {
      throw new IllegalArgumentException("invalid placement profile");
    }
    storage = Objects.requireNonNull(storage, "runtime storage definition");
    // List.copyOf throws NullPointerException on a null element and detaches the record from later
    // changes to the caller's list.
    stations = List.copyOf(Objects.requireNonNull(stations, "runtime station definitions"));
    // The ids gathered here are reused by the weapon loop to check each weapon's station
    // reference.
    Set<String> stationIds = new HashSet<>();
    for (RuntimeStationDefinition station : stations) {
      Objects.requireNonNull(station, "runtime station definition");
      if (!stationIds.add(station.stationId())) {
        throw new IllegalArgumentException("duplicate runtime station " + station.stationId());
      }
    }
    weapons = List.copyOf(Objects.requireNonNull(weapons, "runtime weapon definitions"));
    Set<String> weaponIds = new HashSet<>();
    for (RuntimeWeaponDefinition weapon : weapons) {
      Objects.requireNonNull(weapon, "runtime weapon definition");
      if (!weaponIds.add(weapon.weaponId())) {
        throw new IllegalArgumentException("duplicate runtime weapon " + weapon.weaponId());
      }
      // A weapon may only point at a station declared in this same definition. For example, a
      // weapon with station id helm fails unless a station helm is in the list.
      if (!stationIds.contains(weapon.stationId())) {
        throw new IllegalArgumentException(
            "unknown weapon station " + weapon.stationId() + " for " + weapon.weaponId());
      }
    }
  }

  /** Return the immutable definition whose stable identity is {@code weaponId}. */
  public RuntimeWeaponDefinition requireWeapon(String weaponId) {
    // This is a linear scan over the copied list. Because ids are unique by construction, at most
    // one weapon can match.
    for (RuntimeWeaponDefinition weapon : weapons) {
      if (weapon.weaponId().equals(weaponId)) {
        return weapon;
      }
    }
    throw new IllegalArgumentException("unknown runtime weapon " + weaponId);
  }

  /**
   * Describes one provider-backed component. The configuration is checked as given and is never
   * rewritten into canonical form here.
   */
  public record ComponentDefinition(String providerId, int providerVersion,
      String canonicalConfigurationJson) {
    public ComponentDefinition {
      if (!ResourceIds.isValid(providerId) || providerVersion <= 0
          || canonicalConfigurationJson == null || canonicalConfigurationJson.isBlank()) {
        throw new IllegalArgumentException("invalid runtime component definition");
      }
      // Parsing and then canonicalizing must reproduce the input string exactly, so any text that
      // canonicalize would rewrite is rejected. Arrays and primitives are rejected even when their
      // text is already canonical.
      JsonElement configuration = CanonicalJson.parse(canonicalConfigurationJson);
      if (!configuration.isJsonObject()
          || !CanonicalJson.canonicalize(configuration).equals(canonicalConfigurationJson)) {
        throw new IllegalArgumentException(
            "runtime component configuration must be canonical JSON object");
      }
    }
  }
}
