/*
 * Picks where a shot's ammunition comes from and records the source, slot and count as a validated
 * value. select checks each slot and count pair, asks AmmoSourcePolicy.choose for a source from
 * the two counts and the infinite-materials flag, and builds the matching record. The compact
 * constructor then requires SHIP and PLAYER to carry a slot of at least 0 and a count above zero,
 * and CREATIVE_PLAYER and NONE to carry slot -1 and count 0.
 */
package dev.rove.combat;

/** Immutable descriptor of the ammunition source, slot and count chosen for a shot. */
public record AmmoReservation(AmmoSourcePolicy.Source source, int slot, int count) {
    public AmmoReservation {
        if (source == null || slot < -1 || count < 0
                || ((source == AmmoSourcePolicy.Source.SHIP
                || source == AmmoSourcePolicy.Source.PLAYER) && (slot < 0 || count == 0))
                || ((source == AmmoSourcePolicy.Source.CREATIVE_PLAYER
                || source == AmmoSourcePolicy.Source.NONE) && (slot != -1 || count != 0))) {
            throw new IllegalArgumentException("invalid ammunition reservation");
        }
    }

    public static AmmoReservation select(
            int shipSlot,
            int shipCount,
            int playerSlot,
            int playerCount,
            boolean playerHasInfiniteMaterials
    ) {
        requireSlotCount(shipSlot, shipCount);
        requireSlotCount(playerSlot, playerCount);
        // Slots are not passed to the policy, so a slot index never influences which source wins.
        return switch (AmmoSourcePolicy.choose(shipCount, playerCount, playerHasInfiniteMaterials)) {
            case SHIP -> new AmmoReservation(AmmoSourcePolicy.Source.SHIP, shipSlot, shipCount);
            case PLAYER -> new AmmoReservation(AmmoSourcePolicy.Source.PLAYER, playerSlot, playerCount);
            case CREATIVE_PLAYER -> new AmmoReservation(
                    AmmoSourcePolicy.Source.CREATIVE_PLAYER, -1, 0);
            case NONE -> new AmmoReservation(AmmoSourcePolicy.Source.NONE, -1, 0);
        };
    }

    private static void requireSlotCount(int slot, int count) {
        // Slot -1 must come with count 0, and a real slot must come with a positive count. For
        // example, slot 3 with count 0, or slot -1 with count 5, both throw.
        if (slot < -1 || count < 0 || (slot < 0) != (count == 0)) {
            throw new IllegalArgumentException("slot and ammunition count disagree");
        }
    }
}
