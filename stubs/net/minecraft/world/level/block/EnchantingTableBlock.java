// Stand-in for Minecraft's EnchantingTableBlock: only what rove uses.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EnchantingTableBlock extends Block {
    public static final List<BlockPos> BOOKSHELF_OFFSETS = BlockPos.betweenClosedStream(-2, 0, -2, 2, 1, 2)
            .filter(pos -> Math.abs(pos.getX()) == 2 || Math.abs(pos.getZ()) == 2).map(BlockPos::immutable).toList();

    public EnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Requires the midway block to be air, where Minecraft instead checks the enchantment power
     * transmitter block tag.
     */
    public static boolean isValidBookShelf(Level level, BlockPos table, BlockPos offset) {
        return level.getBlockState(table.offset(offset)).getEnchantPowerBonus(level, table.offset(offset)) != 0.0F
                && level.getBlockState(table.offset(offset.getX() / 2, offset.getY(), offset.getZ() / 2)).isAir();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return box(0.0, 0.0, 0.0, 16.0, 12.0, 16.0);
    }
}
