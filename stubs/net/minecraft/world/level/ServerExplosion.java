// Stand-in for Minecraft's ServerExplosion: collects blocks, posts ExplosionEvent.Detonate, then breaks blocks and hurts entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;
    private final Explosion.BlockInteraction blockInteraction;
    private final List<BlockPos> destroyed = new ArrayList<>();

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            Vec3 center, float radius, Explosion.BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : Explosion.getDefaultDamageSource(level, source);
        this.damageCalculator = damageCalculator != null ? damageCalculator : new ExplosionDamageCalculator();
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    // As Minecraft's rays, but one straight ray per block: the blast starts at the radius and loses 0.225 per 0.3 step,
    // plus (resistance + 0.3) * 0.3 per step inside a block; a block goes if the blast reaches it with power left.
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> positions = new ArrayList<>();
        int reach = (int) Math.ceil(radius * 1.3F);
        BlockPos origin = BlockPos.containing(center.x, center.y, center.z);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-reach, -reach, -reach), origin.offset(reach, reach, reach))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            Vec3 target = Vec3.atCenterOf(pos);
            double distance = target.distanceTo(center);
            int steps = (int) Math.ceil(distance / 0.3D);
            float power = radius;
            for (int i = 0; i <= steps && power > 0.0F; i++) {
                Vec3 at = steps == 0 ? target : center.add(target.subtract(center).scale((double) i / steps));
                BlockPos stepPos = BlockPos.containing(at.x, at.y, at.z);
                BlockState stepState = level.getBlockState(stepPos);
                if (!stepState.isAir()) {
                    power -= (damageCalculator.getBlockExplosionResistance(stepState, stepPos) + 0.3F) * 0.3F;
                }
                power -= 0.225F;
            }
            if (power > 0.0F && damageCalculator.shouldBlockExplode(state, pos, power)) {
                positions.add(pos.immutable());
            }
        }
        return positions;
    }

    public void explode() {
        List<BlockPos> blocks = blockInteraction == Explosion.BlockInteraction.KEEP ? new ArrayList<>() : calculateExplodedPositions();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, blocks));
        hurtEntities();
        for (BlockPos pos : blocks) {
            if (level.getBlockState(pos).isAir() || blockInteraction == Explosion.BlockInteraction.TRIGGER_BLOCK) {
                continue;
            }
            // Blocks are set to air here without drops, whereas Minecraft hands each one to the
            // block's explosion handling, which can drop its loot.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            destroyed.add(pos);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 4.0F, 1.0F);
    }

    private void hurtEntities() {
        float diameter = radius * 2.0F;
        for (Entity entity : level.getEntities(source, new AABB(center, center).inflate(diameter + 1.0F))) {
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0D) {
                continue;
            }
            // Impact depends on distance alone, so blocks between the entity and the blast give no
            // cover; Minecraft multiplies by the share of the entity the blast can see.
            double impact = 1.0D - distance;
            entity.hurtServer(level, damageSource, (float) ((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D));
            Vec3 push = entity.position().subtract(center);
            if (push.lengthSqr() > 1.0E-6D) {
                // Knockback here is not reduced by explosion knockback resistance, unlike
                // Minecraft's knockback for living entities.
                Vec3 knockback = push.normalize().scale(impact);
                entity.push(knockback.x, knockback.y, knockback.z);
            }
        }
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public Entity getIndirectSourceEntity() {
        return source;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public Explosion.BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }
}
