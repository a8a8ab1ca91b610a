// Stand-in for Minecraft's ThrowableProjectile: only what rove uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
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

    // Flies in a straight step per tick; a step into a block collision is a block hit.
    @Override
    public void tick() {
        super.tick();
        Vec3 movement = getDeltaMovement();
        AABB next = getBoundingBox().move(movement);
        if (!level().noBlockCollision(this, next)) {
            Vec3 at = position().add(movement);
            onHit(new BlockHitResult(at, Direction.UP, BlockPos.containing(at.x, at.y, at.z), false));
            if (isRemoved()) {
                return;
            }
        }
        setPos(position().add(movement));
        setDeltaMovement(movement.scale(0.99D).add(0.0D, -getDefaultGravity(), 0.0D));
    }
}
