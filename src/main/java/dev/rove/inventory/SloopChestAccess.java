/*
 * Handles right-clicks on chest blocks. When exactly one nearby Sloop claims the clicked cell and
 * has a chest anchor there, it opens that ship's chest through an AccessRequest built from the
 * ship's id, the layout id and the anchor. A PASS result leaves the event untouched; any other
 * result cancels it and becomes its cancellation result.
 */
package dev.rove.inventory;

import dev.rove.entity.RoveSloopEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Resolves a real placed chest to its owning Sloop's layout-scoped anchor.
 */
public final class SloopChestAccess {
    private static final double OWNER_SEARCH_RADIUS = 24.0;

    private SloopChestAccess() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        InteractionResult result = tryOpen(event.getEntity(), event.getPos());
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    public static InteractionResult tryOpen(Player player, BlockPos chest) {
        if (!player.level().getBlockState(chest).is(Blocks.CHEST)) {
            return InteractionResult.PASS;
        }
        // The search box reaches 24 blocks past the chest on each side, so a Sloop farther away is
        // never found. Only ships that claim the cell and report an anchor there are kept.
        List<RoveSloopEntity> owners = player.level().getEntitiesOfClass(
                RoveSloopEntity.class,
                new AABB(chest).inflate(OWNER_SEARCH_RADIUS),
                ship -> ship.ownsMaterializedSnapshotCell(chest)
                        && ship.chestAnchorAt(chest) != null);
        if (owners.isEmpty()) {
            return InteractionResult.PASS;
        }
        // A cell declared by two mounted hulls is deliberately unusable rather
        // than selecting a spatially arbitrary owner.
        if (owners.size() != 1) {
            return InteractionResult.FAIL;
        }
        RoveSloopEntity ship = owners.getFirst();
        // The anchor is looked up again on the chosen ship; a null here fails the click instead of
        // passing it through.
        SloopChestBindings.Anchor anchor = ship.chestAnchorAt(chest);
        if (anchor == null) {
            return InteractionResult.FAIL;
        }
        return ship.openChest(
                player,
                new SloopChestBindings.AccessRequest(
                        ship.getUUID(), SloopChestBindings.LAYOUT_ID, anchor));
    }
}
