// Stand-in for Minecraft's EntityType: only what rove uses.
package net.minecraft.world.entity;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(
            null, MobCategory.MISC, EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F), true, 32, 2, null);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean hasLootTable;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final ResourceKey<EntityType<?>> key;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                      boolean hasLootTable, int clientTrackingRange, int updateInterval,
                      ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.hasLootTable = hasLootTable;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    /**
     * Returns a consumer that does nothing; Minecraft's version applies the stack's custom name
     * and stored entity data to the spawned entity.
     */
    public static <T extends Entity> Consumer<T> createDefaultStackConfig(Level level, ItemStack stack,
                                                                          LivingEntity user) {
        return entity -> {
        };
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    // "entity.<namespace>.<path>", the key of the type's name in the language files.
    public String getDescriptionId() {
        return key == null ? "entity.minecraft." + toShortString() : "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    String toShortString() {
        return key != null ? key.identifier().getPath() : this == PLAYER ? "player" : "entity";
    }

    @Override
    public String toString() {
        return key == null ? toShortString() : key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean hasLootTable = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noLootTable() {
            hasLootTable = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            updateInterval = interval;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, hasLootTable, clientTrackingRange,
                    updateInterval, key);
        }
    }
}
