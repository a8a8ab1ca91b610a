/*
 * Mirrors each ship's bell as a waystone in the Waystones mod's own store. It reaches that mod
 * only through reflection, and only when the support gate is on and the exact pinned mod version
 * is loaded. A per-server SavedData keeps a capped map from each ship's derived waystone id to its
 * bell, arrival point, facing, dimension and anchored flag, plus a capped set of retired ids.
 * update records a binding and then creates or rewrites the native record, while remove retires
 * the id and then deletes that record. validity, destination and finalTeleportFailure answer the
 * mod's checks from the saved binding and live world state, and open shows the selection menu from
 * the ship's record.
 */
package dev.rove.compat;

import dev.rove.RoveMod;
import dev.rove.entity.ShipWaystoneAccess;
import dev.rove.world.RoveLoadedChunkAccess;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/** Registers ship bells in Waystones' native store only when its exact version is present. */
public final class OptionalShipWaystones {
    /**
     * Cap applied separately to the bindings map and the retired set, both when decoding saved
     * data and when recording at runtime.
     */
    static final int MAX_PERSISTED_ENTRIES = 1024;

    private OptionalShipWaystones() {
    }

    /**
     * The gate is checked first, so the mod list is not consulted while support is switched off;
     * an absent waystones container maps to false through orElse.
     */
    public static boolean available() {
        return ShipWaystonesSupportGate.enabled
                && ModList.get().getModContainerById("waystones")
                .map(OptionalShipWaystones::pinnedVersion)
                .orElse(false);
    }

    private static boolean pinnedVersion(ModContainer container) {
        // Exact string comparison, so any other version string, newer or older, leaves the support
        // unavailable.
        return container.getModInfo().getVersion().toString().equals("26.1.2.14");
    }

    /**
     * Name-based UUID of a fixed prefix plus the ship UUID, so a given ship always yields the same
     * waystone id across restarts and the id never needs storing to be recovered.
     */
    public static UUID nativeId(UUID shipUid) {
        return UUID.nameUUIDFromBytes(("rove:ship-waystone:" + shipUid)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The dimension is kept as the level identifier's string form and compared as a string in
     * validity.
     */
    private record Binding(UUID ship, String dimension, BlockPos bell, BlockPos arrival, Direction facing,
                           boolean anchored) {}

    /**
     * Bindings are keyed by nativeId rather than the ship UUID; the retired set keeps insertion
     * order so retireBinding can evict its oldest id.
     */
    private static final class Data extends SavedData {
        final Map<UUID, Binding> bindings = new LinkedHashMap<>();
        final Set<UUID> retired = new LinkedHashSet<>();

        Data() {}

        /**
         * Reads Retired before Bindings, stops each list after MAX_PERSISTED_ENTRIES accepted
         * entries, and skips entries that are not compounds.
         */
        Data(CompoundTag tag) {
            if (tag.get("Retired") instanceof ListTag entries) {
                int accepted = 0;
                for (net.minecraft.nbt.Tag raw : entries) {
                    if (accepted >= MAX_PERSISTED_ENTRIES) break;
                    if (raw instanceof CompoundTag entry) {
                        try {
                            // Only ids that are new to the set count toward the cap, so duplicates
                            // use no slots; a missing or unparsable Id throws and the entry is
                            // skipped silently.
                            if (retired.add(UUID.fromString(entry.getString("Id").orElseThrow()))) {
                                accepted++;
                            }
                        } catch (RuntimeException ignored) {}
                    }
                }
            }
            // A missing or non-list Bindings tag leaves the map empty but keeps the retired ids
            // already read.
            if (!(tag.get("Bindings") instanceof ListTag entries)) return;
            int accepted = 0;
            for (net.minecraft.nbt.Tag raw : entries) {
                if (accepted >= MAX_PERSISTED_ENTRIES) break;
                if (raw instanceof CompoundTag entry) {
                    try {
                        UUID ship = UUID.fromString(entry.getString("Ship").orElseThrow());
                        UUID id = nativeId(ship);
                        // The first entry for a ship wins; later duplicates are skipped and do not
                        // count toward the cap.
                        if (bindings.containsKey(id)) {
                            continue;
                        }
                        // A missing required field, a bad UUID or an unknown facing name throws
                        // inside the try, so no partial binding is stored; only Anchored defaults,
                        // to false.
                        bindings.put(nativeId(ship), new Binding(ship,
                                entry.getString("Dimension").orElseThrow(),
                                BlockPos.of(entry.getLong("Bell").orElseThrow()),
                                BlockPos.of(entry.getLong("Arrival").orElseThrow()),
                                Direction.valueOf(entry.getString("Facing").orElseThrow()),
                                entry.getBoolean("Anchored").orElse(false)));
                        accepted++;
                    } catch (RuntimeException invalid) {
                        RoveMod.LOGGER.warn("Rejected malformed ship Waystones binding");
                    }
                }
            }
        }

        /**
         * Writes both collections in iteration order under the same keys the decoding constructor
         * reads, so encoding and decoding round-trip any state within the caps.
         */
        CompoundTag encode() {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            for (Binding binding : bindings.values()) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Ship", binding.ship.toString());
                entry.putString("Dimension", binding.dimension);
                entry.putLong("Bell", binding.bell.asLong());
                entry.putLong("Arrival", binding.arrival.asLong());
                entry.putString("Facing", binding.facing.name());
                entry.putBoolean("Anchored", binding.anchored);
                list.add(entry);
            }
            tag.put("Bindings", list);
            ListTag removed = new ListTag();
            for (UUID id : retired) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Id", id.toString());
                removed.add(entry);
            }
            tag.put("Retired", removed);
            return tag;
        }
    }

