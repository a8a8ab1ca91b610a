// Stand-in for Minecraft's ChunkMap: only what rove uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    public int viewDistance = 10;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    // Players whose chunk lies within viewDistance (Chebyshev) of the chunk; onlyOnEdge keeps those exactly at the edge.
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            int chunkX = SectionPos.blockToSectionCoord(player.blockPosition().getX());
            int chunkZ = SectionPos.blockToSectionCoord(player.blockPosition().getZ());
            int distance = Math.max(Math.abs(chunkX - pos.x()), Math.abs(chunkZ - pos.z()));
            if (onlyOnEdge ? distance == viewDistance : distance <= viewDistance) {
                result.add(player);
            }
        }
        return result;
    }
}
