// Stand-in for Minecraft's MinecraftServer: only what rove uses.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();

    public ServerLevel addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        return level;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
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

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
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
}
