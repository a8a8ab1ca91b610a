/*
 * Validates a ship's block cells, sorts them into a fixed order and renders them as JSON under a
 * fixed schema tag, so that the canonical text and its SHA-256 digest depend only on content. The
 * constructor sorts cells by x, then y, then z. toJson writes each cell's properties sorted by
 * key. canonicalJson and sha256 both start from toJson, so they always describe the same document.
 */
package dev.rove.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Canonical origin-local block composition for one platform. */
public record CanonicalComposition(
        String shipId,
        List<Cell> cells) {

    /**
     * Compares x first, then y, then z, so the cell at (0,5,1) comes before the cell at (1,0,0).
     */
    private static final Comparator<Cell> CELL_ORDER =
            Comparator.comparingInt(Cell::x)
                    .thenComparingInt(Cell::y)
                    .thenComparingInt(Cell::z);

    public CanonicalComposition {
        if (!ResourceIds.isValid(shipId)) {
            throw new IllegalArgumentException("invalid ship resource ID " + shipId);
        }
        // Sorting in the constructor means the accessor, toJson and the hash all see the same
        // order, and toList returns an unmodifiable list.
        cells = cells.stream().sorted(CELL_ORDER).toList();
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "rove-platform-composition/1");
        root.addProperty("ship_id", shipId);
        JsonArray outputCells = new JsonArray();
        for (Cell cell : cells) {
            JsonObject output = new JsonObject();
            output.addProperty("x", cell.x());
            output.addProperty("y", cell.y());
            output.addProperty("z", cell.z());
            output.addProperty("block", cell.blockId());
            JsonObject properties = new JsonObject();
            // Map.copyOf gives no fixed iteration order, so keys are sorted here to keep the
            // output text and digest the same on every run.
            cell.properties().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> properties.addProperty(
                            entry.getKey(), entry.getValue()));
            output.add("properties", properties);
            output.addProperty("role", cell.role());
            output.addProperty("source_ref", cell.sourceRef());
            outputCells.add(output);
        }
        root.add("cells", outputCells);
        return root;
    }

    public String canonicalJson() {
        return CanonicalJson.canonicalize(toJson());
    }

    public String sha256() {
        return CanonicalJson.sha256(toJson());
    }

    /** One complete persisted Java block-state. */
    public record Cell(
            int x,
            int y,
            int z,
            String blockId,
            Map<String, String> properties,
            String role,
            String sourceRef) {

        /**
         * Map.copyOf throws NullPointerException for a null map or null keys or values. A cell
         * with a null or blank role or sourceRef is rejected.
         */
        public Cell {
            if (!ResourceIds.isValid(blockId)) {
                throw new IllegalArgumentException("invalid block resource ID " + blockId);
            }
            properties = Map.copyOf(properties);
            if (role == null || role.isBlank() || sourceRef == null || sourceRef.isBlank()) {
                throw new IllegalArgumentException("composition cell requires role and provenance");
            }
        }
    }
}
