/*
 * Validates one station: its stable id, role and facing tokens, a three-integer interaction cell,
 * a three-number passenger anchor and a set of capability tokens. Lists are copied into immutable
 * lists and capabilities into an unmodifiable insertion-ordered set, so the record shares no
 * mutable state with the caller.
 */
package dev.rove.platform.runtime;

import dev.rove.platform.ResourceIds;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable, runtime-ready station intent.
 */
public record RuntimeStationDefinition(String stationId, String role,
    List<Integer> interactionCell, List<Double> passengerAnchor, String facing,
    Set<String> capabilities) {
  /**
   * Accepts a lower-case name with an optional suffix after one colon, where the suffix may also
   * contain slashes, such as pilot or ship:helm/left. Upper case, spaces or a second colon fail.
   */
  private static final Pattern SEMANTIC_TOKEN =
      Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_./-]+)?");

  public RuntimeStationDefinition {
    if (!ResourceIds.isValid(stationId)) {
      throw new IllegalArgumentException("invalid stable station identity");
    }
    role = requireToken(role, "station role");
    facing = requireToken(facing, "station facing");
    interactionCell = List.copyOf(Objects.requireNonNull(interactionCell,
        "station interaction cell"));
    if (interactionCell.size() != 3 || interactionCell.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("station interaction cell must contain three integers");
    }
    passengerAnchor = List.copyOf(Objects.requireNonNull(passengerAnchor,
        "station passenger anchor"));
    if (passengerAnchor.size() != 3
        || passengerAnchor.stream().anyMatch(value -> value == null || !Double.isFinite(value))) {
      throw new IllegalArgumentException("station passenger anchor must contain three finite numbers");
    }
    Objects.requireNonNull(capabilities, "station capabilities");
    // The set is rebuilt in the iteration order of the given set. A null element fails the token
    // check as an invalid capability.
    LinkedHashSet<String> immutableCapabilities = new LinkedHashSet<>();
    for (String capability : capabilities) {
      String checked = requireToken(capability, "station capability");
      if (!immutableCapabilities.add(checked)) {
        throw new IllegalArgumentException("duplicate station capability " + checked);
      }
    }
    capabilities = Collections.unmodifiableSet(immutableCapabilities);
  }

  private static String requireToken(String value, String description) {
    if (value == null || !SEMANTIC_TOKEN.matcher(value).matches()) {
      throw new IllegalArgumentException("invalid " + description);
    }
    return value;
  }
}
