// Stand-in for Minecraft's ContainerHelper: only what rove uses.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).isEmpty() && amount > 0
                ? stacks.get(slot).split(amount)
                : ItemStack.EMPTY;
    }

    public static ItemStack takeItem(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    // Writes the non-empty stacks as list "Items" of {Slot: byte, Item: stack}.
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        // Minecraft writes each stack's own fields beside Slot rather than nesting them under an
        // Item key, so the two save layouts differ.
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                ValueOutput child = list.addChild();
                child.putByte("Slot", (byte) slot);
                child.store("Item", ItemStack.CODEC, stack);
            }
        }
    }

    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput child : input.childrenListOrEmpty("Items")) {
            int slot = child.getByteOr("Slot", (byte) 0) & 255;
            if (slot < items.size()) {
                items.set(slot, child.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }
}
