/*
 * Places a brig entity from a held item when the player looks at a water block. `use` aims the
 * hull, rounds the player's yaw to a quarter turn and lowers the origin by the hull's waterline.
 * It then passes the result to `completeServerPlacement`, which rechecks the site, spawns the
 * entity, builds its blocks and only then consumes the item. Footprints and clearance tests come
 * from `InitialShipPlacement`, and `placementAreaClear` repeats that clearance test for a brig
 * that already has a position and yaw.
 */
package dev.rove.item;

import dev.rove.entity.BrigCompositionLifecycle;
import dev.rove.entity.RoveBrigEntity;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BrigPlacementItem extends Item {
    /**
     * Resolved through `get()` on each server-side use, not at construction.
     */
    private final Supplier<EntityType<RoveBrigEntity>> entityType;

    public BrigPlacementItem(Supplier<EntityType<RoveBrigEntity>> entityType, Properties properties) {
        super(properties);
        this.entityType = entityType;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Fluids count as hits, so aiming at a water surface yields a block hit on the water block
        // itself.
        HitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }

        Vec3 view = player.getViewVector(1.0F);
        Vec3 eye = player.getEyePosition();
        // Searches pickable entities within a box swept five blocks along the gaze and grown by
        // one block, excluding the player.
        for (Entity entity : level.getEntities(player,
                player.getBoundingBox().expandTowards(view.scale(5.0D)).inflate(1.0D),
                EntitySelector.CAN_BE_PICKED)) {
            AABB expanded = entity.getBoundingBox().inflate(entity.getPickRadius());
            // If the player's eye sits inside any such entity's pick box, the use returns PASS and
            // nothing is placed.
            if (expanded.contains(eye)) {
                return InteractionResult.PASS;
            }
        }

        BlockHitResult blockHit = (BlockHitResult) hit;
        BlockPos targetedBlock = blockHit.getBlockPos();
        if (!level.getFluidState(targetedBlock).is(FluidTags.WATER)) {
            // The FAIL result is returned on both sides, but only the server sends the message.
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable("message.rove.placement.needs_water"));
            }
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel serverLevel) {
            RoveBrigEntity brig = entityType.get().create(serverLevel, EntitySpawnReason.SPAWN_ITEM_USE);
            if (brig == null) {
                return InteractionResult.FAIL;
            }
            // Yaw is rounded to the nearest 90 degrees and wrapped into 0..3; for example yaw 135
            // gives round(1.5) = 2, and yaw -100 gives round(-1.11) = -1, which wraps to 3.
            int quarterTurns = Math.floorMod(Math.round(player.getYRot() / 90.0F), 4);
            Set<BlockPos> footprint = InitialShipPlacement.armedFootprint(brig.hullProfile());
            // The footprint is shifted according to the gaze so the hull lands beside the targeted
            // block, then lowered by `waterlineSurfaceY` blocks so its waterline meets the water
            // surface.
            BlockPos origin = InitialShipPlacement.offsetOrigin(targetedBlock, view, quarterTurns, footprint)
                    .below(brig.hullProfile().waterlineSurfaceY());
            // Centred on the block in X and Z; `placementAreaClear` floors these coordinates back
            // to the same origin block.
            brig.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
            brig.setYRot(quarterTurns * 90.0F);
            return completeServerPlacement(serverLevel, player, stack, brig, targetedBlock, origin, quarterTurns,
                    blockHit.getLocation(), this);
        }
        // The client reports success without spawning anything; the server path above decides the
        // real outcome.
        return InteractionResult.SUCCESS;
    }

    static InteractionResult completeServerPlacement(ServerLevel level, Player player, ItemStack stack,
            RoveBrigEntity brig, BlockPos targetedBlock, BlockPos origin, int quarterTurns, Vec3 location,
            Item placementItem) {
        // Repeats the water check and also requires water at the lowered origin, permission to
        // interact, and a clear hull footprint, so callers need not have checked these first.
        if (!player.mayInteract(level, targetedBlock)
                || !level.getFluidState(targetedBlock).is(FluidTags.WATER)
                || !level.getFluidState(origin).is(FluidTags.WATER)
                || !InitialShipPlacement.destinationClear(level, brig, origin, quarterTurns,
                InitialShipPlacement.armedFootprint(brig.hullProfile()))) {
            return InteractionResult.FAIL;
        }
        // Applies the item stack's default entity configuration before the entity enters the
        // world.
        EntityType.createDefaultStackConfig(level, stack, player).accept(brig);
        if (!level.addFreshEntity(brig)) {
            player.sendOverlayMessage(Component.translatable("message.rove.placement.spawn_failed"));
            return InteractionResult.FAIL;
        }

        // Block materialization runs only after the entity has been added, so a failure here must
        // remove the already spawned entity.
        BrigCompositionLifecycle.Result materialized = brig.materializeComposition(level, origin, quarterTurns);
        if (!materialized.succeeded()) {
            // Discard the spawned entity; the item is not consumed on a failed placement.
            brig.remove(Entity.RemovalReason.DISCARDED);
            player.sendOverlayMessage(Component.translatable("message.rove.placement.spawn_failed"));
            return InteractionResult.FAIL;
        }
        // The event, consumption of one item and the usage stat all happen only after every
        // earlier step has succeeded.
        level.gameEvent(player, GameEvent.ENTITY_PLACE, location);
        stack.consume(1, player);
        player.awardStat(Stats.ITEM_USED.get(placementItem));
        return InteractionResult.SUCCESS;
    }

    /**
     * Recomputes origin and quarter turn from the brig's current position and yaw, using the same
     * rounding as `use`, and tests its armed footprint.
     */
    static boolean placementAreaClear(ServerLevel level, Player player, RoveBrigEntity brig) {
        BlockPos origin = BlockPos.containing(brig.getX(), brig.getY(), brig.getZ());
        int quarterTurns = Math.floorMod(Math.round(brig.getYRot() / 90.0F), 4);
        return InitialShipPlacement.destinationClear(level, brig, origin, quarterTurns,
                InitialShipPlacement.armedFootprint(brig.hullProfile()));
    }
}
