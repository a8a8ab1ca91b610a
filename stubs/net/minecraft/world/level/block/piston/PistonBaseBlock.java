// Stand-in for Minecraft's PistonBaseBlock: only the push (PistonEvent.Pre, then the resolved blocks move one step).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.PistonEvent;

/**
 * Moved blocks land in their new cells at once, with no moving-piston block in between as in
 * Minecraft, and stickiness is never checked.
 */
public final class PistonBaseBlock {
    private PistonBaseBlock() {
    }

    public static boolean moveBlocks(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        PistonEvent.PistonMoveType type = extending ? PistonEvent.PistonMoveType.EXTEND : PistonEvent.PistonMoveType.RETRACT;
        if (NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, pistonPos, facing, type)).isCanceled()) {
            return false;
        }
        PistonStructureResolver resolver = new PistonStructureResolver(level, pistonPos, facing, extending);
        if (!resolver.resolve()) {
            return false;
        }
        Direction push = resolver.getPushDirection();
        for (BlockPos pos : resolver.getToDestroy()) {
            level.destroyBlock(pos, true);
        }
        List<BlockState> states = new ArrayList<>();
        for (BlockPos pos : resolver.getToPush()) {
            states.add(level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        }
        for (int i = 0; i < states.size(); i++) {
            level.setBlock(resolver.getToPush().get(i).relative(push), states.get(i), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        }
        BlockPos head = pistonPos.relative(facing);
        if (extending) {
            level.setBlock(head, Blocks.PISTON_HEAD.defaultBlockState(), Block.UPDATE_ALL);
        } else if (level.getBlockState(head).is(Blocks.PISTON_HEAD)) {
            level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return true;
    }
}
