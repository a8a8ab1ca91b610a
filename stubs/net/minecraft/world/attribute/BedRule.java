// Stand-in for Minecraft's BedRule: only what rove uses.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public final class BedRule {
    public static final BedRule CAN_SLEEP_WHEN_DARK = new BedRule(true, false);
    private final boolean canSetSpawn;
    private final boolean explodes;

    public BedRule(boolean canSetSpawn, boolean explodes) {
        this.canSetSpawn = canSetSpawn;
        this.explodes = explodes;
    }

    public boolean canSetSpawn(Level level) {
        return canSetSpawn;
    }
}
