/*
 * Server-side event handlers keep Vanilla block breaking, explosions and pistons from changing
 * blocks claimed by any live entity that implements MaterializedCompositionOwner, in whatever
 * level fires the event. Each handler rebuilds the owner list by scanning the level's entities,
 * then asks each owner whether a position belongs to it. Block breaks first let the brig and sloop
 * snapshot handlers claim the removal, and only unclaimed breaks of owned cells are cancelled.
 * Pistons test canonical cells, while breaks and explosions test materialized cells.
 */
package dev.rove.composition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Prevents Vanilla players and world systems from corrupting owned materialized
 * ships in any dimension.
 */
public final class StaticCompositionProtection {
    private StaticCompositionProtection() {}

    /**
     * The snapshot handlers run before the ownership test, so a removal they capture returns here
     * and is not cancelled.
     */
    public static void onBreakBlock(BreakBlockEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (BrigSnapshotEvents.captureOwnedRemoval(event)) return;
        if (SloopSnapshotEvents.captureOwnedRemoval(event)) return;
        if (isOwned(level, event.getPos())) {
            event.setCanceled(true);
            // The client is notified because it may already have removed the block locally, and
            // the cancelled break must be shown again.
            event.setNotifyClient(true);
        }
    }

    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // An empty affected list returns before the entity scan, so explosions that touch no
        // blocks cost nothing extra.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) return;
        List<dev.rove.composition.MaterializedCompositionOwner> owners = owners(level);
        // Only owned positions are dropped from the list, and the rest of the explosion still
        // destroys its other blocks.
        if (!owners.isEmpty()) event.getAffectedBlocks().removeIf(position -> isOwned(owners, position));
    }

    public static void onPistonPre(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        PistonStructureResolver resolver = event.getStructureHelper();
        // When the resolver cannot resolve a move, the piston will not move anything, so no check
        // is needed.
        if (resolver == null || !resolver.resolve()) return;
        List<MaterializedCompositionOwner> owners = owners(level);
        if (owners.isEmpty()) return;
        // One owned canonical cell among the pushed or destroyed blocks cancels the whole piston
        // move rather than part of it.
        if (resolver.getToPush().stream().anyMatch(position -> isCanonicalOwned(owners, position))
                || resolver.getToDestroy().stream().anyMatch(position -> isCanonicalOwned(owners, position))) {
            event.setCanceled(true);
        }
    }

    private static boolean isOwned(ServerLevel level, BlockPos position) { return isOwned(owners(level), position); }
    private static boolean isOwned(List<MaterializedCompositionOwner> owners, BlockPos position) {
        for (MaterializedCompositionOwner owner : owners) if (owner.ownsMaterializedCell(position)) return true;
        return false;
    }

    private static boolean isCanonicalOwned(List<MaterializedCompositionOwner> owners, BlockPos position) {
        for (MaterializedCompositionOwner owner : owners) if (owner.ownsMaterializedCanonicalCell(position)) return true;
        return false;
    }

    /**
     * Every call walks all entities in the level and skips removed ones, so the cost grows with
     * the entity count.
     */
    private static List<MaterializedCompositionOwner> owners(ServerLevel level) {
        List<MaterializedCompositionOwner> owners = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (!entity.isRemoved() && entity instanceof MaterializedCompositionOwner owner) owners.add(owner);
        }
        return owners;
    }
}
