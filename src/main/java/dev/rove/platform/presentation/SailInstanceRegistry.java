/*
 * Loads and strictly validates the sail declarations for one composition from a classpath JSON
 * resource. findForComposition maps the ID to a resource path, reads it as UTF-8 and hands the
 * text to parse, which walks root, sails, plane, cells, outline and presentation in turn. Every
 * JSON object must have exactly its listed keys, and every value must have the right JSON type.
 * Each error names the failing spot with a dotted label such as sails[2].plane.coordinate. The
 * schema string is passed through unchecked here, because the SailInstanceSet constructor rejects
 * any value other than its SCHEMA.
 */
package dev.rove.platform.presentation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.rove.platform.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class SailInstanceRegistry {
	private SailInstanceRegistry() {}

	/**
	 * An invalid ID throws from resourcePath before any I/O. A missing resource gives an empty
	 * Optional, while a present but bad file throws IllegalArgumentException from parse.
	 */
	public static Optional<SailInstanceSet> findForComposition(String compositionId) {
		String resource = resourcePath(compositionId);
		// The leading slash in the path makes Class.getResourceAsStream resolve it from the
		// classpath root, not from this class's package.
		try (InputStream stream = SailInstanceRegistry.class.getResourceAsStream(resource)) {
			if (stream == null) return Optional.empty();
			return Optional.of(parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8), compositionId));
		} catch (IOException exception) {
			// Only read failures are wrapped here; parse errors pass through unchanged as
			// IllegalArgumentException.
			throw new IllegalStateException("cannot read sail-instance resource " + resource, exception);
		}
	}

	/**
	 * Use this where a composition must have declarations; an absent resource becomes
	 * IllegalArgumentException instead of an empty Optional.
	 */
	public static SailInstanceSet requireForComposition(String compositionId) {
		return findForComposition(compositionId).orElseThrow(() -> new IllegalArgumentException(
			"missing sail-instance declaration for " + compositionId
		));
	}

	/**
	 * Checks the expected ID first, so a bad caller argument is reported before the JSON is even
	 * parsed.
	 */
	public static SailInstanceSet parse(String json, String expectedCompositionId) {
		if (!ResourceIds.isValid(expectedCompositionId)) {
			throw new IllegalArgumentException("expected composition_id must be namespaced");
		}
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(json);
		} catch (RuntimeException exception) {
			throw new IllegalArgumentException("malformed sail-instance JSON", exception);
		}
		if (!parsed.isJsonObject()) throw new IllegalArgumentException("sail-instance root must be an object");
		JsonObject root = parsed.getAsJsonObject();
		// Checked before any field is read, so both typos and omissions fail early; an object with
		// both kinds of fault reports the unknown field.
		requireExactKeys(root, Set.of("schema", "composition_id", "sails"), "root");
		String schema = requiredString(root, "schema", "root");
		String compositionId = requiredString(root, "composition_id", "root");
		// This is exact string equality, so a file copied under another path but still holding its
		// old composition_id is rejected.
		if (!expectedCompositionId.equals(compositionId)) {
			throw new IllegalArgumentException(
				"composition_id mismatch: expected " + expectedCompositionId + " but was " + compositionId
			);
		}
		JsonArray sails = requiredArray(root, "sails", "root");
		List<SailInstanceDeclaration> declarations = new ArrayList<>();
		for (int index = 0; index < sails.size(); index++) {
			// Each element must itself be an object; its label, for example sails[0], prefixes
			// every error found inside it.
			declarations.add(parseSail(requiredObject(sails.get(index), "sails[" + index + "]"), "sails[" + index + "]"));
		}
		return new SailInstanceSet(schema, compositionId, declarations);
	}

	private static SailInstanceDeclaration parseSail(JsonObject object, String label) {
		requireExactKeys(
			object,
			Set.of("sail_id", "plane", "cells", "outline", "presentation"),
			label
		);
		String sailId = requiredString(object, "sail_id", label);
		SailPlane plane = parsePlane(requiredObject(object.get("plane"), label + ".plane"), label + ".plane");
		JsonArray cellArray = requiredArray(object, "cells", label);
		List<SailCell> cells = new ArrayList<>();
		for (int index = 0; index < cellArray.size(); index++) {
			JsonArray cell = requiredArray(cellArray.get(index), label + ".cells[" + index + "]");
			// Each cell is exactly [x, y, z]. For example, [3, 64.0, -2] is accepted because 64.0
			// is integral, while [3, 64] fails this size check.
			if (cell.size() != 3) throw new IllegalArgumentException(label + ".cells must contain xyz triples");
			cells.add(new SailCell(
				exactInt(cell.get(0), label + ".cell.x"),
				exactInt(cell.get(1), label + ".cell.y"),
				exactInt(cell.get(2), label + ".cell.z")
			));
		}
		JsonArray outlineArray = requiredArray(object, "outline", label);
		List<SailOutlineVertex> outline = new ArrayList<>();
		for (int index = 0; index < outlineArray.size(); index++) {
			JsonArray vertex = requiredArray(outlineArray.get(index), label + ".outline[" + index + "]");
			// Each outline vertex is exactly [u, v]; the half-cell rule on these values is
			// enforced by the SailOutlineVertex constructor.
			if (vertex.size() != 2) throw new IllegalArgumentException(label + ".outline must contain uv pairs");
			outline.add(new SailOutlineVertex(
				requiredDouble(vertex.get(0), label + ".outline.u"),
				requiredDouble(vertex.get(1), label + ".outline.v")
			));
		}
		SailPresentation presentation = parsePresentation(
			requiredObject(object.get("presentation"), label + ".presentation"),
			label + ".presentation"
		);
		// Any cross-field rules, such as whether cells lie on the plane, are left to the
		// declaration and the types it builds.
		return new SailInstanceDeclaration(sailId, plane, cells, outline, presentation);
	}

	/**
	 * Only shape and types are checked here; the SailPlane constructor checks that the axes form a
	 * valid basis.
	 */
	private static SailPlane parsePlane(JsonObject object, String label) {
		requireExactKeys(object, Set.of("constant_axis", "coordinate", "u_axis", "v_axis", "normal"), label);
		return new SailPlane(
			requiredString(object, "constant_axis", label),
			exactInt(object.get("coordinate"), label + ".coordinate"),
			requiredString(object, "u_axis", label),
			requiredString(object, "v_axis", label),
			requiredString(object, "normal", label)
		);
	}

	/**
	 * All five values may be any finite number here; their ranges are not checked in this method.
	 */
	private static SailPresentation parsePresentation(JsonObject object, String label) {
		requireExactKeys(
			object,
			Set.of(
				"phase_offset_ticks",
				"period_ticks",
				"base_amplitude",
				"spatial_frequency",
				"motion_amplitude_scale"
			),
			label
		);
		return new SailPresentation(
			requiredDouble(object.get("phase_offset_ticks"), label + ".phase_offset_ticks"),
			requiredDouble(object.get("period_ticks"), label + ".period_ticks"),
			requiredDouble(object.get("base_amplitude"), label + ".base_amplitude"),
			requiredDouble(object.get("spatial_frequency"), label + ".spatial_frequency"),
			requiredDouble(object.get("motion_amplitude_scale"), label + ".motion_amplitude_scale")
		);
	}

	// Maps "namespace:path" to the classpath resource holding its sail declarations.
	private static String resourcePath(String compositionId) {
		if (!ResourceIds.isValid(compositionId)) {
			throw new IllegalArgumentException("composition_id must be a namespaced resource ID");
		}
		// The split is at the first colon, so "rove:ships/sloop" gives namespace "rove" and path
		// "ships/sloop", which maps to /data/rove/platform/sail_instance/ships/sloop.json.
		int separator = compositionId.indexOf(':');
		String namespace = compositionId.substring(0, separator);
		String path = compositionId.substring(separator + 1);
		return "/data/" + namespace + "/platform/sail_instance/" + path + ".json";
	}

	private static void requireExactKeys(JsonObject object, Set<String> expected, String label) {
		for (String key : object.keySet()) {
			if (!expected.contains(key)) throw new IllegalArgumentException(label + " contains unknown field " + key);
		}
		for (String key : expected) {
			if (!object.has(key)) throw new IllegalArgumentException(label + " missing required field " + key);
		}
	}

	private static String requiredString(JsonObject object, String key, String label) {
		JsonElement value = object.get(key);
		// A JSON null is a JsonNull, not a primitive, so it fails like an absent key; numbers and
		// whitespace-only strings are rejected too.
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || value.getAsString().isBlank()) {
			throw new IllegalArgumentException(label + "." + key + " must be a nonblank string");
		}
		return value.getAsString();
	}

	private static JsonArray requiredArray(JsonObject object, String key, String label) {
		return requiredArray(object.get(key), label + "." + key);
	}

	private static JsonArray requiredArray(JsonElement value, String label) {
		if (value == null || !value.isJsonArray()) throw new IllegalArgumentException(label + " must be an array");
		return value.getAsJsonArray();
	}

	private static JsonObject requiredObject(JsonElement value, String label) {
		if (value == null || !value.isJsonObject()) throw new IllegalArgumentException(label + " must be an object");
		return value.getAsJsonObject();
	}

	// Accepts only whole numbers that fit in an int.
	private static int exactInt(JsonElement value, String label) {
		double number = requiredDouble(value, label);
		// The range test must come before the cast, because a Java double-to-int cast silently
		// clamps to the int limits. For example, 2.5 fails because rint gives 2.0, and 1e10 fails
		// the range test.
		if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE || Math.rint(number) != number) {
			throw new IllegalArgumentException(label + " must be an exact integer");
		}
		return (int) number;
	}

	private static double requiredDouble(JsonElement value, String label) {
		// Numeric strings such as "3" are rejected; only JSON number tokens pass.
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
			throw new IllegalArgumentException(label + " must be numeric");
		}
		double number = value.getAsDouble();
		// Guards against values such as 1e400, which overflow to infinity when read as a double.
		if (!Double.isFinite(number)) throw new IllegalArgumentException(label + " must be finite");
		return number;
	}
}
