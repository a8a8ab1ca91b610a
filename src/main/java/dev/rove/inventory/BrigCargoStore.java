/*
 * Keeps an armed ship's hold as one flat list of item stacks, sized by a hull profile, and serves
 * as both a Minecraft container and the ammunition source for fire control. Slots are grouped into
 * 27-slot chest anchors. The first anchor of AMMUNITION kind marks where ammunition begins, and
 * rounds are drawn from there to the end of the list. Firing takes two steps: reserve holds a
 * slot, then the returned handle either commits, spending one item, or cancels. The container's
 * remove, set and clear methods leave held slots untouched, and a reservation epoch lets reset or
 * mass cancel invalidate older handles.
 */
package dev.rove.inventory;

import dev.rove.combat.BrigFireControl;
import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.station.BrigWeaponSafety;
import dev.rove.vehicle.ReplacementShipClass;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Armed ship hold split into cargo and ammunition chest anchors of 27 slots each. */
public final class BrigCargoStore implements Container, BrigFireControl.AmmunitionStore {
    /**
     * An anchor's index times this value gives its first slot.
     */
    public static final int SLOTS_PER_ANCHOR = 27;
    /**
     * Fixed at 108, the start of the fifth anchor; the instance methods here use the
     * profile-derived ammunitionFirstSlot instead.
     */
    public static final int AMMUNITION_FIRST_SLOT = 4 * SLOTS_PER_ANCHOR;
    /**
     * resetItemStacks replaces this list rather than clearing it, so lists returned earlier by
     * itemStacks no longer reflect the hold.
     */
    private NonNullList<ItemStack> items;
    private final Item ammunitionItem;
    private final String layoutId;
    private final List<BrigChestBindings.Anchor> anchors;
    private final int cargoSlots;
    private final int ammunitionFirstSlot;
    /**
     * Slots with a live reservation. The container mutators skip these until the hold is
     * committed, cancelled or dropped.
     */
    private final Set<Integer> heldAmmunitionSlots =
            new LinkedHashSet<>();
    private long revision;
    /**
     * Raised by reset and mass cancel. Each handle keeps the value from when it was made and stops
     * working once this moves on.
     */
    private long reservationEpoch;
    private int viewers;

    public BrigCargoStore(Item ammunitionItem) {
        this(ammunitionItem, ArmedShipHullProfile.BRIG);
    }

    public BrigCargoStore(Item ammunitionItem, ArmedShipHullProfile hullProfile) {
        if (ammunitionItem == null) {
            throw new IllegalArgumentException("Brig ammunition item is required");
        }
        if (hullProfile == null) {
            throw new IllegalArgumentException("armed ship hull profile is required");
        }
        this.ammunitionItem = ammunitionItem;
        layoutId = hullProfile.persistenceLayoutId();
        anchors = hullProfile.chestAccessAnchors();
        cargoSlots = hullProfile.cargoSlots();
        // Takes the first AMMUNITION anchor; for example, index 2 gives ammunitionFirstSlot 54. A
        // profile with no such anchor is rejected below.
        int ammunitionAnchor = -1;
        for (int index = 0; index < anchors.size(); index++) {
            if (anchors.get(index).kind()
                    == BrigChestBindings.Kind.AMMUNITION) {
                ammunitionAnchor = index;
                break;
            }
        }
        if (ammunitionAnchor < 0) {
            throw new IllegalArgumentException(
                    "armed ship profile needs ammunition storage");
        }
        ammunitionFirstSlot = ammunitionAnchor * SLOTS_PER_ANCHOR;
        items = NonNullList.withSize(cargoSlots, ItemStack.EMPTY);
    }

    public record SlotRange(int firstInclusive, int lastExclusive) {
        public SlotRange {
            // The upper bound comes from the Brig class, not from any instance profile, so every
            // range must fit within the Brig's cargo size.
            if (firstInclusive < 0 || lastExclusive <= firstInclusive
                    || lastExclusive
                            > ReplacementShipClass.BRIG.cargoSlots()) {
                throw new IllegalArgumentException(
                        "invalid Brig chest slot range");
            }
        }

