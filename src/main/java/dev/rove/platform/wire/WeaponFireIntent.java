/*
 * Weapon-fire request as a wire message, checked in full by the compact constructor. The header
 * must carry this record's type and version, and the provider kind must be "weapon". The weapon id
 * must pass both ResourceIds validation and the bounded-length check.
 */
package dev.rove.platform.wire;

import dev.rove.platform.ResourceIds;

public record WeaponFireIntent(WireHeader header, WireProvider provider, String weaponId)
        implements PlatformWireMessage {
    public static final int MESSAGE_VERSION = 1;
    public static final String MESSAGE_TYPE = "rove:weapon_fire_intent";

    public WeaponFireIntent {
        if (header == null || provider == null
                || !MESSAGE_TYPE.equals(header.messageType())
                || header.messageVersion() != MESSAGE_VERSION
                || !"weapon".equals(provider.kind()) || !ResourceIds.isValid(weaponId)) {
            throw new IllegalArgumentException("invalid weapon-fire wire intent");
        }
        WireHeader.requireBounded(weaponId, "wire weapon identity");
    }
}
