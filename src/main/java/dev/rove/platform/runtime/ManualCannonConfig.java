/*
 * Turns a weapon's canonical JSON configuration into validated manual cannon settings and builds
 * the default JSON. decode first checks the provider id and version, then requires the parsed
 * object to have exactly the six expected keys. It reads each value through a typed helper, and
 * the record constructor checks ranges and the fixed string values. Failures surface as
 * IllegalArgumentException. canonicalDefaults goes through the same constructor, so its values
 * pass the same checks decode applies.
 */
package dev.rove.platform.runtime;

import com.google.gson.JsonObject;

import dev.rove.platform.CanonicalJson;

import java.util.Set;

/** Strict decoder of the {@code rove:manual_cannon} v1 configuration and its defaults. */
public record ManualCannonConfig(int cooldownTicks, double launchPower, double inaccuracy,
        int projectileLifetimeTicks, String activationPolicy, String ammunitionCommit) {
    private static final Set<String> FIELDS = Set.of(
            "cooldown_ticks", "launch_power", "inaccuracy", "projectile_lifetime_ticks",
            "activation_policy", "ammunition_commit");

    public ManualCannonConfig {
        // Both tick counts must be positive, launch power finite and positive, and inaccuracy
        // finite and at least zero; each string must equal its single allowed value.
        if (cooldownTicks <= 0 || !Double.isFinite(launchPower) || launchPower <= 0D
                || !Double.isFinite(inaccuracy) || inaccuracy < 0D
                || projectileLifetimeTicks <= 0
                || !"assigned_station_or_helm".equals(activationPolicy)
                || !"atomic".equals(ammunitionCommit))
            throw new IllegalArgumentException("invalid manual cannon configuration");
    }

    public static ManualCannonConfig decode(RuntimeWeaponDefinition weapon) {
        if (weapon == null || !"rove:manual_cannon".equals(weapon.providerId())
                || weapon.providerVersion() != 1)
            throw new IllegalArgumentException("unsupported manual cannon provider");
        var parsed = CanonicalJson.parse(weapon.canonicalConfigurationJson());
        // Set equality rejects both a missing key and an extra key, before any value is read.
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().keySet().equals(FIELDS))
            throw new IllegalArgumentException("invalid manual cannon configuration fields");
        var object = parsed.getAsJsonObject();
        try {
            return new ManualCannonConfig(
                    requiredPositiveInt(object, "cooldown_ticks"),
                    requiredDouble(object, "launch_power"),
                    requiredDouble(object, "inaccuracy"),
                    requiredPositiveInt(object, "projectile_lifetime_ticks"),
                    requiredString(object, "activation_policy"),
                    requiredString(object, "ammunition_commit"));
        } catch (RuntimeException exception) {
            // The helpers' and the constructor's own exception is rethrown as it is; any other
            // runtime failure is wrapped with that same message and kept as the cause.
            if (exception instanceof IllegalArgumentException
                    && "invalid manual cannon configuration".equals(exception.getMessage()))
                throw exception;
            throw new IllegalArgumentException("invalid manual cannon configuration", exception);
        }
    }

    /** Builds the canonical default configuration JSON for the given launch power and inaccuracy. */
    public static String canonicalDefaults(double launchPower, double inaccuracy) {
        // Cooldown 30 and lifetime 100 ticks are fixed, and an invalid launch power or inaccuracy
        // throws here before any JSON is built.
        var defaults = new ManualCannonConfig(30, launchPower, inaccuracy, 100,
                "assigned_station_or_helm", "atomic");
        var object = new JsonObject();
        object.addProperty("cooldown_ticks", defaults.cooldownTicks());
        object.addProperty("launch_power", defaults.launchPower());
        object.addProperty("inaccuracy", defaults.inaccuracy());
        object.addProperty("projectile_lifetime_ticks", defaults.projectileLifetimeTicks());
        object.addProperty("activation_policy", defaults.activationPolicy());
        object.addProperty("ammunition_commit", defaults.ammunitionCommit());
        return CanonicalJson.canonicalize(object);
    }

    private static int requiredPositiveInt(JsonObject object, String field) {
        var value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("invalid manual cannon configuration");
        var number = value.getAsDouble();
        // Accepts whole numbers from 1 to Integer.MAX_VALUE: 30.0 gives 30, while 30.5, 0 and 3e9
        // are rejected.
        if (!Double.isFinite(number) || number <= 0D || number != Math.rint(number)
                || number > Integer.MAX_VALUE)
            throw new IllegalArgumentException("invalid manual cannon configuration");
        return (int) number;
    }

    private static double requiredDouble(JsonObject object, String field) {
        var value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("invalid manual cannon configuration");
        // Out-of-range literals parse to infinity and are rejected.
        var number = value.getAsDouble();
        // Range rules, such as positive launch power, are left to the record constructor.
        if (!Double.isFinite(number))
            throw new IllegalArgumentException("invalid manual cannon configuration");
        return number;
    }

    private static String requiredString(JsonObject object, String field) {
        var value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new IllegalArgumentException("invalid manual cannon configuration");
        // Only JSON strings pass, so a number is refused even though getAsString could convert it;
        // the constructor checks the allowed value.
        return value.getAsString();
    }
}
