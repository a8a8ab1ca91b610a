// Stand-in for Minecraft's ClientLevel: the client's entity copies and block entities over a view of the server level's blocks.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final Level blockSource;

    public ClientLevel(Level blockSource) {
        super(blockSource.dimension(), true);
        this.blockSource = blockSource;
        setGameTime(blockSource.getGameTime());
    }

    public CardinalLighting cardinalLighting() {
        return dimension() == Level.NETHER ? CardinalLighting.NETHER : CardinalLighting.DEFAULT;
    }

    /**
     * Block states are read straight from the server level and setBlock changes nothing and
     * returns false, unlike Minecraft's client level, which keeps its own chunk copies and accepts
     * client-side block changes.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blockSource.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return false;
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.stopRiding();
            entity.ejectPassengers();
            entity.setRemoved(reason);
        }
    }

    // Vehicles tick, then their passengers ride; the local player only mirrors the server player. The server is
    // authoritative for motion: each copy ends the tick where the last position packet put it.
    public void tickEntities(LocalPlayer player) {
        setGameTime(blockSource.getGameTime());
        List<Entity> roots = new ArrayList<>();
        Map<Entity, Synced> synced = new HashMap<>();
        for (Entity entity : getAllEntities()) {
            synced.put(entity, new Synced(entity.position(), entity.getYRot(), entity.getXRot(), entity.getDeltaMovement()));
            if (!entity.isPassenger() && entity != player) {
                roots.add(entity);
            }
        }
        for (Entity entity : roots) {
            if (!entity.isRemoved()) {
                entity.tick();
                tickPassengers(entity, player);
            }
        }
        synced.forEach((entity, state) -> {
            entity.setPos(state.pos());
            entity.setYRot(state.yRot());
            entity.setXRot(state.xRot());
            entity.setDeltaMovement(state.motion());
        });
        tickBlockEntities();
    }

    private void tickPassengers(Entity vehicle, LocalPlayer player) {
        for (Entity passenger : vehicle.getPassengers()) {
            if (passenger != player && !passenger.isRemoved()) {
                passenger.rideTick();
                tickPassengers(passenger, player);
            }
        }
    }

    private record Synced(Vec3 pos, float yRot, float xRot, Vec3 motion) {
    }
}
