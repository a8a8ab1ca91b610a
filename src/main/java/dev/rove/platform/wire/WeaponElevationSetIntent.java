/*
 * A wire request to set one fire group's absolute elevation. It is validated like the adjust
 * intent, but with a different range.
 */
package dev.rove.platform.wire;

public record WeaponElevationSetIntent(
    WireHeader header,
    WireProvider provider,
    String fireGroupId,
    int elevationMillidegrees)
    implements PlatformWireMessage {
  public static final String MESSAGE_TYPE = "rove:weapon_elevation_set_intent";
  public static final int MESSAGE_VERSION = 1;

  public WeaponElevationSetIntent {
    WeaponControlWire.requireHeaderAndProvider(
        header, provider, MESSAGE_TYPE, MESSAGE_VERSION);
    WeaponControlWire.requireFireGroup(fireGroupId);
    // The range reuses the adjust limit, so accepted elevations run from 0 to 15000 millidegrees
    // inclusive.
    if (elevationMillidegrees < 0
        || elevationMillidegrees > WeaponElevationAdjustIntent.MAX_ABSOLUTE_DELTA_MILLIDEGREES) {
      throw new IllegalArgumentException("invalid absolute weapon elevation");
    }
  }
}
