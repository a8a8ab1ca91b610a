/*
 * Redirects right-clicks on a chest or barrel that belongs to a nearby Brig into that ship's own
 * chest access. The event handler calls tryOpen and cancels the event with its result whenever
 * that result is not PASS, so the vanilla container opens only for blocks no ship claims. tryOpen
 * keeps ships that own the cell and have an anchor there: none gives PASS, and two or more give
 * FAIL.
 */
package dev.rove.inventory;

import dev.rove.entity.RoveBrigEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Routes right-clicks on Brig chest and barrel cells to the owning ship's hold. */
public final class BrigChestAccess {
    /**
     * The block's box grows by 32 blocks on every side, and only Brigs whose bounding boxes fall
     * inside that region are tested.
     */
    private static final double OWNER_SEARCH_RADIUS = 32.0D;

    private BrigChestAccess() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        InteractionResult result = tryOpen(event.getEntity(), event.getPos());
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    public static InteractionResult tryOpen(Player player, BlockPos chestPos) {
        if (!player.level().getBlockState(chestPos).is(Blocks.CHEST)
                && !player.level().getBlockState(chestPos).is(Blocks.BARREL)) {
            return InteractionResult.PASS;
        }
        List<RoveBrigEntity> owners = player.level().getEntitiesOfClass(
                RoveBrigEntity.class,
                new AABB(chestPos).inflate(OWNER_SEARCH_RADIUS),
                ship -> ship.ownsMaterializedCompositionCell(chestPos)
                        && ship.chestAnchorAt(chestPos) != null);
        if (owners.isEmpty()) {
            return InteractionResult.PASS;
        }
        // When two ships claim the same cell, the click is refused instead of one ship being
        // picked.
        if (owners.size() != 1) {
            return InteractionResult.FAIL;
        }
        RoveBrigEntity owner = owners.getFirst();
        BrigChestBindings.Anchor anchor = owner.chestAnchorAt(chestPos);
        // The anchor is read again for the chosen ship, and a null here still ends in FAIL rather
        // than opening anything.
        if (anchor == null) {
            return InteractionResult.FAIL;
        }
        return owner.openChest(player, owner.chestAccessRequest(anchor));
    }
}