    /**
     * Data::new serves as the empty default, and the codec maps the whole compound tag to and from
     * Data.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final SavedDataType<Data> TYPE = new SavedDataType(
            Identifier.fromNamespaceAndPath("rove", "ship_waystones"), Data::new,
            CompoundTag.CODEC.xmap(Data::new, Data::encode), null);

    private static Data data(MinecraftServer server) {
        // Returns the server's existing instance when one is present, so changes made here and
        // marked dirty reach the saved file.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public static CompoundTag bindingsForTest(MinecraftServer server) {
        return data(server).encode();
    }

    /**
     * Replaces contents in place instead of swapping instances, because computeIfAbsent keeps
     * handing out the stored object; decoding through the constructor applies the same caps and
     * validation as a real load.
     */
    public static void reloadBindingsForTest(MinecraftServer server, CompoundTag tag) {
        Data current = data(server);
        Data decoded = new Data(tag);
        current.bindings.clear();
        current.bindings.putAll(decoded.bindings);
        current.retired.clear();
        current.retired.addAll(decoded.retired);
        current.setDirty();
    }

    /** Test seam: exercises the real bounded binding store without loading Waystones classes. */
    static boolean recordBindingForTest(MinecraftServer server, UUID ship) {
        // Uses fixed overworld positions, since only the cap and dirty logic are under test.
        return recordBinding(data(server), new Binding(ship, "minecraft:overworld",
                BlockPos.ZERO, BlockPos.ZERO.above(), Direction.NORTH, true));
    }

    static void retireBindingForTest(MinecraftServer server, UUID ship) {
        retireBinding(data(server), nativeId(ship));
    }

    /**
     * Refuses only ids not yet in the map once it is full, so a stored ship can always be updated.
     * Example: with 1024 bindings a fresh ship returns false, while re-recording a stored ship
     * replaces its entry. It marks the data dirty only if the id left the retired set or the
     * record differs in any of its six fields.
     */
    private static boolean recordBinding(Data data, Binding next) {
        UUID id = nativeId(next.ship);
        if (!data.bindings.containsKey(id) && data.bindings.size() >= MAX_PERSISTED_ENTRIES) {
            return false;
        }
        boolean changed = data.retired.remove(id);
        Binding previous = data.bindings.put(id, next);
        if (!next.equals(previous)) changed = true;
        if (changed) data.setDirty();
        return true;
    }

    /**
     * When the retired set is full and the id is new, the oldest inserted id is evicted first.
     * Example: at 1024 retired ids, retiring a new ship drops the earliest one and the set stays
     * at 1024.
     */
    private static void retireBinding(Data data, UUID id) {
        boolean changed = data.bindings.remove(id) != null;
        if (!data.retired.contains(id)) {
            if (data.retired.size() >= MAX_PERSISTED_ENTRIES) {
                Iterator<UUID> iterator = data.retired.iterator();
                iterator.next();
                iterator.remove();
            }
            data.retired.add(id);
            changed = true;
        }
        if (changed) data.setDirty();
    }

    public static boolean hasBinding(MinecraftServer server, UUID ship) {
        // Reports false while support is unavailable, even if a binding for the ship is still
        // persisted.
        return available() && data(server).bindings.containsKey(nativeId(ship));
    }

