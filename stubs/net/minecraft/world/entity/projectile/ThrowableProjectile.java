// Stand-in for Minecraft's ThrowableProjectile: only what rove uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z,
                                  Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected double getDefaultGravity() {
        return 0.03D;
    }

    // Flies in a straight step per tick, swept in quarter-block parts (like MC's clip along the move); a part
    // that runs into a block collision is a block hit.
    @Override
    public void tick() {
        super.tick();
        Vec3 movement = getDeltaMovement();
        int parts = Math.max(1, (int) Math.ceil(movement.length() / 0.25D));
        for (int part = 1; part <= parts; part++) {
            Vec3 step = movement.scale((double) part / parts);
            if (!level().noBlockCollision(this, getBoundingBox().move(step))) {
                Vec3 at = position().add(step);
                onHit(new BlockHitResult(at, Direction.UP, BlockPos.containing(at.x, at.y, at.z), false));
                if (isRemoved()) {
                    return;
                }
                break;
            }
        }
        setPos(position().add(movement));
        setDeltaMovement(movement.scale(0.99D).add(0.0D, -getDefaultGravity(), 0.0D));
    }
}
