/*
 * Registers three game tests, one for each ship item (sloop, brig and galleon), through a deferred
 * test-function register and the host's RegisterGameTestsEvent. register must be given the mod
 * event bus, both so the three functions receive registry entries and so registerTests runs.
 * registerTests pairs each function with a "rove:default" environment and the "rove:open_water"
 * structure. Each test has a mock player on the shore use the ship item. It passes once exactly
 * one ship is found near the player, that ship is anchored, and the player's hand is empty.
 */
package dev.rove.test;

import dev.rove.entity.BrigCompositionLifecycle;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.registry.RoveRegistries;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's game tests with the host when {@code rove.enableGameTests} is set. */
public final class RoveGameTests {
    /**
     * Functions registered here take the "rove" namespace, which gives ids such as
     * rove:sloop_anchors_on_water that the client test later looks for in the run output.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "rove");
    // NOT_MATERIALIZED: no anchor attempt since the placement anchored the ship.
    private static final EnumSet<BrigCompositionLifecycle.Status> ANCHORED = EnumSet.of(
            BrigCompositionLifecycle.Status.NOT_MATERIALIZED, BrigCompositionLifecycle.Status.SUCCESS, BrigCompositionLifecycle.Status.SUCCESS_RELOCATED,
            BrigCompositionLifecycle.Status.SUCCESS_PRIORITY_CLEARED, BrigCompositionLifecycle.Status.SUCCESS_RECONCILED);
    /**
     * The holders are created when the class loads, and their ids are read back in registerTests,
     * so each test's name matches its function's registry key.
     */
    private static final List<DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>>> PLACEMENTS = List.of(
            FUNCTIONS.register("sloop_anchors_on_water", () -> helper -> placeAndAnchor(helper, RoveRegistries.SLOOP_ITEM::get)),
            FUNCTIONS.register("brig_anchors_on_water", () -> helper -> placeAndAnchor(helper, RoveRegistries.BRIG_ITEM::get)),
            FUNCTIONS.register("galleon_anchors_on_water", () -> helper -> placeAndAnchor(helper, RoveRegistries.GALLEON_ITEM::get)));

    private RoveGameTests() {
    }

    public static void register(IEventBus modEventBus) {
        // Attaching the register to the bus is what gives the three holders their registry
        // entries.
        FUNCTIONS.register(modEventBus);
        modEventBus.addListener(RoveGameTests::registerTests);
    }

    private static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition> environment =
                event.registerEnvironment(Identifier.fromNamespaceAndPath("rove", "default"));
        // Every test shares the same environment holder, which is registered once per event.
        for (DeferredHolder<Consumer<GameTestHelper>, Consumer<GameTestHelper>> function : PLACEMENTS) {
            // The instance finds its function through this key, so the key must use the same id
            // the holder was registered under. The TestData holds the open_water structure, a
            // 200-tick limit, no setup ticks and the required flag.
            event.registerTest(function.getId(), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, function.getId()),
                    new TestData<>(environment, Identifier.fromNamespaceAndPath("rove", "open_water"), 200, 0, true)));
        }
    }

    // A player on the shore, facing the water, uses the ship item; the ship must come to anchor as blocks.
    private static void placeAndAnchor(GameTestHelper helper, Supplier<? extends Item> item) {
        // Yaw -90 faces east (+x) and pitch 45 looks down at the water. The player stands centred
        // on the block one above the structure's origin.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        BlockPos stand = helper.absolutePos(BlockPos.ZERO.above());
        player.setPos(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D);
        player.setYRot(-90.0F);
        player.setXRot(45.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item.get()));
        player.gameMode.useItem(player, helper.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Only ships within 64 blocks of the stand position count, so ships placed by other tests
        // elsewhere are not counted.
        AABB sea = new AABB(stand).inflate(64.0D);
        // succeedWhen runs this check again each tick until every assertion holds or the test runs
        // out of ticks.
        helper.succeedWhen(() -> {
            // Galleons are matched through RoveBrigEntity, the class the client test also uses
            // when it places a galleon.
            List<Entity> ships = helper.getLevel().getEntities((Entity) null, sea,
                    e -> e instanceof RoveSloopEntity || e instanceof RoveBrigEntity);
            helper.assertTrue(ships.size() == 1, Component.literal("expected one placed ship, found " + ships.size()));
            // A brig-class ship must also report its last anchor attempt as one of the ANCHORED
            // statuses. A sloop only needs isAnchored.
            boolean anchored = ships.getFirst() instanceof RoveBrigEntity ship
                    ? ANCHORED.contains(ship.lastAnchorAttemptStatusForTest()) && ship.isAnchored()
                    : ((RoveSloopEntity) ships.getFirst()).isAnchored();
            helper.assertTrue(anchored, Component.literal(ships.getFirst().getName().getString() + " is not anchored"));
            // An empty main hand shows that using the item consumed it.
            helper.assertTrue(player.getMainHandItem().isEmpty(), Component.literal("the ship item was not consumed"));
        });
    }
}
