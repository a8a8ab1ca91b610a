/*
 * Adjusts the enchanting table's bookshelf power inside EnchantmentMenu's slot-change lambda, at
 * the point where the random source is seeded. The first float local there is passed to
 * VanillaShipLibraryPower.augment with the lambda's level and table position, and the returned
 * value replaces it before costs are rolled. require = 1 makes the mixin fail to apply if this
 * point isn't found.
 */
package dev.rove.mixin;

import dev.rove.compat.VanillaShipLibraryPower;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(EnchantmentMenu.class)
abstract class ShipLibraryEnchantingPowerMixin {
    // The table's summed bookshelf power, just before the costs are rolled from it.
    @ModifyVariable(
            method = "lambda$slotsChanged$0",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;setSeed(J)V"),
            ordinal = 0,
            require = 1
    )
    private float rove$shipLibraryPower(float power, ItemStack stack, Level level, BlockPos table) {
        return VanillaShipLibraryPower.augment(power, level, table);
    }
}
