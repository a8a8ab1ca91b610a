// Stand-in for Minecraft's EntitySpawnReason: only what rove uses.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    SPAWN_ITEM_USE,
    LOAD
}
