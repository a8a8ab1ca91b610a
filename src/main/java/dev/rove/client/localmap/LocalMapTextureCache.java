package dev.rove.client.localmap;

import com.mojang.blaze3d.platform.NativeImage;

import dev.rove.localmap.LocalMapBindingIndex;
import dev.rove.localmap.LocalMapSnapshotPayload;
import dev.rove.platform.lmf.LocalMapGeometry;
import dev.rove.platform.lmf.LocalMapSnapshot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Owns client-only map pixels and their GPU textures, keyed by ship and display slot.
 *
 * <p>Snapshots for pairs that no block has bound yet wait in a pending queue. Resident and pending
 * entries together are bounded; textures are built lazily on first use.
 */
public final class LocalMapTextureCache {

    private static final int MAX_ENTRIES = 128;
    private static final int UNKNOWN_PIXEL = 0xFFDDD0A6;

    private static final Map<Key, Entry> ENTRIES = new HashMap<>();
    /**
     * Insertion order makes the first key inserted the one evicted. Replacing the value of an
     * existing key keeps its place.
     */
    private static final Map<Key, LocalMapSnapshot> PENDING = new LinkedHashMap<>();
    private static long lastEvictedBindingGeneration = Long.MIN_VALUE;

    private LocalMapTextureCache() {}

    /**
     * Indexes a block binding and promotes any snapshot waiting for it.
     *
     * @param shipId publisher ship read from the map block entity.
     * @param slot display slot read from the map block entity.
     * @param revision block-entity sync revision; a pending snapshot older than this is dropped.
     */
    public static void bind(UUID shipId, Identifier slot, long revision) {
        // The pair is indexed before promotion, so the promoted entry survives the next
        // evictUnbound sweep.
        LocalMapBindingIndex.ensure(shipId, slot);
        promotePending(new Key(shipId, slot), revision);
    }

    /**
     * Returns a map view usable at or after a block-entity metadata revision.
     *
     * @param shipId publisher ship read from the map block entity.
     * @param slot display slot read from the map block entity.
     * @param minimumRevision first acceptable pixel revision.
     * @return stable dynamic-texture identifier, or {@code null} before a sufficiently new snapshot.
     */
    public static Identifier texture(UUID shipId, Identifier slot, long minimumRevision) {
        Entry entry = ENTRIES.get(new Key(shipId, slot));
        // A resident snapshot older than the block's revision is treated as absent.
        if (entry == null || entry.snapshot.anchorRevision() < minimumRevision) {
            return null;
        }
        return entry.location != null ? entry.location : buildTexture(entry);
    }

