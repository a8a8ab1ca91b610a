/*
 * Models the two outcomes of reading platform state as a sealed pair. Accepted holds a non-null
 * envelope and reports it as a present Optional, while Quarantined holds no envelope and reports
 * an empty one. Each variant copies its diagnostics into an unmodifiable list when it is built.
 */
package dev.rove.platform.state;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Result of reading platform state: either an accepted envelope or a quarantine with diagnostics. */
public sealed interface PlatformStateReadResult {
    Optional<PlatformStateEnvelope> state();
    List<PlatformStateDiagnostic> diagnostics();

    record Accepted(
            PlatformStateEnvelope envelope,
            List<PlatformStateDiagnostic> diagnostics
    ) implements PlatformStateReadResult {
        public Accepted {
            envelope = Objects.requireNonNull(envelope, "accepted platform state");
            // List.copyOf also rejects null elements, so an accepted result may carry an empty
            // diagnostics list but never one with nulls.
            diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "accepted platform state diagnostics"));
        }

        @Override
        public Optional<PlatformStateEnvelope> state() {
            return Optional.of(envelope);
        }
    }

    /** Rejected state; carries no envelope and at least one diagnostic. */
    record Quarantined(List<PlatformStateDiagnostic> diagnostics)
            implements PlatformStateReadResult {
        public Quarantined {
            diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "quarantined platform state diagnostics"));
            // The check runs on the copy, so a quarantine always explains itself with at least one
            // entry.
            if (diagnostics.isEmpty()) {
                throw new IllegalArgumentException("quarantined platform state requires a diagnostic");
            }
        }

        @Override
        public Optional<PlatformStateEnvelope> state() {
            return Optional.empty();
        }
    }
}
