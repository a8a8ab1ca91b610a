// Stand-in for Minecraft's LootTable: only what rove uses.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
