/*
 * Audits the fleet's bundled block-state ledgers against one target engine's block definitions and
 * returns a JSON report. run resolves the engine's version pair and then dispatches on the suite
 * name. The standard suite loads each ledger, reads it through LegacyBlockStateLedgerReader with
 * that ship's property completions, checks the cell count, and records SHA-256 fingerprints. The
 * adversarial suites corrupt deep copies of the first ledger, a synthetic probe, or a wrapped
 * definition access, and each read must fail with an IllegalArgumentException carrying an expected
 * phrase. Any unmet expectation throws AssertionError, so a returned report always says PASS.
 */
package dev.rove.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads and fingerprints the current research fleet. */
public final class CurrentFleetCompositionAudit {

    /**
     * Each entry pairs a ship with its ledger resource and the cell count its composition must
     * have. Order matters: getFirst() is the Sloop, which both adversarial suites use as their
     * base ledger.
     */
    private static final List<FleetInput> INPUTS = List.of(
            new FleetInput(
                    "Sloop",
                    "sloop_axiom_r1_blockstate_ledger.json",
                    409),
            new FleetInput(
                    "Brig",
                    "brig_axiom_r1_blockstate_ledger.json",
                    1172),
            new FleetInput(
                    "Galleon",
                    "galleon_axiom_r1_blockstate_ledger.json",
                    2893));

    public JsonObject run(
            String suite,
            BlockStateDefinitionAccess definitions) {
        // An unsupported engine ID throws IllegalArgumentException here, before any ledger is
        // loaded or any report field is written.
        Target target = target(definitions.targetId());
        JsonObject report = new JsonObject();
        report.addProperty("schema", "rove-m2-composition-audit/1");
        report.addProperty("suite", suite);
        report.addProperty("target", definitions.targetId());
        // An unknown suite name throws rather than producing an empty report.
        JsonArray results = switch (suite) {
            case "standard" -> standard(target, definitions);
            case "property-adversarial" -> propertyAdversarial(target, definitions);
            case "identity-adversarial" -> identityAdversarial(target, definitions);
            default -> throw new IllegalArgumentException(
                    "unknown M2 audit suite " + suite);
        };
        report.add("results", results);
        // The count follows the suite: 3 for standard (one per ship), 6 for property-adversarial
        // and 4 for identity-adversarial.
        report.addProperty("case_count", results.size());
        report.addProperty("status", "PASS");
        return report;
    }

    private JsonArray standard(
            Target target,
            BlockStateDefinitionAccess definitions) {
        JsonArray results = new JsonArray();
        for (FleetInput input : INPUTS) {
            LoadedLedger loaded = load(input);
            CanonicalComposition composition =
                    read(loaded.root(), input, target, definitions);
            // Both ints are boxed to Integer, so equals compares values; for example, the Sloop
            // must read as exactly 409 cells.
            equal(input.cellCount(), composition.cells().size(), input.ship() + " cell count");

            JsonObject result = new JsonObject();
            result.addProperty("ship_id", composition.shipId());
            result.addProperty("cell_count", composition.cells().size());
            result.addProperty(
                    "composition_sha256", composition.sha256());
            // This hashes the exact resource bytes as loaded, kept apart from the composition hash
            // so the two fingerprints can be compared.
            result.addProperty(
                    "source_ledger_sha256",
                    CanonicalJson.sha256(loaded.bytes()));
            // The count is the number of coordinate keys in this ship's completion table.
            JsonObject completionContract = completionContract(input);
            result.addProperty(
                    "property_completion_count", completionContract.size());
            result.addProperty(
                    "property_completion_sha256",
                    CanonicalJson.sha256(completionContract));
            results.add(result);
        }
        return results;
    }

