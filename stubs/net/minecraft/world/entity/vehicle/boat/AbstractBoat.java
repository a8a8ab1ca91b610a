// Stand-in for Minecraft's AbstractBoat: only what rove uses.
package net.minecraft.world.entity.vehicle.boat;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBoat extends VehicleEntity {
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.INT);

    private final Supplier<Item> dropItem;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ID_PADDLE_LEFT, false);
        builder.define(DATA_ID_PADDLE_RIGHT, false);
        builder.define(DATA_ID_BUBBLE_TIME, 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected Item getDropItem() {
        return dropItem.get();
    }

    public boolean canBoatInFluid(FluidState fluid) {
        return fluid.is(Fluids.WATER);
    }

    public void setPaddleState(boolean left, boolean right) {
        entityData.set(DATA_ID_PADDLE_LEFT, left);
        entityData.set(DATA_ID_PADDLE_RIGHT, right);
    }

    public boolean canBeLeashed() {
        return true;
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    @Override
    public void tick() {
        // Far simpler than Minecraft's boat tick: there is no water status, buoyancy, gravity,
        // paddling or passenger control. Where this side moves the boat, it keeps 90% of the
        // velocity each tick and moves; a client that is not authoritative stops it.
        if (getHurtTime() > 0) {
            setHurtTime(getHurtTime() - 1);
        }
        if (getDamage() > 0.0F) {
            setDamage(getDamage() - 1.0F);
        }
        super.tick();
        if (!level().isClientSide() || isLocalClientAuthoritative()) {
            setDeltaMovement(getDeltaMovement().scale(0.9D));
            move(MoverType.SELF, getDeltaMovement());
        } else {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        // Minecraft first tries super.interact for leash handling and refuses boarding once the
        // boat has been out of control for a while; this stub skips both.
        if (player.isSecondaryUseActive()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (!level().isClientSide()) {
            return player.startRiding(this) ? net.minecraft.world.InteractionResult.SUCCESS
                    : net.minecraft.world.InteractionResult.PASS;
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return true;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return (other.canBeCollidedWith(this) || other.isPushable()) && !isPassengerOfSameVehicle(other);
    }

    @Override
    public void push(Entity other) {
        if (other instanceof AbstractBoat) {
            if (other.getBoundingBox().minY < getBoundingBox().maxY) {
                super.push(other);
            }
        } else if (other.getBoundingBox().minY <= getBoundingBox().minY) {
            super.push(other);
        }
    }

    protected int getMaxPassengers() {
        return 2;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Minecraft also refuses passengers while the boat's eyes are under water; here only the
        // count limit applies.
        return getPassengers().size() < getMaxPassengers();
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity living ? living : super.getControllingPassenger();
    }

    protected double rideHeight(EntityDimensions dimensions) {
        return dimensions.height() / 3.0F;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        float offset = 0.0F;
        List<Entity> passengers = getPassengers();
        if (passengers.size() > 1) {
            // Minecraft adds a further offset for animal passengers and uses a per-boat
            // single-passenger offset; this stub has neither.
            offset = passengers.indexOf(passenger) == 0 ? 0.2F : -0.6F;
        }
        return new Vec3(0.0D, rideHeight(dimensions), offset).yRot(-getYRot() * ((float) Math.PI / 180.0F));
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    protected void clampRotation(Entity passenger) {
        passenger.setYBodyRot(getYRot());
        float relative = Mth.wrapDegrees(passenger.getYRot() - getYRot());
        float clamped = Mth.clamp(relative, -105.0F, 105.0F);
        passenger.yRotO += clamped - relative;
        passenger.setYRot(passenger.getYRot() + clamped - relative);
        passenger.setYHeadRot(passenger.getYRot());
    }
}
