/*
 * Holds one path and message pair, both required to be non-null, and prints them as "path:
 * message".
 */
package dev.rove.platform.state;

import java.util.Objects;

/** One finding made while reading persisted platform state. */
public record PlatformStateDiagnostic(String path, String message) {
    public PlatformStateDiagnostic {
        Objects.requireNonNull(path, "platform state diagnostic path");
        Objects.requireNonNull(message, "platform state diagnostic message");
    }

    @Override
    public String toString() {
        return path + ": " + message;
    }
}
