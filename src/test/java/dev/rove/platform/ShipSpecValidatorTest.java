/*
 * Each test loads the bundled sloop specification and breaks one rule by editing the parsed JSON
 * in place. It then expects ShipSpecValidator both to report a violation at an exact
 * JSONPath-style location and to throw from requireValid. The spec is read from the resource again
 * on each call, so one test's edit cannot reach another test.
 */
package dev.rove.platform;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ShipSpecValidatorTest {
    private final ShipSpecValidator validator = new ShipSpecValidator();

    @Test
    void unsupportedProviderIsRefused() throws IOException {
        // Raising provider_version is reported under the provider_id path, not under
        // provider_version.
        assertRefused(spec -> behavior(spec, "health").addProperty("provider_version", 2),
                "$.behavior.health.provider_id");
    }

    @Test
    void secondHelmIsRefused() throws IOException {
        // Giving a second station the helm role is reported against the whole stations array,
        // because the rule concerns the roster as a whole.
        assertRefused(spec -> station(spec, 1).addProperty("role", "helm"), "$.stations");
    }

    @Test
    void legacyCastoffCapabilityIsRefused() throws IOException {
        // The appended capability lands at index 3, so the sloop's first station must already list
        // exactly three capabilities.
        assertRefused(spec -> station(spec, 0).getAsJsonArray("capabilities").add("castoff"),
                "$.stations[0].capabilities[3]");
    }

    @Test
    void weaponTraverseIsRefused() throws IOException {
        // Setting a traverse maximum is reported on the traverse object itself.
        assertRefused(spec -> weapon(spec, 0).getAsJsonObject("traverse").addProperty("maximum", 5),
                "$.weapons[0].traverse");
    }

    @Test
    void oneSidedBatteryIsRefused() throws IOException {
        // Moving one weapon's fire group is reported against the whole weapons array.
        assertRefused(spec -> weapon(spec, 1).addProperty("fire_group", "port"), "$.weapons");
    }

    @Test
    void overlappingStorageIsRefused() throws IOException {
        // Starting the second interface at slot 0 makes it overlap the first interface's slots.
        assertRefused(spec -> spec.getAsJsonObject("storage").getAsJsonArray("interfaces").get(1)
                .getAsJsonObject().addProperty("slot_start", 0), "$.storage.interfaces[1]");
    }

    @Test
    void unnamespacedShipIdIsRefused() throws IOException {
        // An id without a namespace, such as "sloop", is refused.
        assertRefused(spec -> spec.addProperty("ship_id", "sloop"), "$.ship_id");
    }

    private void assertRefused(Consumer<JsonObject> breakRule, String path) throws IOException {
        JsonObject spec = spec("sloop");
        breakRule.accept(spec);
        // The message supplier runs validate again only when the assertion fails, so that it can
        // list every violation found.
        assertTrue(validator.validate(spec).stream().anyMatch(violation -> violation.path().equals(path)),
                () -> "expected a violation at " + path + " in " + validator.validate(spec));
        // Reporting a violation is not enough: requireValid must also throw
        // IllegalArgumentException for the same spec.
        assertThrows(IllegalArgumentException.class, () -> validator.requireValid(spec));
    }

    private static JsonObject behavior(JsonObject spec, String component) {
        return spec.getAsJsonObject("behavior").getAsJsonObject(component);
    }

    private static JsonObject station(JsonObject spec, int index) {
        return spec.getAsJsonArray("stations").get(index).getAsJsonObject();
    }

    private static JsonObject weapon(JsonObject spec, int index) {
        JsonArray weapons = spec.getAsJsonArray("weapons");
        return weapons.get(index).getAsJsonObject();
    }

    private static JsonObject spec(String ship) throws IOException {
        // The spec must exist on the test classpath under this path; readAllBytes reads the whole
        // resource before it is parsed.
        try (InputStream stream = ShipSpecValidatorTest.class.getResourceAsStream(
                "/data/rove/platform/ship/" + ship + ".json")) {
            return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
