package dev.rove.vehicle;

import dev.rove.platform.state.ScuttleConfirmation;

import net.minecraft.server.level.ServerPlayer;

/**
 * The shared entry point a controlling input goes through to scuttle a ship;
 * the consent decision is reported as a {@link ScuttleConfirmation.Result}.
 */
public interface ScuttleCapableShip {
    boolean acceptsScuttleFrom(ServerPlayer player);

    ScuttleConfirmation.Result acceptScuttle(ServerPlayer player, long serverTick);
}
