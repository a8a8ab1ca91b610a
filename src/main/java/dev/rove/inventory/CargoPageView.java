/*
 * Exposes one 54-slot window of a backing container, so a six-row chest menu can show cargo of any
 * size one page at a time. Each slot index is offset by page * 54. Slots past the end of the
 * backing read as empty, drop writes and refuse placement. Stack limits, validity, opening,
 * closing and change notices pass straight through to the backing container, which holds every
 * item.
 */
package dev.rove.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed six-row page view onto a possibly larger backing container. */
final class CargoPageView implements Container {
    static final int PAGE_SIZE = 54;

    private final Container backing;
    /**
     * The page starts at 0, and setPage keeps it within 0 to pageCount() - 1.
     */
    private int page;

    CargoPageView(Container backing) {
        // A positive size makes pageCount() at least 1, so the clamp range in setPage never turns
        // negative.
        if (backing == null || backing.getContainerSize() <= 0) {
            throw new IllegalArgumentException("cargo size must be positive");
        }
        this.backing = backing;
    }

    int page() {
        return page;
    }

    int pageCount() {
        // This is ceiling division: 100 slots give (100 + 53) / 54 = 2 pages.
        return (backing.getContainerSize() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    int backingSize() {
        return backing.getContainerSize();
    }

    int pageSlotCount() {
        // This counts the slots on the current page that are backed. With 100 slots, page 1 gives
        // min(54, 100 - 54) = 46.
        return Math.min(PAGE_SIZE, backing.getContainerSize() - page * PAGE_SIZE);
    }

    boolean isPageSlotBacked(int slot) {
        return slot >= 0 && slot < pageSlotCount();
    }

    void setPage(int requestedPage) {
        // Requests out of range snap to the nearest page, so -3 becomes 0, and 9 becomes 1 when
        // there are 2 pages.
        page = Math.clamp(requestedPage, 0, pageCount() - 1);
    }

    @Override
    public int getContainerSize() {
        // The size is always 54, even on a short last page, so the menu layout never changes
        // shape.
        return PAGE_SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Only backed slots are checked. Trailing unbacked slots always read as empty anyway.
        for (int slot = 0; slot < pageSlotCount(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        int mapped = mappedSlot(slot);
        return mapped < 0 ? ItemStack.EMPTY : backing.getItem(mapped);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        int mapped = mappedSlot(slot);
        return mapped < 0 ? ItemStack.EMPTY : backing.removeItem(mapped, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int mapped = mappedSlot(slot);
        return mapped < 0 ? ItemStack.EMPTY : backing.removeItemNoUpdate(mapped);
    }

    @Override
    public void setItem(int slot, ItemStack itemStack) {
        int mapped = mappedSlot(slot);
        // A write to an unbacked slot is dropped silently.
        if (mapped >= 0) {
            backing.setItem(mapped, itemStack);
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        int mapped = mappedSlot(slot);
        return mapped >= 0 && backing.canPlaceItem(mapped, stack);
    }

    @Override
    public int getMaxStackSize() {
        return backing.getMaxStackSize();
    }

    @Override
    public int getMaxStackSize(ItemStack itemStack) {
        return backing.getMaxStackSize(itemStack);
    }

    @Override
    public void setChanged() {
        backing.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return backing.stillValid(player);
    }

    @Override
    public void startOpen(ContainerUser containerUser) {
        backing.startOpen(containerUser);
    }

    @Override
    public void stopOpen(ContainerUser containerUser) {
        backing.stopOpen(containerUser);
    }

    @Override
    public void clearContent() {
        // Only the current page's backed slots are cleared, and other pages keep their items.
        for (int slot = 0; slot < pageSlotCount(); slot++) {
            backing.setItem(page * PAGE_SIZE + slot, ItemStack.EMPTY);
        }
        backing.setChanged();
    }

    private int mappedSlot(int slot) {
        // A slot outside 0 to 53 throws instead of reaching into another page. Slot 10 on page 1
        // maps to 64, which is backed with 100 slots and gives -1 with 60 slots.
        if (slot < 0 || slot >= PAGE_SIZE) {
            throw new IndexOutOfBoundsException("cargo page slot " + slot);
        }
        int mapped = page * PAGE_SIZE + slot;
        return mapped < backing.getContainerSize() ? mapped : -1;
    }
}
