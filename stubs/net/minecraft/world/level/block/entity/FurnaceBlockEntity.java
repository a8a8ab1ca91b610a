// Stand-in for Minecraft's FurnaceBlockEntity: only what rove uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.FURNACE, pos, state);
    }

    // The one vanilla smelting recipe rove's tests need: any log smelts to charcoal.
    @Override
    protected ItemStack getSmeltingResult(ItemStack input) {
        return input.is(ItemTags.LOGS) ? new ItemStack(Items.CHARCOAL) : ItemStack.EMPTY;
    }
}
