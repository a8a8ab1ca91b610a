/*
 * Decides whether a block state is stripped from a ship wreck. Chests and barrels are kept, any
 * other block with a block entity is removed, and the remaining blocks are matched by registry
 * key: listed or suffix-matched vanilla interactables, and rove blocks whose key contains helm,
 * station, cannon or map.
 */
package dev.rove.entity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class ShipWreckCleanup {
	private static final Set<String> VANILLA_INTERACTABLES = Set.of(
			"anvil", "bell", "beacon", "brewing_stand", "cartography_table", "cauldron",
			"crafting_table", "enchanting_table", "fletching_table", "furnace", "grindstone",
			"jukebox", "lectern", "loom", "smithing_table", "stonecutter", "white_bed",
			"spruce_fence_gate", "dark_oak_fence_gate", "spruce_trapdoor", "dark_oak_trapdoor",
			"dark_oak_door");

	private ShipWreckCleanup() {
	}

	static boolean removeFromWreck(BlockState state) {
		// Chests and barrels are tested before the block-entity rule, which would otherwise remove
		// them.
		if (state == null || state.isAir() || state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) {
			return false;
		}
		if (state.hasBlockEntity()) {
			return true;
		}
		String key = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		if (key.startsWith("minecraft:")) {
			String vanilla = key.substring("minecraft:".length());
			// Suffix rules cover every wood variant, so minecraft:oak_button matches while
			// minecraft:oak_planks does not.
			if (VANILLA_INTERACTABLES.contains(vanilla)
					|| vanilla.endsWith("_bed") || vanilla.endsWith("_door")
					|| vanilla.endsWith("_trapdoor") || vanilla.endsWith("_fence_gate")
					|| vanilla.endsWith("_button") || vanilla.endsWith("_sign")
					|| vanilla.endsWith("_hanging_sign") || "lever".equals(vanilla)) {
				return true;
			}
		}
		// Plain substring matching, so rove:cannon_mount and anything containing map both match.
		return key.startsWith("rove:")
				&& (key.contains("helm") || key.contains("station") || key.contains("cannon")
					|| key.contains("map"));
	}
}
