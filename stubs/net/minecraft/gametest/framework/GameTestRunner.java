// Stand-in for Minecraft's game-test runner: gathers the registered tests (RegisterGameTestsEvent), runs each at its own
// spot on the shore over server ticks until it succeeds or times out, and prints each result.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class GameTestRunner {
    private GameTestRunner() {
    }

    public static List<String> runAll(IEventBus modBus, MinecraftServer server) {
        List<String> results = new ArrayList<>();
        int z = 2000;
        for (Map.Entry<Identifier, GameTestInstance> test : modBus.post(new RegisterGameTestsEvent()).getTests().entrySet()) {
            // No test structure is placed: each test runs at its own bare spot, 100 blocks apart
            // along z.
            GameTestHelper helper = new GameTestHelper(server.overworld(), new BlockPos(-1, 63, z));
            z += 100;
            String result = run(test.getValue(), helper, server);
            for (ServerPlayer player : helper.mockPlayers) {
                server.getPlayerList().remove(player);
            }
            results.add(test.getKey() + ": " + result);
            System.out.println("game test " + test.getKey() + ": " + result);
        }
        return results;
    }

    private static String run(GameTestInstance test, GameTestHelper helper, MinecraftServer server) {
        String failure = "no success condition";
        try {
            test.run(helper);
            // The loop calls tickServer itself, and setupTicks is never waited out before the test
            // starts.
            for (; helper.tick <= test.info().maxTicks(); helper.tick++) {
                server.tickServer();
                try {
                    helper.successChecks.forEach(Runnable::run);
                    if (!helper.successChecks.isEmpty()) {
                        return "passed at tick " + helper.tick;
                    }
                } catch (GameTestAssertException notYet) {
                    failure = notYet.getMessage();
                }
            }
            return "failed: " + failure;
        } catch (RuntimeException e) {
            return "failed: " + e;
        }
    }
}