        public boolean contains(int slot) {
            return slot >= firstInclusive && slot < lastExclusive;
        }
    }

    /**
     * Uses the shared Brig anchor list; the anchor at index 1 yields SlotRange(27, 54).
     */
    public static SlotRange slotsFor(BrigChestBindings.Anchor anchor) {
        int index = BrigChestBindings.ANCHORS.indexOf(anchor);
        if (index < 0) {
            throw new IllegalArgumentException("unknown Brig chest anchor");
        }
        int first = index * SLOTS_PER_ANCHOR;
        return new SlotRange(first, first + SLOTS_PER_ANCHOR);
    }

    public static BrigChestBindings.Anchor anchorForSlot(int slot) {
        checkSlot(slot);
        // Integer division maps slot 60 to anchor index 2.
        return BrigChestBindings.ANCHORS.get(slot / SLOTS_PER_ANCHOR);
    }

    public static boolean isAmmunitionSlot(int slot) {
        checkSlot(slot);
        return anchorForSlot(slot).kind() == BrigChestBindings.Kind.AMMUNITION;
    }

    public boolean authorizes(UUID owningShip,
            BrigChestBindings.AccessRequest request) {
        // All four must hold: same ship, same persistence layout, and an anchor that belongs to
        // this profile.
        return owningShip != null && request != null
                && owningShip.equals(request.shipId())
                && layoutId.equals(request.layoutId())
                && anchors.contains(request.anchor());
    }

    public List<BrigChestBindings.Anchor> anchors() {
        return anchors;
    }

    public int ammunitionFirstSlot() {
        return ammunitionFirstSlot;
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized int viewerCount() {
        return viewers;
    }

    public synchronized int outstandingReservations() {
        return heldAmmunitionSlots.size();
    }

    /**
     * Callers receive the live list, not a copy.
     */
    public synchronized NonNullList<ItemStack> itemStacks() {
        return items;
    }

    public synchronized void resetItemStacks() {
        // Clearing the holds and bumping the epoch makes every outstanding handle's commit and
        // cancel do nothing. The revision count starts again at zero.
        items = NonNullList.withSize(cargoSlots, ItemStack.EMPTY);
        heldAmmunitionSlots.clear();
        reservationEpoch++;
        revision = 0L;
    }

    /** Holds one round from the first unreserved ammunition slot until it is committed or cancelled. */
    @Override
    public synchronized Optional<BrigFireControl.HeldRound> reserve(
            BrigWeaponSafety.Cannon cannon,
            UUID controllerId) {
        if (cannon == null || controllerId == null) {
            return Optional.empty();
        }
        // A held slot is skipped even if it holds several rounds, so each slot backs at most one
        // held round at a time.
        for (int slot = ammunitionFirstSlot; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!heldAmmunitionSlots.contains(slot)
                    && stack.is(ammunitionItem)
                    && !stack.isEmpty()) {
                heldAmmunitionSlots.add(slot);
                return Optional.of(new HeldCargoRound(slot));
            }
        }
        return Optional.empty();
    }

    /**
     * Advancing the epoch invalidates the handles whose slots were just released.
     */
    public synchronized void cancelOutstandingReservations() {
        heldAmmunitionSlots.clear();
        reservationEpoch++;
    }

    /**
     * The epoch field is read during construction, which only happens inside reserve while the
     * store's lock is held.
     */
    private final class HeldCargoRound implements BrigFireControl.HeldRound {
        private final int slot;
        private final long epoch = reservationEpoch;
        private boolean resolved;

        private HeldCargoRound(int slot) {
            this.slot = slot;
        }

