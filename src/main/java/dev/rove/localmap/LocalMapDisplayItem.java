/*
 * Places the local-map display block from a held item. The orientation comes from the clicked face
 * and the player's horizontal facing through LocalMapPlacementDecision. Placement runs on a fresh,
 * component-free stack of this item instead of the held one. Only after a placement that consumes
 * the action is the new block entity's manual placement reset and one item taken from the held
 * stack.
 */
package dev.rove.localmap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public final class LocalMapDisplayItem extends BlockItem {
    public LocalMapDisplayItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        ItemStack original = context.getItemInHand();
        ItemStack clean = new ItemStack(this, original.getCount());
        // The incoming context reports the adjacent cell unless the clicked block is replaceable.
        // Stepping back against the clicked face recovers the clicked block, so the rebuilt
        // context, which offsets from its hit position again, targets the same cell.
        BlockPos placementPos = context.replacingClickedOnBlock()
                ? context.getClickedPos()
                : context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockHitResult placementHit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(),
                placementPos, context.isInside());
        // Place a component-free copy so no data from the held stack is copied onto the new block entity;
        // the held stack itself is consumed only after a successful placement.
        BlockPlaceContext bindingContext = new BlockPlaceContext(context.getLevel(), context.getPlayer(),
                context.getHand(), clean, placementHit);
        InteractionResult result = super.place(bindingContext);
        if (result.consumesAction()) {
            // Looked up at the rebuilt context's position, which is where super.place put the
            // block.
            if (context.getLevel().getBlockEntity(bindingContext.getClickedPos()) instanceof LocalMapBlockEntity blockEntity) {
                blockEntity.resetManualPlacement();
            }
            original.consume(1, context.getPlayer());
        }
        return result;
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        // The block must be a LocalMapBlock or the cast throws. A null orientation or a failed
        // canPlace check returns null, which makes the placement fail.
        BlockState state = placementState((LocalMapBlock) getBlock(), context.getClickedFace(),
                context.getHorizontalDirection());
        return state != null && canPlace(context, state) ? state : null;
    }

    /**
     * Example: clicking a block's top while facing north gives FACE FLOOR, FACING SOUTH,
     * ART_ROTATION 0. Clicking a bottom face gives null.
     */
    static @Nullable BlockState placementState(LocalMapBlock block, Direction clickedFace, Direction horizontalFacing) {
        LocalMapPlacementDecision.Placement decision = LocalMapPlacementDecision.resolve(clickedFace, horizontalFacing);
        if (decision == null) {
            return null;
        }
        return block.defaultBlockState()
                .setValue(LocalMapBlock.FACE, decision.face())
                .setValue(LocalMapBlock.FACING, decision.facing())
                .setValue(LocalMapBlock.ART_ROTATION, decision.artRotation());
    }
}
