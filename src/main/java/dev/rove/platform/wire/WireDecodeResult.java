/*
 * Outcome of one decode attempt: a status, the message on success, and the number of bytes
 * consumed. The constructor ties the three together, so an OK result always has a message and a
 * positive byte count. Any other status has neither.
 */
package dev.rove.platform.wire;

import java.util.Objects;
import java.util.Optional;

/** Atomic decode result; rejected forms expose no partial message facts. */
public record WireDecodeResult(
        WireDecodeStatus status,
        Optional<PlatformWireMessage> message,
        int consumedBytes) {
    public WireDecodeResult {
        Objects.requireNonNull(status, "wire decode status");
        message = Objects.requireNonNull(message, "wire decode message");
        // Example: accepted(msg, 0) throws here, and so does a non-OK status reporting 12 consumed
        // bytes.
        if (status == WireDecodeStatus.OK) {
            if (message.isEmpty() || consumedBytes <= 0) {
                throw new IllegalArgumentException(
                        "successful wire decode requires a complete message");
            }
        } else if (message.isPresent() || consumedBytes != 0) {
            throw new IllegalArgumentException("failed wire decode must be atomic");
        }
    }

    public static WireDecodeResult accepted(
            PlatformWireMessage message, int consumedBytes) {
        // Optional.of rejects a null message with a NullPointerException before the constructor
        // runs.
        return new WireDecodeResult(WireDecodeStatus.OK, Optional.of(message), consumedBytes);
    }

    public static WireDecodeResult rejected(WireDecodeStatus status) {
        // Refused up front, because OK with no message would otherwise fail in the constructor
        // with the success-path error.
        if (status == WireDecodeStatus.OK) {
            throw new IllegalArgumentException("OK is not a rejection status");
        }
        return new WireDecodeResult(status, Optional.empty(), 0);
    }
}
