/*
 * Checks shared by the weapon intent records' compact constructors. Each failure throws
 * IllegalArgumentException, so an intent that fails these checks is never built.
 */
package dev.rove.platform.wire;

import dev.rove.platform.runtime.WeaponFireGroup;

final class WeaponControlWire {
  private WeaponControlWire() {}

  static void requireHeaderAndProvider(
      WireHeader header, WireProvider provider, String messageType, int messageVersion) {
    if (header == null
        || provider == null
        || !messageType.equals(header.messageType())
        || header.messageVersion() != messageVersion
        || !"weapon".equals(provider.kind())) {
      throw new IllegalArgumentException("invalid weapon-control wire intent");
    }
  }

  /**
   * Rejects ids that WeaponFireGroup.fromStableId does not resolve, then applies the
   * bounded-string check that LocomotionIntent also uses.
   */
  static void requireFireGroup(String fireGroupId) {
    if (WeaponFireGroup.fromStableId(fireGroupId).isEmpty()) {
      throw new IllegalArgumentException("unknown stable weapon fire group");
    }
    WireHeader.requireBounded(fireGroupId, "wire fire-group identity");
  }
}
