/*
 * Compiles the current fleet's ship specifications, read as JSON resources from the classpath,
 * into two immutable lookups keyed by ship id: a locomotion profile and a full runtime definition
 * covering health, authority, placement, storage, stations and weapons. The single instance is
 * built on the first call to currentFleet through a holder class. Each resource is read, parsed,
 * validated, checked against its declared ship_id and then compiled. A failure in any ship aborts
 * the whole build, so a catalog never holds part of a fleet. require and requireDefinition throw
 * for an unknown id, while currentOrLegacy returns null so callers can keep older behaviour.
 */
package dev.rove.platform.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.rove.platform.CanonicalJson;
import dev.rove.platform.ShipSpecValidator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Runtime definitions of the current fleet, compiled once from the validated ship specifications on the
 * classpath; a definition's specification hash is the upper-case SHA-256 of its specification file.
 */
public final class PlatformRuntimeCatalog {
    /**
     * Maps each ship id to an absolute classpath resource, and each file's declared ship_id must
     * equal its key. Map.of fixes no iteration order, so when several files are bad, which one is
     * reported is not fixed.
     */
    private static final Map<String, String> CURRENT_FLEET = Map.of(
            "rove:sloop", "/data/rove/platform/ship/sloop.json",
            "rove:brig", "/data/rove/platform/ship/brig.json",
            "rove:galleon", "/data/rove/platform/ship/galleon.json");

    /**
     * Both maps always hold the same ship ids, because a ship is either added to both or the
     * constructor throws.
     */
    private final Map<String, RuntimeLocomotionProfile> profiles;
    private final Map<String, RuntimeShipDefinition> definitions;

