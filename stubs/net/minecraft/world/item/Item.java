// Stand-in for Minecraft's Item: only what rove uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    /**
     * Fixed here; the game takes the reach from the player's block interaction range.
     */
    private static final double POV_REACH = 5.0;
    private static final double POV_STEP = 0.05;

    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    // Marches along the player's view ray and stops at the first non-air block (or fluid, for Fluid.ANY).
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 start = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);
        Vec3 end = start.add(view.scale(POV_REACH));
        BlockPos previous = BlockPos.containing(start.x, start.y, start.z);
        // Samples points every POV_STEP, so the hit point and cell are approximate, where the game
        // clips the ray exactly.
        for (double travelled = 0.0; travelled <= POV_REACH; travelled += POV_STEP) {
            Vec3 point = start.add(view.scale(travelled));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            BlockState state = level.getBlockState(pos);
            boolean fluidHit = fluid == ClipContext.Fluid.ANY && !level.getFluidState(pos).isEmpty();
            // Any non-air, non-liquid block stops the ray as a full cell; the game tests each
            // block's outline shape instead.
            if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock) || fluidHit) {
                return new BlockHitResult(point, faceBetween(previous, pos, view), pos, pos.equals(previous) && travelled == 0.0);
            }
            previous = pos;
        }
        Direction missFace = facing(view).getOpposite();
        return BlockHitResult.miss(end, missFace, BlockPos.containing(end.x, end.y, end.z));
    }

    private static Direction faceBetween(BlockPos from, BlockPos to, Vec3 view) {
        int dx = from.getX() - to.getX();
        int dy = from.getY() - to.getY();
        int dz = from.getZ() - to.getZ();
        if (dy != 0) {
            return dy > 0 ? Direction.UP : Direction.DOWN;
        }
        if (dx != 0) {
            return dx > 0 ? Direction.EAST : Direction.WEST;
        }
        if (dz != 0) {
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        return facing(view).getOpposite();
    }

    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x);
        double ay = Math.abs(v.y);
        double az = Math.abs(v.z);
        if (ay >= ax && ay >= az) {
            return v.y >= 0 ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return v.x >= 0 ? Direction.EAST : Direction.WEST;
        }
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties() {
        }

        public Item.Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
