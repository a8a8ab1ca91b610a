/*
 * Turns a rove-blockstate-ledger/1 JSON ledger into a CanonicalComposition, checking the ledger
 * against the expected ship, target versions and definition adapter before reading any placement.
 * Each placement must have unique coordinates and a known block. Its declared properties must be
 * known and legal, and any completion must equal the target default. After completion every
 * property of the block must be set unless it is on the runtime allowlist. Any failed check throws
 * IllegalArgumentException, naming the block, property and coordinate.
 */
package dev.rove.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a {@code rove-blockstate-ledger/1} ledger into an engine-neutral composition whose every cell carries
 * the block's complete property set, completed only from the declared per-cell target defaults.
 */
final class LegacyBlockStateLedgerReader {

    CanonicalComposition read(
            JsonObject root,
            String ship,
            String minecraft,
            String neoForge,
            BlockStateDefinitionAccess definitions,
            Set<String> runtimePropertyAllowlist,
            Map<String, Map<String, String>> completions) {
        // The schema, ship and both target versions must match exactly before any placement is
        // read.
        if (!"rove-blockstate-ledger/1".equals(root.get("schema").getAsString())) {
            throw new IllegalArgumentException("unsupported ledger schema " + root.get("schema"));
        }
        if (!ship.equals(root.get("ship").getAsString())) {
            throw new IllegalArgumentException("ledger ship mismatch: " + root.get("ship").getAsString());
        }
        JsonObject target = root.getAsJsonObject("target");
        if (!minecraft.equals(target.get("minecraft").getAsString())) {
            throw new IllegalArgumentException("ledger minecraft mismatch: " + target.get("minecraft").getAsString());
        }
        if (!neoForge.equals(target.get("neoforge").getAsString())) {
            throw new IllegalArgumentException("ledger neoforge mismatch: " + target.get("neoforge").getAsString());
        }
        // The adapter must serve the same pair, written as "minecraft:X/neoforge:Y" for versions X
        // and Y.
        String targetId = "minecraft:" + minecraft + "/neoforge:" + neoForge;
        if (!targetId.equals(definitions.targetId())) {
            throw new IllegalArgumentException("definition adapter target mismatch: " + definitions.targetId());
        }

        Set<String> coordinates = new HashSet<>();
        List<CanonicalComposition.Cell> cells = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("placements")) {
            JsonObject placement = element.getAsJsonObject();
            int x = placement.get("x").getAsInt();
            int y = placement.get("y").getAsInt();
            int z = placement.get("z").getAsInt();
            // Coordinates become a "x:y:z" key, e.g. (1, -2, 3) gives "1:-2:3"; the same key is
            // used for error messages and for looking up completions.
            String key = x + ":" + y + ":" + z;
            if (!coordinates.add(key)) {
                throw new IllegalArgumentException("duplicate composition coordinate " + key);
            }
            String blockId = placement.get("block").getAsString();
            BlockStateDefinitionAccess.Definition definition = definitions.requireDefinition(blockId);

            Map<String, String> properties = new LinkedHashMap<>();
            // A placement without properties counts as declaring none, so all its values must come
            // from completions or the allowlist.
            JsonObject declared = placement.has("properties")
                    ? placement.getAsJsonObject("properties") : new JsonObject();
            for (Map.Entry<String, JsonElement> property : declared.entrySet()) {
                Set<String> legal = definition.properties().get(property.getKey());
                if (legal == null) {
                    throw new IllegalArgumentException("unknown property " + blockId + "." + property.getKey()
                            + " at " + key);
                }
                String value = property.getValue().getAsString();
                if (!legal.contains(value)) {
                    throw new IllegalArgumentException("illegal value " + blockId + "." + property.getKey()
                            + "=" + value + " at " + key);
                }
                properties.put(property.getKey(), value);
            }
            // Completions for this coordinate may only restate the target's default; a key the
            // block has no default for, or a different value, throws.
            for (Map.Entry<String, String> completion : completions.getOrDefault(key, Map.of()).entrySet()) {
                String targetDefault = definition.defaultProperties().get(completion.getKey());
                if (targetDefault == null) {
                    throw new IllegalArgumentException("missing completion definition " + blockId + "."
                            + completion.getKey() + " at " + key);
                }
                if (!targetDefault.equals(completion.getValue())) {
                    throw new IllegalArgumentException("target-default drift " + blockId + "." + completion.getKey()
                            + "=" + completion.getValue() + " (target " + targetDefault + ") at " + key);
                }
                // putIfAbsent lets a declared value win over a completion for the same property.
                properties.putIfAbsent(completion.getKey(), completion.getValue());
            }
            // Every property the block defines must now be present, except names on the runtime
            // allowlist, which may stay absent.
            for (String property : definition.properties().keySet()) {
                if (!properties.containsKey(property) && !runtimePropertyAllowlist.contains(property)) {
                    throw new IllegalArgumentException("missing complete properties " + blockId + "." + property
                            + " at " + key);
                }
            }
            // The LinkedHashMap keeps declared properties first, in ledger order, then
            // completions.
            cells.add(new CanonicalComposition.Cell(x, y, z, blockId, properties,
                    placement.get("role").getAsString(), placement.get("source_ref").getAsString()));
        }
        // The composition id lower-cases the ship with Locale.ROOT so the default locale can't
        // change it; ship "Brig" gives "rove:brig".
        return new CanonicalComposition("rove:" + ship.toLowerCase(Locale.ROOT), cells);
    }
}
