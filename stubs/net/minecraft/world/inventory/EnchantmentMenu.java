// Stand-in for Minecraft's EnchantmentMenu: only its name, the target of rove's enchanting-power mixin.
package net.minecraft.world.inventory;

public class EnchantmentMenu {
}