    private PlatformRuntimeCatalog(Map<String, String> specifications) {
        ShipSpecValidator validator = new ShipSpecValidator();
        Map<String, RuntimeLocomotionProfile> compiledProfiles = new LinkedHashMap<>();
        Map<String, RuntimeShipDefinition> compiledDefinitions = new LinkedHashMap<>();
        // For each ship the steps are read, parse, validate, check the id, then compile. Any
        // RuntimeException from these steps is caught below, including a missing resource, a
        // missing field or an unknown fire group.
        specifications.forEach((shipId, resource) -> {
            try {
                byte[] bytes = read(resource);
                JsonObject spec = CanonicalJson.parse(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                // Validation comes before any field is read. The compile helpers below do no
                // checks of their own and fail with a runtime exception if a field they read is
                // absent.
                validator.requireValid(spec);
                // A file that passes validation but declares another ship, for example brig.json
                // declaring rove:sloop, is rejected here.
                if (!shipId.equals(spec.get("ship_id").getAsString())) {
                    throw new IllegalArgumentException("specification declares " + spec.get("ship_id"));
                }
                compiledProfiles.put(shipId, locomotion(shipId, spec.getAsJsonObject("behavior")));
                // The hash is given the raw bytes as read, not the parsed object.
                compiledDefinitions.put(shipId, definition(shipId, resource, CanonicalJson.sha256(bytes), spec));
            } catch (RuntimeException exception) {
                // Because this is thrown while the holder class initializes, the first caller of
                // currentFleet gets it as an ExceptionInInitializerError, and later calls get
                // NoClassDefFoundError.
                throw new IllegalStateException("invalid ship specification " + resource + " for " + shipId, exception);
            }
        });
        // Map.copyOf gives unmodifiable maps that keep no insertion order.
        this.profiles = Map.copyOf(compiledProfiles);
        this.definitions = Map.copyOf(compiledDefinitions);
    }

    /**
     * The holder class is initialized, and the catalog built, only on the first call. JVM class
     * initialization makes that build happen once, even under concurrent first calls.
     */
    public static PlatformRuntimeCatalog currentFleet() {
        return CurrentFleet.INSTANCE;
    }

    public RuntimeLocomotionProfile require(String shipId) {
        RuntimeLocomotionProfile profile = profiles.get(shipId);
        if (profile == null) {
            throw new IllegalArgumentException("unknown runtime ship " + shipId);
        }
        return profile;
    }

    public RuntimeShipDefinition requireDefinition(String shipId) {
        RuntimeShipDefinition definition = definitions.get(shipId);
        if (definition == null) {
            throw new IllegalArgumentException("unknown runtime ship " + shipId);
        }
        return definition;
    }

    /** The current profile, or null for a hull outside the current fleet that keeps its legacy behaviour. */
    public @Nullable RuntimeLocomotionProfile currentOrLegacy(String shipId) {
        // Reads the same map as require, so null here is exactly the case in which require would
        // throw.
        return profiles.get(shipId);
    }

    /**
     * Reads behavior.locomotion. turn_degrees_per_tick and minimum_turn_authority are narrowed to
     * float, and quarter_sail_speeds keep their file order.
     */
    private static RuntimeLocomotionProfile locomotion(String shipId, JsonObject behavior) {
        JsonObject locomotion = behavior.getAsJsonObject("locomotion");
        JsonObject configuration = locomotion.getAsJsonObject("configuration");
        return new RuntimeLocomotionProfile(
                shipId,
                locomotion.get("provider_id").getAsString(),
                locomotion.get("provider_version").getAsInt(),
                doubles(configuration.getAsJsonArray("quarter_sail_speeds")),
                configuration.get("water_momentum").getAsDouble(),
                configuration.get("acceleration_per_tick").getAsDouble(),
                configuration.get("deceleration_per_tick").getAsDouble(),
                configuration.get("turn_degrees_per_tick").getAsFloat(),
                configuration.get("turn_authority_speed").getAsDouble(),
                configuration.get("minimum_turn_authority").getAsFloat(),
                resources(locomotion.getAsJsonObject("presentation_resources")));
    }

    /**
     * Stations and weapons keep their order in the file. Weapon and health configurations are kept
     * whole as canonicalized JSON rather than read field by field.
     */
    private static RuntimeShipDefinition definition(String shipId, String resource, String sha256, JsonObject spec) {
        JsonObject behavior = spec.getAsJsonObject("behavior");
        JsonObject health = behavior.getAsJsonObject("health");
        List<RuntimeStationDefinition> stations = new ArrayList<>();
        for (JsonElement element : spec.getAsJsonArray("stations")) {
            JsonObject station = element.getAsJsonObject();
            stations.add(new RuntimeStationDefinition(
                    station.get("id").getAsString(),
                    station.get("role").getAsString(),
                    ints(station.getAsJsonArray("interaction_cell")),
                    doubles(station.getAsJsonArray("passenger_anchor")),
                    station.get("facing").getAsString(),
                    strings(station.getAsJsonArray("capabilities"))));
        }
        List<RuntimeWeaponDefinition> weapons = new ArrayList<>();
        for (JsonElement element : spec.getAsJsonArray("weapons")) {
            JsonObject weapon = element.getAsJsonObject();
            weapons.add(new RuntimeWeaponDefinition(
                    weapon.get("id").getAsString(),
                    weapon.get("station_id").getAsString(),
                    weapon.get("provider_id").getAsString(),
                    weapon.get("provider_version").getAsInt(),
                    CanonicalJson.canonicalize(weapon.getAsJsonObject("configuration")),
                    strings(weapon.getAsJsonArray("capabilities")),
                    ints(weapon.getAsJsonArray("mount_cell")),
                    doubles(weapon.getAsJsonArray("pivot")),
                    weapon.get("facing").getAsString(),
                    WeaponFireGroup.fromStableId(weapon.get("fire_group").getAsString()).orElseThrow(),
                    range(weapon.getAsJsonObject("traverse")),
                    range(weapon.getAsJsonObject("elevation")),
                    doubles(weapon.getAsJsonArray("muzzle")),
                    weapon.get("ammunition_policy").getAsString(),
                    resources(weapon.getAsJsonObject("presentation_resources"))));
        }
        return new RuntimeShipDefinition(
                shipId,
                spec.get("spec_version").getAsInt(),
                resource,
                sha256,
                new RuntimeShipDefinition.ComponentDefinition(
                        health.get("provider_id").getAsString(),
                        health.get("provider_version").getAsInt(),
                        CanonicalJson.canonicalize(health.getAsJsonObject("configuration"))),
                behavior.getAsJsonObject("authority").get("profile").getAsString(),
                behavior.getAsJsonObject("placement").get("profile").getAsString(),
                storage(spec.getAsJsonObject("storage")),
                stations,
                weapons);
    }

    /**
     * Builds the storage layout. Interfaces and independent containers keep their file order, and
     * their numbers are copied as read.
     */
    private static RuntimeStorageDefinition storage(JsonObject storage) {
        List<RuntimeStorageDefinition.InterfaceDefinition> interfaces = new ArrayList<>();
        for (JsonElement element : storage.getAsJsonArray("interfaces")) {
            JsonObject item = element.getAsJsonObject();
            interfaces.add(new RuntimeStorageDefinition.InterfaceDefinition(
                    item.get("id").getAsString(),
                    ints(item.getAsJsonArray("position")),
                    item.get("kind").getAsString(),
                    item.get("slot_start").getAsInt(),
                    item.get("slot_count").getAsInt()));
        }
        List<RuntimeStorageDefinition.IndependentContainerDefinition> independent = new ArrayList<>();
        for (JsonElement element : storage.getAsJsonArray("independent_containers")) {
            JsonObject item = element.getAsJsonObject();
            independent.add(new RuntimeStorageDefinition.IndependentContainerDefinition(
                    item.get("id").getAsString(),
                    ints(item.getAsJsonArray("position")),
                    item.get("owner").getAsString(),
                    item.get("persistence_key").getAsString(),
                    item.get("migration_policy").getAsString(),
                    item.get("snapshot_policy").getAsString()));
        }
        return new RuntimeStorageDefinition(
                storage.get("capacity").getAsInt(),
                storage.get("page_size").getAsInt(),
                storage.get("slots_per_anchor").getAsInt(),
                interfaces,
                independent);
    }

    private static WeaponAngleRange range(JsonObject range) {
        return new WeaponAngleRange(range.get("minimum").getAsDouble(), range.get("maximum").getAsDouble());
    }

    // Keeps the declared role order, which presentation providers compare.
    private static RuntimePresentationResources resources(JsonObject resources) {
        // LinkedHashMap keeps the JSON object's entry order. A value that is not a JSON primitive
        // makes getAsString throw.
        Map<String, String> mapped = new LinkedHashMap<>();
        resources.entrySet().forEach(entry -> mapped.put(entry.getKey(), entry.getValue().getAsString()));
        return new RuntimePresentationResources(mapped);
    }

    private static List<Integer> ints(JsonArray values) {
        // Stream.toList returns an unmodifiable list in the array's order.
        return values.asList().stream().map(JsonElement::getAsInt).toList();
    }

    private static List<Double> doubles(JsonArray values) {
        return values.asList().stream().map(JsonElement::getAsDouble).toList();
    }

    private static Set<String> strings(JsonArray values) {
        // A LinkedHashSet drops repeats and keeps first-seen order, so ["aim", "fire", "aim"]
        // becomes [aim, fire]. Unlike the lists from ints and doubles, the returned set can still
        // be modified.
        Set<String> result = new LinkedHashSet<>();
        values.forEach(value -> result.add(value.getAsString()));
        return result;
    }

    private static byte[] read(String resource) {
        // The path starts with a slash, so Class.getResourceAsStream resolves it from the
        // classpath root and returns null when nothing is there. IOException is rethrown unchecked
        // so it can leave the forEach lambda and be wrapped by the constructor.
        try (InputStream stream = PlatformRuntimeCatalog.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalArgumentException("missing ship specification");
            }
            return stream.readAllBytes();
        } catch (IOException exception) {
            throw new IllegalArgumentException("cannot read ship specification", exception);
        }
    }

    private static final class CurrentFleet {
        private static final PlatformRuntimeCatalog INSTANCE = new PlatformRuntimeCatalog(CURRENT_FLEET);
    }
}