    private JsonArray propertyAdversarial(
            Target target,
            BlockStateDefinitionAccess definitions) {
        // The first property key of the Sloop's first placement drives three cases below. That
        // placement must have at least one property, or iterator().next() throws
        // NoSuchElementException.
        JsonObject base = load(INPUTS.getFirst()).root();
        JsonObject placement = base.getAsJsonArray("placements")
                .get(0).getAsJsonObject();
        String property = placement.getAsJsonObject("properties")
                .keySet().iterator().next();
        JsonArray results = new JsonArray();

        // Every case mutates its own deepCopy, so base stays intact for the cases that follow.
        JsonObject missing = base.deepCopy();
        missing.getAsJsonArray("placements")
                .get(0).getAsJsonObject()
                .getAsJsonObject("properties")
                .remove(property);
        expectFailure(
                () -> read(missing, INPUTS.getFirst(), target, definitions),
                "missing complete properties");
        results.add("missing_property_fails_closed");

        JsonObject unknown = base.deepCopy();
        unknown.getAsJsonArray("placements")
                .get(0).getAsJsonObject()
                .getAsJsonObject("properties")
                .addProperty("not_a_property", "x");
        expectFailure(
                () -> read(unknown, INPUTS.getFirst(), target, definitions),
                "unknown property");
        results.add("unknown_property_fails_closed");

        JsonObject illegal = base.deepCopy();
        // addProperty on an existing key replaces its value, so this keeps the property present
        // but sets it to a value outside its legal set.
        illegal.getAsJsonArray("placements")
                .get(0).getAsJsonObject()
                .getAsJsonObject("properties")
                .addProperty(property, "not_a_value");
        expectFailure(
                () -> read(illegal, INPUTS.getFirst(), target, definitions),
                "illegal value");
        results.add("illegal_property_value_fails_closed");

        JsonObject unknownBlock = base.deepCopy();
        unknownBlock.getAsJsonArray("placements")
                .get(0).getAsJsonObject()
                .addProperty("block", "rove:not_registered");
        expectFailure(
                () -> read(unknownBlock, INPUTS.getFirst(), target, definitions),
                "unknown target-engine block");
        results.add("unknown_block_fails_closed");

        // The probe holds one chest at -3,4,-9 with an empty property map. The completion below
        // supplies all three chest properties for that coordinate, so any failure comes from the
        // wrapped definitions, not from the ledger.
        JsonObject completionProbe = completionProbe(target);
        Map<String, Map<String, String>> completion = Map.of(
                "-3:4:-9",
                Map.of(
                        "facing", "north",
                        "type", "single",
                        "waterlogged", "false"));
        // This wrapper changes only the chest's facing default to south, while the completion
        // supplies north.
        BlockStateDefinitionAccess driftedDefault =
                replaceChestDefinition(definitions, false, true);
        expectFailure(
                () -> readCompletionProbe(
                        completionProbe, target, driftedDefault, completion),
                "target-default drift");
        results.add("completion_target_default_drift_fails_closed");

        // Facing is removed from both the legal set and the defaults, so the Definition
        // constructor still accepts it. The completion still supplies facing, which the chest
        // definition no longer has.
        BlockStateDefinitionAccess missingDefinition =
                replaceChestDefinition(definitions, true, false);
        expectFailure(
                () -> readCompletionProbe(
                        completionProbe, target, missingDefinition, completion),
                "missing completion definition");
        results.add("completion_missing_definition_fails_closed");
        return results;
    }

