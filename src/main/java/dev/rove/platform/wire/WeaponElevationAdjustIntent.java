/*
 * A wire request to move one fire group's elevation by a signed millidegree delta. It is checked
 * on construction with the shared weapon header, provider and fire-group rules.
 */
package dev.rove.platform.wire;

public record WeaponElevationAdjustIntent(
    WireHeader header,
    WireProvider provider,
    String fireGroupId,
    int deltaMillidegrees)
    implements PlatformWireMessage {
  public static final String MESSAGE_TYPE = "rove:weapon_elevation_adjust_intent";
  public static final int MESSAGE_VERSION = 1;
  /**
   * WeaponElevationSetIntent also uses this as the upper bound for absolute elevation.
   */
  public static final int MAX_ABSOLUTE_DELTA_MILLIDEGREES = 15_000;

  public WeaponElevationAdjustIntent {
    WeaponControlWire.requireHeaderAndProvider(
        header, provider, MESSAGE_TYPE, MESSAGE_VERSION);
    WeaponControlWire.requireFireGroup(fireGroupId);
    // Zero is rejected. The long cast keeps Math.abs(Integer.MIN_VALUE) from staying negative and
    // passing the limit, so -15000 passes but 15001 fails.
    if (deltaMillidegrees == 0
        || Math.abs((long) deltaMillidegrees) > MAX_ABSOLUTE_DELTA_MILLIDEGREES) {
      throw new IllegalArgumentException("invalid weapon elevation adjustment");
    }
  }
}
