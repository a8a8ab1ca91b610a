package dev.rove.entity;

import dev.rove.platform.runtime.RuntimeWeaponControl;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.RuntimeWeaponFireControl;
import dev.rove.platform.runtime.WeaponFireGroup;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Control contract for armed ship vehicles. */
public interface RuntimeArmedVehicle {
    float observedSpeedBlocksPerTick();

    double maximumSpeedBlocksPerTick();

    int synchronizedCannonballCount();

    RuntimeWeaponControl runtimeWeaponControl();

    RuntimeWeaponControl.Snapshot synchronizedWeaponControlSnapshot();

    List<RuntimeWeaponDefinition> runtimeWeapons();

    /** Returns the entity id of the station's latest synchronized occupant. */
    int synchronizedStationOccupantEntityId(String stationId);

    boolean queueRuntimeWeaponFire(ServerLevel level, ServerPlayer controller, String weaponId, long gameTick);

    RuntimeWeaponFireControl.SalvoResult lastSalvoResult();

    boolean toggleActiveFireGroup(Player controller);

    boolean adjustActiveWeaponElevation(Player controller, double deltaDegrees);

    /**
     * Adjusts the elevation of a specific port/starboard battery collectively.
     */
    boolean adjustWeaponGroupElevation(Player controller, WeaponFireGroup group, double deltaDegrees);

    /**
     * Returns whether {@code controller} rides this vehicle and occupies the
     * station of any weapon in the requested battery.
     */
    default boolean hasOccupiedWeaponInGroup(final Player controller, final WeaponFireGroup group) {
        if (controller == null || group == null || controller.getVehicle() != this) {
            return false;
        }
        for (final var weapon : this.runtimeWeapons()) {
            if (weapon.fireGroup() == group
                && this.synchronizedStationOccupantEntityId(weapon.stationId()) == controller.getId()) {
                return true;
            }
        }
        return false;
    }
}
