// Stand-in for NeoForge's ItemResource: an item with its components, without a count.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/**
 * This stub has only a private constructor, so it can make no instances, unlike NeoForge's
 * ItemResource.of factories.
 */
public final class ItemResource {
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public int getMaxStackSize() {
        return prototype.getMaxStackSize();
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemResource resource
                && ItemStack.isSameItemSameComponents(prototype, resource.prototype);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : prototype.getItem().hashCode();
    }
}
