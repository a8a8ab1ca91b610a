/*
 * End-to-end tests of sloop cannons, hull damage, scuttling, wrecks, the paged cargo hold, repair
 * and furnaces, driven through RoveExample's text commands. One game is built in start and shared
 * by all tests. freshPlayer then closes any screen, dismounts the player, empties their inventory
 * and releases sneak, so each test begins on foot with nothing. Each test places its own sloop at
 * a distinct z and reaches ship blocks through ship-local coordinates mapped to the world by at.
 * seenBalls persists across newBalls calls, so each call returns only the cannonballs that
 * appeared since the last one.
 */
package dev.rove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.client.screen.PagedCargoScreen;
import dev.rove.entity.RoveCannonballEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.example.RoveExample;
import dev.rove.inventory.PagedCargoMenu;
import dev.rove.platform.runtime.WeaponFireGroup;
import dev.rove.registry.RoveRegistries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Issue 8: cannons, hull damage, scuttling, wrecks, cargo, repair and furnaces, each run from its start in the example. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShipCombatCargoJobsTest {
    private RoveExample game;
    private Item cannonball;
    /**
     * Ids of cannonballs already returned by newBalls. The filter in newBalls fills it.
     */
    private final Set<Integer> seenBalls = new HashSet<>();

    @BeforeAll
    void start() {
        game = new RoveExample();
        // The item is looked up once, after the game exists, and compared by identity in countIn.
        cannonball = RoveRegistries.CANNONBALL_ITEM.get();
    }

    @BeforeEach
    void freshPlayer() {
        game.minecraft.closeScreen();
        game.player.stopRiding();
        game.player.getInventory().clearContent();
        // The tick lets the sneak release take effect before the test starts.
        run("sneak off", "tick 1");
    }

    @Test
    void j9HelmBroadsideFiresActiveSideFromHoldFirstAndHoldsCooldown() {
        RoveSloopEntity ship = sloop(0);
        // One round goes in hold slot 0 and one in the helmsman's inventory, to show which source
        // is used first.
        ship.setItem(0, new ItemStack(cannonball, 1));
        run("give rove:cannonball 1");
        board(ship, 0, 4, 6);
        press("key.jump");
        List<RoveCannonballEntity> fired = newBalls(ship);
        assertEquals(1, fired.size());
        assertTrue(fromSide(ship, fired.getFirst(), -2), "the port broadside (active) fired");
        assertTrue(ship.getItem(0).isEmpty(), "the round came from the hold");
        assertEquals(1, countIn(game.player.getInventory(), cannonball));
        press("key.jump");
        // A second press straight away fires nothing while the cannon is on cooldown.
        assertEquals(0, newBalls(ship).size(), "cooldown");
        run("tick 30");
        press("key.jump");
        assertEquals(1, newBalls(ship).size());
        // After 30 ticks the next round comes from the helmsman, since the hold is now empty.
        assertEquals(0, countIn(game.player.getInventory(), cannonball), "then from the helmsman");
        run("tick 30");
        // With both sources empty the press fires nothing and reports that the ammunition chest is
        // empty.
        assertTrue(press("key.jump").contains("No cannonballs in the ammunition chest."));
        assertEquals(0, newBalls(ship).size());
    }

    @Test
    void j10GunStationFiresItsOwnCannonAlone() {
        RoveSloopEntity ship = sloop(40);
        run("give rove:cannonball 4");
        // Ship-local (2, 3, 2) is the starboard gun station. Firing there uses only its own
        // cannon, and one of the four rounds is spent.
        board(ship, 2, 3, 2);
        press("key.jump");
        List<RoveCannonballEntity> fired = newBalls(ship);
        assertEquals(1, fired.size());
        assertTrue(fromSide(ship, fired.getFirst(), 2), "the starboard station's cannon, though port is active");
        assertEquals(3, countIn(game.player.getInventory(), cannonball));
    }

    @Test
    void j11FireGroupKeySwitchesBroadside() {
        RoveSloopEntity ship = sloop(80);
        run("give rove:cannonball 4");
        board(ship, 0, 4, 6);
        // PORT is the active group after boarding. Each toggle press switches between PORT and
        // STARBOARD.
        assertEquals(WeaponFireGroup.PORT, ship.runtimeWeaponControl().activeGroup());
        press("key.rove.toggle_fire_group");
        assertEquals(WeaponFireGroup.STARBOARD, ship.runtimeWeaponControl().activeGroup());
        press("key.jump");
        assertTrue(fromSide(ship, newBalls(ship).getFirst(), 2));
        press("key.rove.toggle_fire_group");
        assertEquals(WeaponFireGroup.PORT, ship.runtimeWeaponControl().activeGroup());
    }

    @Test
    void j12ElevationKeysMoveTheAngleWithinItsEnvelopeAndTheShotFollows() {
        RoveSloopEntity ship = sloop(120);
        run("give rove:cannonball 4");
        board(ship, 0, 4, 6);
        press("key.jump");
        double flat = newBalls(ship).getFirst().getDeltaMovement().y;
        for (int i = 0; i < 3; i++) {
            press("key.rove.increase_weapon_elevation");
        }
        // Each press moves the elevation by one degree: 3 up gives 3.0, then 5 down stops at the
        // 0.0 minimum, and 17 up stops at the 15.0 maximum.
        assertEquals(3.0, ship.runtimeWeaponControl().elevationDegrees(WeaponFireGroup.PORT), 1e-6);
        for (int i = 0; i < 5; i++) {
            press("key.rove.decrease_weapon_elevation");
        }
        assertEquals(0.0, ship.runtimeWeaponControl().elevationDegrees(WeaponFireGroup.PORT), 1e-6, "minimum");
        for (int i = 0; i < 17; i++) {
            press("key.rove.increase_weapon_elevation");
        }
        assertEquals(15.0, ship.runtimeWeaponControl().elevationDegrees(WeaponFireGroup.PORT), 1e-6, "maximum");
        // The 30 ticks clear the cooldown from the first shot, so the raised shot can be fired and
        // compared.
        run("tick 30");
        press("key.jump");
        assertTrue(newBalls(ship).getFirst().getDeltaMovement().y > flat + 0.4, "the raised shot climbs");
    }

    @Test
    void j21ExplosionsAndOtherShipsCannonballsCostHullWarnAndSink() {
        RoveSloopEntity target = sloop(160);
        // The two sloops are 8 blocks apart, and the gunner fires its port broadside at the
        // target.
        RoveSloopEntity gunner = sloop(168);
        run("give rove:cannonball 1");
        board(gunner, 0, 4, 6);
        press("key.jump");
        run("tick 5");
        assertEquals(29.0F, target.hullHealth(), "hit by the other ship's ball");
        // A ball costs 1 hull point (30 to 29) on the other ship but nothing on the ship that
        // fired it.
        assertEquals(30.0F, gunner.hullHealth(), "its own ball's blast spares it");
        board(target, 0, 4, 6);
        run("/rove hull 6");
        BlockPos deck = at(target, -4, 1, 0);
        // After boarding the target and setting the hull to 6, a power-2 explosion at its deck
        // drops it to 5 and warns that the hull is critical.
        assertTrue(run("explode " + deck.getX() + " " + deck.getY() + " " + deck.getZ() + " 2").contains("Hull critical!"));
        assertEquals(5.0F, target.hullHealth());
        run("/rove hull 1", "explode " + deck.getX() + " " + deck.getY() + " " + deck.getZ() + " 2");
        // At 0 hull the ship starts sinking and the rider is put off.
        assertEquals(0.0F, target.hullHealth());
        assertTrue(target.isSinking());
        assertNull(game.player.getVehicle(), "the helmsman is put off");
    }

    @Test
    void j16ScuttleKeyThreeSpacedPressesScuttles() {
        RoveSloopEntity ship = sloop(240);
        press("key.rove.scuttle");
        String helm = useOn(at(ship, 0, 4, 6), Direction.UP) + run("tick 5");
        assertEquals(ship, game.player.getVehicle());
        // The press made on foot before boarding must not count toward the three confirmations.
        assertFalse(helm.contains("Scuttle confirmation"), "a press made on foot is not kept for the helm: " + helm);
        assertTrue(press("key.rove.scuttle").contains("Scuttle confirmation 1 of 3"));
        // A press made straight after the first is refused with a wait message and does not
        // advance the count.
        assertTrue(press("key.rove.scuttle").contains("wait a moment"));
        assertFalse(ship.isSinking());
        // With 60 ticks between presses, the second and third presses are accepted, and the third
        // starts the sinking.
        run("tick 60");
        assertTrue(press("key.rove.scuttle").contains("Scuttle confirmation 2 of 3"));
        run("tick 60");
        assertTrue(press("key.rove.scuttle").contains("The ship is being scuttled."));
        assertTrue(ship.isSinking());
    }

    @Test
    void j20AndO2ScuttledShipSettlesAsWreckHoldingCargoAndRefund() {
        RoveSloopEntity ship = sloop(280);
        // The hold is loaded in slots 0 and 100 before scuttling, so the wreck's contents can be
        // traced back to it.
        ship.setItem(0, new ItemStack(cannonball, 20));
        ship.setItem(100, new ItemStack(Items.OAK_LOG, 5));
        assertTrue(run("/rove scuttle").contains("Nearest Rove ship scuttled."));
        assertTrue(ship.isSinking());
        run("tick 300");
        assertTrue(ship.isRemoved());
        Map<Item, Integer> wreck = new HashMap<>();
        int lowestChest = Integer.MAX_VALUE;
        for (BlockEntity blockEntity : level().getAllBlockEntities()) {
            // Only container block entities centred inside the box around the site (x 0–40, y
            // 30–80, z 270–290) count toward the wreck.
            if (blockEntity instanceof Container chest && new AABB(0, 30, 270, 40, 80, 290).contains(Vec3.atCenterOf(blockEntity.getBlockPos()))) {
                lowestChest = Math.min(lowestChest, blockEntity.getBlockPos().getY());
                for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                    wreck.merge(chest.getItem(slot).getItem(), chest.getItem(slot).getCount(), Integer::sum);
                }
            }
        }
        assertTrue(lowestChest < 50, "on the seabed, not at the waterline");
        assertEquals(20, wreck.get(cannonball));
        assertEquals(5, wreck.get(Items.OAK_LOG));
        // Besides the hold contents, the wreck holds a refund of 3 oak planks and 1 white wool.
        assertEquals(3, wreck.get(Items.OAK_PLANKS), "recipe refund");
        assertEquals(1, wreck.get(Items.WHITE_WOOL), "recipe refund");
    }

    @Test
    void j17ShipChestOpensSharedPagedHoldAndAdoptsPlacedChestContents() {
        RoveSloopEntity ship = sloop(320);
        // Items placed in the fitted chest before it is first used are taken into the hold,
        // leaving the chest empty.
        BlockPos chest = at(ship, -2, -1, 3);
        ((Container) level().getBlockEntity(chest)).setItem(4, new ItemStack(Items.OAK_LOG, 6));
        useOn(chest, Direction.UP);
        // The hold has 135 slots and shows them as three pages.
        assertEquals(135, ship.getContainerSize());
        assertTrue(screen().contains("Page 1 / 3"));
        assertTrue(((Container) level().getBlockEntity(chest)).isEmpty());
        assertEquals(6, countIn(ship, Items.OAK_LOG), "taken into the hold");
        run("button Next", "tick 1");
        assertTrue(screen().contains("Page 2 / 3"));
        run("give rove:cannonball 5");
        run("click 81 0 quick_move", "close");
        // Opening the other chest at (2, -1, -3) shows the same hold. currentPage is zero-based,
        // so page index 1 is what the screen shows as "Page 2 / 3".
        useOn(at(ship, 2, -1, -3), Direction.UP);
        run("button Next", "tick 1");
        PagedCargoMenu menu = ((PagedCargoScreen) game.minecraft.screen).getMenu();
        assertEquals(1, menu.currentPage());
        assertEquals(new ItemStack(cannonball, 5).toString(), menu.slots.get(0).getItem().toString());
        // The quick-moved cannonballs land in hold slot 54.
        assertEquals(5, ship.getItem(54).getCount());
        // Moving 15 blocks away and waiting 2 ticks closes the hold on both the client and the
        // server.
        run("tp " + (ship.getX() + 15) + " 64 " + ship.getZ(), "tick 2");
        assertTrue(game.minecraft.screen == null && game.player.containerMenu == null, "the hold closes beyond reach");
    }

    @Test
    void j18RepairBarrelHintsRepairsWithLogsOrSaysWhyNot() {
        RoveSloopEntity ship = sloop(360);
        BlockPos barrel = at(ship, 1, 4, 6);
        // A plain use shows the sneak hint and opens the cargo pages.
        assertTrue(useOn(barrel, Direction.UP).contains("Sneak and use the repair barrel"));
        assertTrue(screen().contains("Page 1 / 3"));
        game.minecraft.closeScreen();
        run("sneak on");
        // A sneak-use on a full hull reports that no repair is needed.
        assertTrue(useOn(barrel, Direction.UP).contains("The hull needs no repair."));
        run("/rove hull 20", "give minecraft:oak_log 32");
        assertTrue(useOn(barrel, Direction.UP).contains("You need more logs"));
        run("give minecraft:oak_log 40");
        // 72 logs are enough where 32 were not. One repair uses 64 logs and restores one point (20
        // to 21), leaving 72 − 64 = 8.
        assertTrue(useOn(barrel, Direction.UP).contains("Hull repaired."));
        assertEquals(21.0F, ship.hullHealth());
        assertEquals(8, countIn(game.player.getInventory(), Items.OAK_LOG));
    }

    @Test
    void j29FurnaceSmeltsWhileUnderwayAndCatchesUpOnAnchoring() {
        RoveSloopEntity ship = sloop(400);
        BlockPos socket = at(ship, 2, -1, 0);
        run("give minecraft:furnace", "slot 0");
        BlockPos beside = at(ship, 3, -1, 0);
        // The loop finds the face of the neighbouring block that points at the socket. useOn then
        // stands in the socket and uses that face, which places the furnace into the socket.
        for (Direction face : Direction.values()) {
            if (beside.relative(face).equals(socket)) {
                useOn(beside, face);
            }
        }
        FurnaceBlockEntity furnace = (FurnaceBlockEntity) level().getBlockEntity(socket);
        furnace.setItem(0, new ItemStack(Items.OAK_LOG, 8));
        furnace.setItem(1, new ItemStack(Items.OAK_PLANKS, 8));
        board(ship, 0, 4, 6);
        press("key.forward");
        assertFalse(ship.isAnchored());
        run("tick 400");
        press("key.back");
        assertTrue(ship.isAnchored());
        FurnaceBlockEntity anchored = (FurnaceBlockEntity) level().getBlockEntity(at(ship, 2, -1, 0));
        // About 400 ticks under way, at vanilla's 200 ticks per item, yields at least 2 charcoal.
        // Each piece of charcoal used up one log from the 8 in the input.
        assertTrue(anchored.getItem(2).is(Items.CHARCOAL) && anchored.getItem(2).getCount() >= 2, "travel time replayed");
        assertEquals(8 - anchored.getItem(2).getCount(), anchored.getItem(0).getCount());
    }

    // Places a sloop from its item, standing on the sea at x=40 and looking west: it anchors near x=16, bow east.
    private RoveSloopEntity sloop(int z) {
        run("give rove:sloop_vehicle", "tp 40.5 64 " + (z + 0.5), "look 90 45", "use");
        // The search box covers x 0–40 and z ± 4 around the placement. getFirst throws if no sloop
        // was placed.
        return level().getEntitiesOfClass(RoveSloopEntity.class, new AABB(0, 50, z - 4, 40, 70, z + 4)).getFirst();
    }

    private BlockPos at(RoveSloopEntity ship, int x, int y, int z) {
        // Ship-local coordinates map to world positions through the ship's snapshot, so they stay
        // valid wherever the ship lies.
        return ship.snapshotWorldPosition(new BlockPos(x, y, z));
    }

    private String useOn(BlockPos pos, Direction face) {
        // The player stands in the block on the used face. For face UP of (16, 63, 0) that is
        // (16.5, 64, 0.5). The trailing tick lets the use take effect before the output is read.
        BlockPos stand = pos.relative(face);
        return run("tp " + (stand.getX() + 0.5) + " " + stand.getY() + " " + (stand.getZ() + 0.5),
                "useon " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + face.getName(), "tick 1");
    }

    private void board(RoveSloopEntity ship, int x, int y, int z) {
        // Dismounting first means the use always boards from foot, and the assertion confirms the
        // player now rides this ship.
        game.player.stopRiding();
        useOn(at(ship, x, y, z), Direction.UP);
        run("tick 1");
        assertEquals(ship, game.player.getVehicle());
    }

    private String press(String key) {
        // The key is held for one tick and followed by three ticks after release. Callers read the
        // returned output for messages.
        return run("key " + key + " down", "tick 1", "key " + key + " up", "tick 3");
    }

    private String screen() {
        return run("screen");
    }

    private List<RoveCannonballEntity> newBalls(RoveSloopEntity ship) {
        // The filter has a side effect: add returns false for ids seen before, so only new balls
        // within 80 blocks of the ship pass.
        return level().getEntitiesOfClass(RoveCannonballEntity.class, ship.getBoundingBox().inflate(80),
                ball -> seenBalls.add(ball.getId()));
    }

    // Whether the ball flies out on the side of the cannon at local x (-2 port, 2 starboard).
    private boolean fromSide(RoveSloopEntity ship, RoveCannonballEntity ball, int cannonX) {
        // The ball must be nearer its own cannon and farther from the opposite cannon than the two
        // cannons are from each other. With cannons at local x −2 and 2, that means more than 4
        // blocks from the opposite one, so it has flown outward.
        Vec3 own = Vec3.atCenterOf(at(ship, cannonX, 3, 2));
        Vec3 other = Vec3.atCenterOf(at(ship, -cannonX, 3, 2));
        return ball.position().distanceTo(own) < ball.position().distanceTo(other)
                && ball.position().distanceTo(other) > own.distanceTo(other);
    }

    private static int countIn(Container container, Item item) {
        int count = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // The count sums stack sizes over every slot holding the item, and empty or other
            // slots add 0.
            count += container.getItem(slot).is(item) ? container.getItem(slot).getCount() : 0;
        }
        return count;
    }

    private ServerLevel level() {
        return game.player.level();
    }

    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(game.run(line)).append('\n');
        }
        return out.toString();
    }
}
