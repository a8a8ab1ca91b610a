/*
 * Checks a parsed ship-definition JSON tree against a fixed layout and collects each problem found
 * as a path/message Violation instead of stopping at the first. validate walks the sections in a
 * fixed order and hands each one to a section method built on shared static helpers. On a missing
 * or mistyped node, those helpers record a violation and return a placeholder (an empty object or
 * array, or null), so checking continues beneath it. Storage and station IDs gathered along the
 * way are passed forward to check the stateful-cell and weapon references, and provider IDs are
 * checked against the injected catalog. requireValid wraps validate and turns a non-empty result
 * into a single exception.
 */
package dev.rove.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * All per-document state lives in locals of each call; the only instance state is the provider
 * catalog.
 */
public final class ShipSpecValidator {
    /**
     * Closed set of fire groups. validateWeapons also compares the groups actually used against
     * this whole set, so an armed ship must use both.
     */
    private static final Set<String> WEAPON_FIRE_GROUPS = Set.of("port", "starboard");
    /**
     * Exact key set a range object must have. validateExactRange tests keySet for equality, so an
     * extra key fails just as a missing one does.
     */
    private static final Set<String> RANGE_FIELDS = Set.of("minimum", "maximum");
    /**
     * Keys allowed at the root; validate reports any other key. Of these, only "extensions" is
     * optional: each of the others is checked as required by validate or a section method.
     */
    private static final Set<String> TOP_LEVEL_FIELDS = Set.of(
            "schema",
            "ship_id",
            "spec_version",
            "display",
            "compatibility",
            "composition",
            "geometry",
            "behavior",
            "storage",
            "stations",
            "weapons",
            "lifecycle",
            "packaging",
            "extensions"
    );

    /**
     * Consulted only in validateProvider, to decide whether a provider ID and version pair is
     * supported for a given kind.
     */
    private final PlatformProviderCatalog providers;

    /**
     * Falls back to the catalog returned by PlatformProviderCatalog.currentFleet().
     */
    public ShipSpecValidator() {
        this(PlatformProviderCatalog.currentFleet());
    }

    /**
     * Rejects a null catalog up front, so validateProvider never has to check for one.
     */
    public ShipSpecValidator(PlatformProviderCatalog providers) {
        this.providers = Objects.requireNonNull(providers, "provider catalog");
    }

    /**
     * Paths use a JSON-path style rooted at "$", such as "$.stations[0].id"; toString gives the
     * "path: message" form that requireValid joins.
     */
    public record Violation(String path, String message) {
        @Override
        public String toString() {
            return path + ": " + message;
        }
    }

