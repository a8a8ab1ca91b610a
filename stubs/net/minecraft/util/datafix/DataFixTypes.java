// Stand-in for Minecraft's DataFixTypes: only what rove uses.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    PLAYER,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_MAP_DATA
}
