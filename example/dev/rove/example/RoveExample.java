/*
 * Runs an interactive console session for the rove mod: the constructor loads the mod and its
 * client on one event bus, starts a server and joins a player, and main feeds each typed line to
 * run. The command word picks a branch in act, which drives the server player, the client and the
 * level, and writes reply lines into a shared list. run then appends and clears the player's chat
 * and overlay messages, so each reply holds only what that line caused. The player field is shared
 * by every command; save and login replace it through join, and logout sets it to null.
 */
package dev.rove.example;

import dev.rove.RoveMod;
import dev.rove.client.RoveClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.KeyMapping;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;

/** Starts the stand-in game with rove loaded and plays it one line at a time (see README). */
public final class RoveExample {
    public final MinecraftServer server;
    public final Minecraft minecraft;
    /**
     * The server player every command acts on; it is null between logout and login and is replaced
     * after save and login.
     */
    public ServerPlayer player;
    /**
     * Kept after construction because the data and gametests commands run against the same bus the
     * mods were loaded on.
     */
    private final IEventBus modBus;

    /**
     * RoveMod and RoveClient are built against modBus before loadMods and loadClient run on it;
     * server and minecraft must both be assigned before join, which uses them.
     */
    public RoveExample() {
        modBus = BusBuilder.builder().build();
        new RoveMod(modBus, ModLoader.createContainer(RoveMod.MOD_ID, "0.1.0"));
        new RoveClient(modBus);
        ModLoader.loadMods(modBus);
        Minecraft.loadClient(modBus);
        server = new MinecraftServer();
        minecraft = Minecraft.getInstance();
        join(server.createPlayer("Dev"));
    }

    /**
     * Reads until end of input, where readLine returns null.
     */
    public static void main(String[] args) throws Exception {
        RoveExample game = new RoveExample();
        System.out.println("Rove example: the player stands on land at x<0, the sea is at x>=0. Type 'help'.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped and the rest are trimmed, because leading spaces would give
            // split an empty first token that no command matches.
            if (!line.isBlank()) {
                System.out.println(game.run(line.trim()));
            }
        }
    }

    /**
     * player is assigned first so that the client join and the player list both get the new
     * player; used at start-up, after save and on login.
     */
    private void join(ServerPlayer joining) {
        player = joining;
        minecraft.joinServer(server, player);
        server.getPlayerList().placeNewPlayer(player);
    }

    // Plays one line as the user would and returns what came back (including the player's new messages).
    public String run(String line) {
        List<String> out = new ArrayList<>();
        // Any RuntimeException, such as a missing argument (ArrayIndexOutOfBoundsException) or a
        // bad number, becomes an "error:" line, so the loop in main keeps going.
        try {
            act(line.split("\\s+"), out);
        } catch (RuntimeException e) {
            out.add("error: " + e);
        }
        // The message lists are drained after every line, so the next reply shows only new
        // messages; while logged out there is no player to read from.
        if (player != null) {
            player.systemMessages.forEach(m -> out.add("[chat] " + m.getString()));
            player.overlayMessages.forEach(m -> out.add("[overlay] " + m.getString()));
            player.systemMessages.clear();
            player.overlayMessages.clear();
        }
        return String.join("\n", out);
    }

