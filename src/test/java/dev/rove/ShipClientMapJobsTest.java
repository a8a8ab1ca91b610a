/*
 * End-to-end tests that drive a RoveExample server and its loopback client through text commands
 * such as give, tp, look, use, useon, key and tick, then check server state and the client's
 * rendered frames. They cover what a player who starts tracking a moving ship sees, the trajectory
 * preview, ship-bound and hand-placed local map displays and the socket highlight, the data-run
 * audit reports, the registered game tests, behaviour when optional mods are absent, and the
 * galleon library's enchanting power. Each test places its ship at its own z (0, 60, 120, 180,
 * 240, 300) in the shared world.
 */
package dev.rove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rove.compat.OptionalShipWaystones;
import dev.rove.compat.VanillaShipLibraryPower;
import dev.rove.entity.GalleonLibraryAccess;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.example.RoveExample;
import dev.rove.localmap.LocalMapBlockEntity;
import dev.rove.localmap.LocalMapGeneration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single instance serves every test, so the one game built in the field initializer and its
 * world changes carry over from test to test.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShipClientMapJobsTest {
    static {
        // Setting the property in the static initializer ensures it is in place before the
        // RoveExample field is constructed.
        System.setProperty("rove.enableGameTests", "true");
    }

    private final RoveExample game = new RoveExample();
    private final ServerLevel level = game.server.overworld();

    /**
     * Each command's output is joined with a newline, and callers search the combined text for the
     * messages they expect.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(game.run(line)).append('\n');
        }
        return out.toString();
    }

    // Places a ship from its item from the shore at z (the ship anchors east of x=0) and returns it.
    private <T extends net.minecraft.world.entity.Entity> T place(String item, Class<T> type, int z) {
        // For z = 0 the player stands at (-0.5, 64, 0.5) facing east and down, uses the item, and
        // then waits 5 ticks. getFirst throws if no ship of the requested type is found within x
        // 0–60, y 50–80 and z ±3.
        run("give rove:" + item, "tp -0.5 64 " + z + ".5", "look -90 45", "use", "tick 5");
        return level.getEntitiesOfClass(type, new AABB(0, 50, z - 3, 60, 80, z + 3)).getFirst();
    }

    /**
     * The player stands on top of the block, two blocks south of it. For (29, 66, 0) that puts
     * them at (29.5, 67, 2.5) before they use the named face.
     */
    private void useOn(BlockPos block, String face) {
        run("tp " + (block.getX() + 0.5) + " " + (block.getY() + 1) + " " + (block.getZ() + 2.5),
                "useon " + block.getX() + " " + block.getY() + " " + block.getZ() + " " + face);
    }

    private void press(String key) {
        // A tick after each edge lets both the press and the release be processed before the next
        // command.
        run("key " + key + " down", "tick", "key " + key + " up", "tick");
    }

    private void leave() {
        run("sneak on", "tick", "sneak off");
    }

    // The loopback client leaves and joins the server as another (already placed or new) player.
    private void switchClient(ServerPlayer to, boolean place) {
        // Leaving and rejoining rebinds the loopback client to the other player. placeNewPlayer is
        // only needed for a player who is not yet in the player list.
        game.minecraft.leaveServer();
        game.minecraft.joinServer(game.server, to);
        if (place) {
            game.server.getPlayerList().placeNewPlayer(to);
        }
        // Later commands act as game.player, so it must follow the client's switch.
        game.player = to;
    }

    private static List<List<Float>> shape(SubmitNodeStorage.CustomGeometrySubmit sail) {
        SubmitNodeStorage.Vertex first = sail.vertices().getFirst();
        // Each vertex becomes an offset from the first vertex, so two shapes can be compared
        // wherever the sail is. A vertex at (3, 5, 1) with the first at (1, 1, 1) becomes [2, 4,
        // 0].
        return sail.vertices().stream().map(v -> List.of(v.x - first.x, v.y - first.y, v.z - first.z)).toList();
    }

    private List<SubmitNodeStorage.CustomGeometrySubmit> sailsOf(Minecraft.Frame frame, RoveSloopEntity sloop) {
        // Submitted vertices are relative to the camera, so adding the eye position gives world
        // coordinates. Only sails within 16 blocks of this sloop are kept.
        Vec3 cam = game.minecraft.player.getEyePosition();
        return geometry(frame, "entity_cutout_cull[rove:textures/block/coherent_sail.png]").stream().filter(g -> {
            SubmitNodeStorage.Vertex v = g.vertices().getFirst();
            return sloop.position().distanceTo(new Vec3(v.x + cam.x, v.y + cam.y, v.z + cam.z)) < 16;
        }).toList();
    }

    private static List<SubmitNodeStorage.CustomGeometrySubmit> geometry(Minecraft.Frame frame, String type) {
        // The match is by prefix, so "lines" also matches "lines_translucent", and "text" matches
        // every text[...] type.
        return frame.submits().customGeometry.stream().filter(g -> g.renderType().toString().startsWith(type)).toList();
    }

    @Test
    void j24aWatcherWhoStartsTrackingAShipUnderWayGetsItsCellsWithTheFittedBlockAndBillowingSails() {
        ServerPlayer dev = game.player;
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 0);
        // While the ship is anchored it stands as ordinary blocks, so the frame has no
        // moving-block submits.
        assertTrue(game.minecraft.renderFrame().submits().movingBlocks.isEmpty(), "an anchored ship renders no cells");
        // Ship-local (2, -1, 0) is the fitting socket the tests use. Using the top face of the
        // block below places the planks into it.
        BlockPos socket = sloop.snapshotWorldPosition(new BlockPos(2, -1, 0));
        run("give minecraft:oak_planks");
        useOn(socket.below(), "up");
        assertTrue(level.getBlockState(socket).is(Blocks.OAK_PLANKS));
        // Using the block at (29, 66, 0) and then pressing forward gets the ship moving. After 30
        // ticks it must no longer be anchored.
        useOn(new BlockPos(29, 66, 0), "up");
        press("key.forward");
        run("tick 30");
        assertFalse(sloop.isAnchored());
        // The watcher joins only after the ship is moving, so the frame shows the cells it
        // receives when it starts tracking.
        ServerPlayer watcher = game.server.createPlayer("Watcher");
        try {
            switchClient(watcher, true);
            run("tick");
            Minecraft.Frame first = game.minecraft.renderFrame();
            List<SubmitNodeStorage.MovingBlockSubmit> cells = first.submits().movingBlocks;
            assertTrue(cells.size() > 300, "cells " + cells.size());
            // Exactly one cell is the fitted oak planks among the more than 300 cells.
            assertEquals(1, cells.stream().filter(c -> c.state().blockState.is(Blocks.OAK_PLANKS)).count());
            List<SubmitNodeStorage.CustomGeometrySubmit> sails = sailsOf(first, sloop);
            assertEquals(3, sails.size());
            run("tick 7");
            List<SubmitNodeStorage.CustomGeometrySubmit> later = sailsOf(game.minecraft.renderFrame(), sloop);
            // Seven ticks later the first sail's relative shape must have changed.
            assertNotEquals(shape(sails.getFirst()), shape(later.getFirst()), "the sail billows over time");
        } finally {
            // The cleanup runs even when an assertion fails. The watcher logs out and the original
            // player rejoins without being placed again, so later tests still act as that player.
            game.minecraft.leaveServer();
            game.server.logout(watcher);
            switchClient(dev, false);
            leave();
        }
    }

    @Test
    void j13PreviewKeyShowsAndHidesTheActiveGroupsTrajectory() {
        place("sloop_vehicle", RoveSloopEntity.class, 60);
        useOn(new BlockPos(29, 66, 60), "up");
        // The "lines" prefix also covers the translucent preview lines, so nothing may be drawn
        // before the toggle.
        assertTrue(geometry(game.minecraft.renderFrame(), "lines").isEmpty());
        press("key.rove.toggle_weapon_preview");
        List<SubmitNodeStorage.CustomGeometrySubmit> lines = geometry(game.minecraft.renderFrame(), "lines_translucent");
        assertEquals(1, lines.size());
        // Lines are submitted as vertex pairs, so an even count of at least 20 means at least ten
        // segments.
        assertTrue(lines.getFirst().vertices().size() >= 20 && lines.getFirst().vertices().size() % 2 == 0);
        assertTrue(game.minecraft.hudText().contains("Targeting: On"), game.minecraft.hudText().toString());
        press("key.rove.toggle_weapon_preview");
        // A second press of the same key hides the preview again.
        assertTrue(geometry(game.minecraft.renderFrame(), "lines").isEmpty());
        leave();
    }

    @Test
    void j26ShipDisplaySamplesAndIsDrawnFromItsTextureWhileAHandPlacedOneStaysUnbound() {
        place("sloop_vehicle", RoveSloopEntity.class, 120);
        BlockPos display = new BlockPos(30, 66, 119);
        LocalMapBlockEntity map = (LocalMapBlockEntity) level.getBlockEntity(display);
        // The display fitted with the ship starts generating at once. After 70 ticks it must be
        // COMPLETE, or PARTIAL_LOADED_ONLY when only loaded chunks could be sampled.
        assertEquals(LocalMapGeneration.GENERATING, map.syncGeneration());
        run("tick 70");
        assertTrue(map.syncGeneration() == LocalMapGeneration.COMPLETE
                || map.syncGeneration() == LocalMapGeneration.PARTIAL_LOADED_ONLY, map.syncGeneration().toString());
        // A display placed by hand on (-5, 63, 120) lands at (-5, 64, 120) and is bound to no
        // ship.
        run("give rove:local_map_display", "tp -3.5 64 120.5", "useon -5 63 120 up", "tick");
        LocalMapBlockEntity manual = (LocalMapBlockEntity) level.getBlockEntity(new BlockPos(-5, 64, 120));
        assertNull(manual.syncShipId());
        Minecraft.Frame frame = game.minecraft.renderFrame();
        Vec3 cam = game.minecraft.player.getEyePosition();
        String shipTexture = textureNear(frame, cam, display);
        assertTrue(shipTexture.startsWith("text[rove:local_map/"), shipTexture);
        // The ship display's render-type name identifies its geometry, whose texture id is
        // resolved through the texture manager. The label must name the bound ship and the pixels
        // must be present.
        DynamicTexture texture = (DynamicTexture) game.minecraft.getTextureManager().getTexture(
                frame.submits().customGeometry.stream().filter(g -> g.renderType().toString().equals(shipTexture))
                        .findFirst().orElseThrow().renderType().texture());
        assertTrue(texture.getPixels() != null && texture.getLabel().contains(map.syncShipId().toString()));
        // The unbound display falls back to the vanilla map background texture.
        assertEquals("text[minecraft:textures/map/map_background.png]", textureNear(frame, cam, new BlockPos(-5, 64, 120)));
    }

    /**
     * Finds the first text geometry whose first vertex lies within 1.5 blocks of the block's
     * centre, shifted by the camera as in sailsOf. orElseThrow fails the test if none is found.
     */
    private static String textureNear(Minecraft.Frame frame, Vec3 cam, BlockPos pos) {
        return geometry(frame, "text").stream().filter(g -> {
            SubmitNodeStorage.Vertex v = g.vertices().getFirst();
            return Vec3.atCenterOf(pos).distanceTo(new Vec3(v.x + cam.x, v.y + cam.y, v.z + cam.z)) < 1.5;
        }).findFirst().orElseThrow().renderType().toString();
    }

    @Test
    void j27UsingABoundDisplayHighlightsTheSocketsUntilLogout() {
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 180);
        run("tick 70");
        // Using the bound display at (30, 66, 179) reports that the sloop's fitting cells are
        // highlighted.
        String said = run("tp 29.5 67 177.5", "useon 30 66 179 up");
        assertTrue(said.contains("Sloop fitting cells highlighted for 30 seconds."), said);
        BlockPos socket = sloop.snapshotWorldPosition(new BlockPos(2, -1, 0));
        int before = level.sentParticles.size();
        run("tick 20");
        // The sublist view from before holds only the bursts sent during these 20 ticks. All 8
        // must be END_ROD bursts inside the socket block.
        List<ServerLevel.ParticleBurst> glow = level.sentParticles.subList(before, level.sentParticles.size());
        assertEquals(8, glow.size());
        assertTrue(glow.stream().allMatch(p -> p.particle() == ParticleTypes.END_ROD
                && BlockPos.containing(p.x(), p.y(), p.z()).equals(socket)));
        run("logout", "login");
        int afterLogin = level.sentParticles.size();
        run("tick 20");
        // After a logout and login the highlight has stopped, so 20 more ticks send no particles.
        assertEquals(afterLogin, level.sentParticles.size());
    }

    @Test
    void o3DataRunWritesTheAuditReportOfEachSuite(@TempDir Path dir) throws Exception {
        // Each suite writes to its own report file under the temporary directory. The console
        // title and the JSON (suite name and PASS status) are checked for each one.
        for (String suite : List.of("standard", "property-adversarial", "identity-adversarial")) {
            Path report = dir.resolve(suite + ".json");
            System.setProperty("rove.m2.audit.suite", suite);
            System.setProperty("rove.m2.audit.report", report.toString());
            String out = run("data");
            assertTrue(out.contains("Rove R22 M2 current fleet " + suite + " audit"), out);
            String written = Files.readString(report);
            assertTrue(written.contains("\"suite\":\"" + suite + "\"") && written.contains("\"status\":\"PASS\""), written);
        }
        System.clearProperty("rove.m2.audit.suite");
        // With the suite property cleared, a data run lists no audits.
        assertTrue(run("data").contains("data run: []"));
    }

    @Test
    void o4GameTestsPlaceEachShipOnWaterAndSeeItAnchor() {
        String out = run("gametests");
        for (String ship : List.of("sloop", "brig", "galleon")) {
            // One line per RoveGameTests function must report that it passed.
            assertTrue(out.contains("rove:" + ship + "_anchors_on_water: passed at tick"), out);
        }
    }

    @Test
    void j28j30j31AbsentModsLeaveUpgradesOutFurnacesRidingAndTheBellRinging() {
        // The optional furnace-upgrade mod is absent, so its item does not exist.
        assertTrue(run("give ironfurnaces:upgrade_iron").contains("no such item"));
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 240);
        BlockPos socket = sloop.snapshotWorldPosition(new BlockPos(2, -1, 0));
        run("give minecraft:furnace");
        useOn(socket.below(), "up");
        assertTrue(level.getBlockState(socket).is(Blocks.FURNACE));
        useOn(new BlockPos(29, 66, 240), "up");
        press("key.forward");
        // After sailing forward, holding left for 60 ticks turns the ship before it anchors again,
        // so the socket's world position moves. The furnace and its block entity must follow it
        // there.
        run("key key.left down", "tick 60", "key key.left up");
        press("key.back");
        run("tick 3");
        assertTrue(sloop.isAnchored());
        BlockPos carried = sloop.snapshotWorldPosition(new BlockPos(2, -1, 0));
        assertNotEquals(socket, carried);
        assertTrue(level.getBlockState(carried).is(Blocks.FURNACE), level.getBlockState(carried).toString());
        assertTrue(level.getBlockEntity(carried) != null);
        leave();
        // The search finds the bell among placed blocks within sqrt(200), about 14 blocks, of the
        // sloop. orElseThrow fails if there is none.
        BlockPos bell = level.getSetBlocks().keySet().stream().filter(p -> level.getBlockState(p).is(Blocks.BELL)
                && p.distSqr(sloop.blockPosition()) < 200).findFirst().orElseThrow();
        int sounds = level.playedSounds.size();
        run("sneak on");
        useOn(bell, "up");
        run("sneak off");
        // The first sound recorded after the sneak-use must be the bell. No screen opens and no
        // waystone binding is made, since that mod is absent.
        assertEquals(SoundEvents.BELL_BLOCK, level.playedSounds.get(sounds).sound());
        assertNull(game.minecraft.screen);
        assertTrue(((ListTag) OptionalShipWaystones.bindingsForTest(game.server).get("Bindings")).isEmpty());
    }

    @Test
    void j32GalleonLibraryAddsItsShelvesToATableFittedBesideThem() {
        RoveBrigEntity galleon = place("galleon_vehicle", RoveBrigEntity.class, 300);
        BlockPos table = null;
        // The loop scans ship-local y 1 at x -1..1 and z 4..5, and the first fitting socket found
        // becomes the table's position.
        for (int z = 4; z <= 5 && table == null; z++) {
            for (int x = -1; x <= 1 && table == null; x++) {
                if (galleon.buildSnapshot().isFittingSocket(new BlockPos(x, 1, z))) {
                    table = galleon.compositionWorldPosition(new BlockPos(x, 1, z));
                }
            }
        }
        run("give minecraft:enchanting_table");
        useOn(table.below(), "up");
        assertTrue(level.getBlockState(table).is(Blocks.ENCHANTING_TABLE));
        float nativePower = 0.0F;
        int ring = 0;
        // These totals come from the vanilla ring alone: the power the table sees natively and how
        // many valid shelves it counts.
        for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
            if (EnchantingTableBlock.isValidBookShelf(level, table, offset)) {
                nativePower += level.getBlockState(table.offset(offset)).getEnchantPowerBonus(level, table.offset(offset));
                ring++;
            }
        }
        // Some library shelves stand beyond the vanilla ring: the library adds those the ring missed, none counted twice.
        long shelves = GalleonLibraryAccess.contributors(level, table).stream().filter(p -> level.getBlockState(p).is(Blocks.BOOKSHELF)).count();
        assertEquals(15, shelves);
        assertTrue(ring < shelves);
        // Each library shelf outside the ring adds one point. For example, a ring of 6 shelves
        // giving native power 6.0, with 15 library shelves, gives 6.0 + 9 = 15.0.
        assertEquals(nativePower + (shelves - ring), VanillaShipLibraryPower.augment(nativePower, level, table));
        // Three blocks above the table there are no library contributors, so a power of 0 stays 0.
        assertEquals(0.0F, VanillaShipLibraryPower.augment(0.0F, level, table.above(3)));
    }
}
