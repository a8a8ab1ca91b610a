// Stand-in for Minecraft's AbstractFurnaceBlockEntity: only what rove uses (fuel burns down; recipes are not modelled); opens a FurnaceMenu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * serverTick lights the furnace from the fuel slot when the input has a smelting result and room
 * in slot 2, advances cookingTimer, and moves results out; getSmeltingResult always gives empty
 * here, so unless it is overridden nothing lights, whereas Minecraft looks up smelting recipes and
 * takes cookingTotalTime from them.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements MenuProvider {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    public static final int BURN_TIME_STANDARD = 200;
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int litTimeRemaining;
    int litTotalTime;
    int cookingTimer;
    int cookingTotalTime = BURN_TIME_STANDARD;
    // The progress values a FurnaceMenu sends to the client: lit time left, lit total, cooking timer, cooking total.
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> litTimeRemaining;
                case 1 -> litTotalTime;
                case 2 -> cookingTimer;
                default -> cookingTotalTime;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> litTimeRemaining = value;
                case 1 -> litTotalTime = value;
                case 2 -> cookingTimer = value;
                default -> cookingTotalTime = value;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) {
            furnace.litTimeRemaining--;
        }
        ItemStack input = furnace.items.get(SLOT_INPUT);
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        ItemStack result = input.isEmpty() ? ItemStack.EMPTY : furnace.getSmeltingResult(input);
        boolean canCook = !result.isEmpty() && furnace.canAcceptResult(result);
        if (!furnace.isLit() && canCook && furnace.getBurnDuration(fuel) > 0) {
            furnace.litTotalTime = furnace.getBurnDuration(fuel);
            furnace.litTimeRemaining = furnace.litTotalTime;
            // Shrinks the fuel and leaves no container behind, whereas Minecraft turns a burnt
            // lava bucket into an empty bucket.
            fuel.shrink(1);
            changed = true;
        }
        if (furnace.isLit() && canCook) {
            furnace.cookingTimer++;
            if (furnace.cookingTimer >= furnace.cookingTotalTime) {
                furnace.cookingTimer = 0;
                ItemStack output = furnace.items.get(SLOT_RESULT);
                if (output.isEmpty()) {
                    furnace.items.set(SLOT_RESULT, result.copy());
                } else {
                    output.grow(result.getCount());
                }
                input.shrink(1);
                changed = true;
            }
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(0, furnace.cookingTimer - 2);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            if (state.hasProperty(AbstractFurnaceBlock.LIT)) {
                state = state.setValue(AbstractFurnaceBlock.LIT, furnace.isLit());
                level.setBlock(pos, state, Block.UPDATE_ALL);
            }
        }
        if (changed) {
            furnace.setChanged();
        }
    }

    protected ItemStack getSmeltingResult(ItemStack input) {
        return ItemStack.EMPTY;
    }

    /**
     * A fixed table in place of Minecraft's data-driven fuel values: coal and charcoal give 1600
     * ticks, any path ending in _planks or _log gives 300, a stick gives 100, all else (lava
     * buckets, blaze rods) gives 0, and the namespace is ignored.
     */
    protected int getBurnDuration(ItemStack fuel) {
        if (fuel.isEmpty()) {
            return 0;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(fuel.getItem());
        String path = id == null ? "" : id.getPath();
        if (path.equals("coal") || path.equals("charcoal")) {
            return 1600;
        }
        if (path.endsWith("_planks") || path.endsWith("_log")) {
            return 300;
        }
        return path.equals("stick") ? 100 : 0;
    }

    private boolean canAcceptResult(ItemStack result) {
        ItemStack output = items.get(SLOT_RESULT);
        return output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FurnaceMenu(containerId, inventory, this, dataAccess);
    }

    public boolean isLit() {
        return litTimeRemaining > 0;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.cookingTimer = input.getIntOr("cooking_time_spent", 0);
        this.cookingTotalTime = input.getIntOr("cooking_total_time", BURN_TIME_STANDARD);
        this.litTimeRemaining = input.getIntOr("lit_time_remaining", 0);
        this.litTotalTime = input.getIntOr("lit_total_time", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("cooking_time_spent", cookingTimer);
        output.putInt("cooking_total_time", cookingTotalTime);
        output.putInt("lit_time_remaining", litTimeRemaining);
        output.putInt("lit_total_time", litTotalTime);
    }
}
