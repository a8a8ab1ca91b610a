/*
 * Holds one display's saved local-map pixels and metadata as a record that is read and written
 * through CODEC, and it cannot be built with invalid fields. The constructor checks the schema,
 * identity, identifier syntax, numeric ranges and array sizes. It then rebuilds a LocalMapSnapshot
 * from the fields and requires that snapshot's id to equal the stored snapshotId, so a state whose
 * pixels or metadata no longer match its digest is rejected. Byte arrays are copied on the way in
 * and out, and toSnapshot rebuilds the same snapshot the constructor verified.
 */
package dev.rove.localmap;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.rove.platform.lmf.LocalMapSnapshot;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/** Persisted local-map state, validated against its snapshot digest on construction. */
public record LocalMapPersistentState(
        String schema,
        UUID shipId,
        String displaySlot,
        String dimension,
        BlockPos anchor,
        int scale,
        long revision,
        int generation,
        byte[] colors,
        byte[] knownMask,
        String snapshotId
) {
    public static final String SCHEMA = "rove-lmf-state/1";

    private static final Codec<byte[]> BYTES = Codec.BYTE_BUFFER.xmap(buffer -> {
        // slice reads through a view, so the source buffer's position is left untouched while its
        // remaining bytes are copied into a new array.
        ByteBuffer copy = buffer.slice();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }, ByteBuffer::wrap);

    /**
     * Decoding builds through the validating constructor, so a record that fails any check is
     * never produced.
     */
    public static final Codec<LocalMapPersistentState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("schema").forGetter(LocalMapPersistentState::schema),
            UUIDUtil.CODEC.fieldOf("ship_uuid").forGetter(LocalMapPersistentState::shipId),
            Codec.STRING.fieldOf("display_slot_id").forGetter(LocalMapPersistentState::displaySlot),
            Codec.STRING.fieldOf("anchor_dimension").forGetter(LocalMapPersistentState::dimension),
            BlockPos.CODEC.fieldOf("anchor_pos").forGetter(LocalMapPersistentState::anchor),
            Codec.INT.fieldOf("scale").forGetter(LocalMapPersistentState::scale),
            Codec.LONG.fieldOf("revision").forGetter(LocalMapPersistentState::revision),
            Codec.INT.fieldOf("generation").forGetter(LocalMapPersistentState::generation),
            BYTES.fieldOf("colors").forGetter(LocalMapPersistentState::colors),
            BYTES.fieldOf("known_mask").forGetter(LocalMapPersistentState::knownMask),
            Codec.STRING.fieldOf("snapshot_id").forGetter(LocalMapPersistentState::snapshotId)
    ).apply(instance, LocalMapPersistentState::new));

    public LocalMapPersistentState(
            String schema,
            UUID shipId,
            String displaySlot,
            String dimension,
            BlockPos anchor,
            int scale,
            long revision,
            int generation,
            byte[] colors,
            byte[] knownMask,
            String snapshotId
    ) {
        if (!SCHEMA.equals(schema)) {
            throw new IllegalArgumentException("unsupported local-map schema");
        }
        if (shipId == null || anchor == null) {
            throw new IllegalArgumentException("missing local-map identity");
        }
        // Parsed only to check identifier syntax; the parsed results are discarded.
        Identifier.parse(displaySlot);
        Identifier.parse(dimension);
        if (scale < 0 || scale > 4 || revision < 0L) {
            throw new IllegalArgumentException("invalid local-map metadata");
        }
        // Called for its check of the wire value; the returned generation is not kept. Generation
        // is also not an input to the snapshot digest below.
        LocalMapGeneration.fromWire(generation);
        // Reassigning the parameters to private copies means later changes to the caller's arrays
        // cannot alter the stored pixels or the digest check.
        colors = exact(colors, LocalMapSnapshot.PIXEL_COUNT, "colors");
        knownMask = exact(knownMask, LocalMapSnapshot.KNOWN_MASK_BYTES, "knownMask");
        LocalMapSnapshot decoded = new LocalMapSnapshot(
                shipId, displaySlot, dimension, anchor.getX(), anchor.getZ(), scale, revision, colors, knownMask
        );
        if (!decoded.snapshotId().equals(snapshotId)) {
            throw new IllegalArgumentException("persistent snapshot digest mismatch");
        }
        this.schema = schema;
        this.shipId = shipId;
        this.displaySlot = displaySlot;
        this.dimension = dimension;
        this.anchor = anchor;
        this.scale = scale;
        this.revision = revision;
        this.generation = generation;
        this.colors = colors;
        this.knownMask = knownMask;
        this.snapshotId = snapshotId;
    }

    @Override
    public byte[] colors() {
        return colors.clone();
    }

    @Override
    public byte[] knownMask() {
        return knownMask.clone();
    }

    LocalMapSnapshot toSnapshot() {
        return new LocalMapSnapshot(
                shipId, displaySlot, dimension, anchor.getX(), anchor.getZ(), scale, revision, colors, knownMask
        );
    }

    /**
     * Null and wrong-length arrays are rejected. For example, a colors array one byte short of
     * PIXEL_COUNT throws with a message naming colors and the expected size.
     */
    private static byte[] exact(byte[] value, int size, String name) {
        if (value == null || value.length != size) {
            throw new IllegalArgumentException(name + " must contain exactly " + size + " bytes");
        }
        return value.clone();
    }
}
