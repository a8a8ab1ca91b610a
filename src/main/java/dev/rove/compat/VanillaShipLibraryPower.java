/*
 * Raises an enchanting table's power by the shelf bonus of ship library positions that the vanilla
 * bookshelf check did not already count.
 */
package dev.rove.compat;

import dev.rove.entity.GalleonLibraryAccess;

import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnchantingTableBlock;

/** Adds enchanting power from ship library shelves that the vanilla bookshelf scan has not already counted. */
public final class VanillaShipLibraryPower {
    private VanillaShipLibraryPower() {
    }

    /**
     * Returns nativePower unchanged when there are no contributors. Otherwise the set first holds
     * the absolute positions of vanilla-valid bookshelves, so add returning false skips those and
     * any repeated contributor, and each position's bonus is counted once.
     */
    public static float augment(float nativePower, Level level, BlockPos table) {
        List<BlockPos> contributors = GalleonLibraryAccess.contributors(level, table);
        if (contributors.isEmpty()) {
            return nativePower;
        }
        HashSet<BlockPos> counted = new HashSet<>();
        for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            if (EnchantingTableBlock.isValidBookShelf(level, table, offset)) {
                counted.add(table.offset(offset));
            }
        }
        float result = nativePower;
        for (BlockPos pos : contributors) {
            if (counted.add(pos)) {
                result += level.getBlockState(pos).getEnchantPowerBonus(level, pos);
            }
        }
        return result;
    }
}
