/*
 * Writes Gson trees as canonical JSON text and hashes that text, so two documents that differ only
 * in key order or spacing hash the same. parse turns Gson's parse errors into
 * IllegalArgumentException. canonicalize walks the tree recursively, and sha256 hashes the UTF-8
 * bytes of the result as upper-case hex. For example {"b":1, "a":2} and {"a":2,"b":1} both become
 * {"a":2,"b":1}.
 */
package dev.rove.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.TreeSet;

/**
 * Canonical JSON text: compact, object keys in sorted order, numbers as written, strings escaping only
 * quote, backslash and control characters. Canonical text is a fixed point of {@code canonicalize(parse(text))}.
 */
public final class CanonicalJson {
    private CanonicalJson() {
    }

    public static JsonElement parse(String json) {
        try {
            // Gson's JsonParseException is rethrown as IllegalArgumentException, with the original
            // kept as its cause.
            return JsonParser.parseString(json);
        } catch (JsonParseException exception) {
            throw new IllegalArgumentException("malformed JSON", exception);
        }
    }

    public static String canonicalize(JsonElement element) {
        StringBuilder output = new StringBuilder();
        write(element, output);
        return output.toString();
    }

    public static String sha256(JsonElement element) {
        // The hash covers the canonical text, so whitespace and key order in the source don't
        // change it.
        return sha256(canonicalize(element).getBytes(StandardCharsets.UTF_8));
    }

    /** Upper-case hex SHA-256, the project's hash convention. */
    public static String sha256(byte[] bytes) {
        try {
            // Gives 64 upper-case hex characters for the 32-byte digest.
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Java requires every platform to provide SHA-256, so this path only wraps the checked
            // exception.
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static void write(JsonElement element, StringBuilder output) {
        // A Java null and a JSON null both become the literal null.
        if (element == null || element.isJsonNull()) {
            output.append("null");
        } else if (element instanceof JsonObject object) {
            output.append('{');
            String separator = "";
            // TreeSet sorts keys by String's natural order, which compares UTF-16 code units, so
            // "B" comes before "a".
            for (String key : new TreeSet<>(object.keySet())) {
                output.append(separator);
                writeString(key, output);
                output.append(':');
                write(object.get(key), output);
                // The comma is emitted before each member except the first, so there is never a
                // trailing comma.
                separator = ",";
            }
            output.append('}');
        } else if (element instanceof JsonArray array) {
            output.append('[');
            for (int index = 0; index < array.size(); index++) {
                if (index > 0) {
                    output.append(',');
                }
                write(array.get(index), output);
            }
            output.append(']');
        } else {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isString()) {
                writeString(primitive.getAsString(), output);
            } else if (primitive.isBoolean()) {
                output.append(primitive.getAsBoolean());
            } else {
                // Numbers are written with the parsed number's toString rather than reformatted,
                // so 1.0 and 1 stay distinct.
                String number = primitive.getAsNumber().toString();
                // A number whose text is NaN or contains Infinity has no JSON form, so it is
                // refused.
                if (number.equals("NaN") || number.contains("Infinity")) {
                    throw new IllegalArgumentException("JSON numbers must be finite");
                }
                output.append(number);
            }
        }
    }

    private static void writeString(String value, StringBuilder output) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> output.append("\\\"");
                case '\\' -> output.append("\\\\");
                case '\b' -> output.append("\\b");
                case '\f' -> output.append("\\f");
                case '\n' -> output.append("\\n");
                case '\r' -> output.append("\\r");
                case '\t' -> output.append("\\t");
                default -> {
                    if (character < 0x20) {
                        output.append(String.format("\\u%04x", (int) character));
                    } else {
                        output.append(character);
                    }
                }
            }
        }
        output.append('"');
    }
}
