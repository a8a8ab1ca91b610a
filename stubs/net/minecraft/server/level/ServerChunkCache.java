// Stand-in for Minecraft's ServerChunkCache: only what rove uses.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    // End of the level tick: entity tracking and chunk sending.
    public void tick() {
        chunkMap.tick();
    }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? new LevelChunk(level, new ChunkPos(chunkX, chunkZ)) : null;
    }
}