    private JsonArray identityAdversarial(
            Target target,
            BlockStateDefinitionAccess definitions) {
        JsonObject base = load(INPUTS.getFirst()).root();
        JsonArray results = new JsonArray();

        // Appending a copy of placement 0 gives two placements with the same x, y and z.
        JsonObject duplicate = base.deepCopy();
        duplicate.getAsJsonArray("placements").add(
                duplicate.getAsJsonArray("placements")
                        .get(0).deepCopy());
        expectFailure(
                () -> read(duplicate, INPUTS.getFirst(), target, definitions),
                "duplicate composition coordinate");
        results.add("duplicate_coordinate_fails_closed");

        JsonObject wrongShip = base.deepCopy();
        // The ledger now names Brig, but read still passes Sloop as the expected ship.
        wrongShip.addProperty("ship", "Brig");
        expectFailure(
                () -> read(wrongShip, INPUTS.getFirst(), target, definitions),
                "ship mismatch");
        results.add("ship_identity_drift_fails_closed");

        JsonObject wrongTarget = base.deepCopy();
        // target was resolved from the real adapter, so the ledger's minecraft version no longer
        // matches it.
        wrongTarget.getAsJsonObject("target")
                .addProperty("minecraft", "0.0");
        expectFailure(
                () -> read(wrongTarget, INPUTS.getFirst(), target, definitions),
                "minecraft mismatch");
        results.add("ledger_target_drift_fails_closed");

        // This adapter serves the real definitions but reports a different engine ID. target was
        // still resolved from the real ID, so the adapter and the expected versions disagree.
        BlockStateDefinitionAccess mismatched = new BlockStateDefinitionAccess() {
            @Override
            public String targetId() {
                return "minecraft:wrong/neoforge:wrong";
            }

            @Override
            public Definition requireDefinition(String blockId) {
                return definitions.requireDefinition(blockId);
            }
        };
        expectFailure(
                () -> read(base, INPUTS.getFirst(), target, mismatched),
                "definition adapter target mismatch");
        results.add("adapter_target_drift_fails_closed");

        return results;
    }

    /**
     * Completions come from the fleet table for this ship and ledger file. The same lookup feeds
     * completionContract, so the hashed contract matches what the reader used.
     */
    private CanonicalComposition read(
            JsonObject root,
            FleetInput input,
            Target target,
            BlockStateDefinitionAccess definitions) {
        return new LegacyBlockStateLedgerReader().read(
                root,
                input.ship(),
                target.minecraft(),
                target.neoForge(),
                definitions,
                Set.of(),
                CurrentFleetPropertyCompletions.forLedger(
                        input.ship(), input.filename()));
    }

    /**
     * The ship is fixed to Galleon to match the probe's own ship field, and the completion map is
     * passed in directly instead of coming from the fleet table.
     */
    private CanonicalComposition readCompletionProbe(
            JsonObject root,
            Target target,
            BlockStateDefinitionAccess definitions,
            Map<String, Map<String, String>> completion) {
        return new LegacyBlockStateLedgerReader().read(
                root,
                "Galleon",
                target.minecraft(),
                target.neoForge(),
                definitions,
                Set.of(),
                completion);
    }

