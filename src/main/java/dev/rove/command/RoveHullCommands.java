/*
 * Registers a gamemaster-only "rove" command with two debug subcommands that act on the Rove ship
 * nearest the command source: "hull <value>" sets its hull health and "scuttle" starts its
 * scuttling. Both subcommands find their target through nearest, which searches sloops and brigs
 * inside a cube around the source position. They return 1 to Brigadier on success, and 0 through
 * the shared fail helper when no ship is found.
 */
package dev.rove.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.rove.combat.CurrentFleetHull;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveSloopEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class RoveHullCommands {
    /**
     * Half-width in blocks of the search cube, so the cube spans 256 blocks per axis and a ship
     * near a corner can be about 222 blocks away (128·√3).
     */
    private static final double RANGE = 128.0;

    private RoveHullCommands() {}

    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("rove")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("hull").then(Commands.argument("value", IntegerArgumentType.integer(0)).executes(context ->
                        setHull(context.getSource(), IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("scuttle").executes(context -> scuttle(context.getSource()))));
    }

    private static int setHull(CommandSourceStack source, int value) {
        CurrentFleetHull hull = nearest(source);
        if (hull == null) return fail(source, "No Rove ship nearby.");
        hull.setHullForDebug(value);
        // The message reads hullHealth() back after the set rather than echoing the typed
        // argument, and true also broadcasts the feedback to other operators.
        source.sendSuccess(() -> Component.literal("Rove hull set to " + hull.hullHealth() + "."), true);
        return 1;
    }

    private static int scuttle(CommandSourceStack source) {
        CurrentFleetHull hull = nearest(source);
        if (hull == null) return fail(source, "No Rove ship nearby.");
        hull.initiateScuttle();
        source.sendSuccess(() -> Component.literal("Nearest Rove ship scuttled."), true);
        return 1;
    }

    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }

    private static CurrentFleetHull nearest(CommandSourceStack source) {
        // A zero-size box at the source position, grown by RANGE on every side.
        AABB box = new AABB(source.getPosition(), source.getPosition()).inflate(RANGE);
        List<CurrentFleetHull> candidates = new ArrayList<>();
        candidates.addAll(source.getLevel().getEntitiesOfClass(RoveSloopEntity.class, box));
        candidates.addAll(source.getLevel().getEntitiesOfClass(RoveBrigEntity.class, box));
        // The cast holds because both queried classes are entities. On equal distances, min keeps
        // the earlier element, so sloops, which are added first, win ties.
        return candidates.stream().min(Comparator.comparingDouble(hull -> ((Entity) hull).distanceToSqr(source.getPosition()))).orElse(null);
    }
}
