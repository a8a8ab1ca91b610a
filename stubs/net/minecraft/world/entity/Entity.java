// Stand-in for Minecraft's Entity: only what rove uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private final EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public int tickCount;
    public boolean hurtMarked;
    public boolean noPhysics;
    protected boolean blocksBuilding;
    protected final SynchedEntityData entityData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0D, 0.0D, 0.0D);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Always the type's translated name; Minecraft's getName returns the custom name first when
     * one is set.
     */
    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    // Position and rotation

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + dimensions.eyeHeight();
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setInitialPos(double x, double y, double z) {
        setPos(x, y, z);
        setOldPos();
    }

    public void setOldPos() {
        xo = position.x;
        yo = position.y;
        zo = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + partialTick * (yRot - yRotO);
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    /**
     * Pitch uses the current xRot without interpolation, while yaw is interpolated by partialTick;
     * Minecraft interpolates both.
     */
    public Vec3 getViewVector(float partialTick) {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -getYRot(partialTick) * ((float) Math.PI / 180.0F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = position.x - pos.x;
        double dy = position.y - pos.y;
        double dz = position.z - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    // Size

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    // Motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    /**
     * Adds the movement straight to the position, with no collision, stepping or block effects,
     * unlike Minecraft's move.
     */
    public void move(MoverType type, Vec3 movement) {
        setPos(position.add(movement));
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01D) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0D, 1.0D / max);
            dx *= scale * 0.05D;
            dz *= scale * 0.05D;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0.0D, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0.0D, dz);
            }
        }
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    /**
     * Always false here; Minecraft's base version returns true when the other entity can be
     * collided with and is not on the same vehicle.
     */
    public boolean canCollideWith(Entity other) {
        return false;
    }

    public boolean isClientAuthoritative() {
        return false;
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    // Ticking

    public void tick() {
        baseTick();
    }

    /**
     * Only saves the old position and rotation and counts the tick; in Minecraft the level's tick
     * loop does those two steps before tick, and baseTick handles fire, fluids, portals and more.
     */
    public void baseTick() {
        setOldPos();
        tickCount++;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) {
            vehicle.positionRider(this);
        }
    }

    // State

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /**
     * Ignores the source; Minecraft lets bypassing damage through to invulnerable entities and
     * also checks fire and fall immunity.
     */
    public boolean isInvulnerableToBase(DamageSource source) {
        return isRemoved() || invulnerable;
    }

    public void markHurt() {
        hurtMarked = true;
    }

    public void gameEvent(Holder<GameEvent> event, Entity entity) {
        level.gameEvent(entity, event, position);
    }

    // Passengers

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) {
                return false;
            }
        }
        if (!force && !vehicle.canAddPassenger(this)) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    /**
     * Always appends at the end; on the server, Minecraft puts a player first when the current
     * first passenger is not a player.
     */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        passengers.remove(passenger);
    }

    /**
     * Every passenger sits at the centre top of the vehicle's box; Minecraft takes the point from
     * the type's passenger attachment points.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0D, dimensions.height(), 0.0D);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position.add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) {
            passenger.setPos(getPassengerRidingPosition(passenger));
        }
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), bb.maxY, getZ());
    }

    // Removal

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        boolean first = removalReason == null;
        if (first) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            stopRiding();
        }
        for (Entity passenger : getPassengers()) {
            passenger.stopRiding();
        }
        if (first) {
            levelCallback.onRemove(reason);
        }
    }

    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        this.levelCallback = levelCallback;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    // Persistence

    public void saveWithoutId(ValueOutput output) {
        // The saved shape differs from Minecraft's, which stores Pos and Motion as lists of three
        // doubles, yaw and pitch together as Rotation, and the UUID as an int array, among many
        // more fields.
        ValueOutput pos = output.child("Pos");
        pos.putDouble("x", position.x);
        pos.putDouble("y", position.y);
        pos.putDouble("z", position.z);
        ValueOutput motion = output.child("Motion");
        motion.putDouble("x", deltaMovement.x);
        motion.putDouble("y", deltaMovement.y);
        motion.putDouble("z", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putBoolean("Invulnerable", invulnerable);
        output.putString("UUID", uuid.toString());
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.child("Pos").ifPresent(pos -> setInitialPos(
                pos.getDoubleOr("x", 0.0D), pos.getDoubleOr("y", 0.0D), pos.getDoubleOr("z", 0.0D)));
        input.child("Motion").ifPresent(motion -> setDeltaMovement(
                motion.getDoubleOr("x", 0.0D), motion.getDoubleOr("y", 0.0D), motion.getDoubleOr("z", 0.0D)));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        yRotO = yRot;
        xRotO = xRot;
        invulnerable = input.getBooleanOr("Invulnerable", false);
        String id = input.getStringOr("UUID", "");
        if (!id.isEmpty()) {
            uuid = UUID.fromString(id);
        }
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + type.toShortString() + " " + position + "]";
    }

    /**
     * Minecraft's enum also has CHANGED_DIMENSION and a per-reason flag for whether the entity is
     * saved.
     */
    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean shouldDestroy() {
            return destroy;
        }
    }
}
