/*
 * Wire request to toggle the weapon group, with no payload. The constructor checks only its header
 * and provider against this type and version, through WeaponControlWire.
 */
package dev.rove.platform.wire;

public record WeaponGroupToggleIntent(
        WireHeader header,
        WireProvider provider) implements PlatformWireMessage {
    public static final int MESSAGE_VERSION = 1;
    public static final String MESSAGE_TYPE = "rove:weapon_group_toggle_intent";

    public WeaponGroupToggleIntent {
        WeaponControlWire.requireHeaderAndProvider(
                header, provider, MESSAGE_TYPE, MESSAGE_VERSION);
    }
}
