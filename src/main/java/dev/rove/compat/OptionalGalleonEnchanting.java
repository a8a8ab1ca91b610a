/*
 * Builds enchanting-table stats through optional enchanting classes located by name and called
 * reflectively. Blocks returned by GalleonLibraryAccess.contributors count alongside the table's
 * readable bookshelf offsets. The method returns null, leaving the caller's own handling, when
 * there are no extra contributors or when any reflective step fails. Only the first failure is
 * logged.
 */
package dev.rove.compat;

import dev.rove.RoveMod;
import dev.rove.entity.GalleonLibraryAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EnchantingTableBlock;

public final class OptionalGalleonEnchanting {
    /**
     * Set after the first logged failure, so later failures return null without logging.
     */
    private static boolean reportedFailure;

    private OptionalGalleonEnchanting() {}

    public static Object gather(LevelReader level, BlockPos table, int enchantability) {
        List<BlockPos> additional = GalleonLibraryAccess.contributors(level, table);
        // Without extra contributors, the method returns before any reflection and the regular
        // range stays as it is.
        if (additional.isEmpty()) return null;
        try {
            Class<?> stats = Class.forName(
                    "dev.shadowsoffire.apothic_enchanting.table.EnchantmentTableStats");
            Class<?> builderType = Class.forName(
                    "dev.shadowsoffire.apothic_enchanting.table.EnchantmentTableStats$Builder");
            // Declared members may be non-public, hence setAccessible on the constructor and on
            // each method.
            Constructor<?> constructor = builderType.getDeclaredConstructor(int.class);
            constructor.setAccessible(true);
            Object builder = constructor.newInstance(enchantability);
            Method readable = stats.getDeclaredMethod(
                    "canReadStatsFrom", LevelReader.class, BlockPos.class, BlockPos.class);
            readable.setAccessible(true);
            Method gather = stats.getDeclaredMethod(
                    "gatherStats", builderType, LevelReader.class, BlockPos.class);
            gather.setAccessible(true);
            Method build = builderType.getDeclaredMethod("build");
            build.setAccessible(true);

            // Insertion order puts readable offsets first, followed by contributors. A contributor
            // that coincides with an offset position is kept once, so its stats are gathered once.
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
                // Boolean.TRUE.equals treats a null or non-Boolean result as unreadable.
                if (Boolean.TRUE.equals(
                        readable.invoke(null, level, table, offset))) {
                    positions.add(table.offset(offset));
                }
            }
            for (BlockPos position : additional) {
                // Immutable copies keep a mutable position from changing its hash after insertion.
                positions.add(position.immutable());
            }
            for (BlockPos position : positions) {
                gather.invoke(null, builder, level, position);
            }
            // The built stats are returned as Object because their type is only known
            // reflectively.
            return build.invoke(builder);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            if (!reportedFailure) {
                reportedFailure = true;
                RoveMod.LOGGER.error(
                        "Optional Galleon native enchanting bridge unavailable; "
                                + "retaining native range", failure);
            }
            return null;
        }
    }
}
