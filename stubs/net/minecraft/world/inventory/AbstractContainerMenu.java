// Stand-in for Minecraft's AbstractContainerMenu: only what rove uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    // Snapshot of what the last broadcastFullState() would have sent to the client.
    public final List<ItemStack> remoteSlots = new ArrayList<>();
    public final List<Integer> remoteData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, left + column * 18, top + 58));
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int buttonId) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void broadcastFullState() {
        remoteSlots.clear();
        for (Slot slot : slots) {
            remoteSlots.add(slot.getItem().copy());
        }
        remoteData.clear();
        for (ContainerData data : dataSlots) {
            for (int i = 0; i < data.getCount(); i++) {
                remoteData.add(data.get(i));
            }
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, List.copyOf(remoteSlots), carried.copy(),
                    remoteData.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    // Sends the full state again when a slot or data value differs from what was last sent.
    public void broadcastChanges() {
        // Minecraft sends only the changed slots, carried stack and data values; this stub resends
        // everything, and a change to the carried stack alone triggers nothing.
        boolean changed = remoteSlots.size() != slots.size();
        for (int i = 0; !changed && i < slots.size(); i++) {
            changed = !ItemStack.matches(slots.get(i).getItem(), remoteSlots.get(i));
        }
        int index = 0;
        for (ContainerData data : dataSlots) {
            for (int i = 0; !changed && i < data.getCount(); i++, index++) {
                changed = index >= remoteData.size() || remoteData.get(index) != data.get(i);
            }
        }
        if (changed) {
            broadcastFullState();
        }
    }

    // Client side: applies the state sent by the server.
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            slots.get(i).set(items.get(i).copy());
        }
        this.carried = carried.copy();
    }

    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) {
                data.set(id, value);
                return;
            }
            id -= data.getCount();
        }
    }

    // PICKUP: button 0 moves the whole stack, button 1 half (taking) or one item (placing). QUICK_MOVE: shift-click.
    public void clicked(int slotIndex, int button, ClickType clickType, Player player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotIndex);
        if (!slot.isActive()) {
            return;
        }
        // Minecraft repeats quickMoveStack while the slot still holds the same item, and has
        // separate swap, throw, clone, pickup-all and drag handling; here one quick move runs and
        // every other click type goes through the pickup logic below.
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotIndex);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.remove(amount);
                slot.setChanged();
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(carried) - inSlot.getCount();
                int amount = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (amount > 0) {
                    ItemStack placed = inSlot.isEmpty() ? carried.copyWithCount(amount) : inSlot;
                    if (!inSlot.isEmpty()) {
                        placed.grow(amount);
                    }
                    carried.shrink(amount);
                    slot.set(placed);
                }
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = inSlot;
                slot.set(carried);
                carried = previous;
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    // Puts the carried stack back into the player's inventory (anything left over is lost).
    public void removed(Player player) {
        // Minecraft's removed hands the carried stack to the inventory's placeItemBackInInventory
        // or drops it in the world, so nothing is lost there.
        if (!carried.isEmpty()) {
            ItemStack rest = carried;
            Container inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize() && !rest.isEmpty(); i++) {
                ItemStack existing = inventory.getItem(i);
                if (existing.isEmpty()) {
                    inventory.setItem(i, rest);
                    rest = ItemStack.EMPTY;
                } else if (ItemStack.isSameItemSameComponents(existing, rest)) {
                    int moved = Math.min(rest.getCount(), inventory.getMaxStackSize(existing) - existing.getCount());
                    if (moved > 0) {
                        existing.grow(moved);
                        rest.shrink(moved);
                    }
                }
            }
            inventory.setChanged();
            carried = ItemStack.EMPTY;
        }
    }

    // Minecraft's algorithm: first top up matching stacks, then fill empty slots, in [start, end) (reversed if asked).
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int max = slot.getMaxStackSize(target);
                    int total = target.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
