// Stand-in for Minecraft's GameTestHelper: one test placed at an origin in the level, over real server ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    final List<Runnable> successChecks = new ArrayList<>();
    final List<ServerPlayer> mockPlayers = new ArrayList<>();
    int tick;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    // A player without a client, standing in the level at the test origin.
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = level.getServer().createPlayer("test-mock-player-" + mockPlayers.size());
        player.setPos(origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D);
        level.getServer().getPlayerList().placeNewPlayer(player);
        mockPlayers.add(player);
        return player;
    }

    // The test succeeds at the first tick where the check throws no GameTestAssertException.
    public void succeedWhen(Runnable check) {
        successChecks.add(check);
    }

    public void assertTrue(boolean condition, Component message) {
        if (!condition) {
            throw new GameTestAssertException(message, tick);
        }
    }
}
