/*
 * Classifies items and blocks by registry identifier for the furnace-upgrade handling. An applier
 * is an ironfurnaces item whose path starts with "upgrade_". A supported furnace is the vanilla
 * furnace or an ironfurnaces block whose path ends in "_furnace". isSupportedUpgrade combines both
 * tests with a check on the resulting block.
 */
package dev.rove.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class OptionalFurnaceUpgradeSupport {
    public static final String IRON_FURNACES_NAMESPACE = "ironfurnaces";

    private OptionalFurnaceUpgradeSupport() {}

    public static boolean isUpgradeApplier(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return IRON_FURNACES_NAMESPACE.equals(id.getNamespace())
                && id.getPath().startsWith("upgrade_");
    }

    public static boolean isSupportedFurnace(BlockState state) {
        if (state == null) return false;
        // The vanilla furnace is matched by identity because it is not in the ironfurnaces
        // namespace.
        if (state.is(Blocks.FURNACE)) return true;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return IRON_FURNACES_NAMESPACE.equals(id.getNamespace())
                && id.getPath().endsWith("_furnace");
    }

    public static boolean isSupportedUpgrade(
            BlockState previous,
            BlockState replacement,
            ItemStack applier) {
        // The replacement must itself be an ironfurnaces "_furnace" block, so a click that leaves
        // a vanilla furnace unchanged is not accepted as an upgrade.
        return isUpgradeApplier(applier)
                && isSupportedFurnace(previous)
                && replacement != null
                && IRON_FURNACES_NAMESPACE.equals(
                BuiltInRegistries.BLOCK.getKey(replacement.getBlock()).getNamespace())
                && BuiltInRegistries.BLOCK.getKey(replacement.getBlock())
                .getPath().endsWith("_furnace");
    }
}
