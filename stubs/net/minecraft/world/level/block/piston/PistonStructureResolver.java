// Stand-in for Minecraft's PistonStructureResolver: only what rove uses (straight-line push of up to 12 blocks).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Walks a single straight line from startPos; Minecraft also drags blocks stuck to slime or honey.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos cursor = startPos;
        while (true) {
            BlockState state = level.getBlockState(cursor);
            if (state.isAir() || cursor.equals(pistonPos)) {
                return true;
            }
            if (!isPushable(state)) {
                return !extending && toPush.isEmpty();
            }
            if (state.canBeReplaced() || !state.getFluidState().isEmpty()) {
                toDestroy.add(cursor);
                return true;
            }
            if (toPush.size() >= MAX_PUSH_DEPTH) {
                return false;
            }
            toPush.add(cursor);
            if (!extending) {
                return true;
            }
            cursor = cursor.relative(pushDirection);
        }
    }

    /**
     * Only a block entity or a negative destroy time stops a push, so obsidian moves here although
     * Minecraft blocks it.
     */
    private static boolean isPushable(BlockState state) {
        return !state.hasBlockEntity()
                && state.getBlock().defaultDestroyTime() >= 0.0F;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
