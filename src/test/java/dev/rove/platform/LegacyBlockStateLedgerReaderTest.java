/*
 * Reads a two-cell chest ledger through LegacyBlockStateLedgerReader, using a stub definition
 * source that knows only the chest block. The first ledger cell lists all three chest properties.
 * The second lists none and has an entry in COMPLETIONS, so its properties must come from that
 * declared completion. The test expects the composition's first cell to carry the north-facing
 * completion, not the east facing of the first ledger entry. It therefore depends on the
 * composition placing the (-3, 4, -9) cell first.
 */
package dev.rove.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

// The refusals run in the O3 audit suites (CurrentFleetCompositionAudit); the fleet ledgers it reads declare no
// completions, so only this case fills a cell from its declared completion.
class LegacyBlockStateLedgerReaderTest {
    /**
     * The second placement has an empty properties object, which leaves it to be filled by the
     * completion below.
     */
    private static final String LEDGER = "{\"schema\":\"rove-blockstate-ledger/1\",\"ship\":\"Galleon\","
            + "\"target\":{\"minecraft\":\"26.1.2\",\"neoforge\":\"26.1.2.94\"},\"placements\":["
            + "{\"x\":1,\"y\":2,\"z\":3,\"block\":\"minecraft:chest\",\"properties\":{\"facing\":\"east\","
            + "\"type\":\"single\",\"waterlogged\":\"false\"},\"role\":\"CHEST\",\"source_ref\":\"r\"},"
            + "{\"x\":-3,\"y\":4,\"z\":-9,\"block\":\"minecraft:chest\",\"properties\":{},\"role\":\"CHEST\","
            + "\"source_ref\":\"r\"}]}";
    /**
     * Completions are keyed "x:y:z", matching the second placement's coordinates.
     */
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
                // Any block id other than the chest is refused as unknown.
                throw new IllegalArgumentException("unknown target-engine block " + blockId);
            }
            // The allowed values for each property, followed by the default values.
            return new Definition(blockId, Map.of("facing", Set.of("north", "east", "south", "west"),
                    "type", Set.of("single", "left", "right"), "waterlogged", Set.of("true", "false")),
                    Map.of("facing", "north", "type", "single", "waterlogged", "false"));
        }
    };

    @Test
    void completeLedgerReadsWithDeclaredCompletions() {
        // The ledger is read against the expected ship name, the target engine versions, the stub
        // definitions, an empty set and the completions.
        CanonicalComposition composition = new LegacyBlockStateLedgerReader().read(
                JsonParser.parseString(LEDGER).getAsJsonObject(), "Galleon", "26.1.2", "26.1.2.94", DEFINITIONS,
                Set.of(), COMPLETIONS);
        // The ship name "Galleon" comes back lower-cased and namespaced as "rove:galleon".
        assertEquals("rove:galleon", composition.shipId());
        assertEquals(Map.of("facing", "north", "type", "single", "waterlogged", "false"),
                composition.cells().getFirst().properties());
    }
}
