// Stand-in for Minecraft's ClickType: only what rove uses.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
