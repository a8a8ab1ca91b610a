// Stand-in for Minecraft's CreativeModeTab: only what rove uses.
package net.minecraft.world.item;

public class CreativeModeTab {
}
