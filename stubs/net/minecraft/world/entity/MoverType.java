// Stand-in for Minecraft's MoverType: only what rove uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON
}
