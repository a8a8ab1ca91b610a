/*
 * Checks that using a ship item while facing water spawns an anchored ship entity and writes its
 * blocks into the world, and that facing land keeps the item and shows an overlay message. All
 * tests share one RoveExample world because the lifecycle is per class, so each test works at its
 * own z band (0, 60, 120 … 700). Each step is a text command passed to run, and results are read
 * back three ways: from the command replies, from block states in the world, and from queries on
 * the ship entities. Further tests cover block protection, fitted blocks, integrity reports, the
 * hull command, the creative tab, and save, reload and removal.
 */
package dev.rove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.example.RoveExample;
import dev.rove.registry.RoveRegistries;
import dev.rove.station.SloopStationAuthority;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** Issue 6: placing ships, protecting and fitting their blocks, integrity, /rove hull, persistence (J1 J2 J22 J23 J19 O1 J33); issue 18: the creative items (J34). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShipPlacementJobsTest {
    /**
     * One world for every test, so blocks, entities and game rules one test changes are still
     * there for the next.
     */
    private final RoveExample game = new RoveExample();

    /**
     * Each command's reply goes on its own line, so assertions can search the whole transcript of
     * a multi-command step.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(game.run(line)).append('\n');
        }
        return out.toString();
    }

    /**
     * Builds the expected text of a translated message from the current language table, so
     * assertions follow the language file rather than fixed English.
     */
    private static String told(String key, Object... args) {
        return String.format(Language.getInstance().getOrDefault(key), args);
    }

    private ServerLevel level() {
        return game.server.overworld();
    }

    // Places a ship from its item standing on the shore at z, looking east and down at the sea.
    private String place(String item, int z) {
        // Clearing first leaves the given ship item as the only one, which the later hasItem
        // checks rely on; yaw -90 faces +x (east) and pitch 45 looks down at the water.
        game.player.getInventory().clearContent();
        return run("give rove:" + item, "tp -0.5 64 " + z + ".5", "look -90 45", "use");
    }

    private <T extends Entity> T ship(Class<T> type, int z) {
        // The box spans x -10..80, y 40..90 and z ±20 around the ship; asserting exactly one match
        // fails on both a missing ship and a second ship nearby.
        List<T> found = level().getEntitiesOfClass(type, new AABB(-10, 40, z - 20, 80, 90, z + 20));
        assertEquals(1, found.size(), type.getSimpleName() + " near z=" + z);
        return found.getFirst();
    }

    /**
     * Snapshots block states as strings so two maps compare with equals; region(0, 45, z) covers
     * 46 × 36 × 21 = 34776 positions.
     */
    private Map<BlockPos, String> region(int x0, int x1, int z) {
        Map<BlockPos, String> states = new HashMap<>();
        for (int x = x0; x <= x1; x++) {
            for (int y = 50; y <= 85; y++) {
                for (int dz = -10; dz <= 10; dz++) {
                    BlockPos pos = new BlockPos(x, y, z + dz);
                    states.put(pos, level().getBlockState(pos).toString());
                }
            }
        }
        return states;
    }

    /**
     * Counts set blocks whose state string contains the given id, within r of z on the z axis and
     * at x ≥ 0, which excludes the shore side.
     */
    private long count(String block, int z, int r) {
        return level().getSetBlocks().entrySet().stream()
                .filter(e -> Math.abs(e.getKey().getZ() - z) <= r && e.getKey().getX() >= 0 && e.getValue().toString().contains(block))
                .count();
    }

    /**
     * Substring match on the inv command's text, so an id that is a prefix of another id would
     * also match.
     */
    private boolean hasItem(String id) {
        return run("inv").contains(id);
    }

    @Test
    void j1SloopPlacedOnWaterAnchorsAsBlocksAndNotOnLand() {
        String out = place("sloop_vehicle", 0);
        assertTrue(out.contains("Success"), out);
        RoveSloopEntity sloop = ship(RoveSloopEntity.class, 0);
        assertTrue(sloop.isAnchored());
        assertTrue(sloop.getX() > 10, "ahead of the player");
        // The sloop's helm lands at a fixed offset ahead of the shore, facing back west toward the
        // player.
        assertEquals("Block{rove:helm_wheel}[facing=west]", level().getBlockState(new BlockPos(29, 66, 0)).toString());
        assertEquals(5, count("minecraft:chest", 0, 10));
        assertTrue(sloop.ownsMaterializedCanonicalCell(new BlockPos(23, 64, 1)));
        assertFalse(hasItem("rove:sloop_vehicle"), "item used up");

        // The player still stands on the shore; turning to yaw 90 faces west over land, so the
        // item must be refused.
        out = run("give rove:sloop_vehicle", "look 90 45", "use");
        assertTrue(out.contains("[overlay] " + told("message.rove.placement.needs_water")), out);
        assertTrue(hasItem("rove:sloop_vehicle"), "item kept");
        // The box is wider than ship() uses; it still holds only the first sloop, so the refused
        // use spawned nothing.
        assertEquals(1, level().getEntitiesOfClass(RoveSloopEntity.class, new AABB(-60, 0, -30, 60, 100, 30)).size());
    }

    @Test
    void j2BrigAndGalleonPlacedWithTheirOwnCompositions() {
        place("brig_vehicle", 300);
        // Brig and galleon share the RoveBrigEntity class and differ only by their registered
        // entity type, checked below.
        RoveBrigEntity brig = ship(RoveBrigEntity.class, 300);
        place("galleon_vehicle", 360);
        RoveBrigEntity galleon = ship(RoveBrigEntity.class, 360);
        assertTrue(brig.isAnchored() && galleon.isAnchored());
        assertEquals(RoveRegistries.BRIG_ENTITY.get(), brig.getType());
        assertEquals(RoveRegistries.GALLEON_ENTITY.get(), galleon.getType());
        assertEquals("Block{rove:helm_wheel}[facing=east]", level().getBlockState(new BlockPos(20, 66, 300)).toString());
        assertEquals("Block{rove:helm_wheel}[facing=west]", level().getBlockState(new BlockPos(43, 70, 360)).toString());
        // Each composition has its own chest count, 8 on the brig and 26 on the galleon, within 15
        // blocks in z.
        assertEquals(8, count("minecraft:chest", 300, 15));
        assertEquals(26, count("minecraft:chest", 360, 15));
        assertFalse(hasItem("rove:brig_vehicle") || hasItem("rove:galleon_vehicle"), "items used up");

        String out = run("give rove:galleon_vehicle", "look 90 45", "use");
        assertTrue(out.contains("[overlay] " + told("message.rove.placement.needs_water")), out);
        assertTrue(hasItem("rove:galleon_vehicle"));
    }

    @Test
    void j34CreativeTabGathersTheItemsAndTheBlockItemsPlaceTheirBlocks() {
        // The order in the listing is part of the assertion, so adding or reordering tab items
        // changes the expected string.
        assertTrue(run("creative").contains("minecraft:tools_and_utilities: [1 rove:sloop_vehicle, 1 rove:brig_vehicle,"
                + " 1 rove:galleon_vehicle, 1 rove:deck_cannon, 1 rove:cannonball, 1 rove:helm_wheel, 1 rove:local_map_display,"
                + " 1 rove:sail]"));
        game.player.getInventory().clearContent();
        // Each useon targets the top face of a block at y 63, so a placed block appears at y 64;
        // the player looks west, and the helm ends up facing east, toward the player.
        String out = run("tp -5.5 64 540.5", "look 90 45", "give rove:helm_wheel", "useon -8 63 540 up",
                "give rove:sail", "useon -8 63 542 up", "give rove:deck_cannon", "useon -8 63 544 up");
        assertEquals("Block{rove:helm_wheel}[facing=east]", level().getBlockState(new BlockPos(-8, 64, 540)).toString());
        assertEquals("Block{rove:coherent_sail}[longitudinal=true,managed=false]", level().getBlockState(new BlockPos(-8, 64, 542)).toString());
        // The deck cannon's use reports PASS, places no block and is not consumed.
        assertTrue(out.contains("use on -8, 63, 544: PASS"), out);
        assertTrue(level().getBlockState(new BlockPos(-8, 64, 544)).isAir(), "the deck cannon places nothing");
        assertFalse(hasItem("rove:helm_wheel") || hasItem("rove:sail"), "items used up");
        assertTrue(hasItem("rove:deck_cannon"), "deck cannon kept");
    }

    @Test
    void j22AnchoredShipBlocksResistBreakingExplosionsAndPistons() {
        place("sloop_vehicle", 60);
        BlockPos plank = new BlockPos(23, 64, 61);
        // The first three targets are ship cells: breaking, a radius-3 explosion and a piston
        // pushing west into (30, 64, 60) must all leave the planks in place.
        String out = run("tp 26 65 60", "break 23 64 61", "explode 23 64 60 3", "piston 31 64 60 west");
        assertTrue(out.contains("not broken") && out.contains("piston blocked"), out);
        assertEquals(Blocks.SPRUCE_PLANKS, level().getBlockState(plank).getBlock());
        assertEquals(Blocks.SPRUCE_PLANKS, level().getBlockState(new BlockPos(30, 64, 60)).getBlock());
        assertEquals(Blocks.SPRUCE_PLANKS, level().getBlockState(new BlockPos(23, 64, 60)).getBlock());

        // The same actions on blocks outside the ship act normally, which shows the protection is
        // tied to ship cells and not to the area.
        out = run("break -3 63 60", "explode -8 63 66 2", "piston 5 64 60 west");
        assertTrue(out.contains("broken") && !out.contains("(0 blocks changed)") && out.contains("pushed"), out);
        assertTrue(level().getBlockState(new BlockPos(-3, 63, 60)).isAir());
    }

    @Test
    void j23FittedBlockJoinsTheShipAndLeavesWhenBroken() {
        place("sloop_vehicle", 120);
        RoveSloopEntity sloop = ship(RoveSloopEntity.class, 120);
        BlockPos socket = new BlockPos(23, 61, 118);
        // Placing on top of y 60 puts the block at y 61; only (23, 61, 118) is a socket, so the
        // first use fails and the second fits.
        String out = run("tp 26 65 120", "give minecraft:oak_planks 3", "useon 22 60 118 up", "useon 23 60 118 up");
        assertTrue(out.contains("use on 22, 60, 118 up: Fail"), out);
        assertTrue(level().getBlockState(new BlockPos(22, 61, 118)).isAir(), "outside the sockets: cancelled");
        assertEquals(Blocks.OAK_PLANKS, level().getBlockState(socket).getBlock());
        // The ship's snapshot records exactly one player addition, the oak planks just fitted.
        assertEquals("[Block{minecraft:oak_planks}]", sloop.buildSnapshot().playerAdditions().values().stream()
                .map(cell -> cell.state().toString()).toList().toString(), "fitted into the ship");

        BlockPos beside = new BlockPos(23, 61, 122);
        // The snapshot taken before setBlock feeds the place event and then restores the position,
        // so the plank set directly does not stay in the world.
        BlockSnapshot before = BlockSnapshot.create(level().dimension(), level(), beside, Block.UPDATE_ALL);
        level().setBlock(beside, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        Entity cannonball = RoveRegistries.CANNONBALL_ENTITY.get().create(level(), null);
        // A placement event from an entity that is not a player, here a cannonball, is cancelled
        // even beside the ship.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, cannonball)).isCanceled(), "non-player placement");
        before.restore(Block.UPDATE_ALL);

        // A fitted block can be broken, unlike the ship's own cells, and breaking it removes it
        // from the snapshot.
        out = run("break 23 61 118");
        assertTrue(out.contains("broken") && !out.contains("not broken"), out);
        assertTrue(level().getBlockState(socket).isAir());
        assertTrue(sloop.buildSnapshot().playerAdditions().isEmpty(), "removed from the ship");

        // With stone in every berth near where it lies, the sloop clears its own cells to anchor; a block fitted into one outlasts a save.
        game.player.getInventory().clearContent();
        // From x 70.5 looking west, the ship is placed with its bow east toward open sea.
        run("give rove:sloop_vehicle", "tp 70.5 64 700.5", "look 90 45", "use");
        RoveSloopEntity blocked = ship(RoveSloopEntity.class, 700);
        BlockPos helm = blocked.stationInteractionBlock(SloopStationAuthority.Station.RAISED_CONTROL);
        // Boarding the helm and one forward press raise the sail, and the ten ticks get the sloop
        // under way before the stone is laid.
        run("tp " + (helm.getX() + 0.5) + " " + helm.getY() + " " + (helm.getZ() + 1.5), "useon " + helm.getX() + " " + helm.getY() + " " + helm.getZ() + " up",
                "key key.forward down", "tick", "key key.forward up", "tick 10");
        // Fills y 61 over x 0..90 and z 660..740 (91 × 81 = 7371 blocks) so that every cell the
        // sloop could anchor into at that depth holds stone.
        for (int x = 0; x <= 90; x++) {
            for (int z = 660; z <= 740; z++) {
                level().setBlock(new BlockPos(x, 61, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // A sneak tap leaves the helm, and the following ticks let the sloop anchor.
        run("sneak on", "tick", "sneak off", "tick 2");
        // Maps the snapshot cell (2, -1, 0) to its world position, which lies in the stone layer
        // and must have been cleared.
        BlockPos cleared = blocked.snapshotWorldPosition(new BlockPos(2, -1, 0));
        assertTrue(blocked.isAnchored() && level().getBlockState(cleared).isAir(), "anchored, the socket cleared of stone");
        run("give minecraft:oak_planks", "useon " + cleared.getX() + " 60 " + cleared.getZ() + " up", "save");
        // The ship is looked up again because save reloads the world and creates a new entity.
        RoveSloopEntity reloaded = ship(RoveSloopEntity.class, 700);
        assertTrue(reloaded.isAnchored() && reloaded.ownsMaterializedSnapshotCell(cleared), "still anchored with its cells");
    }

    @Test
    void j19SneakUsingTheHelmReportsMismatchedCells() {
        place("sloop_vehicle", 180);
        // Using the helm while sneaking runs the integrity check, which reports 0 mismatched cells
        // on a fresh ship.
        String out = run("tp 27 66 180", "sneak on", "useon 29 66 180 up");
        assertTrue(out.contains("[chat] " + told("message.rove.integrity.complete", 0)), out);
        // Removing one hull plank directly, outside the protected paths, makes the next check
        // report 1.
        level().setBlock(new BlockPos(23, 64, 181), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        out = run("useon 29 66 180 up", "sneak off");
        assertTrue(out.contains("[chat] " + told("message.rove.integrity.complete", 1)), out);
    }

    @Test
    void o1RoveHullSetsTheNearestShipForOperatorsOnly() {
        place("brig_vehicle", 240);
        RoveBrigEntity brig = ship(RoveBrigEntity.class, 240);
        // From x 10 the brig is near enough; from x -600 no ship is found and the command says so.
        assertTrue(run("tp 10 64 240", "/rove hull 7").contains("[chat] Rove hull set to 7.0."));
        assertEquals(7.0F, brig.hullHealth());
        assertTrue(run("tp -600 64 240", "/rove hull 3").contains("[chat] No Rove ship nearby."));
        // Permission is restored right after the command and before the assertions, so a failing
        // assertion cannot leave the shared player without operator rights.
        game.player.setPermissionLevel(0);
        String out = run("tp 10 64 240", "/rove hull 3");
        game.player.setPermissionLevel(4);
        assertFalse(out.contains("Rove hull set"), out);
        assertEquals(7.0F, brig.hullHealth());
    }

    @Test
    void j33ShipsSurviveSaveAndLoadAndLeaveCleanly() {
        // Snapshots the untouched sea before placing, so removal can be compared against it later.
        Map<BlockPos, String> seaSloop = region(0, 45, 420);
        Map<BlockPos, String> seaBrig = region(0, 45, 480);
        place("sloop_vehicle", 420);
        place("brig_vehicle", 480);
        run("tp 10 64 480", "/rove hull 9");
        RoveSloopEntity sloop = ship(RoveSloopEntity.class, 420);
        RoveBrigEntity brig = ship(RoveBrigEntity.class, 480);
        sloop.setItem(0, new ItemStack(Items.OAK_PLANKS, 5));
        brig.setItem(0, new ItemStack(Items.OAK_PLANKS, 3));
        // Snapshots taken after placing and stocking, for the comparison after reload.
        Map<BlockPos, String> anchoredSloop = region(0, 45, 420);
        Map<BlockPos, String> anchoredBrig = region(0, 45, 480);

        assertTrue(run("save").contains("saved and reloaded"));
        RoveSloopEntity sloop2 = ship(RoveSloopEntity.class, 420);
        RoveBrigEntity brig2 = ship(RoveBrigEntity.class, 480);
        // A reload gives new entity objects; position, anchoring, hull, items and world blocks
        // must still match the originals.
        assertNotEquals(sloop, sloop2);
        assertEquals(sloop.position(), sloop2.position());
        assertEquals(brig.position(), brig2.position());
        assertTrue(sloop2.isAnchored() && brig2.isAnchored());
        assertEquals(9.0F, brig2.hullHealth());
        assertEquals(sloop.hullHealth(), sloop2.hullHealth());
        assertEquals("5 minecraft:oak_planks", sloop2.getItem(0).toString());
        assertEquals("3 minecraft:oak_planks", brig2.getItem(0).toString());
        assertEquals(anchoredSloop, region(0, 45, 420));
        assertEquals(anchoredBrig, region(0, 45, 480));
        assertTrue(sloop2.ownsMaterializedCanonicalCell(new BlockPos(23, 64, 421)), "still protected");

        // Records the current drop count so only drops caused by this kill are searched.
        int drops = level().droppedItems.size();
        sloop2.kill(level());
        run("tick 2");
        assertTrue(sloop2.isRemoved());
        assertEquals(seaSloop, region(0, 45, 420));
        assertTrue(level().droppedItems.subList(drops, level().droppedItems.size()).stream()
                .anyMatch(d -> d.toString().contains("oak_planks")), level().droppedItems.toString());

        // With entity drops off the brig's items must not drop; the rule is set back to true
        // before the assertions so later tests see the default.
        level().getGameRules().set(GameRules.ENTITY_DROPS, false);
        drops = level().droppedItems.size();
        brig2.kill(level());
        run("tick 2");
        level().getGameRules().set(GameRules.ENTITY_DROPS, true);
        assertTrue(brig2.isRemoved());
        assertEquals(seaBrig, region(0, 45, 480));
        assertEquals(drops, level().droppedItems.size());
    }
}
