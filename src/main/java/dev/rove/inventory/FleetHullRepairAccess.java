/*
 * Handles right-clicks on repair barrels that belong to a sloop or Brig hull. On the server it
 * gathers sloops within 32 blocks and Brigs within 48 blocks that own the barrel cell and mark it
 * as a repair barrel, and it requires exactly one owner. After checks on game mode, interaction
 * rights, an 8-block reach and barrel state, a plain click shows a hint and opens that ship's
 * repair storage. A sneaking click runs applyRepair instead, which spends 64 logs from the
 * player's inventory. The event handler cancels with any result other than PASS.
 */
package dev.rove.inventory;

import dev.rove.combat.CurrentFleetHull;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FleetHullRepairAccess {
    /** Logs taken from the player's inventory for one repair. */
    private static final int LOG_COST = 64;

    private FleetHullRepairAccess() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // An event that is already cancelled is left alone, so the earlier handler's result
        // stands.
        if (event.isCanceled()) {
            return;
        }
        InteractionResult result = tryRepair(event.getEntity(), event.getPos());
        if (result != InteractionResult.PASS) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    static InteractionResult tryRepair(Player player, BlockPos pos) {
        // The client always passes, and all repair logic runs on the server.
        if (player.level().isClientSide()
                || !player.level().getBlockState(pos).is(Blocks.BARREL)) {
            return InteractionResult.PASS;
        }
        List<CurrentFleetHull> owners = new ArrayList<>();
        owners.addAll(player.level().getEntitiesOfClass(
                RoveSloopEntity.class,
                new AABB(pos).inflate(32.0D),
                ship -> ship.ownsMaterializedHullCell(pos)
                        && ship.isRepairBarrelCell(pos)));
        owners.addAll(player.level().getEntitiesOfClass(
                RoveBrigEntity.class,
                new AABB(pos).inflate(48.0D),
                ship -> ship.ownsMaterializedHullCell(pos)
                        && ship.isRepairBarrelCell(pos)));
        if (owners.size() != 1) {
            // No owner lets the vanilla barrel open, while more than one owner refuses the click.
            return owners.isEmpty() ? InteractionResult.PASS : InteractionResult.FAIL;
        }
        if (player.isSpectator() || !player.level().mayInteract(player, pos)
                || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0D) {
            return InteractionResult.FAIL;
        }
        CurrentFleetHull hull = owners.getFirst();
        // Only sloops and Brigs are collected above, so any hull that is not a sloop is cast to a
        // Brig here.
        boolean repairStateValid = hull instanceof RoveSloopEntity ship
                ? ship.isRepairBarrelStateValid(pos)
                : ((RoveBrigEntity) hull).isRepairBarrelStateValid(pos);
        if (!repairStateValid) {
            return InteractionResult.FAIL;
        }
        // Without sneaking, the barrel acts as the ship's repair storage and shows a hint about
        // repairing.
        if (!player.isShiftKeyDown()) {
            hint(player, "message.rove.repair.hint");
            return hull instanceof RoveSloopEntity ship
                    ? ship.openRepairStorage(player, pos)
                    : ((RoveBrigEntity) hull).openRepairStorage(player, pos);
        }
        return applyRepair(player, hull);
    }

    private static void hint(Player player, String key) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendOverlayMessage(Component.translatable(key));
        }
    }

    static InteractionResult applyRepair(Player player, CurrentFleetHull hull) {
        if (player.isSpectator() || !player.getAbilities().mayBuild) {
            return InteractionResult.FAIL;
        }
        // A hull at zero health or already at its maximum cannot be repaired.
        if (hull.hullHealth() <= 0.0F
                || hull.hullHealth() >= hull.maximumHullHealth()) {
            hint(player, "message.rove.repair.unavailable");
            return InteractionResult.FAIL;
        }
        Inventory inventory = player.getInventory();
        int remaining = LOG_COST;
        // The first pass only counts logs and stops once 64 are found. Stacks of 40 and 30 leave
        // remaining at -6 after the second slot.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ItemTags.LOGS)) {
                remaining -= stack.getCount();
            }
        }
        if (remaining > 0) {
            hint(player, "message.rove.repair.needs_logs");
            return InteractionResult.FAIL;
        }
        // The repair is tried before any logs are taken, so a refused repair costs nothing.
        if (!hull.repairHull(1.0F)) {
            return InteractionResult.FAIL;
        }
        remaining = LOG_COST;
        // The second pass takes logs in slot order. With stacks of 40 and 30, it takes all 40 and
        // then 24, which leaves 6.
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(ItemTags.LOGS)) {
                int debit = Math.min(remaining, stack.getCount());
                stack.shrink(debit);
                remaining -= debit;
            }
        }
        // The stacks were shrunk in place, so the inventory is marked changed once after the loop.
        inventory.setChanged();
        hint(player, "message.rove.repair.success");
        return InteractionResult.SUCCESS_SERVER;
    }
}
