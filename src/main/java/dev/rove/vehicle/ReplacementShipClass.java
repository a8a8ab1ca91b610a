package dev.rove.vehicle;

/**
 * Player-buildable sailing classes, each with a number of cargo chests and a
 * nominal speed per quarter-sail stage.
 */
public enum ReplacementShipClass {
    /** Five cargo chests at the fastest quarter-speed schedule. */
    SLOOP(5, 0.25),
    /** Eight cargo chests at a slower quarter-speed schedule. */
    BRIG(8, 0.1875),
    /** Twelve cargo chests at the slowest quarter-speed schedule. */
    GALLEON(12, 0.125);

    public static final int SLOTS_PER_CHEST = 27;

    /** {@link net.minecraft.world.inventory.MenuType#GENERIC_9x6}. */
    public static final int MENU_PAGE_SIZE = 54;

    private final int chestCount;
    private final double quarterSpeedBlocksPerTick;

    ReplacementShipClass(int chestCount, double quarterSpeedBlocksPerTick) {
        if (chestCount <= 0) {
            throw new IllegalArgumentException("replacement ship needs a physical chest anchor");
        }
        if (!Double.isFinite(quarterSpeedBlocksPerTick) || quarterSpeedBlocksPerTick <= 0.0) {
            throw new IllegalArgumentException("replacement ship needs a positive propulsion schedule");
        }
        this.chestCount = chestCount;
        this.quarterSpeedBlocksPerTick = quarterSpeedBlocksPerTick;
    }

    public int chestCount() {
        return chestCount;
    }

    /** Real container slots backed by this class's physical chest anchors. */
    public int cargoSlots() {
        return Math.multiplyExact(chestCount, SLOTS_PER_CHEST);
    }

    /** The quarter-speed stage's nominal speed, in blocks per tick. */
    public double quarterSpeedBlocksPerTick() {
        return quarterSpeedBlocksPerTick;
    }

    /** The class's nominal target speed for the supplied sail setting. */
    public double targetSpeedBlocksPerTick(SailSetting sail) {
        return sail.deployed() ? quarterSpeedBlocksPerTick() * sail.reefStage() : 0.0;
    }

    public int cargoPageCount() {
        return (cargoSlots() + MENU_PAGE_SIZE - 1) / MENU_PAGE_SIZE;
    }

    public int slotsOnPage(int page) {
        if (page < 0 || page >= cargoPageCount()) {
            throw new IndexOutOfBoundsException("cargo page " + page);
        }
        return Math.min(MENU_PAGE_SIZE, cargoSlots() - page * MENU_PAGE_SIZE);
    }
}