    /**
     * Accepts a server snapshot if it is newer than the client's current copy.
     *
     * <p>Snapshots for another dimension are ignored; snapshots for unbound pairs are held as
     * pending.
     *
     * @return {@code true} when the snapshot was retained, {@code false} when it was rejected.
     */
    public static boolean accept(LocalMapSnapshotPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !minecraft.level.dimension().identifier().equals(payload.dimension())) {
            return false;
        }
        LocalMapSnapshot snapshot = payload.toSnapshot();
        Key key = new Key(payload.shipId(), payload.displaySlot());
        if (!LocalMapBindingIndex.isBound(payload.shipId(), payload.displaySlot())) {
            return retainPending(key, snapshot);
        }
        return retainBound(key, snapshot);
    }

    private static boolean retainPending(Key key, LocalMapSnapshot snapshot) {
        Entry visible = ENTRIES.get(key);
        // A resident entry can outlive its binding until the next sweep. A snapshot no newer than
        // that entry is refused, because promoting it would fail anyway.
        if (visible != null && snapshot.anchorRevision() <= visible.snapshot.anchorRevision()) {
            return false;
        }
        LocalMapSnapshot previous = PENDING.get(key);
        if (previous != null && snapshot.anchorRevision() <= previous.anchorRevision()) {
            return false;
        }
        // Only a new pending key takes a slot. Replacing a queued snapshot does not grow the maps.
        if (previous == null && !reserveEntry()) {
            return false;
        }
        PENDING.put(key, snapshot);
        return true;
    }

    private static void promotePending(Key key, long minimumRevision) {
        LocalMapSnapshot pending = PENDING.remove(key);
        // The queued snapshot is removed even when it is older than the block revision, so a stale
        // one is discarded rather than kept.
        if (pending == null || pending.anchorRevision() < minimumRevision) {
            return;
        }
        retainBound(key, pending);
    }

    private static boolean retainBound(Key key, LocalMapSnapshot snapshot) {
        Entry previous = ENTRIES.get(key);
        if (previous != null && snapshot.anchorRevision() <= previous.snapshot.anchorRevision()) {
            return false;
        }
        if (previous == null && !reserveEntry()) {
            return false;
        }
        // The old texture is released before its entry is replaced, so it is not left registered.
        // The new entry starts without a location and is rebuilt at the same identifier on first
        // use.
        if (previous != null) {
            releaseGpu(previous);
        }
        Entry entry = new Entry(key, snapshot);
        ENTRIES.put(key, entry);
        return true;
    }

    /**
     * Evicts one entry only when admitting a new key would exceed the resident bound. Updates to an
     * already resident key never evict another entry.
     */
    private static boolean reserveEntry() {
        // Pending snapshots count toward the same bound as resident entries, so unbound pairs
        // cannot crowd past MAX_ENTRIES.
        if (ENTRIES.size() + PENDING.size() < MAX_ENTRIES) {
            return true;
        }
        evictOneNonvisible();
        // This can still fail when every resident entry is bound and nothing is pending. The
        // caller then rejects the new key.
        return ENTRIES.size() + PENDING.size() < MAX_ENTRIES;
    }

    private static Identifier buildTexture(Entry entry) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalMapSnapshot snapshot = entry.snapshot;
        Identifier location = textureLocation(entry.key);
        NativeImage image = new NativeImage(
                LocalMapGeometry.PIXELS_PER_EDGE,
                LocalMapGeometry.PIXELS_PER_EDGE,
                false);
        byte[] colors = snapshot.colors();
        byte[] known = snapshot.knownMask();
        for (int index = 0; index < colors.length; index++) {
            // The known mask packs eight pixels per byte, lowest bit first: pixel 10 is bit 2 of
            // byte 1. A clear bit draws UNKNOWN_PIXEL instead of the map colour.
            boolean isKnown = (known[index >>> 3] & (1 << (index & 7))) != 0;
            int argb = isKnown
                    ? MapColor.getColorFromPackedId(Byte.toUnsignedInt(colors[index]))
                    : UNKNOWN_PIXEL;
            // Pixels run row by row in rows of 128, so index 130 lands at x 2, y 1.
            image.setPixel(index & 127, index >>> 7, argb);
        }
        DynamicTexture texture = new DynamicTexture(
                () -> "Rove local map " + entry.key.shipId + " / " + entry.key.slot,
                image);
        minecraft.getTextureManager().register(location, texture);
        entry.location = location;
        return location;
    }

    /** Releases all registered GPU textures; the CPU snapshots stay resident. */
    public static void releaseGpu() {
        for (Entry entry : ENTRIES.values()) {
            releaseGpu(entry);
        }
    }

    public static void clear() {
        releaseGpu();
        ENTRIES.clear();
        PENDING.clear();
        LocalMapBindingIndex.clear();
        // Recording the generation after clearing lets the next evictUnbound skip until bindings
        // change again.
        lastEvictedBindingGeneration = LocalMapBindingIndex.generation();
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a client level unload clears the cache.
        if (event.getLevel() instanceof ClientLevel) {
            clear();
        }
    }

    public static void evictUnbound() {
        long sweepGeneration = LocalMapBindingIndex.generation();
        // The sweep runs only when the binding generation has changed since the last sweep.
        if (lastEvictedBindingGeneration == sweepGeneration) {
            return;
        }
        Iterator<Map.Entry<Key, Entry>> iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Entry> candidate = iterator.next();
            Key key = candidate.getKey();
            if (!LocalMapBindingIndex.isBound(key.shipId, key.slot)) {
                releaseGpu(candidate.getValue());
                iterator.remove();
            }
        }
        lastEvictedBindingGeneration = sweepGeneration;
    }

    /**
     * Unbound resident entries go first. Only then is the oldest pending snapshot dropped. Bound
     * resident entries are never evicted here.
     */
    private static void evictOneNonvisible() {
        Iterator<Map.Entry<Key, Entry>> visible = ENTRIES.entrySet().iterator();
        while (visible.hasNext()) {
            Map.Entry<Key, Entry> candidate = visible.next();
            Key key = candidate.getKey();
            if (!LocalMapBindingIndex.isBound(key.shipId, key.slot)) {
                releaseGpu(candidate.getValue());
                visible.remove();
                return;
            }
        }
        Iterator<Map.Entry<Key, LocalMapSnapshot>> pending = PENDING.entrySet().iterator();
        if (pending.hasNext()) {
            pending.next();
            pending.remove();
        }
    }

    private static void releaseGpu(Entry entry) {
        if (entry.location == null) {
            return;
        }
        Minecraft.getInstance().getTextureManager().release(entry.location);
        entry.location = null;
    }

    /**
     * Derives a stable identifier by hashing both binding components, so neither value appears in
     * the path.
     */
    private static Identifier textureLocation(Key key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key.shipId + "\n" + key.slot).getBytes(StandardCharsets.UTF_8));
            // Sixteen digest bytes give a 32-character hex suffix.
            String suffix = HexFormat.of().formatHex(digest, 0, 16);
            return Identifier.fromNamespaceAndPath("rove", "local_map/" + suffix);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private record Key(UUID shipId, Identifier slot) {}

    private static final class Entry {
        private final Key key;
        private final LocalMapSnapshot snapshot;
        private Identifier location;

        private Entry(Key key, LocalMapSnapshot snapshot) {
            this.key = key;
            this.snapshot = snapshot;
        }
    }
}
