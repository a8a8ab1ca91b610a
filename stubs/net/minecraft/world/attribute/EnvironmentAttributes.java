// Stand-in for Minecraft's EnvironmentAttributes: only what rove uses.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<BedRule> BED_RULE =
            new EnvironmentAttribute<>("gameplay/bed_rule", BedRule.CAN_SLEEP_WHEN_DARK);
}
