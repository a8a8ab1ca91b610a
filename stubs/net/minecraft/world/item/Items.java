// Stand-in for Minecraft's Items: only what rove uses (AIR, and the block items its recipes name).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("air"), new Item(new Item.Properties()));
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item WHITE_WOOL = registerBlock(Blocks.WHITE_WOOL);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);
    public static final Item ENCHANTING_TABLE = registerBlock(Blocks.ENCHANTING_TABLE);
    public static final Item CHARCOAL = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("charcoal"), new Item(new Item.Properties()));

    private static Item registerBlock(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }
}