    /**
     * a[0] is the command word and a[1..] are its arguments; the level is the player's own, or the
     * overworld while no one is logged in.
     */
    private void act(String[] a, List<String> out) {
        ServerLevel level = player == null ? server.overworld() : player.level();
        switch (a[0]) {
            case "help" -> out.add("/<command> | give <item> [n] | tp x y z | look yaw pitch | slot n | sneak on|off | gamemode <mode>"
                    + " | use | useon x y z face | break x y z | key <name> down|up | tick [n] | explode x y z [r]"
                    + " | piston x y z dir | hud | screen | button <n|label> | click <slot> [button] [pickup|quick_move] | close | frame"
                    + " | particles | creative | keys | kill <entity id> | blocks x y z [r] [filter] | entities [r] | inv | where | data"
                    + " | gametests | save | logout | login");
            // A count of 0 or less, or an id that gives an empty item, yields an empty stack and
            // is reported as no such item; otherwise add reports whether the inventory took it.
            case "give" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[1]));
                ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
                out.add(stack.isEmpty() ? "no such item " + a[1] : player.getInventory().add(stack) ? "given " + a[1] : "inventory full");
            }
            case "tp" -> {
                // Moves to x y z but keeps the current yaw and pitch.
                move(num(a[1]), num(a[2]), num(a[3]), player.getYRot(), player.getXRot());
                out.add(where());
            }
            case "look" -> {
                // Turns in place: position is kept, yaw and pitch are taken from the arguments.
                move(player.getX(), player.getY(), player.getZ(), (float) num(a[1]), (float) num(a[2]));
                out.add(where());
            }
            case "slot" -> player.getInventory().setSelectedSlot(Integer.parseInt(a[1]));
            // Set on both the server and the client player, since each reads its own flag; any
            // word other than "on" turns sneaking off.
            case "sneak" -> {
                player.setShiftKeyDown(a[1].equals("on"));
                if (minecraft.player != null) {
                    minecraft.player.setShiftKeyDown(a[1].equals("on"));
                }
            }
            // The mode name is upper-cased for GameType.valueOf, so "survival" becomes SURVIVAL;
            // an unknown name throws and comes back as an error line.
            case "gamemode" -> player.gameMode.changeGameModeForPlayer(GameType.valueOf(a[1].toUpperCase()));
            case "use" -> {
                // A right-click as the client resolves it: an entity nearer than the block hit
                // comes first, then the block hit, else the item is used in the air.
                BlockHitResult hit = Crosshair.pick(level, player);
                Entity target = Crosshair.entity(level, player, hit);
                out.add(target != null ? "use on " + target + ": " + player.interactOn(target, InteractionHand.MAIN_HAND)
                        : hit.getType() == HitResult.Type.BLOCK ? useOn(hit) : "use in the air: " + useInAir(InteractionHand.MAIN_HAND));
            }
            case "useon" -> {
                BlockPos pos = pos(a, 1);
                Direction face = Direction.byName(a[4]);
                // The hit point is the centre of the given face: for pos 0 64 0 and face up, (0.5,
                // 64.5, 0.5) plus (0, 0.5, 0) gives (0.5, 65, 0.5).
                Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5D, face.getStepY() * 0.5D, face.getStepZ() * 0.5D);
                out.add(useOn(new BlockHitResult(at, face, pos, false)));
            }
            case "break" -> out.add(player.gameMode.destroyBlock(pos(a, 1)) ? "broken" : "not broken");
            case "key" -> minecraft.key(a[1], a[2].equals("down"));
            case "tick" -> {
                // With no count, one client tick runs; the reply reports the server's tick count
                // after the loop.
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    minecraft.runTick();
                }
                out.add("tick " + server.getTickCount());
            }
            case "explode" -> {
                // The number of changed blocks is the growth in size of the level's set-block map
                // across the explosion; the radius defaults to 4 and no fire is made.
                int before = level.getSetBlocks().size();
                level.explode(null, null, null, num(a[1]), num(a[2]), num(a[3]), a.length > 4 ? (float) num(a[4]) : 4.0F,
                        false, Level.ExplosionInteraction.TNT);
                out.add("exploded (" + (level.getSetBlocks().size() - before) + " blocks changed)");
            }
            case "piston" -> {
                BlockPos pos = pos(a, 1);
                // Places a piston at the position first, then asks the piston logic to extend it
                // in the given direction.
                level.setBlock(pos, Blocks.PISTON.defaultBlockState(), Block.UPDATE_ALL);
                out.add(PistonBaseBlock.moveBlocks(level, pos, Direction.byName(a[4]), true) ? "pushed" : "piston blocked");
            }
            case "hud" -> out.addAll(minecraft.hudText());
            case "screen" -> {
                // Lists the client menu's occupied slots and any stack held on the cursor, after
                // the screen text.
                out.add(minecraft.screen == null ? "no screen" : String.join("\n", minecraft.screenText()));
                AbstractContainerMenu menu = minecraft.player.containerMenu;
                for (int slot = 0; menu != null && slot < menu.slots.size(); slot++) {
                    if (menu.slots.get(slot).hasItem()) {
                        out.add("slot " + slot + ": " + menu.slots.get(slot).getItem());
                    }
                }
                if (menu != null && !menu.getCarried().isEmpty()) {
                    out.add("carrying " + menu.getCarried());
                }
            }
            case "button" -> out.add(minecraft.pressButton(a[1]) ? "pressed" : "no active button " + a[1]);
            // A slot click as the client sends it; the server applies it and sends the menu's contents back.
            case "click" -> {
                AbstractContainerMenu menu = minecraft.player.containerMenu;
                if (menu == null) {
                    out.add("no open menu");
                    return;
                }
                // Button defaults to 0 and click type to PICKUP, so "click 3" is a left-click
                // pickup on slot 3; other types are upper-cased names such as quick_move.
                minecraft.gameMode.handleInventoryMouseClick(menu.containerId, Integer.parseInt(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0,
                        a.length > 3 ? ClickType.valueOf(a[3].toUpperCase()) : ClickType.PICKUP, minecraft.player);
                // Packets are delivered before getCarried is read, so the server's reply has
                // updated the client menu.
                minecraft.deliverPackets();
                out.add("clicked slot " + a[1] + "; carrying " + menu.getCarried());
            }
            case "close" -> {
                minecraft.closeScreen();
                // Delivering the close packet lets the server act on it before the server-side
                // menu is checked.
                minecraft.deliverPackets();
                out.add("closed; server menu " + (player.containerMenu == null ? "closed" : "open"));
            }
            case "frame" -> frame(out);
            case "particles" -> {
                // Each sent particle is printed with its registry id, position and count, then the
                // list is cleared so the next call shows only new ones.
                level.sentParticles.forEach(p -> out.add(BuiltInRegistries.PARTICLE_TYPE.getKey(p.particle().getType())
                        + String.format(" at %.2f %.2f %.2f x%d", p.x(), p.y(), p.z(), p.count())));
                level.sentParticles.clear();
            }
            // Prints each creative tab's identifier with its item list.
            case "creative" -> ModLoader.CREATIVE_TABS.forEach((tab, items) -> out.add(tab.identifier() + ": " + items));
            case "keys" -> {
                for (KeyMapping mapping : minecraft.options.keyMappings) {
                    out.add(mapping.getName() + " = " + mapping.getKey().getDisplayName().getString());
                }
            }
            case "kill" -> {
                Entity target = level.getEntity(Integer.parseInt(a[1]));
                if (target != null) {
                    target.kill(level);
                }
                out.add(target == null ? "no entity " + a[1] : "killed " + target);
            }
            // Radius defaults to 8 and the filter to the empty string, which every state text
            // contains, so all set blocks in range are listed.
            case "blocks" -> blocks(level, pos(a, 1), a.length > 4 ? Integer.parseInt(a[4]) : 8, a.length > 5 ? a[5] : "", out);
            // The search radius defaults to 32 blocks around the player.
            case "entities" -> entities(level, a.length > 1 ? num(a[1]) : 32.0D, out);
            case "inv" -> {
                Inventory inventory = player.getInventory();
                for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                    if (!inventory.getItem(slot).isEmpty()) {
                        // Only non-empty slots are listed, and the selected hotbar slot is marked
                        // with "*", e.g. "0*: ...".
                        out.add(slot + (slot == inventory.getSelectedSlot() ? "*" : "") + ": " + inventory.getItem(slot));
                    }
                }
            }
            case "where" -> out.add(where());
            case "data" -> out.add("data run: " + ModLoader.runData(modBus));
            case "gametests" -> out.addAll(GameTestRunner.runAll(modBus, server));
            case "save" -> {
                // The client leaves before the server saves and reloads; the first reloaded player
                // becomes the new player and is joined again.
                minecraft.leaveServer();
                List<ServerPlayer> players = server.saveAndReload();
                join(players.getFirst());
                out.add("saved and reloaded; " + where());
            }
            case "logout" -> {
                // The client leaves first, then the server logs the player out; player stays null
                // until login.
                minecraft.leaveServer();
                server.logout(player);
                player = null;
                out.add("logged out");
            }
            case "login" -> {
                join(server.createPlayer("Dev"));
                out.add("logged in; " + where());
            }
            default -> {
                // Any other word must start with "/"; it and its arguments are rejoined with
                // single spaces and run as a command from the player's command source.
                if (!a[0].startsWith("/")) {
                    throw new IllegalArgumentException("unknown line (try help)");
                }
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), String.join(" ", a));
            }
        }
    }

    // What the client does on right-click at a block: use the block/item on it per hand, else use the item in the air.
    private String useOn(BlockHitResult hit) {
        // Hands are tried in enum order; the first block use that consumes the action or fails
        // ends the search.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = player.gameMode.useItemOn(player, player.level(), stack, hand, hit);
            if (result.consumesAction() || result instanceof InteractionResult.Fail) {
                return "use on " + hit.getBlockPos().toShortString() + " " + hit.getDirection() + ": " + result;
            }
            // When the block use passes and the hand holds something, the item is used in the air
            // before moving on to the next hand.
            if (!stack.isEmpty()) {
                InteractionResult inAir = player.gameMode.useItem(player, player.level(), stack, hand);
                if (inAir.consumesAction() || inAir instanceof InteractionResult.Fail) {
                    return "use on " + hit.getBlockPos().toShortString() + " passed, item used: " + inAir;
                }
            }
        }
        // Reached only when every hand passed both on the block and in the air.
        return "use on " + hit.getBlockPos().toShortString() + ": PASS";
    }

    private InteractionResult useInAir(InteractionHand hand) {
        return player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    private void move(double x, double y, double z, float yaw, float pitch) {
        // The client player, when present, is moved too, so the client and the server see the same
        // position and view.
        for (Player p : minecraft.player == null ? List.<Player>of(player) : List.of(player, minecraft.player)) {
            p.setPos(x, y, z);
            p.setYRot(yaw);
            p.setXRot(pitch);
        }
    }

    private String where() {
        // Produces e.g. "at 1.50 64.00 -2.25 yaw 90.0 pitch 0.0 holding ...", plus the vehicle
        // when riding and the respawn position and yaw when one is set.
        return String.format("at %.2f %.2f %.2f yaw %.1f pitch %.1f holding %s%s", player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.getMainHandItem(),
                player.getVehicle() != null ? " riding " + player.getVehicle() : "")
                + (player.getRespawnConfig() == null ? "" : " respawn " + player.getRespawnConfig().respawnData().pos().toShortString()
                        + " yaw " + player.getRespawnConfig().respawnData().yaw());
    }

    // What one frame drew: the moving ship blocks, each custom geometry, and the pixels of each dynamic texture it used.
    private void frame(List<String> out) {
        Minecraft.Frame frame = minecraft.renderFrame();
        // The count is how many moving ship blocks were submitted in this frame.
        out.add(frame.submits().movingBlocks.size() + " moving ship blocks");
        for (SubmitNodeStorage.CustomGeometrySubmit geometry : frame.submits().customGeometry) {
            String line = geometry.renderType() + ": " + geometry.vertices().size() + " vertices";
            // Only render types whose texture is a DynamicTexture with pixels get a colour
            // summary.
            if (minecraft.getTextureManager().getTexture(geometry.renderType().texture()) instanceof DynamicTexture texture
                    && texture.getPixels() != null) {
                line += ", texture " + colours(texture.getPixels());
            }
            out.add(line);
        }
    }

    // "WxH, n colours: the four commonest (ARGB) with their pixel counts".
    private static String colours(NativeImage image) {
        // Counts how many pixels hold each ARGB value.
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                counts.merge(image.getPixel(x, y), 1, Integer::sum);
            }
        }
        return image.getWidth() + "x" + image.getHeight() + ", " + counts.size() + " colours: "
                + String.join(" ", counts.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).limit(4)
                        .map(e -> String.format("%08x*%d", e.getKey(), e.getValue())).toList());
    }

    private static void blocks(ServerLevel level, BlockPos center, int r, String filter, List<String> out) {
        // A radius of 0 prints the state at the centre itself, whether or not that block was ever
        // set.
        if (r == 0) {
            out.add(center.toShortString() + " " + level.getBlockState(center));
            return;
        }
        List<Map.Entry<BlockPos, ?>> near = new ArrayList<>();
        for (Map.Entry<BlockPos, ?> e : level.getSetBlocks().entrySet()) {
            // The range is a cube: a block is kept when each of |dx|, |dy| and |dz| is at most r
            // and its state text contains the filter.
            if (e.getValue().toString().contains(filter) && Math.abs(e.getKey().getX() - center.getX()) <= r
                    && Math.abs(e.getKey().getY() - center.getY()) <= r && Math.abs(e.getKey().getZ() - center.getZ()) <= r) {
                near.add(e);
            }
        }
        // Sorted by y, then x, then z, so output goes layer by layer from the bottom.
        near.sort(Comparator.comparing((Map.Entry<BlockPos, ?> e) -> e.getKey().getY()).thenComparing(e -> e.getKey().getX())
                .thenComparing(e -> e.getKey().getZ()));
        out.add(near.size() + " placed blocks within " + r + " of " + center.toShortString());
        // The header gives the full count, but at most 200 blocks are printed.
        near.stream().limit(200).forEach(e -> out.add("  " + e.getKey().toShortString() + " " + e.getValue()));
    }

    private void entities(ServerLevel level, double r, List<String> out) {
        // Centred on the player, or on the origin when no one is logged in.
        Vec3 at = player != null ? player.position() : Vec3.ZERO;
        // The box spans r on each side, so entities are found in a cube, whereas the dropped
        // stacks below are kept by straight-line distance.
        for (Entity e : level.getEntities(null, new AABB(at, at).inflate(r))) {
            out.add(e + (e.getVehicle() != null ? " riding " + e.getVehicle().getId() : "")
                    + (e.isVehicle() ? " passengers " + e.getPassengers().stream().map(Entity::getId).toList() : ""));
        }
        // Item entities are not modelled: the stacks the level dropped stand for them.
        level.droppedItems.stream().filter(d -> new Vec3(d.x(), d.y(), d.z()).distanceTo(at) <= r).forEach(d -> out.add("dropped " + d));
    }

    private static BlockPos pos(String[] a, int from) {
        // containing floors each coordinate, so -0.5 gives block -1 and 2.9 gives 2.
        return BlockPos.containing(num(a[from]), num(a[from + 1]), num(a[from + 2]));
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    // The client's crosshair: the first block (not fluid) within reach along the player's view.
    private static final class Crosshair extends Item {
        private Crosshair() {
            super(new Item.Properties());
        }

        static BlockHitResult pick(Level level, Player player) {
            return getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        }

        // The first pickable entity along the view within the entity reach (3 blocks), if nearer than the block hit.
        static Entity entity(Level level, Player player, BlockHitResult blockHit) {
            Vec3 eye = player.getEyePosition();
            // The search stops at the block hit when that is nearer than 3: a block 2.0 from the
            // eye limits it to 2.0; a miss leaves the full 3.
            double reach = Math.min(3.0D, blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation().distanceTo(eye) : 3.0D);
            // Points are sampled every 0.05 blocks outward from the eye, so the first entity found
            // is the nearest along the view.
            for (double d = 0.0D; d <= reach; d += 0.05D) {
                Vec3 point = eye.add(player.getViewVector(1.0F).scale(d));
                // The player itself is excluded, and a tiny box around each point gathers
                // candidates that are then checked to contain the point.
                for (Entity e : level.getEntities(player, new AABB(point, point).inflate(0.01D))) {
                    if (e.isPickable() && e.getBoundingBox().contains(point)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }
}
