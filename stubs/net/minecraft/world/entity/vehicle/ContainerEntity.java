// Stand-in for Minecraft's ContainerEntity: only what rove uses.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;

public interface ContainerEntity extends Container, MenuProvider {
    Level level();

    ResourceKey<LootTable> getContainerLootTable();

    void setContainerLootTable(ResourceKey<LootTable> lootTable);

    long getContainerLootTableSeed();

    void setContainerLootTableSeed(long seed);

    NonNullList<ItemStack> getItemStacks();

    void clearItemStacks();

    @Override
    default boolean isEmpty() {
        return isChestVehicleEmpty();
    }

    default boolean isChestVehicleEmpty() {
        for (ItemStack stack : getItemStacks()) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    default void addChestVehicleSaveData(ValueOutput output) {
        ResourceKey<LootTable> lootTable = getContainerLootTable();
        if (lootTable != null) {
            output.putString("LootTable", lootTable.identifier().toString());
            if (getContainerLootTableSeed() != 0L) {
                output.putLong("LootTableSeed", getContainerLootTableSeed());
            }
            return;
        }
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        NonNullList<ItemStack> items = getItemStacks();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                ValueOutput child = list.addChild();
                // Written as an int here; the game stores each slot index as an unsigned byte.
                child.putInt("Slot", i);
                child.store("Item", ItemStack.CODEC, items.get(i));
            }
        }
    }

    default void readChestVehicleSaveData(ValueInput input) {
        clearItemStacks();
        String lootTable = input.getStringOr("LootTable", "");
        if (!lootTable.isEmpty()) {
            setContainerLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(lootTable)));
            setContainerLootTableSeed(input.getLongOr("LootTableSeed", 0L));
            return;
        }
        setContainerLootTable(null);
        setContainerLootTableSeed(0L);
        NonNullList<ItemStack> items = getItemStacks();
        for (ValueInput child : input.childrenListOrEmpty("Items")) {
            int slot = child.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, child.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }

    // No loot tables exist here: unpacking only forgets the table key.
    default void unpackChestVehicleLootTable(Player player) {
        if (getContainerLootTable() != null) {
            setContainerLootTable(null);
            setContainerLootTableSeed(0L);
        }
    }

    default void clearChestVehicleContent() {
        unpackChestVehicleLootTable(null);
        NonNullList<ItemStack> items = getItemStacks();
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
    }

    default ItemStack getChestVehicleItem(int slot) {
        unpackChestVehicleLootTable(null);
        return getItemStacks().get(slot);
    }

    default ItemStack removeChestVehicleItem(int slot, int amount) {
        unpackChestVehicleLootTable(null);
        return ContainerHelper.removeItem(getItemStacks(), slot, amount);
    }

    default ItemStack removeChestVehicleItemNoUpdate(int slot) {
        unpackChestVehicleLootTable(null);
        ItemStack stack = getItemStacks().get(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        getItemStacks().set(slot, ItemStack.EMPTY);
        return stack;
    }

    default void setChestVehicleItem(int slot, ItemStack stack) {
        unpackChestVehicleLootTable(null);
        getItemStacks().set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
    }
}
