package dev.rove.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class LegacyBlockStateLedgerReaderTest {
    private static final String LEDGER = "{\"schema\":\"rove-blockstate-ledger/1\",\"ship\":\"Galleon\","
            + "\"target\":{\"minecraft\":\"26.1.2\",\"neoforge\":\"26.1.2.94\"},\"placements\":["
            + "{\"x\":1,\"y\":2,\"z\":3,\"block\":\"minecraft:chest\",\"properties\":{\"facing\":\"east\","
            + "\"type\":\"single\",\"waterlogged\":\"false\"},\"role\":\"CHEST\",\"source_ref\":\"r\"},"
            + "{\"x\":-3,\"y\":4,\"z\":-9,\"block\":\"minecraft:chest\",\"properties\":{},\"role\":\"CHEST\","
            + "\"source_ref\":\"r\"}]}";
    private static final Map<String, Map<String, String>> COMPLETIONS = Map.of(
            "-3:4:-9", Map.of("facing", "north", "type", "single", "waterlogged", "false"));
    private static final BlockStateDefinitionAccess DEFINITIONS = new BlockStateDefinitionAccess() {
        @Override
        public String targetId() {
            return "minecraft:26.1.2/neoforge:26.1.2.94";
        }

        @Override
        public Definition requireDefinition(String blockId) {
            if (!blockId.equals("minecraft:chest")) {
                throw new IllegalArgumentException("unknown target-engine block " + blockId);
            }
            return new Definition(blockId, Map.of("facing", Set.of("north", "east", "south", "west"),
                    "type", Set.of("single", "left", "right"), "waterlogged", Set.of("true", "false")),
                    Map.of("facing", "north", "type", "single", "waterlogged", "false"));
        }
    };

    @Test
    void completeLedgerReadsWithDeclaredCompletions() {
        CanonicalComposition composition = read(ledger -> { }, COMPLETIONS);
        assertEquals("rove:galleon", composition.shipId());
        assertEquals(Map.of("facing", "north", "type", "single", "waterlogged", "false"),
                composition.cells().getFirst().properties());
    }

    @Test
    void incompleteCellIsRefused() {
        assertRefused(ledger -> { }, Map.of(), "missing complete properties");
    }

    @Test
    void completionThatDriftsFromTheTargetDefaultIsRefused() {
        assertRefused(ledger -> { }, Map.of("-3:4:-9", Map.of("facing", "south", "type", "single",
                "waterlogged", "false")), "target-default drift");
    }

    @Test
    void unknownPropertyAndIllegalValueAreRefused() {
        assertRefused(ledger -> first(ledger).addProperty("lit", "true"), COMPLETIONS, "unknown property");
        assertRefused(ledger -> first(ledger).addProperty("facing", "up"), COMPLETIONS, "illegal value");
    }

    @Test
    void duplicateCoordinateIsRefused() {
        assertRefused(ledger -> ledger.getAsJsonArray("placements").add(
                ledger.getAsJsonArray("placements").get(0).deepCopy()), COMPLETIONS, "duplicate composition coordinate");
    }

    @Test
    void identityDriftIsRefused() {
        assertRefused(ledger -> ledger.addProperty("ship", "Brig"), COMPLETIONS, "ship mismatch");
        assertRefused(ledger -> ledger.getAsJsonObject("target").addProperty("minecraft", "0.0"), COMPLETIONS,
                "minecraft mismatch");
    }

    private static JsonObject first(JsonObject ledger) {
        return ledger.getAsJsonArray("placements").get(0).getAsJsonObject().getAsJsonObject("properties");
    }

    private static void assertRefused(Consumer<JsonObject> change, Map<String, Map<String, String>> completions,
            String message) {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> read(change, completions));
        assertTrue(refused.getMessage().contains(message), refused.getMessage());
    }

    private static CanonicalComposition read(Consumer<JsonObject> change, Map<String, Map<String, String>> completions) {
        JsonObject ledger = JsonParser.parseString(LEDGER).getAsJsonObject();
        change.accept(ledger);
        return new LegacyBlockStateLedgerReader().read(ledger, "Galleon", "26.1.2", "26.1.2.94", DEFINITIONS,
                Set.of(), completions);
    }
}
