package dev.rove.vehicle;

import net.minecraft.server.level.ServerPlayer;

/** Server-side entry points implemented by directly drivable vehicles. */
public interface VehicleControlSink {
    boolean acceptsControlFrom(ServerPlayer player);

    void acceptControl(ServerPlayer player, ControlIntent intent, long serverTick);
}
