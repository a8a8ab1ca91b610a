/*
 * Handles a server-side right-click with an ironfurnaces upgrade item on a furnace cell owned by a
 * Rove sloop or brig. It lets the item perform its own upgrade and records the result in that
 * ship's build data. Before calling useOn, the handler checks for a single owner and allowed
 * capture, then snapshots the block entity and held count into UpgradeRollback. A vanilla
 * furnace's first three slots are detached before the upgrade and written into the replacement
 * afterwards. Any failed step or thrown exception triggers the rollback, and every handled click
 * is canceled so normal interaction does not run as well.
 */
package dev.rove.compat;

import dev.rove.composition.BrigBuildSnapshot;
import dev.rove.composition.SloopBuildSnapshot;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class OptionalFurnaceUpgradeEvents {
    private OptionalFurnaceUpgradeEvents() {}

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Canceled events and client-side clicks pass through untouched, so only the server
        // applies and captures upgrades.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getEntity();
        ItemStack held = player.getItemInHand(event.getHand());
        if (!OptionalFurnaceUpgradeSupport.isUpgradeApplier(held)) return;

        BlockPos position = event.getPos();
        BlockState previous = level.getBlockState(position);
        List<Object> owners = owners(level, position);
        // A block with no owning ship is left to normal handling; the event is not canceled here.
        if (owners.isEmpty()) return;
        // A cell claimed by both a sloop and a brig, an unsupported furnace, or a refused capture
        // all block the click outright.
        if (owners.size() != 1
                || !OptionalFurnaceUpgradeSupport.isSupportedFurnace(previous)
                || !canCapture(owners.getFirst(), position, previous, held)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // A one-item copy is taken before useOn, because useOn may shrink or empty the held stack,
        // while the later check and capture still need the applier item.
        ItemStack applier = held.copyWithCount(1);
        UpgradeRollback rollback = UpgradeRollback.capture(
                level, position, previous, held.getCount());
        if (rollback == null) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // The payload was saved before these slots are emptied, so a rollback after this point
        // still brings the items back.
        List<ItemStack> vanillaSlots = previous.is(Blocks.FURNACE)
                ? detachVanillaFurnaceSlots(level, position)
                : List.of();
        boolean accepted = false;
        try {
            InteractionResult applied = held.useOn(new UseOnContext(
                    player, event.getHand(), event.getHitVec()));
            BlockState replacement = level.getBlockState(position);
            // The && order matters: slots are restored only after the replacement is verified, and
            // capture runs only after the slots are restored; a failure at any step leaves
            // accepted false.
            accepted = applied.consumesAction()
                    && OptionalFurnaceUpgradeSupport.isSupportedUpgrade(
                    previous, replacement, applier)
                    && restoreVanillaFurnaceSlots(level, position, vanillaSlots)
                    && capture(owners.getFirst(), position, previous, replacement, applier);
        } catch (RuntimeException ignored) {
        }

        // Rewrites the block and block entity from the pre-click payload and resets the held stack
        // to its original count.
        if (!accepted) {
            rollback.restore(level, held);
        }
        // The event is canceled on both outcomes, and only the result value differs.
        event.setCanceled(true);
        event.setCancellationResult(
                accepted ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL);
    }

    private static boolean canCapture(
            Object owner,
            BlockPos position,
            BlockState previous,
            ItemStack applier) {
        // The ternary binds looser than &&, so each branch is a full && chain. Any non-sloop owner
        // is cast to a brig, which holds because owners collects only these two types.
        return owner instanceof RoveSloopEntity sloop
                ? sloop.ownsMaterializedSnapshotCell(position)
                && OptionalFurnaceUpgradeSupport.isSupportedFurnace(previous)
                && OptionalFurnaceUpgradeSupport.isUpgradeApplier(applier)
                : ((RoveBrigEntity) owner).ownsMaterializedCompositionCell(position)
                && OptionalFurnaceUpgradeSupport.isSupportedFurnace(previous)
                && OptionalFurnaceUpgradeSupport.isUpgradeApplier(applier);
    }

    private static List<ItemStack> detachVanillaFurnaceSlots(
            ServerLevel level, BlockPos position) {
        if (level.getBlockEntity(position) instanceof Container container) {
            List<ItemStack> slots = new ArrayList<>(3);
            // At most three slots are copied; a container with two slots yields two entries.
            for (int slot = 0; slot < Math.min(3, container.getContainerSize()); slot++) {
                slots.add(container.getItem(slot).copy());
                container.setItem(slot, ItemStack.EMPTY);
            }
            return List.copyOf(slots);
        }
        return List.of();
    }

    private static boolean restoreVanillaFurnaceSlots(
            ServerLevel level, BlockPos position, List<ItemStack> slots) {
        if (slots.isEmpty()) return true;
        // Restoration fails when the replacement has no container or has fewer slots than were
        // detached.
        if (!(level.getBlockEntity(position) instanceof Container container)
                || container.getContainerSize() < slots.size()) return false;
        for (int slot = 0; slot < slots.size(); slot++) {
            container.setItem(slot, slots.get(slot).copy());
        }
        return true;
    }

    private static List<Object> owners(ServerLevel level, BlockPos position) {
        List<Object> result = new ArrayList<>();
        // Sloops are searched within 40 blocks and brigs within 80, and each filter keeps only
        // ships whose materialized cells include this position.
        result.addAll(level.getEntitiesOfClass(
                RoveSloopEntity.class,
                new AABB(position).inflate(40.0),
                sloop -> sloop.ownsMaterializedSnapshotCell(position)));
        result.addAll(level.getEntitiesOfClass(
                RoveBrigEntity.class,
                new AABB(position).inflate(80.0),
                brig -> brig.ownsMaterializedCompositionCell(position)));
        return result;
    }

    private static boolean capture(
            Object owner,
            BlockPos position,
            BlockState previous,
            BlockState replacement,
            ItemStack applier) {
        return owner instanceof RoveSloopEntity sloop
                ? sloop.captureOptionalFurnaceUpgrade(
                position, previous, replacement, applier)
                == SloopBuildSnapshot.EditResult.ACCEPTED
                : ((RoveBrigEntity) owner).captureOptionalFurnaceUpgrade(
                position, previous, replacement, applier)
                == BrigBuildSnapshot.EditResult.ACCEPTED;
    }

    private record UpgradeRollback(
            BlockPos position,
            BlockState state,
            CompoundTag payload,
            int originalApplierCount) {
        static UpgradeRollback capture(
                ServerLevel level,
                BlockPos position,
                BlockState previous,
                int applierCount) {
            BlockEntity blockEntity = level.getBlockEntity(position);
            // Requires the block entity to match the clicked state, so the saved payload belongs
            // to the furnace being upgraded.
            if (blockEntity == null || !blockEntity.getBlockState().equals(previous)) {
                return null;
            }
            return new UpgradeRollback(
                    position.immutable(),
                    previous,
                    blockEntity.saveWithFullMetadata(level.registryAccess()),
                    applierCount);
        }

        void restore(ServerLevel level, ItemStack applier) {
            level.removeBlockEntity(position);
            // Setting the block back may create a fresh block entity; the saved one replaces it
            // only if loadStatic succeeds, otherwise the fresh one stays.
            level.setBlock(position, state, Block.UPDATE_ALL);
            BlockEntity restored = BlockEntity.loadStatic(
                    position, state, payload.copy(), level.registryAccess());
            if (restored != null) {
                level.removeBlockEntity(position);
                level.setBlockEntity(restored);
            }
            applier.setCount(originalApplierCount);
        }
    }
}