    /**
     * The binding is saved before any native work, so if the store calls fail the binding stays
     * and the failure is only logged.
     */
    public static void update(ServerLevel level, UUID ship, BlockPos bell, BlockPos arrival,
                              Direction facing, boolean anchored, String name) {
        if (!available()) return;
        Data data = data(level.getServer());
        // Immutable copies keep a caller's mutable positions from later changing the stored
        // binding.
        Binding next = new Binding(ship, level.dimension().identifier().toString(), bell.immutable(),
                arrival.immutable(), facing, anchored);
        if (!recordBinding(data, next)) {
            RoveMod.LOGGER.warn("Optional ship Waystones binding cap reached; refusing new ship {}", ship);
            return;
        }

        try {
            Object store = store(level.getServer());
            // Lookup by the derived id reuses a record created earlier rather than adding a
            // duplicate.
            Object record = lookup(store, nativeId(ship));
            if (record == null) {
                Class<?> impl = type("core.WaystoneImpl");
                Object kind = type("api.WaystoneKinds").getField("WAYSTONE").get(null);
                Object origin = type("api.WaystoneOrigin").getField("PLAYER").get(null);
                record = impl.getConstructor(Identifier.class, UUID.class, ResourceKey.class,
                        BlockPos.class, type("api.WaystoneOrigin"), UUID.class)
                        .newInstance(kind, nativeId(ship), level.dimension(), bell, origin, null);
                invoke(record, "setVisibility", type("api.WaystoneVisibility").getField("ACTIVATION").get(null));
                invoke(record, "setName", Component.literal(name));
                invoke(store, "addWaystone", record);
            } else {
                // Wrapped in an array so the varargs call passes a single null argument instead of
                // a null array; method() lets a null argument match any parameter type.
                invoke(record, "setOwnerUid", new Object[] {null});
                invoke(record, "setVisibility", type("api.WaystoneVisibility").getField("ACTIVATION").get(null));
                invoke(record, "setDimension", level.dimension());
                invoke(record, "setPos", bell);
                invoke(record, "setName", Component.literal(name));
                invoke(store, "updateWaystone", record);
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Catches runtime as well as reflective failures, so a changed mod API leaves the bell
            // without a native record instead of failing the caller.
            RoveMod.LOGGER.error("Optional ship Waystones update failed closed for {}", ship, failure);
        }
    }

    public static void remove(MinecraftServer server, UUID ship) {
        if (!available()) return;
        Data data = data(server);
        // Retiring first makes validity report false for this id even if the native record cannot
        // be removed.
        retireBinding(data, nativeId(ship));
        try {
            Object store = store(server);
            Object record = lookup(store, nativeId(ship));
            if (record != null) invoke(store, "removeWaystone", record);
        } catch (ReflectiveOperationException failure) {
            RoveMod.LOGGER.error("Ship Waystones removal failed", failure);
        }
    }

    /**
     * Three-valued result: null means the waystone has no readable id or no binding, false covers
     * retired ids and failed checks, and true needs an anchored binding in this dimension, a
     * loaded bell chunk, a bell block still in place and a passing ship check. Retired ids are
     * checked before the binding lookup.
     */
    public static Boolean validity(ServerLevel level, Object waystone) {
        UUID id = identity(waystone);
        if (id == null) return null;
        if (data(level.getServer()).retired.contains(id)) return false;
        Binding binding = data(level.getServer()).bindings.get(id);
        if (binding == null) return null;
        Entity entity = level.getEntity(binding.ship);
        if (!binding.anchored
                || !binding.dimension.equals(level.dimension().identifier().toString())
                || !RoveLoadedChunkAccess.contains(level, binding.bell)
                || !level.getBlockState(binding.bell).is(Blocks.BELL)) {
            return false;
        }
        // If the ship entity is not loaded in this level, the stored positions are checked on
        // their own; otherwise the entity must be alive and pass the live check.
        return entity == null
                ? ShipWaystoneAccess.validPersistedDestination(level, binding.bell, binding.arrival)
                : entity.isAlive()
                && ShipWaystoneAccess.validDestination(level, binding.ship, binding.bell, binding.arrival);
    }

    /**
     * Passes null through for waystones this code does not own, and empty for invalid bindings or
     * an unloaded arrival chunk. Example: arrival (10, 64, -3) gives a target at (10.5, 64.0,
     * -2.5), the bottom centre of that block.
     */
    public static Optional<?> destination(ServerLevel level, Object waystone) {
        Boolean valid = validity(level, waystone);
        if (valid == null) return null;
        if (!valid) return Optional.empty();
        // Non-null here, because validity returns true only after finding this binding.
        Binding binding = data(level.getServer()).bindings.get(identity(waystone));
        if (!RoveLoadedChunkAccess.contains(level, binding.arrival)) return Optional.empty();
        try {
            return Optional.of(type("api.TeleportDestination")
                    .getConstructor(Level.class, Vec3.class, Direction.class)
                    .newInstance(level, Vec3.atBottomCenterOf(binding.arrival), binding.facing));
        } catch (ReflectiveOperationException failure) {
            RoveMod.LOGGER.error("Optional ship Waystones destination construction failed for {}", binding.ship, failure);
            return Optional.empty();
        }
    }

    /** Returns a failed teleport result when a ship waystone's prepared destination no longer matches, else null. */
    public static Object finalTeleportFailure(Object context, Object prepared) {
        try {
            Object target = invoke(context, "getTargetWaystone");
            Entity entity = (Entity) invoke(context, "getEntity");
            if (!(entity.level() instanceof ServerLevel source)) return null;
            UUID id = identity(target);
            Binding binding = data(source.getServer()).bindings.get(id);
            // Teleports to waystones that are neither bound nor retired pass through untouched.
            if (binding == null && !data(source.getServer()).retired.contains(id)) return null;
            Object preparedLevel = invoke(prepared, "level");
            boolean matches = false;
            if (preparedLevel instanceof ServerLevel destinationLevel) {
                Optional<?> fresh = destination(destinationLevel, target);
                // Recomputes the destination in the prepared level and requires equality with the
                // prepared target; a non-server level, an invalid or retired binding, or any
                // difference leads to the failure result.
                matches = fresh != null && fresh.isPresent() && fresh.get().equals(prepared);
            }
            if (matches) return null;
            Object error = type("api.error.WaystoneTeleportError$TeleportNoLongerValid")
                    .getConstructor().newInstance();
            return invokeStatic(type("api.WaystoneTeleportResult"), "failed", error);
        } catch (ReflectiveOperationException failure) {
            // Reflection failures are rethrown instead of returning null, so a broken guard does
            // not let the teleport pass.
            throw new IllegalStateException("Optional ship final teleport guard failed", failure);
        }
    }

    /**
     * Returns true only after the menu open call; null and false validity both refuse, and the
     * player is activated on the waystone before the menu is built.
     */
    public static boolean open(ServerPlayer player, UUID ship) {
        if (!available()) return false;
        try {
            Object record = lookup(store(player.level().getServer()), nativeId(ship));
            if (record == null || !Boolean.TRUE.equals(validity(player.level(), record))) return false;
            invokeStatic(type("api.WaystonesAPI"), "activateWaystone", player, record);
            Object builder = type("menu.WaystoneSelectionListBuilder")
                    .getConstructor(ServerPlayer.class).newInstance(player);
            invoke(builder, "withTargetsForWaystone", record);
            invoke(builder, "withSourceWaystone", record);
            Object holder = type("menu.ModMenus").getField("waystoneSelection").get(null);
            Object provider = invoke(builder, "buildMenuProvider", invoke(holder, "value"),
                    Component.literal("Ship Waystone"));
            // The networking helper is reached reflectively as well, so its classes are loaded
            // only on this path.
            Object networking = Class.forName("net.blay09.mods.balm.Balm").getMethod("networking").invoke(null);
            invoke(networking, "openMenu", player, provider);
            return true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            RoveMod.LOGGER.error("Optional ship Waystones menu failed closed", failure);
            return false;
        }
    }

    /**
     * A record without the id method yields null, which validity treats as not a ship waystone.
     */
    private static UUID identity(Object record) {
        try {
            return (UUID) invoke(record, "getWaystoneUid");
        } catch (ReflectiveOperationException failure) {
            return null;
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("net.blay09.mods.waystones." + name);
    }

    private static Object store(MinecraftServer server) throws ReflectiveOperationException {
        // Picks the first public static method that takes only a MinecraftServer and returns the
        // store type, whatever its name; if none exists, orElseThrow throws.
        Class<?> type = type("store.SavedDataWaystonesStore");
        return Arrays.stream(type.getMethods())
                .filter(m -> Modifier.isStatic(m.getModifiers()) && m.getReturnType() == type
                        && Arrays.equals(m.getParameterTypes(), new Class<?>[] {MinecraftServer.class}))
                .findFirst().orElseThrow().invoke(null, server);
    }

    private static Object lookup(Object store, UUID id) throws ReflectiveOperationException {
        // Expects the store's lookup to return an Optional and unwraps an empty one to null.
        return ((Optional<?>) invoke(store, "getWaystoneById", id)).orElse(null);
    }

    private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Resolves against the runtime class, so the method must be public on that class or one of
        // its supertypes.
        return method(target.getClass(), name, args).invoke(target, args);
    }

    private static Object invokeStatic(Class<?> target, String name, Object... args) throws ReflectiveOperationException {
        return method(target, name, args).invoke(null, args);
    }

    /**
     * Matches by name, argument count and runtime instance checks, with null arguments accepting
     * any parameter type. Several matches with identical parameter types are accepted and the last
     * is kept, while matches with differing parameter types throw as ambiguous.
     */
    private static Method method(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        Method selected = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            boolean match = true;
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && !method.getParameterTypes()[i].isInstance(args[i])) match = false;
            }
            if (match) {
                if (selected != null && !Arrays.equals(selected.getParameterTypes(), method.getParameterTypes())) {
                    throw new NoSuchMethodException("Ambiguous optional API " + type.getName() + "." + name);
                }
                selected = method;
            }
        }
        if (selected != null) return selected;
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
