// Stand-in for Minecraft's BlockTags: only what rove uses.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    static final List<String> LOG_IDS = logIds();
    /**
     * Tag members are fixed id lists here; in Minecraft, tag contents come from data packs loaded
     * with the world.
     */
    public static final TagKey<Block> LOGS = TagKey.create("block", "logs", LOG_IDS);
    public static final TagKey<Block> PLANKS = TagKey.create("block", "planks", List.of(
            "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks",
            "pale_oak_planks", "mangrove_planks", "cherry_planks", "bamboo_planks", "crimson_planks", "warped_planks"));

    private BlockTags() {
    }

    private static List<String> logIds() {
        List<String> ids = new ArrayList<>();
        for (String wood : List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "pale_oak", "mangrove", "cherry")) {
            ids.addAll(List.of(wood + "_log", wood + "_wood", "stripped_" + wood + "_log", "stripped_" + wood + "_wood"));
        }
        for (String stem : List.of("crimson", "warped")) {
            ids.addAll(List.of(stem + "_stem", stem + "_hyphae", "stripped_" + stem + "_stem", "stripped_" + stem + "_hyphae"));
        }
        return List.copyOf(ids);
    }
}
