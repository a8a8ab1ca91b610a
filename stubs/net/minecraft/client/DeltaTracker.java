// Stand-in for Minecraft's DeltaTracker: only what rove uses.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = realtime -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean realtime);
}
