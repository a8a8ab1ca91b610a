// Stand-in for Minecraft's ServerLevel: only what rove uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Records particles, sounds, explosions and block drops in its public lists rather than sending
 * anything to players. Its tick only advances game time, ticks entities, passengers and block
 * entities, then runs the chunk map. The real ServerLevel also handles weather, chunk ticking and
 * much else.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage;
    public final List<ParticleBurst> sentParticles = new ArrayList<>();
    public final List<PlayedSound> playedSounds = new ArrayList<>();
    public final List<ExplosionRequest> explosions = new ArrayList<>();
    public final List<DroppedItem> droppedItems = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new DimensionDataStorage());
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
        setTerrain(ServerLevel::landAndSea);
    }

    // The stand-in world: plain land for x < 0, open sea (water y=44..62) for x >= 0.
    public static BlockState landAndSea(int x, int y, int z) {
        return x < 0 ? plainTerrain(x, y, z) : openSea(x, y, z);
    }

    // EntityJoinLevelEvent before the entity is added (cancel = not added); EntityLeaveLevelEvent when it is removed.
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getId()) != null
                || NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        super.addFreshEntity(entity);
        entity.setLevelCallback(reason -> NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this)));
        return true;
    }

    // One level tick: time, entities (passengers through their vehicles), block entities, then chunk tracking.
    public void tick() {
        gameTime++;
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && !entity.isPassenger()) {
                entity.tick();
                for (Entity passenger : entity.getPassengers()) {
                    tickPassenger(entity, passenger);
                }
            }
        }
        tickBlockEntities();
        chunkSource.tick();
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.rideTick();
        for (Entity next : passenger.getPassengers()) {
            tickPassenger(passenger, next);
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Only the chunk map is told about the change here. The real level also updates the paths
        // of mobs that are navigating nearby.
        chunkSource.chunkMap.blockChanged(pos);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        sentParticles.add(new ParticleBurst(particle, x, y, z, count, xDist, yDist, zDist, speed));
        // Returns the requested particle count. The real method returns how many players the
        // particle packet was sent to.
        return count;
    }

    @Override
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playedSounds.add(new PlayedSound(source, pos, sound, category, volume, pitch));
    }

    public void explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
        explosions.add(new ExplosionRequest(source, damageSource, damageCalculator, x, y, z, radius, fire, interaction));
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> Explosion.BlockInteraction.DESTROY;
            case MOB -> gameRules.get(GameRules.MOB_GRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TNT -> gameRules.get(GameRules.TNT_EXPLODES) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        // The fire flag is recorded but not passed to this explosion, unlike the real
        // ServerExplosion, which takes it. No explosion packets go to nearby players either.
        new ServerExplosion(this, source, damageSource, damageCalculator, new Vec3(x, y, z), radius, blocks).explode();
    }

    public record ParticleBurst(ParticleOptions particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
    }

    public record PlayedSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public record ExplosionRequest(Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator,
            double x, double y, double z, float radius, boolean fire, Level.ExplosionInteraction interaction) {
    }

    public record DroppedItem(double x, double y, double z, ItemStack stack) {
    }
}
