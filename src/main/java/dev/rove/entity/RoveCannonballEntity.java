/*
 * Defines a throwable projectile tied to the ship that fired it. It carries that ship's UUID as
 * its hull-damage source and saves the UUID under a string key. It ends its life either on impact
 * or once its tick count reaches a lifetime limit. Expiry and impact handling act only on the
 * server level. The detonation step marks itself done before exploding, so later hit callbacks on
 * the same projectile do nothing.
 */
package dev.rove.entity;

import dev.rove.combat.ShipOwnedHullDamageSource;
import dev.rove.registry.RoveRegistries;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;

/**
 * Ship-fired projectile. It retires automatically after a bounded lifetime and
 * explodes on impact when the TNT explosion game rule allows it.
 */
public final class RoveCannonballEntity extends ThrowableItemProjectile implements ShipOwnedHullDamageSource {
    /**
     * Explosion strength passed to ServerLevel.explode; 4.0 is the same power as vanilla TNT.
     */
    private static final float EXPLOSION_POWER = 4.0F;
    /**
     * 20 ticks per second times 5 gives 100 ticks, about five seconds at the normal tick rate.
     */
    private static final int DEFAULT_MAX_LIFETIME_TICKS = 20 * 5;

    /**
     * Can be changed per projectile through setLifetimeTicks. It is not written to save data, so a
     * reloaded cannonball starts again from the default.
     */
    private int maxLifetimeTicks = DEFAULT_MAX_LIFETIME_TICKS;
    /**
     * Set before any explosion so that detonateOnImpact acts at most once per projectile.
     */
    private boolean impactDetonated;
    /**
     * Null when never set, or when the saved value was absent or not a valid UUID string.
     */
    private UUID sourceShipId;

    public RoveCannonballEntity(final EntityType<? extends RoveCannonballEntity> type, final Level level) {
        super(type, level);
    }

    /**
     * Firing constructor: uses the registered cannonball type, records the shooter as owner, and
     * gives the projectile a cannonball item stack to display.
     */
    public RoveCannonballEntity(final Level level, final LivingEntity owner) {
        super(
            RoveRegistries.CANNONBALL_ENTITY.get(),
            owner,
            level,
            new ItemStack(RoveRegistries.CANNONBALL_ITEM.get()));
    }

    @Override
    protected Item getDefaultItem() {
        return RoveRegistries.CANNONBALL_ITEM.get();
    }

    @Override
    public void tick() {
        // The parent tick moves the projectile and can trigger onHit; the expiry check runs
        // afterwards against the updated tickCount. With the default limit, a cannonball still in
        // flight when tickCount reaches 100 is discarded on the server.
        super.tick();
        if (this.tickCount >= this.maxLifetimeTicks && this.level() instanceof ServerLevel) {
            this.discard();
        }
    }

    public void setLifetimeTicks(final int lifetimeTicks) {
        // Only positive limits are accepted; zero or a negative value throws
        // IllegalArgumentException.
        if (lifetimeTicks <= 0) {
            throw new IllegalArgumentException("projectile lifetime must be positive");
        }
        this.maxLifetimeTicks = lifetimeTicks;
    }

    public void setSourceShipId(final UUID sourceShipId) {
        this.sourceShipId = sourceShipId;
    }

    @Override
    public UUID sourceShipId() {
        return this.sourceShipId;
    }

    @Override
    public void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The key is left out when no source ship is set. On read, the missing key yields the
        // empty default, which maps back to null.
        if (this.sourceShipId != null) {
            output.putString("RoveSourceShip", this.sourceShipId.toString());
        }
    }

    @Override
    public void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        // UUID.fromString throws IllegalArgumentException on a malformed string. That case leaves
        // the source ship null instead of failing the entity's load.
        try {
            final var persisted = input.getStringOr("RoveSourceShip", "");
            this.sourceShipId = persisted.isEmpty() ? null : UUID.fromString(persisted);
        } catch (final IllegalArgumentException ignored) {
            this.sourceShipId = null;
        }
    }

    @Override
    protected void onHit(final HitResult hitResult) {
        // The parent's hit handling runs first; detonation then happens only when the level is a
        // ServerLevel.
        super.onHit(hitResult);

        if (this.level() instanceof final ServerLevel serverLevel) {
            this.detonateOnImpact(serverLevel);
        }
    }

    /**
     * Idempotently consumes the projectile on first contact. The TNT explosion
     * game rule decides whether the impact spawns an explosion.
     */
    boolean detonateOnImpact(final ServerLevel serverLevel) {
        // Returns false with no side effects for a null level, a repeated call, or a projectile
        // already removed.
        if (serverLevel == null || this.impactDetonated || this.isRemoved()) {
            return false;
        }

        this.impactDetonated = true;
        // With the TNT rule off, the projectile is still consumed, but no explosion is created.
        if (serverLevel.getGameRules().get(GameRules.TNT_EXPLODES)) {
            // The explosion is centred at the projectile's X and Z, with Y raised by 0.0625 of its
            // bounding-box height. It uses power 4, no fire, and TNT block interaction, so terrain
            // damage follows the TNT rules.
            serverLevel.explode(
                this,
                Explosion.getDefaultDamageSource(serverLevel, this),
                null,
                this.getX(),
                this.getY(0.0625D),
                this.getZ(),
                EXPLOSION_POWER,
                false,
                Level.ExplosionInteraction.TNT);
        }
        this.discard();
        return true;
    }
}
