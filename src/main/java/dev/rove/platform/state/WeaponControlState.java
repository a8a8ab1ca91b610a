/*
 * Holds the persisted weapon-control component: the active fire group, each fire group's elevation
 * in whole millidegrees, and per weapon the tick at which its cooldown ends. The compact
 * constructor validates and normalises every instance. decode parses a canonical JSON payload into
 * one, and canonicalPayloadJson writes it back out. capture reads both runtime controllers into a
 * state, and restore pushes a state into them, rolling both back if the cooldown half is refused.
 */
package dev.rove.platform.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.rove.platform.CanonicalJson;
import dev.rove.platform.ResourceIds;
import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.RuntimeWeaponFireControl;
import dev.rove.platform.runtime.WeaponFireGroup;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public record WeaponControlState(
        String activeFireGroupId,
        Map<String, Integer> elevationMillidegrees,
        Map<String, Long> cooldownReadyTicks
) {
    public static final String COMPONENT_ID = "rove:weapon_control";
    public static final int STATE_VERSION = 1;
    /**
     * In millidegrees, so the allowed elevation range is 0 to 15 degrees inclusive.
     */
    public static final int MIN_ELEVATION_MILLIDEGREES = 0;
    public static final int MAX_ELEVATION_MILLIDEGREES = 15_000;
    /**
     * decode requires the payload object to have exactly these keys, no more and no fewer.
     */
    private static final Set<String> PAYLOAD_FIELDS = Set.of(
            "active_fire_group_id", "elevation_millidegrees", "cooldown_ready_ticks"
    );
    private static final Set<String> FIRE_GROUP_IDS = Set.of(
            WeaponFireGroup.PORT.stableId(), WeaponFireGroup.STARBOARD.stableId()
    );

    public WeaponControlState {
        // Rejects an active group id that fromStableId does not resolve to a fire group.
        if (WeaponFireGroup.fromStableId(activeFireGroupId).isEmpty()) {
            throw new IllegalArgumentException("unknown active fire group");
        }
        Objects.requireNonNull(elevationMillidegrees, "weapon elevations");
        // Equality with the two-element set means a missing or extra group key fails.
        if (!elevationMillidegrees.keySet().equals(FIRE_GROUP_IDS)) {
            throw new IllegalArgumentException(
                    "weapon elevations must contain every stable fire group"
            );
        }
        // Both maps are re-collected through a TreeMap so they end up in sorted key order whatever
        // the input order. They are then stored as unmodifiable copies that later changes to the
        // caller's map cannot reach.
        TreeMap<String, Integer> elevations = new TreeMap<>();
        for (Map.Entry<String, Integer> entry : elevationMillidegrees.entrySet()) {
            Integer value = entry.getValue();
            if (value == null
                    || value < MIN_ELEVATION_MILLIDEGREES
                    || value > MAX_ELEVATION_MILLIDEGREES) {
                throw new IllegalArgumentException(
                        "weapon elevation is outside the shared envelope"
                );
            }
            elevations.put(entry.getKey(), value);
        }
        elevationMillidegrees = Collections.unmodifiableMap(new LinkedHashMap<>(elevations));

        Objects.requireNonNull(cooldownReadyTicks, "weapon cooldowns");
        TreeMap<String, Long> cooldowns = new TreeMap<>();
        for (Map.Entry<String, Long> entry : cooldownReadyTicks.entrySet()) {
            // Each cooldown key must be a valid resource id with a non-negative tick. An empty
            // cooldown map is allowed.
            if (!ResourceIds.isValid(entry.getKey())
                    || entry.getValue() == null
                    || entry.getValue() < 0L) {
                throw new IllegalArgumentException("invalid stable weapon cooldown");
            }
            cooldowns.put(entry.getKey(), entry.getValue());
        }
        cooldownReadyTicks = Collections.unmodifiableMap(new LinkedHashMap<>(cooldowns));
    }

    public static WeaponControlState decode(
            String canonicalPayloadJson,
            Set<String> allowedWeaponIds
    ) {
        Objects.requireNonNull(allowedWeaponIds, "available weapon identities");
        // After parsing, re-canonicalising the tree must reproduce the input exactly. Any text
        // that CanonicalJson would render differently is refused rather than normalised.
        JsonElement parsed = JsonParser.parseString(
                Objects.requireNonNull(canonicalPayloadJson, "weapon-control payload")
        );
        if (!parsed.isJsonObject()
                || !CanonicalJson.canonicalize(parsed).equals(canonicalPayloadJson)) {
            throw new IllegalArgumentException("weapon-control payload must be a canonical object");
        }
        JsonObject payload = parsed.getAsJsonObject();
        if (!payload.keySet().equals(PAYLOAD_FIELDS)) {
            throw new IllegalArgumentException("invalid weapon-control payload fields");
        }
        // Only value types are checked here. Elevation ranges and fire-group keys are enforced by
        // the constructor.
        String active = requiredString(payload, "active_fire_group_id");
        Map<String, Integer> elevations = requiredIntegerMap(
                requiredObject(payload, "elevation_millidegrees")
        );
        Map<String, Long> cooldowns = requiredLongMap(requiredObject(payload, "cooldown_ready_ticks"));
        // Cooldown ids must also be among the caller's allowed weapons. Only decode applies this
        // check; capture does not.
        if (!allowedWeaponIds.containsAll(cooldowns.keySet())) {
            throw new IllegalArgumentException("unknown cooldown weapon identity");
        }
        return new WeaponControlState(active, elevations, cooldowns);
    }

    /**
     * Builds the three fields decode requires and runs them through the same canonicalize call
     * that decode compares against.
     */
    public String canonicalPayloadJson() {
        JsonObject payload = new JsonObject();
        payload.addProperty("active_fire_group_id", activeFireGroupId);
        JsonObject cooldowns = new JsonObject();
        cooldownReadyTicks.forEach(cooldowns::addProperty);
        payload.add("cooldown_ready_ticks", cooldowns);
        JsonObject elevations = new JsonObject();
        elevationMillidegrees.forEach(elevations::addProperty);
        payload.add("elevation_millidegrees", elevations);
        return CanonicalJson.canonicalize(payload);
    }

    public static WeaponControlState capture(
            RuntimeWeaponControl control,
            RuntimeWeaponFireControl<?> fireControl
    ) {
        Objects.requireNonNull(control, "runtime weapon control");
        Objects.requireNonNull(fireControl, "runtime weapon fire control");
        // Runtime elevations in degrees are converted to exact millidegrees, so 12.5 becomes 12500
        // while 12.3456 fails in toMillidegrees. The constructor then applies the 0 to 15000
        // range.
        return new WeaponControlState(
                control.activeGroup().stableId(),
                Map.of(
                        WeaponFireGroup.PORT.stableId(),
                        toMillidegrees(control.elevationDegrees(WeaponFireGroup.PORT)),
                        WeaponFireGroup.STARBOARD.stableId(),
                        toMillidegrees(control.elevationDegrees(WeaponFireGroup.STARBOARD))
                ),
                fireControl.cooldownSnapshot()
        );
    }

    public boolean restore(
            RuntimeWeaponControl control,
            RuntimeWeaponFireControl<?> fireControl
    ) {
        Objects.requireNonNull(control, "runtime weapon control");
        Objects.requireNonNull(fireControl, "runtime weapon fire control");
        // Both controllers are snapshotted before any change so a later failure can be undone.
        RuntimeWeaponControl.Snapshot previousControl = control.snapshot();
        Map<String, Long> previousCooldowns = fireControl.cooldownSnapshot();
        // Millidegrees go back to degrees by dividing by 1000; for example, 12500 becomes 12.5.
        RuntimeWeaponControl.Snapshot replacement = new RuntimeWeaponControl.Snapshot(
                activeFireGroupId,
                elevationMillidegrees.get(WeaponFireGroup.PORT.stableId()) / 1000.0,
                elevationMillidegrees.get(WeaponFireGroup.STARBOARD.stableId()) / 1000.0
        );
        // If the control refuses the replacement, no cooldowns have been touched yet, so it
        // returns false without a rollback.
        if (!control.restore(replacement)) {
            return false;
        }
        if (fireControl.restoreCooldowns(cooldownReadyTicks)) {
            return true;
        }
        // The cooldowns were refused after the control had already been replaced, so both are put
        // back to their earlier snapshots before reporting failure. The results of these rollback
        // calls are not checked.
        control.restore(previousControl);
        fireControl.restoreCooldowns(previousCooldowns);
        return false;
    }

    private static int toMillidegrees(double degrees) {
        if (!Double.isFinite(degrees)) {
            throw new IllegalArgumentException("weapon elevation must be finite");
        }
        double scaled = degrees * 1000.0;
        // Rejects a scaled value that is not a whole number or does not fit an int, so the cast
        // below cannot truncate or overflow.
        if (scaled != Math.rint(scaled)
                || scaled < Integer.MIN_VALUE
                || scaled > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("weapon elevation is not exact millidegrees");
        }
        return (int) scaled;
    }

    private static JsonObject requiredObject(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || !value.isJsonObject()) {
            throw new IllegalArgumentException("weapon-control field must be an object " + field);
        }
        return value.getAsJsonObject();
    }

    private static String requiredString(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // The pattern match also rejects a missing field, because a null value is not a
        // JsonPrimitive.
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new IllegalArgumentException("weapon-control field must be a string " + field);
        }
        return primitive.getAsString();
    }

    private static Map<String, Integer> requiredIntegerMap(JsonObject object) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // intValueExact throws ArithmeticException for fractional or out-of-range numbers such
            // as 1.5 or 3000000000. Such values fail with that exception rather than
            // IllegalArgumentException.
            result.put(entry.getKey(), exactNumber(entry.getValue()).intValueExact());
        }
        return result;
    }

    private static Map<String, Long> requiredLongMap(JsonObject object) {
        Map<String, Long> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Same exactness rule against the long range, for cooldown ticks.
            result.put(entry.getKey(), exactNumber(entry.getValue()).longValueExact());
        }
        return result;
    }

    private static BigDecimal exactNumber(JsonElement value) {
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            throw new IllegalArgumentException("weapon-control map value must be an integer");
        }
        try {
            // Reads the primitive's text so the value never passes through a double. The catch
            // covers number text that BigDecimal cannot parse, such as a non-finite value.
            return new BigDecimal(primitive.getAsString());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("weapon-control map value must be finite", exception);
        }
    }
}
