/*
 * Wire request to select a fire group. The constructor hands the header and provider check,
 * against this type and version, and the fire-group id check to WeaponControlWire.
 */
package dev.rove.platform.wire;

public record WeaponGroupSelectIntent(
        WireHeader header,
        WireProvider provider,
        String fireGroupId) implements PlatformWireMessage {
    public static final int MESSAGE_VERSION = 1;
    public static final String MESSAGE_TYPE = "rove:weapon_group_select_intent";

    public WeaponGroupSelectIntent {
        WeaponControlWire.requireHeaderAndProvider(
                header, provider, MESSAGE_TYPE, MESSAGE_VERSION);
        WeaponControlWire.requireFireGroup(fireGroupId);
    }
}
