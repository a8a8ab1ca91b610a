/*
 * A validated wire message that carries a locomotion provider's steering flags and one sail
 * command. The compact constructor throws IllegalArgumentException unless the header type and
 * version match the constants, the provider kind is locomotion, and the command is one of the four
 * listed ids.
 */
package dev.rove.platform.wire;

import java.util.Set;

public record LocomotionIntent(
    WireHeader header,
    WireProvider provider,
    boolean steerLeft,
    boolean steerRight,
    String sailCommand)
    implements PlatformWireMessage {
  public static final String MESSAGE_TYPE = "rove:locomotion_intent";
  public static final int MESSAGE_VERSION = 1;
  public static final Set<String> SAIL_COMMAND_IDS =
      Set.of("none", "increase", "decrease", "toggle");

  public LocomotionIntent {
    if (header == null
        || provider == null
        || !MESSAGE_TYPE.equals(header.messageType())
        || header.messageVersion() != MESSAGE_VERSION
        || !"locomotion".equals(provider.kind())
        || !SAIL_COMMAND_IDS.contains(sailCommand)) {
      throw new IllegalArgumentException("invalid locomotion wire intent");
    }
    // This runs after the set membership check, so only a listed command reaches WireHeader's
    // shared bounded-string check.
    WireHeader.requireBounded(sailCommand, "wire sail command");
  }
}
