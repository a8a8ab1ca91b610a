// Stand-in for Minecraft's LightLayer: only what rove uses.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
