/*
 * Holds the fields of a wire message header, and its compact constructor rejects bad values by
 * throwing IllegalArgumentException at the first failing check.
 */
package dev.rove.platform.wire;

import dev.rove.platform.ResourceIds;

import java.nio.charset.StandardCharsets;

public record WireHeader(
        String schema,
        String messageType,
        int messageVersion,
        int entityId,
        String shipId,
        int specVersion,
        String specificationSha256) {
    public WireHeader {
        requireBounded(schema, "wire schema");
        if (!ResourceIds.isValid(messageType) || !ResourceIds.isValid(shipId)) {
            throw new IllegalArgumentException("stable wire message and ship identities required");
        }
        requireBounded(messageType, "wire message identity");
        requireBounded(shipId, "wire ship identity");
        // Zero is accepted for entityId but not for either version.
        if (messageVersion <= 0 || entityId < 0 || specVersion <= 0) {
            throw new IllegalArgumentException("positive wire versions and nonnegative entity identity required");
        }
        // Needs exactly 64 uppercase hex digits, so a lowercase digest is rejected.
        if (specificationSha256 == null || !specificationSha256.matches("[0-9A-F]{64}")) {
            throw new IllegalArgumentException("uppercase specification SHA-256 required");
        }
    }

    static void requireBounded(String value, String description) {
        // Counts UTF-8 bytes, not characters, so "é" uses two of MAX_ID_BYTES. Null and blank
        // values throw the same "exceeds" message.
        if (value == null || value.isBlank()
                || value.getBytes(StandardCharsets.UTF_8).length > PlatformWireCodec.MAX_ID_BYTES) {
            throw new IllegalArgumentException(description + " exceeds its wire envelope");
        }
    }
}