    /**
     * The schema, ship and target fields mirror what read expects, so a probe read can fail only
     * on the chest's properties or definition.
     */
    private JsonObject completionProbe(Target target) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "rove-blockstate-ledger/1");
        root.addProperty("ship", "Galleon");
        JsonObject targetObject = new JsonObject();
        targetObject.addProperty("minecraft", target.minecraft());
        targetObject.addProperty("neoforge", target.neoForge());
        root.add("target", targetObject);
        JsonObject placement = new JsonObject();
        placement.addProperty("x", -3);
        placement.addProperty("y", 4);
        placement.addProperty("z", -9);
        placement.addProperty("block", "minecraft:chest");
        placement.add("properties", new JsonObject());
        placement.addProperty("role", "CHEST");
        placement.addProperty(
                "source_ref", "r22-m2:completion-adversarial-probe");
        JsonArray placements = new JsonArray();
        placements.add(placement);
        root.add("placements", placements);
        return root;
    }

    /**
     * Copies go into LinkedHashMap because Definition holds immutable copies. removeFacing wins
     * when both flags are set. The new Definition is validated again, so it throws "illegal
     * default property" if south is not a legal facing value.
     */
    private BlockStateDefinitionAccess replaceChestDefinition(
            BlockStateDefinitionAccess delegate,
            boolean removeFacing,
            boolean driftFacingDefault) {
        return new BlockStateDefinitionAccess() {
            @Override
            public String targetId() {
                return delegate.targetId();
            }

            @Override
            public Definition requireDefinition(String blockId) {
                Definition definition = delegate.requireDefinition(blockId);
                // Blocks other than the chest pass through unchanged, so only the probe's single
                // placement sees the altered definition.
                if (!"minecraft:chest".equals(blockId)) {
                    return definition;
                }
                Map<String, Set<String>> properties =
                        new LinkedHashMap<>(definition.properties());
                Map<String, String> defaults =
                        new LinkedHashMap<>(
                                definition.defaultProperties());
                if (removeFacing) {
                    properties.remove("facing");
                    defaults.remove("facing");
                } else if (driftFacingDefault) {
                    defaults.put("facing", "south");
                }
                return new Definition(blockId, properties, defaults);
            }
        };
    }

    /**
     * Both the coordinate keys and each coordinate's property names are sorted, so the JSON has
     * the same order every run and its hash is repeatable.
     */
    private JsonObject completionContract(FleetInput input) {
        JsonObject output = new JsonObject();
        CurrentFleetPropertyCompletions.forLedger(
                        input.ship(), input.filename())
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    JsonObject properties = new JsonObject();
                    entry.getValue().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(property ->
                                    properties.addProperty(
                                            property.getKey(),
                                            property.getValue()));
                    output.add(entry.getKey(), properties);
                });
        return output;
    }

    /**
     * The resource is read fully into bytes once, and both the source hash and the parsed tree
     * come from those same bytes.
     */
    private LoadedLedger load(FleetInput input) {
        String resource =
                "/data/rove/composition/" + input.filename();
        try (InputStream stream =
                     CurrentFleetCompositionAudit.class.getResourceAsStream(resource)) {
            // A missing resource throws IllegalStateException, not IllegalArgumentException, so
            // expectFailure will not catch it as an expected failure.
            if (stream == null) {
                throw new IllegalStateException("missing fleet composition " + resource);
            }
            byte[] bytes = stream.readAllBytes();
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                            new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return new LoadedLedger(bytes, root);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "cannot load fleet composition " + resource, exception);
        }
    }

    /**
     * Maps each supported engine ID to the minecraft and neoforge version strings that ledgers and
     * the reader are checked against.
     */
    private static Target target(String targetId) {
        return switch (targetId) {
            case "minecraft:26.1.2/neoforge:26.1.2.94" ->
                    new Target("26.1.2", "26.1.2.94");
            case "minecraft:1.21.1/neoforge:21.1.249" ->
                    new Target("1.21.1", "21.1.249");
            default -> throw new IllegalArgumentException(
                    "unsupported audit target " + targetId);
        };
    }

    /**
     * Only IllegalArgumentException is caught. The AssertionError thrown when the action succeeds,
     * and any other exception type, propagate out of the audit.
     */
    private static void expectFailure(Runnable action, String message) {
        try {
            action.run();
            throw new AssertionError("expected failure containing " + message);
        } catch (IllegalArgumentException expected) {
            // The phrase must appear in the message, so a failure for a different reason, such as
            // a ledger error triggered earlier, is not counted as the expected case.
            if (!expected.getMessage().contains(message)) {
                throw new AssertionError(
                        "unexpected failure: " + expected.getMessage(), expected);
            }
        }
    }

    private static void equal(Object expected, Object actual, String label) {
        if (!expected.equals(actual)) {
            throw new AssertionError(
                    label + ": expected " + expected + " but was " + actual);
        }
    }

    private record FleetInput(String ship, String filename, int cellCount) {}

    private record Target(String minecraft, String neoForge) {}

    /**
     * The raw bytes are kept beside the parsed root so the source hash covers the resource exactly
     * as stored.
     */
    private record LoadedLedger(byte[] bytes, JsonObject root) {}
}
