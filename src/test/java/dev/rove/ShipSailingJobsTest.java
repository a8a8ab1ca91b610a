/*
 * Checks sailing through the text harness and its simulated client: boarding stations by using
 * their blocks, raising and lowering sail with forward and back presses, steering, anchoring, HUD
 * lines, a bed respawn point on a galleon, and key-binding conflicts. State changes only during
 * ticks, so the order of key, tick and sneak commands decides what each assertion sees. Each test
 * places its ship at its own z and finds it in a narrow box around that z. Tests end with leave,
 * and place also dismounts the player first, so the shared player is not left seated in a later
 * test.
 */
package dev.rove;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.example.RoveExample;
import dev.rove.station.BrigStation;
import dev.rove.station.SloopStationAuthority.Station;
import dev.rove.vehicle.SailSetting;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

// Issue 7: stations, boarding, sailing, steering, anchoring, the HUD and key conflicts (jobs J3-J8, J14, J15, J25).
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShipSailingJobsTest {
    /**
     * One world for all tests, because the lifecycle is per class; level is the overworld of that
     * same server.
     */
    private final RoveExample game = new RoveExample();
    private final ServerLevel level = game.server.overworld();

    // From the shore looking east (the ship's bow then points west, to the shore), or from x=70 looking west (bow east, open sea).
    private <T extends Entity> T place(String item, Class<T> type, int z) {
        // Default placement from the shore at x -0.5 looking east (yaw -90).
        return place(item, type, z, -0.5, -90);
    }

    private <T extends Entity> T place(String item, Class<T> type, int z, double x, int yaw) {
        // Dismounting first makes the following use act from the ground and not from a station.
        if (game.player.isPassenger()) {
            leave();
        }
        run("give rove:" + item);
        run("tp " + x + " 64 " + (z + 0.5));
        run("look " + yaw + " 45");
        run("use");
        // Takes the first entity of the type in a narrow box, x 0..80 and z ±3, around the
        // placement line.
        return level.getEntitiesOfClass(type, new AABB(0, 40, z - 3, 80, 90, z + 3), e -> true).getFirst();
    }

    private void lookAt(Entity target) {
        // Yaw follows the game's convention, where 0 faces +z: for dx = 10, dz = 0, atan2(-10, 0)
        // gives -90, facing east as in place. The pitch aims from the eye at a point one block
        // above the entity's origin, and is negated because positive pitch looks down.
        double dx = target.getX() - game.player.getX();
        double dz = target.getZ() - game.player.getZ();
        double dy = target.getY() + 1.0 - game.player.getEyePosition().y;
        run("look " + Math.toDegrees(Math.atan2(-dx, dz)) + " " + -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    }

    private String run(String line) {
        return game.run(line);
    }

    private String useOn(BlockPos block) {
        // Stands at the block's x, at its y, one and a half blocks toward +z, so the block is in
        // reach before using its top face.
        run("tp " + (block.getX() + 0.5) + " " + block.getY() + " " + (block.getZ() + 1.5));
        return run("useon " + block.getX() + " " + block.getY() + " " + block.getZ() + " up");
    }

    // The block use of a second (client-less) player: the game's right-click on the block's top face.
    private static net.minecraft.world.InteractionResult useAs(ServerPlayer player, BlockPos block) {
        // The hit point is the block centre raised 0.5, which is the centre of its top face, used
        // with an empty main hand.
        return player.gameMode.useItemOn(player, player.level(), ItemStack.EMPTY, net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(block).add(0, 0.5, 0), net.minecraft.core.Direction.UP, block, false));
    }

    /**
     * Each press is down, tick, up, tick, so the server sees every press as a separate edge; times
     * is the number of presses.
     */
    private void press(String key, int times) {
        for (int i = 0; i < times; i++) {
            run("key " + key + " down");
            run("tick");
            run("key " + key + " up");
            run("tick");
        }
    }

    /**
     * One tick of sneaking is enough to dismount; sneak is released without a tick.
     */
    private void leave() {
        run("sneak on");
        run("tick");
        run("sneak off");
    }

    /**
     * Strict distSqr < r², so for r = 16 only set blocks nearer than 16 blocks count; matching is
     * a substring test on the state string.
     */
    private static List<BlockPos> blocksNear(ServerLevel level, BlockPos center, int r, String filter) {
        return level.getSetBlocks().entrySet().stream()
                .filter(e -> e.getValue().toString().contains(filter) && e.getKey().distSqr(center) < r * r)
                .map(Map.Entry::getKey).toList();
    }

    @Test
    void j3UsingAStationBlockSeatsThePlayerOnlyIfFreeAndNear() {
        RoveBrigEntity galleon = place("galleon_vehicle", RoveBrigEntity.class, -60);
        BlockPos cannon = galleon.stationInteractionBlock(BrigStation.CANNON_STARBOARD_3);
        assertTrue(level.getBlockState(cannon).toString().contains("rove:brig_cannon"), level.getBlockState(cannon).toString());
        ServerPlayer second = game.server.login("Second");
        // Puts the second player where useOn would stand, so only occupancy, not reach, decides
        // the first refusal.
        second.setPos(cannon.getX() + 0.5, cannon.getY(), cannon.getZ() + 1.5);

        useOn(cannon);
        run("tick 2");
        assertSame(galleon, game.player.getVehicle());
        assertEquals(game.player.getId(), galleon.synchronizedStationEntityId(BrigStation.CANNON_STARBOARD_3));

        // The station is already held by the main player, so the second player's use does not
        // consume the action and seats nobody.
        assertFalse(useAs(second, cannon).consumesAction());
        assertNull(second.getVehicle());
        BlockPos helm = galleon.stationInteractionBlock(BrigStation.HELM);
        // Twenty blocks from the helm is out of reach, so the use seats nobody; at 1.5 blocks the
        // same use succeeds.
        second.setPos(helm.getX() + 20.5, helm.getY(), helm.getZ());
        useAs(second, helm);
        assertNull(second.getVehicle());
        second.setPos(helm.getX() + 1.5, helm.getY(), helm.getZ() + 0.5);
        assertTrue(useAs(second, helm).consumesAction());
        assertSame(galleon, second.getVehicle());
        assertEquals(second.getId(), galleon.synchronizedStationEntityId(BrigStation.HELM));
        // Both players are dismounted and the second logged out, leaving the shared server with
        // one player.
        leave();
        second.stopRiding();
        game.server.logout(second);
    }

    @Test
    void j4UsingTheHullOfAnUnderwayBrigWithAnEmptyHelmBoardsAtTheHelmButNotOnASloop() {
        RoveBrigEntity brig = place("brig_vehicle", RoveBrigEntity.class, 50, 70.5, 90);
        useOn(brig.stationInteractionBlock(BrigStation.HELM));
        // One press raises the first sail stage; after ten ticks the brig is under way.
        press("key.forward", 1);
        run("tick 10");
        leave();
        // Checked right after leaving and before any tick, while the brig is still under way.
        assertFalse(brig.isAnchored());
        assertNull(game.player.getVehicle());
        // Stands one and a half blocks past the hull's east face, level with the player and at the
        // ship's z, so use hits the entity itself.
        run("tp " + (brig.getBoundingBox().maxX + 1.5) + " " + game.player.getY() + " " + brig.getZ());
        lookAt(brig);
        String boarded = run("use");
        assertTrue(boarded.startsWith("use on RoveBrigEntity") && boarded.contains("Success"), boarded);
        assertSame(brig, game.player.getVehicle());
        // After one tick the boarding player holds the helm, and the brig stays under way because
        // the helm is manned again.
        run("tick");
        assertEquals(game.player.getId(), brig.synchronizedStationEntityId(BrigStation.HELM));
        assertFalse(brig.isAnchored());
        leave();

        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 75, 70.5, 90);
        useOn(sloop.stationInteractionBlock(Station.RAISED_CONTROL));
        press("key.forward", 1);
        run("tick 10");
        leave();
        assertFalse(sloop.isAnchored());
        run("tp " + (sloop.getBoundingBox().maxX + 1.5) + " " + game.player.getY() + " " + sloop.getZ());
        lookAt(sloop);
        String used = run("use");
        // The same hull use on a sloop under way answers Pass and seats nobody.
        assertTrue(used.startsWith("use on RoveSloopEntity") && used.contains("Pass"), used);
        assertNull(game.player.getVehicle());
    }

    @Test
    void j5LeavingAStationSetsThePlayerBesideItAnchoredAndOutsideTheHullUnderWay() {
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 25, 70.5, 90);
        BlockPos helm = sloop.stationInteractionBlock(Station.RAISED_CONTROL);
        useOn(helm);
        run("tick");
        assertSame(sloop, game.player.getVehicle());
        leave();
        assertNull(game.player.getVehicle());
        BlockPos standing = game.player.blockPosition();
        // Anchored, leaving puts the player within distSqr 3 of the helm, standing in air on a
        // solid block.
        assertTrue(standing.distSqr(helm) <= 3, standing + " vs helm " + helm);
        assertTrue(level.getBlockState(standing).isAir() && !level.getBlockState(standing.below()).isAir(), standing.toString());

        useOn(helm);
        press("key.forward", 2);
        run("tick 10");
        leave();
        assertNull(game.player.getVehicle());
        AABB hull = sloop.getBoundingBox();
        // Under way, the player is set outside the hull box grown by 0.25, within 12 blocks of the
        // ship and below its y + 2.
        assertFalse(hull.inflate(0.25).contains(game.player.position()), game.player.position() + " in " + hull);
        assertTrue(game.player.position().distanceTo(sloop.position()) < 12 && game.player.getY() < sloop.getY() + 2,
                game.player.position() + " vs ship " + sloop.position());
    }

    @Test
    void j7RaisingSailDepartsRestoresTheWorldCarriesCargoAndGathersSpeedByStage() {
        int z = 100;
        // Records x 20..60, y 55..80, z ±8 (41 × 26 × 17 = 18122 positions); immutable is needed
        // because betweenClosed reuses one mutable position.
        Map<BlockPos, BlockState> before = new java.util.HashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(20, 55, z - 8), new BlockPos(60, 80, z + 8))) {
            before.put(pos.immutable(), level.getBlockState(pos));
        }
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, z, 70.5, 90);
        // Three charcoal in the first chest near the ship are tracked through the voyage.
        BlockPos chest = blocksNear(level, sloop.blockPosition(), 16, "minecraft:chest").getFirst();
        ((ChestBlockEntity) level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.CHARCOAL, 3));
        assertTrue(sloop.isAnchored());
        useOn(sloop.stationInteractionBlock(Station.RAISED_CONTROL));

        // One press per stage, then 30 ticks; the horizontal speed after each stage is compared
        // below.
        double[] speeds = new double[4];
        for (int stage = 0; stage < 4; stage++) {
            press("key.forward", 1);
            run("tick 30");
            speeds[stage] = sloop.getDeltaMovement().horizontalDistance();
            // On departure the ship's blocks leave the world: no rove block stays near the old
            // chest, and every position recorded before placement is back to its earlier state.
            if (stage == 0) {
                assertFalse(sloop.isAnchored());
                assertTrue(blocksNear(level, chest, 12, "rove:").isEmpty());
                before.forEach((pos, state) -> assertEquals(state, level.getBlockState(pos), pos.toString()));
            }
        }
        assertEquals(SailSetting.restored(4, true), sloop.sailSetting());
        for (int stage = 1; stage < 4; stage++) {
            // Each stage must be strictly faster than the one before, and the fourth must be
            // within 0.02 of the ship's maximum speed.
            assertTrue(speeds[stage] > speeds[stage - 1], java.util.Arrays.toString(speeds));
        }
        assertEquals(sloop.maximumSpeedBlocksPerTick(), speeds[3], 0.02);

        // Four back presses lower all four stages, and the ship anchors within five ticks.
        press("key.back", 4);
        run("tick 5");
        assertTrue(sloop.isAnchored());
        int carried = 0;
        // The charcoal may sit in the ship's own container or in a chest rebuilt near the ship, so
        // both are summed and must total the original 3.
        for (int slot = 0; slot < sloop.getContainerSize(); slot++) {
            carried += sloop.getItem(slot).is(Items.CHARCOAL) ? sloop.getItem(slot).getCount() : 0;
        }
        for (BlockPos moved : blocksNear(level, sloop.blockPosition(), 16, "minecraft:chest")) {
            ItemStack held = ((ChestBlockEntity) level.getBlockEntity(moved)).getItem(0);
            carried += held.is(Items.CHARCOAL) ? held.getCount() : 0;
        }
        assertEquals(3, carried);
        // The ship ended more than 40 blocks east of the original chest, whose position is now air
        // or water.
        assertTrue(sloop.getX() > chest.getX() + 40, sloop + " from " + chest);
        assertTrue(level.getBlockState(chest).isAir() || level.getBlockState(chest).is(Blocks.WATER), level.getBlockState(chest).toString());
        leave();
    }

    @Test
    void j6LeftAndRightTurnTheShipThroughTheControlPayloadKeptAliveByTheHeartbeat() {
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 150, 70.5, 90);
        useOn(sloop.stationInteractionBlock(Station.RAISED_CONTROL));
        press("key.forward", 1);
        run("tick 5");
        float start = sloop.getYRot();
        // Left stays held across both tick runs, so yaw must still change in the second run
        // without a new press.
        run("key key.left down");
        run("tick 40");
        float mid = sloop.getYRot();
        run("tick 20");
        float held = sloop.getYRot();
        run("key key.left up");
        assertNotEquals(start, mid);
        assertNotEquals(mid, held);
        run("key key.right down");
        run("tick 30");
        run("key key.right up");
        float right = sloop.getYRot();
        // wrapDegrees keeps the ±180 seam from flipping the sign, so the left and right turns must
        // point in opposite directions.
        assertTrue(Math.signum(net.minecraft.util.Mth.wrapDegrees(held - start)) != Math.signum(net.minecraft.util.Mth.wrapDegrees(right - held)),
                start + " " + held + " " + right);
        // Five ticks after right is released the turn has stopped, and yaw holds within 0.001 over
        // the next ten.
        run("tick 5");
        float settled = sloop.getYRot();
        run("tick 10");
        assertEquals(settled, sloop.getYRot(), 0.001);
        leave();
    }

    @Test
    void j8LoweringSailOrLeavingTheHelmAnchorsWhereTheShipLiesAndABlockedSloopSaysSo() {
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 125, 70.5, 90);
        BlockPos helm = sloop.stationInteractionBlock(Station.RAISED_CONTROL);
        useOn(helm);
        // Two stages for 20 ticks, then two back presses lower both; three ticks later the sloop
        // has anchored ahead.
        press("key.forward", 2);
        run("tick 20");
        press("key.back", 2);
        run("tick 3");
        assertTrue(sloop.isAnchored());
        BlockPos newHelm = sloop.stationInteractionBlock(Station.RAISED_CONTROL);
        // The helm is rebuilt more than 10 blocks east, the old helm spot is air, and the player
        // stays seated through the anchoring.
        assertTrue(newHelm.getX() > helm.getX() + 10, newHelm + " from " + helm);
        assertTrue(level.getBlockState(newHelm).toString().contains("rove:helm_wheel"));
        assertTrue(level.getBlockState(helm).isAir());
        assertSame(sloop, game.player.getVehicle());

        // Under way again, leaving the helm anchors the sloop within two ticks, with its helm
        // rebuilt.
        press("key.forward", 1);
        run("tick 10");
        assertFalse(sloop.isAnchored());
        leave();
        run("tick 2");
        assertTrue(sloop.isAnchored());
        assertTrue(level.getBlockState(sloop.stationInteractionBlock(Station.RAISED_CONTROL)).toString().contains("rove:helm_wheel"));

        // Placed from the shore, so its bow points west at land; full sail for 60 ticks drives it
        // toward the shore.
        RoveSloopEntity beached = place("sloop_vehicle", RoveSloopEntity.class, 225);
        useOn(beached.stationInteractionBlock(Station.RAISED_CONTROL));
        press("key.forward", 4);
        run("tick 60");
        String told = "";
        // Presses back up to six times, stopping once a press's tick output carries an overlay,
        // because the message arrives during that tick.
        for (int i = 0; i < 6 && !told.contains("[overlay]"); i++) {
            run("key key.back down");
            told = run("tick");
            run("key key.back up");
            run("tick");
        }
        // Blocked from anchoring, the sloop stays under way and keeps the player at the helm.
        assertTrue(told.contains("[overlay] Cannot anchor here: something is in the way."), told);
        assertFalse(beached.isAnchored());
        assertSame(beached, game.player.getVehicle());
        leave();
    }

    @Test
    void j14TheHudShowsTheDashboardAtTheHelmAndAtAGunAndNothingAshore() {
        RoveBrigEntity brig = place("brig_vehicle", RoveBrigEntity.class, 175, 70.5, 90);
        useOn(brig.stationInteractionBlock(BrigStation.HELM));
        // A frame after the boarding packets arrive and before the client's next tick shows the hull line alone.
        game.server.tickServer();
        // Delivering packets without a client tick leaves only the hull line; the next client tick
        // shows the full dashboard.
        game.minecraft.deliverPackets();
        assertEquals(List.of("Hull: 45 / 45"), game.minecraft.hudText());
        game.minecraft.tick();
        assertEquals(List.of("Speed: 0 / 15 m/s", "Fire group: Port", "Elevation: 0\u00b0", "Targeting: Off", "Cannonballs: 0",
                "Hull: 45 / 45"), game.minecraft.hudText());
        leave();
        // At a gun station the dashboard is also shown, with the fire group as its second line.
        useOn(brig.stationInteractionBlock(BrigStation.CANNON_PORT_1));
        run("tick");
        assertSame(brig, game.player.getVehicle());
        assertEquals("Fire group: Port", game.minecraft.hudText().get(1));
        leave();
        run("tick");
        // One tick after leaving, the HUD shows nothing.
        assertEquals(List.of(), game.minecraft.hudText());
    }

    @Test
    void j25ABedRespawnPointOnAGalleonMovesAndTurnsWithTheShip() {
        RoveBrigEntity galleon = place("galleon_vehicle", RoveBrigEntity.class, 275, 70.5, 90);
        // The galleon's bed is found by its head part; using it sets the respawn point there, with
        // a yaw kept for comparison.
        BlockPos head = blocksNear(level, galleon.blockPosition(), 20, "part=head").getFirst();
        assertTrue(level.getBlockState(head).toString().contains("minecraft:white_bed"));
        Direction facing = level.getBlockState(head).getValue(BedBlock.FACING);
        useOn(head);
        float yaw = game.player.getRespawnConfig().respawnData().yaw();
        assertEquals(head, game.player.getRespawnConfig().respawnData().pos());

        useOn(galleon.stationInteractionBlock(BrigStation.HELM));
        // One sail stage, a long left turn, then lowering sail and waiting until the galleon
        // anchors.
        press("key.forward", 1);
        run("tick 20");
        run("key key.left down");
        run("tick 200");
        run("key key.left up");
        press("key.back", 1);
        run("tick 60");
        assertTrue(galleon.isAnchored());
        BlockPos moved = blocksNear(level, galleon.blockPosition(), 20, "part=head").getFirst();
        Direction turned = level.getBlockState(moved).getValue(BedBlock.FACING);
        assertNotEquals(facing, turned);
        assertEquals(moved, game.player.getRespawnConfig().respawnData().pos());
        // The respawn yaw turns by the change in bed facing, wrapped: a bed going from north (180)
        // to west (90) adds -90 to the stored yaw.
        assertEquals(net.minecraft.util.Mth.wrapDegrees(yaw + turned.toYRot() - facing.toYRot()),
                game.player.getRespawnConfig().respawnData().yaw(), 0.001);
        leave();
    }

    @Test
    void j15ShipKeysTakeConflictingBindingsUntilLeavingOrLoggingOut() {
        // Quick actions is expected to share a key with a ship key: while the player is seated it
        // is unbound and does not register the ship key's press.
        KeyMapping other = game.minecraft.options.keyQuickActions;
        InputConstants.Key g = other.getKey();
        RoveSloopEntity sloop = place("sloop_vehicle", RoveSloopEntity.class, 200, 70.5, 90);
        BlockPos helm = sloop.stationInteractionBlock(Station.RAISED_CONTROL);
        useOn(helm);
        run("tick");
        assertEquals(InputConstants.UNKNOWN, other.getKey());
        run("key key.rove.toggle_fire_group down");
        assertFalse(other.isDown());
        run("key key.rove.toggle_fire_group up");
        leave();
        run("tick");
        // The binding comes back after leaving and one tick, and comes back on logout at once; it
        // stays back after the next login.
        assertEquals(g, other.getKey());

        useOn(helm);
        run("tick");
        assertEquals(InputConstants.UNKNOWN, other.getKey());
        run("logout");
        assertEquals(g, other.getKey());
        run("login");
        run("tick");
        assertEquals(g, other.getKey());
    }
}
