// Stand-in for Minecraft's MinecraftServer: one overworld, commands, the server tick, players and world save/reload.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    // Server start: the overworld, then RegisterCommandsEvent with the server's dispatcher.
    public MinecraftServer() {
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public ServerLevel addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // Like BlockableEventLoop: runs at once on the server thread, otherwise queues for runAllTasks().
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    // One server tick: queued tasks, then every level (entities, players, block entities, chunk tracking).
    public void tickServer() {
        tickCount++;
        runAllTasks();
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
        runAllTasks();
    }

    // An operator (level 4) in the overworld, restored from its saved data if it played before; not yet placed.
    public ServerPlayer createPlayer(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld(), uuid, name);
        // Every created player gets level 4 here; Minecraft grants it only to players on the
        // operator list.
        player.setPermissionLevel(4);
        CompoundTag saved = playerData.get(uuid);
        if (saved != null) {
            player.load(TagValueInput.create(ProblemReporter.DISCARDING, overworld().registryAccess(), saved));
        } else {
            // New players start at this fixed position; Minecraft places them near the level's
            // spawn point.
            player.setInitialPos(-3.5D, 64.0D, 0.5D);
        }
        return player;
    }

    public ServerPlayer login(String name) {
        ServerPlayer player = createPlayer(name);
        playerList.placeNewPlayer(player);
        return player;
    }

    public void logout(ServerPlayer player) {
        playerList.remove(player);
        // Saved player data stays in this in-memory map; Minecraft writes it to the world's
        // playerdata files.
        playerData.put(player.getUUID(), save(player));
    }

    private static CompoundTag save(Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.level().registryAccess());
        output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        entity.saveWithoutId(output);
        return output.buildResult();
    }

    // Save and reload: players log out, every entity and block entity is written out, LevelEvent.Unload is posted and the
    // old entities unloaded; a fresh level gets the same blocks and everything is read back. Returns the players to place again.
    public List<ServerPlayer> saveAndReload() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            names.add(player.getName().getString());
            logout(player);
        }
        for (ServerLevel old : List.copyOf(levels.values())) {
            List<CompoundTag> entities = new ArrayList<>();
            for (Entity entity : old.getAllEntities()) {
                entities.add(save(entity));
            }
            Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();
            for (BlockEntity blockEntity : old.getAllBlockEntities()) {
                blockEntities.put(blockEntity.getBlockPos(), blockEntity.saveWithFullMetadata(old.registryAccess()));
            }
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(old));
            for (Entity entity : old.getAllEntities()) {
                entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
            ServerLevel level = new ServerLevel(this, old.dimension(), new DimensionDataStorage(old.getDataStorage().saveAll()));
            level.setTerrain(old.getTerrain());
            level.setGameTime(old.getGameTime());
            for (Map.Entry<BlockPos, BlockState> block : old.getSetBlocks().entrySet()) {
                level.setBlock(block.getKey(), block.getValue(), Block.UPDATE_NONE);
            }
            addLevel(level);
            for (Map.Entry<BlockPos, CompoundTag> saved : blockEntities.entrySet()) {
                BlockEntity loaded = BlockEntity.loadStatic(saved.getKey(), level.getBlockState(saved.getKey()), saved.getValue(),
                        level.registryAccess());
                if (loaded != null) {
                    level.setBlockEntity(loaded);
                }
            }
            for (CompoundTag saved : entities) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(saved.getStringOr("id", "")));
                Entity entity = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
                if (entity != null) {
                    entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
                    level.addFreshEntity(entity);
                }
            }
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (String name : names) {
            players.add(createPlayer(name));
        }
        return players;
    }
}
