/*
 * Builds a chest-style menu that shows one 54-slot page of a larger cargo container, plus the
 * player's inventory and hotbar. On the server the cargo is wrapped as a CargoPageView, and three
 * values (page, page count, backing size) are read live from it and synced to the client through
 * data slots. The client copy uses a plain SimpleContainer and SimpleContainerData that receive
 * those values. Page buttons go through clickMenuButton, which moves the view and rebroadcasts
 * state. Each cargo slot checks the synced values so that it disables itself past the end of the
 * backing cargo.
 */
package dev.rove.inventory;

import dev.rove.registry.RoveRegistries;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Six rows of cargo plus the full player inventory and hotbar.
 *
 * <p>Only the currently displayed page is bound to Minecraft slots; the
 * {@link CargoPageView} selects which part of the backing cargo is shown.
 */
public final class PagedCargoMenu extends AbstractContainerMenu {
    public static final int PREVIOUS_PAGE_BUTTON = 0;
    public static final int NEXT_PAGE_BUTTON = 1;

    /**
     * Six rows of nine: cargo slots take menu indices 0 to 53, and the player inventory follows
     * from 54.
     */
    private static final int CARGO_SLOTS = 54;
    /**
     * Index 0 is the current page, 1 the page count, 2 the backing cargo size.
     */
    private static final int PAGE_DATA_FIELDS = 3;

    private final Container visibleCargo;
    private final ContainerData pageData;

    /**
     * Client-side factory: the blank container and data only hold what the server syncs, so no
     * page logic runs here.
     */
    public static PagedCargoMenu client(int containerId, Inventory inventory) {
        return new PagedCargoMenu(
                containerId,
                inventory,
                new SimpleContainer(CARGO_SLOTS),
                new SimpleContainerData(PAGE_DATA_FIELDS));
    }

    /**
     * Server-side entry: cargo that is already a CargoPageView is used as is, and anything else is
     * wrapped in one.
     */
    public PagedCargoMenu(int containerId, Inventory inventory, Container cargo) {
        this(containerId, inventory, pageView(cargo));
    }

    private PagedCargoMenu(int containerId, Inventory inventory, CargoPageView pageView) {
        this(containerId, inventory, pageView, serverPageData(pageView));
    }

    private PagedCargoMenu(
            int containerId,
            Inventory inventory,
            Container visibleCargo,
            ContainerData pageData) {
        super(RoveRegistries.CARGO_MENU.get(), containerId);
        checkContainerSize(visibleCargo, CARGO_SLOTS);
        checkContainerDataCount(pageData, PAGE_DATA_FIELDS);
        this.visibleCargo = visibleCargo;
        this.pageData = pageData;
        // Registers the three values as data slots so the client copy receives the server's page,
        // page count and backing size.
        addDataSlots(pageData);
        visibleCargo.startOpen(inventory.player);

        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 9; column++) {
                // Row-major order: row 2, column 3 gives page slot 21, drawn at x 62, y 54.
                int pageSlot = column + row * 9;
                addSlot(new Slot(
                        visibleCargo,
                        pageSlot,
                        8 + column * 18,
                        18 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return isCargoSlotBacked(pageSlot) && super.mayPlace(stack);
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        return isCargoSlotBacked(pageSlot) && super.mayPickup(player);
                    }

                    @Override
                    public boolean isActive() {
                        // Slots past the end of the backing cargo are hidden and locked, so a
                        // short last page shows only its real slots.
                        return isCargoSlotBacked(pageSlot);
                    }
                });
            }
        }

        addStandardInventorySlots(
                inventory,
                8,
                139);
    }

    @Override
    public boolean stillValid(Player player) {
        return visibleCargo.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Only a server menu holds a CargoPageView; the client's SimpleContainer falls through
        // here and returns false.
        if (!(visibleCargo instanceof CargoPageView pageView)) {
            return false;
        }

        int requestedPage = switch (buttonId) {
            case PREVIOUS_PAGE_BUTTON -> pageView.page() - 1;
            case NEXT_PAGE_BUTTON -> pageView.page() + 1;
            default -> pageView.page();
        };
        // Only the two page buttons change the page; any other id is refused.
        if (buttonId != PREVIOUS_PAGE_BUTTON && buttonId != NEXT_PAGE_BUTTON) {
            return false;
        }
        pageView.setPage(requestedPage);
        pageData.set(0, pageView.page());
        // Sends the new page's slot contents and data values to the client, since every cargo slot
        // now shows different stacks.
        broadcastFullState();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            original = stack.copy();
            // Cargo stacks go to the player inventory, filled from its end because the reverse
            // flag is true; player stacks go to the first cargo slots that accept them.
            if (slotIndex < CARGO_SLOTS) {
                if (!moveItemStackTo(stack, CARGO_SLOTS, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, 0, CARGO_SLOTS, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        visibleCargo.stopOpen(player);
    }

    public int currentPage() {
        return pageData.get(0);
    }

    public int pageCount() {
        // Returns at least one page, even while the synced count is still 0 or the cargo is empty.
        return Math.max(1, pageData.get(1));
    }

    public int slotsOnCurrentPage() {
        // Subtracts the slots of earlier pages from the backing size and clamps to 0..54. With 100
        // backing slots, page 0 shows 54, page 1 shows 46 and page 2 shows 0.
        return Math.max(0, Math.min(CARGO_SLOTS, pageData.get(2) - currentPage() * CARGO_SLOTS));
    }

    private boolean isCargoSlotBacked(int pageSlot) {
        return pageSlot >= 0 && pageSlot < slotsOnCurrentPage();
    }

    private static CargoPageView pageView(Container cargo) {
        return cargo instanceof CargoPageView view ? view : new CargoPageView(cargo);
    }

    /**
     * Server-side data that reads the view on every get; only index 0 is writable, and writing it
     * forwards to setPage.
     */
    private static ContainerData serverPageData(CargoPageView pageView) {
        return new ContainerData() {
            @Override
            public int get(int dataId) {
                return switch (dataId) {
                    case 0 -> pageView.page();
                    case 1 -> pageView.pageCount();
                    case 2 -> pageView.backingSize();
                    default -> 0;
                };
            }

            @Override
            public void set(int dataId, int value) {
                if (dataId == 0) {
                    pageView.setPage(value);
                }
            }

            @Override
            public int getCount() {
                return PAGE_DATA_FIELDS;
            }
        };
    }
}