    /**
     * Returns the violations found, sorted, as an unmodifiable list; an empty list means the
     * document passed.
     */
    public List<Violation> validate(JsonObject root) {
        List<Violation> errors = new ArrayList<>();
        // Unknown keys are reported but do not stop the remaining checks; the path quotes the key,
        // for example "$.'hull'".
        for (String key : root.keySet()) {
            if (!TOP_LEVEL_FIELDS.contains(key)) {
                error(errors, "$.'" + key + "'", "unknown top-level field");
            }
        }
        // Root checks pass "$" as the parent path, so their violations read "$.schema",
        // "$.ship_id" and so on.
        exactString(root, "schema", "$", "rove-platform-ship/1", errors);
        resourceId(root, "ship_id", "$", errors);
        positiveInt(root, "spec_version", "$", errors);

        // requiredObject returns an empty object for a missing section, so the section method then
        // reports each of its required fields too: a missing display yields "$.display" plus one
        // violation per field inside it.
        validateDisplay(requiredObject(root, "display", "$", errors), errors);
        validateCompatibility(requiredObject(root, "compatibility", "$", errors), errors);
        // Kept in a local because its stateful_cells are checked again at the end against the
        // storage IDs.
        JsonObject composition = requiredObject(root, "composition", "$", errors);
        validateComposition(composition, errors);
        validateGeometry(requiredObject(root, "geometry", "$", errors), errors);
        validateBehavior(requiredObject(root, "behavior", "$", errors), errors);
        // Order matters here: storage and station IDs must be collected before the weapons and
        // stateful bindings that refer to them are checked.
        Set<String> storageIds = validateStorage(requiredObject(root, "storage", "$", errors), errors);
        Set<String> stationIds = validateStations(requiredArray(root, "stations", "$", errors), errors);
        validateWeapons(requiredArray(root, "weapons", "$", errors), stationIds, errors);
        validateLifecycle(requiredObject(root, "lifecycle", "$", errors), errors);
        validatePackaging(requiredObject(root, "packaging", "$", errors), errors);
        // Runs after validateStorage, so the storage ID set already includes both interfaces and
        // independent containers.
        validateStatefulBindings(composition, storageIds, errors);
        // extensions is optional and its contents are not inspected; it only has to be an object
        // when present.
        if (root.has("extensions") && !root.get("extensions").isJsonObject()) {
            error(errors, "$.extensions", "must be an object");
        }
        // Sorting uses plain string order, so "$.stations[10]" comes before "$.stations[2]"; equal
        // paths fall back to the message, so a given set of violations always comes out in the
        // same order.
        errors.sort(Comparator.comparing(Violation::path).thenComparing(Violation::message));
        return List.copyOf(errors);
    }

