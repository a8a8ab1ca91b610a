// Stand-in for Minecraft's MobCategory: only what rove uses.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