        @Override
        public boolean commit() {
            synchronized (BrigCargoStore.this) {
                // Fails without change if the handle was already used, predates a reset or mass
                // cancel, or its slot is no longer held.
                if (resolved || epoch != reservationEpoch || !heldAmmunitionSlots.contains(slot)) {
                    return false;
                }
                ItemStack stack = items.get(slot);
                // If the slot no longer holds ammunition, the hold is released and nothing is
                // spent.
                if (!stack.is(ammunitionItem) || stack.isEmpty()) {
                    heldAmmunitionSlots.remove(slot);
                    resolved = true;
                    return false;
                }
                // For a stack of 3, one round is spent and 2 remain; a stack of 1 becomes EMPTY.
                stack.shrink(1);
                if (stack.isEmpty()) {
                    items.set(slot, ItemStack.EMPTY);
                }
                heldAmmunitionSlots.remove(slot);
                resolved = true;
                revision++;
                return true;
            }
        }

        @Override
        public void cancel() {
            synchronized (BrigCargoStore.this) {
                // The epoch check stops a stale handle from releasing a newer reservation of the
                // same slot.
                if (!resolved && epoch == reservationEpoch) {
                    heldAmmunitionSlots.remove(slot);
                    resolved = true;
                }
            }
        }
    }

    @Override
    public int getContainerSize() {
        return cargoSlots;
    }

    @Override
    public synchronized boolean isEmpty() {
        // Held slots count like any other slot.
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        checkInstanceSlot(slot);
        return items.get(slot);
    }

    @Override
    public synchronized ItemStack removeItem(int slot, int count) {
        checkInstanceSlot(slot);
        // Held slots yield nothing and leave the revision unchanged.
        if (heldAmmunitionSlots.contains(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) {
            revision++;
        }
        return removed;
    }

    @Override
    public synchronized ItemStack removeItemNoUpdate(int slot) {
        checkInstanceSlot(slot);
        if (heldAmmunitionSlots.contains(slot)) {
            return ItemStack.EMPTY;
        }
        // Takes the whole stack, but only bumps the revision if something was there.
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        if (!removed.isEmpty()) {
            revision++;
        }
        return removed;
    }

    @Override
    public synchronized void setItem(int slot, ItemStack stack) {
        checkInstanceSlot(slot);
        // A null stack or a held slot is ignored silently.
        if (stack == null || heldAmmunitionSlots.contains(slot)) {
            return;
        }
        // Stores a copy capped to this container's limit for that stack, so the caller's stack is
        // never kept.
        ItemStack bounded = stack.copy();
        bounded.limitSize(getMaxStackSize(bounded));
        items.set(slot, bounded);
        revision++;
    }

    @Override
    public synchronized void setChanged() {
        revision++;
    }

    @Override
    public boolean stillValid(Player player) {
        // Any non-null player passes.
        return player != null;
    }

    @Override
    public synchronized void startOpen(ContainerUser user) {
        viewers++;
    }

    @Override
    public synchronized void stopOpen(ContainerUser user) {
        // Throws rather than letting the count go negative when closes outnumber opens.
        if (viewers <= 0) {
            throw new IllegalStateException("more Brig hold closes than opens");
        }
        viewers--;
    }

    @Override
    public synchronized void clearContent() {
        for (int slot = 0; slot < items.size(); slot++) {
            // Held ammunition survives a clear, and the revision rises even if nothing changed.
            if (!heldAmmunitionSlots.contains(slot)) {
                items.set(slot, ItemStack.EMPTY);
            }
        }
        revision++;
    }

    /**
     * Bounds come from this instance's profile size.
     */
    private void checkInstanceSlot(int slot) {
        if (slot < 0 || slot >= cargoSlots) {
            throw new IndexOutOfBoundsException("armed ship cargo slot " + slot);
        }
    }

    private static void checkSlot(int slot) {
        // Bounds come from the Brig class size, matching the static slot helpers.
        if (slot < 0 || slot >= ReplacementShipClass.BRIG.cargoSlots()) {
            throw new IndexOutOfBoundsException("Brig cargo slot " + slot);
        }
    }
}