    /**
     * Throws IllegalArgumentException whose message holds one "path: message" line per violation,
     * in the sorted order from validate.
     */
    public void requireValid(JsonObject root) {
        List<Violation> errors = validate(root);
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join(
                    "\n",
                    errors.stream().map(Violation::toString).toList()
            ));
        }
    }

    /**
     * Presence and format checks only: two free-form strings, one resource ID and a map from role
     * to resource ID.
     */
    private void validateDisplay(JsonObject display, List<Violation> errors) {
        requiredString(display, "translation_key", "$.display", errors);
        resourceId(display, "model_resource", "$.display", errors);
        requiredString(display, "renderer_family", "$.display", errors);
        resourceMap(display, "resources", "$.display", errors);
    }

    /**
     * Each target must pin exactly one game version, loader, loader version and adapter, and
     * target IDs must not repeat.
     */
    private void validateCompatibility(JsonObject compatibility, List<Violation> errors) {
        JsonArray targets = requiredArray(compatibility, "targets", "$.compatibility", errors);
        // This is reported in addition to the array check, so a missing targets field gives two
        // violations: not an array, then empty.
        if (targets.isEmpty()) {
            error(errors, "$.compatibility.targets", "must contain at least one concrete target");
        }
        Set<String> targetIds = new HashSet<>();
        for (int index = 0; index < targets.size(); index++) {
            String path = "$.compatibility.targets[" + index + "]";
            JsonObject target = objectAt(targets, index, path, errors);
            String targetId = resourceId(target, "target_id", path, errors);
            // resourceId returns even a badly formed ID, so duplicates are caught whether or not
            // the ID itself passes the format check.
            if (targetId != null && !targetIds.add(targetId)) {
                error(errors, path + ".target_id", "duplicate target identity " + targetId);
            }
            for (String field : List.of("game_version", "loader_id", "loader_version", "adapter_id")) {
                String value = requiredString(target, field, path, errors);
                // Rejects value lists: "1.20.1, 1.20.4" and "1.20.1 and 1.20.4" both fail while a
                // single value passes. " and " needs spaces on both sides, so a word that merely
                // contains "and" is unaffected.
                if (value != null && (value.contains(" and ") || value.contains(","))) {
                    error(errors, path + "." + field, "must identify one concrete target value");
                }
            }
        }
    }

    /**
     * Checks the header fields of the block composition. stateful_cells is only checked as an
     * array here; its entries are validated later by validateStatefulBindings.
     */
    private void validateComposition(JsonObject composition, List<Violation> errors) {
        exactString(composition, "schema", "$.composition", "rove-platform-composition/1", errors);
        resourceId(composition, "resource_id", "$.composition", errors);
        sha256(composition, "sha256", "$.composition", errors);
        // cell_count must be at least 1; zero, negative values and non-integers are reported.
        positiveInt(composition, "cell_count", "$.composition", errors);
        exactString(
                composition,
                "blockstate_policy",
                "$.composition",
                "complete_except_declared_runtime",
                errors
        );
        requiredArray(composition, "runtime_property_allowlist", "$.composition", errors);
        requiredArray(composition, "stateful_cells", "$.composition", errors);
        resourceId(composition, "palette_profile", "$.composition", errors);
        resourceMap(composition, "semantic_resources", "$.composition", errors);
    }

    /**
     * Structural checks only: each of the three bounds objects needs min and max three-number
     * vectors, and the list fields only need to be arrays.
     */
    private void validateGeometry(JsonObject geometry, List<Violation> errors) {
        requiredObject(geometry, "axes", "$.geometry", errors);
        vector(geometry, "origin", "$.geometry", errors);
        requiredNumber(geometry, "waterline", "$.geometry", errors);
        bounds(geometry, "bounds", "$.geometry", errors);
        bounds(geometry, "collision_envelope", "$.geometry", errors);
        bounds(geometry, "render_envelope", "$.geometry", errors);
        requiredArray(geometry, "support_columns", "$.geometry", errors);
        requiredArray(geometry, "protected_cells", "$.geometry", errors);
        requiredArray(geometry, "boarding_routes", "$.geometry", errors);
    }

    /**
     * Locomotion and health both go through validateProvider with their own kind string, so the
     * catalog is asked about "locomotion" and "health" providers separately.
     */
    private void validateBehavior(JsonObject behavior, List<Violation> errors) {
        JsonObject locomotion = requiredObject(behavior, "locomotion", "$.behavior", errors);
        validateProvider(locomotion, "$.behavior.locomotion", "locomotion", errors);
        requiredObject(locomotion, "configuration", "$.behavior.locomotion", errors);
        resourceMap(locomotion, "presentation_resources", "$.behavior.locomotion", errors);

        JsonObject health = requiredObject(behavior, "health", "$.behavior", errors);
        validateProvider(health, "$.behavior.health", "health", errors);
        requiredObject(health, "configuration", "$.behavior.health", errors);

        // authority and placement are required, but their contents are not examined here.
        requiredObject(behavior, "authority", "$.behavior", errors);
        requiredObject(behavior, "placement", "$.behavior", errors);
    }

    /**
     * Returns the IDs of all storage entries, interfaces and independent containers in one set, so
     * an ID used in both lists is reported as a duplicate.
     */
    private Set<String> validateStorage(JsonObject storage, List<Violation> errors) {
        // capacity may be 0. When it fails to parse it is null, the capacity bound below is
        // skipped and only the overlap check remains.
        Integer capacity = nonNegativeInt(storage, "capacity", "$.storage", errors);
        positiveInt(storage, "page_size", "$.storage", errors);
        positiveInt(storage, "slots_per_anchor", "$.storage", errors);
        JsonArray interfaces = requiredArray(storage, "interfaces", "$.storage", errors);
        JsonArray independent = requiredArray(storage, "independent_containers", "$.storage", errors);
        Set<String> ids = new HashSet<>();
        // Maps each claimed slot to the ID of the interface that claimed it first, or to its path
        // when it has no usable ID, so a later overlap can name the owner.
        Map<Integer, String> occupiedSlots = new HashMap<>();
        for (int index = 0; index < interfaces.size(); index++) {
            String path = "$.storage.interfaces[" + index + "]";
            JsonObject item = objectAt(interfaces, index, path, errors);
            String id = resourceId(item, "id", path, errors);
            addUnique(id, ids, path + ".id", "storage", errors);
            vector(item, "position", path, errors);
            requiredString(item, "kind", path, errors);
            Integer start = nonNegativeInt(item, "slot_start", path, errors);
            Integer count = positiveInt(item, "slot_count", path, errors);
            if (start != null && count != null) {
                // Iterates by offset from start rather than up to start + count, so that sum is
                // never computed. For example, start 2 with count 3 claims slots 2, 3 and 4, and
                // with capacity 4, slot 4 triggers the capacity error.
                for (int slot = start; slot - start < count; slot++) {
                    if (capacity != null && slot >= capacity) {
                        // Breaking stops at the first bad slot, so each interface gets at most one
                        // range violation; slots claimed before the break stay claimed.
                        error(errors, path, "slot range exceeds declared capacity");
                        break;
                    }
                    // The first interface to reach a slot keeps it: with ranges 0..3 (start 0,
                    // count 4) and then 2..4 (start 2, count 3), the second reports an overlap
                    // with the first at slot 2.
                    String prior = occupiedSlots.putIfAbsent(slot, id == null ? path : id);
                    if (prior != null) {
                        error(errors, path, "slot range overlaps " + prior);
                        break;
                    }
                }
            }
        }
        // Independent containers use no slots; they only add their IDs to the shared set and check
        // their own fields.
        for (int index = 0; index < independent.size(); index++) {
            String path = "$.storage.independent_containers[" + index + "]";
            JsonObject item = objectAt(independent, index, path, errors);
            String id = resourceId(item, "id", path, errors);
            addUnique(id, ids, path + ".id", "storage", errors);
            vector(item, "position", path, errors);
            requiredString(item, "persistence_key", path, errors);
            resourceId(item, "owner", path, errors);
            requiredString(item, "migration_policy", path, errors);
            requiredString(item, "snapshot_policy", path, errors);
        }
        return ids;
    }

    /**
     * Returns station IDs for weapon references and requires exactly one station whose role is
     * "helm".
     */
    private Set<String> validateStations(JsonArray stations, List<Violation> errors) {
        Set<String> ids = new HashSet<>();
        int helms = 0;
        for (int index = 0; index < stations.size(); index++) {
            String path = "$.stations[" + index + "]";
            JsonObject station = objectAt(stations, index, path, errors);
            String id = resourceId(station, "id", path, errors);
            addUnique(id, ids, path + ".id", "station", errors);
            String role = requiredString(station, "role", path, errors);
            // Role matching is exact and case-sensitive, so "Helm" is not counted.
            if ("helm".equals(role)) {
                helms++;
            }
            vector(station, "interaction_cell", path, errors);
            vector(station, "passenger_anchor", path, errors);
            requiredString(station, "facing", path, errors);
            JsonArray capabilities = requiredArray(station, "capabilities", path, errors);
            Set<String> capabilityIds = new HashSet<>();
            for (int capabilityIndex = 0; capabilityIndex < capabilities.size(); capabilityIndex++) {
                JsonElement capability = capabilities.get(capabilityIndex);
                String capabilityPath = path + ".capabilities[" + capabilityIndex + "]";
                // Non-string or blank entries are reported and skipped, so they neither count
                // toward propulsion_control nor reach the castoff check.
                if (!capability.isJsonPrimitive()
                        || !capability.getAsJsonPrimitive().isString()
                        || capability.getAsString().isBlank()) {
                    error(errors, capabilityPath, "must be a non-blank string");
                    continue;
                }
                String capabilityId = capability.getAsString();
                capabilityIds.add(capabilityId);
                // "castoff" is still added to capabilityIds but always reported; a helm carrying
                // only castoff therefore also gets the missing propulsion_control violation.
                if ("castoff".equals(capabilityId)) {
                    error(
                            errors,
                            capabilityPath,
                            "legacy castoff capability must use neutral propulsion_control"
                    );
                }
            }
            // Checked after all capabilities are read, so propulsion_control may appear anywhere
            // in the list.
            if ("helm".equals(role) && !capabilityIds.contains("propulsion_control")) {
                error(errors, path + ".capabilities", "helm must declare neutral propulsion_control capability");
            }
        }
        // Covers both zero and several helms; an empty stations array reports "found 0".
        if (helms != 1) {
            error(errors, "$.stations", "single-helm topology requires exactly one helm, found " + helms);
        }
        return ids;
    }

    /**
     * Each weapon must sit on a known station, use a catalog-supported weapon provider, belong to
     * port or starboard and keep the fixed traverse and elevation envelopes.
     */
    private void validateWeapons(JsonArray weapons, Set<String> stationIds, List<Violation> errors) {
        Set<String> ids = new HashSet<>();
        Set<String> fireGroups = new HashSet<>();
        for (int index = 0; index < weapons.size(); index++) {
            String path = "$.weapons[" + index + "]";
            JsonObject weapon = objectAt(weapons, index, path, errors);
            String id = resourceId(weapon, "id", path, errors);
            addUnique(id, ids, path + ".id", "weapon", errors);
            String stationId = resourceId(weapon, "station_id", path, errors);
            // Station IDs come from validateStations, which records any non-blank ID, so a station
            // whose ID failed the format check still counts as known here.
            if (stationId != null && !stationIds.contains(stationId)) {
                error(errors, path + ".station_id", "references unknown station " + stationId);
            }
            requiredString(weapon, "type", path, errors);
            validateProvider(weapon, path, "weapon", errors);
            requiredObject(weapon, "configuration", path, errors);
            resourceMap(weapon, "presentation_resources", path, errors);
            requiredArray(weapon, "capabilities", path, errors);
            vector(weapon, "mount_cell", path, errors);
            vector(weapon, "pivot", path, errors);
            requiredString(weapon, "facing", path, errors);
            String fireGroup = requiredString(weapon, "fire_group", path, errors);
            if (fireGroup != null) {
                // Unsupported groups are reported and not added, so they never help satisfy the
                // both-groups rule below.
                if (!WEAPON_FIRE_GROUPS.contains(fireGroup)) {
                    error(errors, path + ".fire_group", "must be one of the supported fire groups " + WEAPON_FIRE_GROUPS);
                } else {
                    fireGroups.add(fireGroup);
                }
            }
            // Traverse must be exactly 0..0, meaning no horizontal movement; elevation must be
            // exactly 0..15.
            validateExactRange(weapon, "traverse", path, 0.0, 0.0, "horizontal weapon traverse must remain fixed at zero", errors);
            validateExactRange(weapon, "elevation", path, 0.0, 15.0, "weapon elevation must use the shared 0..15 degree envelope", errors);
            vector(weapon, "muzzle", path, errors);
            // Runs after pivot and muzzle have been checked by vector, so it only compares their Y
            // values and stays silent about shape problems already reported.
            validateFlatZeroElevation(weapon, path, errors);
            requiredObject(weapon, "recoil_clearance", path, errors);
            requiredObject(weapon, "safety_volume", path, errors);
            resourceId(weapon, "ammunition_policy", path, errors);
        }
        // An unarmed ship with an empty array passes; otherwise port and starboard must each
        // appear at least once, so two weapons both in port fail.
        if (!weapons.isEmpty() && !fireGroups.equals(WEAPON_FIRE_GROUPS)) {
            error(errors, "$.weapons", "armed definitions require non-empty port and starboard fire groups");
        }
    }

    /**
     * Works in three stages and returns after the first that fails, so at most one of them is
     * reported: the exact key set, then finite and ordered numbers, then the expected values.
     */
    private static void validateExactRange(
            JsonObject parent,
            String field,
            String path,
            double expectedMinimum,
            double expectedMaximum,
            String mismatchMessage,
            List<Violation> errors
    ) {
        JsonObject range = requiredObject(parent, field, path, errors);
        // A missing range arrives as an empty object from requiredObject, so it reports both "must
        // be an object" and this key-set violation.
        if (!range.keySet().equals(RANGE_FIELDS)) {
            error(errors, path + "." + field, "must contain exactly minimum and maximum");
            return;
        }
        Double minimum = requiredNumber(range, "minimum", path + "." + field, errors);
        Double maximum = requiredNumber(range, "maximum", path + "." + field, errors);
        if (minimum == null || maximum == null) {
            return;
        }
        // Ordered means minimum <= maximum; an elevation of 15..0 fails here rather than with the
        // mismatch message.
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum) {
            error(errors, path + "." + field, "must be a finite ordered range");
            return;
        }
        // Double.compare treats -0.0 and 0.0 as different, so a minimum written as -0.0 is
        // reported as a mismatch.
        if (Double.compare(minimum, expectedMinimum) != 0 || Double.compare(maximum, expectedMaximum) != 0) {
            error(errors, path + "." + field, mismatchMessage);
        }
    }

    /**
     * At zero elevation the muzzle must be level with the pivot, that is, share its Y (index 1)
     * coordinate. Pivot [0, 1.5, 0] with muzzle [0, 1.5, 2] passes; a muzzle Y of 2.0 fails.
     */
    private static void validateFlatZeroElevation(JsonObject weapon, String path, List<Violation> errors) {
        // Throwaway lists keep a missing or mistyped pivot or muzzle from being reported twice,
        // since vector has already reported it.
        JsonArray pivot = requiredArray(weapon, "pivot", path, new ArrayList<>());
        JsonArray muzzle = requiredArray(weapon, "muzzle", path, new ArrayList<>());
        // Returns without a violation whenever either vector lacks three entries or either Y is
        // not numeric.
        if (pivot.size() != 3 || muzzle.size() != 3) {
            return;
        }
        JsonElement pivotY = pivot.get(1);
        JsonElement muzzleY = muzzle.get(1);
        if (!pivotY.isJsonPrimitive()
                || !pivotY.getAsJsonPrimitive().isNumber()
                || !muzzleY.isJsonPrimitive()
                || !muzzleY.getAsJsonPrimitive().isNumber()) {
            return;
        }
        double pivotYValue = pivotY.getAsDouble();
        double muzzleYValue = muzzleY.getAsDouble();
        // The exact comparison means any difference in Y, however small, is reported against the
        // pivot path.
        if (!Double.isFinite(pivotYValue)
                || !Double.isFinite(muzzleYValue)
                || Double.compare(pivotYValue, muzzleYValue) != 0) {
            error(errors, path + ".pivot", "weapon zero elevation must be flat with muzzle Y");
        }
    }

    /**
     * Each lifecycle policy must be a non-blank string; the values themselves are not restricted.
     */
    private void validateLifecycle(JsonObject lifecycle, List<Violation> errors) {
        for (String field : List.of(
                "snapshot_policy",
                "player_additions",
                "block_entities",
                "placement_transaction",
                "terminal_cleanup",
                "persistence_migrations"
        )) {
            requiredString(lifecycle, field, "$.lifecycle", errors);
        }
    }

    private void validatePackaging(JsonObject packaging, List<Violation> errors) {
        resourceId(packaging, "item_id", "$.packaging", errors);
        resourceId(packaging, "recipe_resource", "$.packaging", errors);
        requiredString(packaging, "creative_tab_policy", "$.packaging", errors);
        requiredString(packaging, "localization_key", "$.packaging", errors);
        resourceId(packaging, "model_resource", "$.packaging", errors);
        requiredString(packaging, "renderer_family", "$.packaging", errors);
    }

    /**
     * Ties each stateful cell to a storage ID declared under storage; validate calls it last, so
     * storageIds is complete.
     */
    private void validateStatefulBindings(JsonObject composition, Set<String> storageIds, List<Violation> errors) {
        // Returns silently because validateComposition has already reported a missing or non-array
        // stateful_cells.
        if (!composition.has("stateful_cells") || !composition.get("stateful_cells").isJsonArray()) {
            return;
        }
        JsonArray cells = composition.getAsJsonArray("stateful_cells");
        for (int index = 0; index < cells.size(); index++) {
            String path = "$.composition.stateful_cells[" + index + "]";
            JsonObject cell = objectAt(cells, index, path, errors);
            requiredString(cell, "cell_id", path, errors);
            String storageId = resourceId(cell, "storage_id", path, errors);
            // Any non-blank storage_id, well-formed or not, is looked up, so an ID that fails the
            // format check can also be reported as unbound when no storage entry declares it.
            if (storageId != null && !storageIds.contains(storageId)) {
                error(errors, path + ".storage_id", "unbound stateful container " + storageId);
            }
        }
    }

    /**
     * On a missing or non-object field, records a violation and returns a new empty object, so
     * callers can keep reading fields; each of those then reports as missing.
     */
    private static JsonObject requiredObject(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonObject()) {
            error(errors, path + "." + field, "must be an object");
            return new JsonObject();
        }
        return value.getAsJsonObject();
    }

    /**
     * Same pattern as requiredObject: the empty array returned on failure makes loops over it run
     * zero times.
     */
    private static JsonArray requiredArray(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonArray()) {
            error(errors, path + "." + field, "must be an array");
            return new JsonArray();
        }
        return value.getAsJsonArray();
    }

    /**
     * Lets array loops treat a non-object element as an object with no fields, so its required
     * fields are reported under the element's path.
     */
    private static JsonObject objectAt(JsonArray array, int index, String path, List<Violation> errors) {
        JsonElement value = array.get(index);
        if (!value.isJsonObject()) {
            error(errors, path, "must be an object");
            return new JsonObject();
        }
        return value.getAsJsonObject();
    }

    /**
     * Absent fields, non-string values such as numbers, and whitespace-only strings all fail. The
     * null return tells callers to skip further checks on the value.
     */
    private static String requiredString(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank()) {
            error(errors, path + "." + field, "must be a non-blank string");
            return null;
        }
        return value.getAsString();
    }

    /**
     * Returns the string even when it fails ResourceIds.isValid, so callers still use it for
     * duplicate and reference checks; only a missing or blank value gives null.
     */
    private static String resourceId(JsonObject parent, String field, String path, List<Violation> errors) {
        String value = requiredString(parent, field, path, errors);
        if (value != null && !ResourceIds.isValid(value)) {
            error(errors, path + "." + field, "must be a stable namespaced resource ID");
        }
        return value;
    }

    /**
     * Compares exactly and case-sensitively; a missing value gets only the requiredString
     * violation.
     */
    private static void exactString(
            JsonObject parent,
            String field,
            String path,
            String expected,
            List<Violation> errors
    ) {
        String value = requiredString(parent, field, path, errors);
        if (value != null && !expected.equals(value)) {
            error(errors, path + "." + field, "unsupported value " + value + "; expected " + expected);
        }
    }

    private static void sha256(JsonObject parent, String field, String path, List<Violation> errors) {
        String value = requiredString(parent, field, path, errors);
        // Requires exactly 64 hex digits in either case, with no prefix or separators.
        if (value != null && !value.matches("[0-9A-Fa-f]{64}")) {
            error(errors, path + "." + field, "must be a 64-character SHA-256");
        }
    }

    /**
     * Returns the parsed value even when it is zero or negative, so a non-null result does not
     * mean the value was accepted.
     */
    private static Integer positiveInt(JsonObject parent, String field, String path, List<Violation> errors) {
        Integer value = integer(parent, field, path, errors);
        if (value != null && value <= 0) {
            error(errors, path + "." + field, "must be positive");
        }
        return value;
    }

    private static Integer nonNegativeInt(JsonObject parent, String field, String path, List<Violation> errors) {
        Integer value = integer(parent, field, path, errors);
        if (value != null && value < 0) {
            error(errors, path + "." + field, "must be non-negative");
        }
        return value;
    }

    /**
     * Accepts any JSON number whose value is a whole number within int range: 3.0 gives 3, while
     * 2.5 and 3000000000 are both reported with "must be an integer in range".
     */
    private static Integer integer(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            error(errors, path + "." + field, "must be an integer");
            return null;
        }
        try {
            return value.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            error(errors, path + "." + field, "must be an integer in range");
            return null;
        }
    }

    /**
     * Any JSON number is accepted, fractional or not; finiteness and range are left to callers.
     */
    private static Double requiredNumber(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonElement value = parent.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            error(errors, path + "." + field, "must be numeric");
            return null;
        }
        return value.getAsDouble();
    }

    /**
     * A missing field yields two violations, "must be an array" and then the coordinate count,
     * because the empty array returned has size 0. Elements are only checked when there are
     * exactly three.
     */
    private static void vector(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonArray vector = requiredArray(parent, field, path, errors);
        if (vector.size() != 3) {
            error(errors, path + "." + field, "must contain exactly three coordinates");
            return;
        }
        for (int index = 0; index < vector.size(); index++) {
            JsonElement value = vector.get(index);
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                error(errors, path + "." + field + "[" + index + "]", "must be numeric");
            }
        }
    }

    /**
     * A missing bounds object reports itself, then both its min and max vectors.
     */
    private static void bounds(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonObject bounds = requiredObject(parent, field, path, errors);
        vector(bounds, "min", path + "." + field, errors);
        vector(bounds, "max", path + "." + field, errors);
    }

    /**
     * Null IDs are skipped because requiredString has already reported them. The first occurrence
     * is kept, and each later repeat is reported at its own path.
     */
    private static void addUnique(
            String id,
            Set<String> ids,
            String path,
            String kind,
            List<Violation> errors
    ) {
        if (id != null && !ids.add(id)) {
            error(errors, path, "duplicate " + kind + " identity " + id);
        }
    }

    /**
     * The catalog is asked only when both an ID and a version integer were read. A zero or
     * negative version still reaches it, because positiveInt returns the value after reporting it.
     */
    private void validateProvider(JsonObject object, String path, String kind, List<Violation> errors) {
        String providerId = resourceId(object, "provider_id", path, errors);
        Integer version = positiveInt(object, "provider_version", path, errors);
        if (providerId != null && version != null
                && !providers.supports(kind, providerId, version)) {
            error(errors, path + ".provider_id",
                    "unsupported " + kind + " provider " + providerId + "@" + version);
        }
    }

    /**
     * Each entry is checked on two counts, so one bad entry can give two violations at the same
     * path: a role key with characters other than lower-case letters, digits, "_", "." and "-",
     * and a value that is not a string resource ID. An empty map passes.
     */
    private static void resourceMap(JsonObject parent, String field, String path, List<Violation> errors) {
        JsonObject resources = requiredObject(parent, field, path, errors);
        for (Map.Entry<String, JsonElement> entry : resources.entrySet()) {
            if (!entry.getKey().matches("[a-z0-9_.-]+")) {
                error(errors, path + "." + field + "." + entry.getKey(), "semantic resource role must be stable lower-case ASCII");
            }
            if (!entry.getValue().isJsonPrimitive()
                    || !entry.getValue().getAsJsonPrimitive().isString()
                    || !ResourceIds.isValid(entry.getValue().getAsString())) {
                error(errors, path + "." + field + "." + entry.getKey(), "must be a stable namespaced resource ID");
            }
        }
    }

    /**
     * Only appends; validate sorts the whole list once at the end.
     */
    private static void error(List<Violation> errors, String path, String message) {
        errors.add(new Violation(path, message));
    }
}
