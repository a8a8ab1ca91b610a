/*
 * A weapon intent with no payload beyond header and provider. Construction rejects any other type
 * or version, or a non-weapon provider.
 */
package dev.rove.platform.wire;

public record WeaponActiveSalvoIntent(WireHeader header, WireProvider provider)
    implements PlatformWireMessage {
  public static final String MESSAGE_TYPE = "rove:weapon_active_salvo_intent";
  public static final int MESSAGE_VERSION = 1;

  public WeaponActiveSalvoIntent {
    WeaponControlWire.requireHeaderAndProvider(
        header, provider, MESSAGE_TYPE, MESSAGE_VERSION);
  }
}
