// Stand-in for Minecraft's Projectile: only what rove uses.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setOwner(Entity owner) {
        ownerId = owner == null ? null : owner.getUUID();
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double spread = 0.0172275D * inaccuracy;
        Vec3 movement = new Vec3(x, y, z).normalize()
                .add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread)
                .scale(velocity);
        setDeltaMovement(movement);
        double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        setYRot((float) (Math.atan2(movement.x, movement.z) * (180.0D / Math.PI)));
        setXRot((float) (Math.atan2(movement.y, horizontal) * (180.0D / Math.PI)));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Empty here, where Minecraft's Projectile dispatches entity and block hits to onHitEntity and
     * onHitBlock, so subclasses must override it to react at all.
     */
    protected void onHit(HitResult result) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isInvulnerableToBase(source)) {
            markHurt();
        }
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Minecraft also saves the LeftOwner and HasBeenShot flags; this stub keeps only the
        // owner.
        if (ownerId != null) {
            output.putString("Owner", ownerId.toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        String owner = input.getStringOr("Owner", "");
        ownerId = owner.isEmpty() ? null : UUID.fromString(owner);
    }
}
